/*
 * Shows a store page full screen without a title bar by setting the title flag on the intent
 * before the base class builds the page from it.
 */
package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * A full-screen store page at "url" with no title bar.
 */
public class ActivityWebNoTitle extends ActivityOnlineBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No page was built, for example when there is no "url", so the window closes at once.
        if (getCoverFragmentManager().getFragmentCount() == 0) {
            finish();
        }
    }

    @Override
    protected BaseFragment createFragment(Intent intent) {
        if (intent != null) {
            // Written into the intent itself, whose extras the base copies into the page's
            // arguments.
            intent.putExtra(WebFragment.IS_SHOWTITLE, false);
        }
        return super.createFragment(intent);
    }
}

package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * The store in a window of its own: a book list's detail when the intent names "bookListId",
 * else the page at "url" (with "rightStr", "naviIndex", "backAction" and the like as its
 * options). A new intent opens its page on top.
 */
public class ActivityOnline extends ActivityOnlineBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getCoverFragmentManager().getFragmentCount() == 0) {
            finish();
        }
    }

    @Override
    protected BaseFragment createFragment(Intent intent) {
        String bookListId = intent == null ? null : intent.getStringExtra("bookListId");
        if (!TextUtils.isEmpty(bookListId)) {
            return BookListDetailFragment.newInstance(bookListId);
        }
        return super.createFragment(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BaseFragment fragment = createFragment(intent);
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment);
        }
    }
}

package com.torbedor.iReader.online.ui;

import android.os.Bundle;

import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * The page for ordering again (a chapter whose order ran out, a comic's next part): the
 * server's page at "url".
 */
public class ActivityReFee extends ActivityOnlineBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getCoverFragmentManager().getFragmentCount() == 0) {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
    }
}

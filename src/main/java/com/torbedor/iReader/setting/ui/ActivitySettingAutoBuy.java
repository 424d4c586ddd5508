package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

import org.json.JSONArray;

/**
 * Auto-buy: the books whose next chapters are bought as they are reached, each with its switch
 * ({@link AutoBuyAdapter}); a book switched off stays listed until the page is opened again.
 */
public class ActivitySettingAutoBuy extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JSONArray books = FeeManager.getAutoOrderBookList();
        if (books.length() == 0) {
            TextView empty = new TextView(this);
            int pad = Util.dipToPixel2(16);
            empty.setPadding(pad, pad, pad, pad);
            empty.setText(R.string.setting_auto_buy_none);
            setContentView(empty);
            return;
        }
        ListView list = new ListView(this);
        list.setAdapter(new AutoBuyAdapter(this, books));
        setContentView(list);
    }
}

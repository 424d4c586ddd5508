package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.io.File;

/**
 * Hands a Weibo share (its text and picture, as WeiboShareHandler puts them in the intent) to the
 * Weibo app through the system's send action, then closes.
 */
public class WeiboShareActivity extends Activity {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra(WeiboShareHandler.PARAMS_STATUS);
        String pic = getIntent().getStringExtra(WeiboShareHandler.PARAMS_PIC);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setPackage(WEIBO_PACKAGE);
        send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
        if (!TextUtils.isEmpty(pic) && FILE.isExist(pic)) {
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pic)));
        } else {
            send.setType("text/plain");
        }
        try {
            startActivity(send);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}

package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdListener;
import com.torbedor.iReader.module.idriver.ad.IAdView;

/**
 * The start screen's own view, used when the ad plugin gives none: the app's name on a plain
 * background. It has no ad to load, so the start goes on as soon as initialization is done.
 */
public class WelcomeAdView extends FrameLayout implements IAdView {

    private final Handler mHandler;

    public WelcomeAdView(Context context, Handler handler) {
        super(context);
        mHandler = handler;
        setBackgroundColor(Color.WHITE);
        TextView name = new TextView(context);
        name.setText(R.string.app_name);
        name.setTextColor(0xFF333333);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
        addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    public boolean loadAd() {
        return false;
    }

    @Override
    public void setAdTimeout(long timeout) {
    }

    @Override
    public void setExtras(Bundle bundle) {
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public IAdListener getAdListener() {
        return null;
    }

    @Override
    public boolean isEnterAd() {
        return false;
    }

    @Override
    public boolean isClickableAd() {
        return false;
    }

    @Override
    public void initAdManager() {
    }

    @Override
    public void cancelAdListener() {
        mHandler.removeMessages(22);
    }

    @Override
    public void closeNightAnim() {
    }

    @Override
    public void startNightAnim() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Bundle transact(Bundle bundle, Callback callback) {
        return null;
    }
}

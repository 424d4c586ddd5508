package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;

/**
 * A full-screen advert at a pause, e.g. the reader's rest reminder: the ad module's view for the
 * position. Without an ad module, or when the ad doesn't load, the screen closes at once.
 */
public class ShowAdActivity extends Activity {

    /** The least time between two rest adverts, in milliseconds. */
    public static final long MIN_INTERVAL_CREATE = 30 * 60 * 1000L;

    private static final String EXTRA_POSITION = "position";
    private static final String EXTRA_SCREEN_TYPE = "screen_type";
    private static final String EXTRA_BOOK_ID = "book_id";
    private static final String EXTRA_BOOK_NAME = "book_name";

    private IAdView mAdView;

    public static void startShowAdActivity(Activity activity, String position, String screenType, String bookId,
                                           String bookName) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, ShowAdActivity.class);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_SCREEN_TYPE, screenType);
        intent.putExtra(EXTRA_BOOK_ID, bookId);
        intent.putExtra(EXTRA_BOOK_NAME, bookName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AdProxy proxy = ProxyFactory.createProxy(AdProxy.class);
        mAdView = proxy.getAdView(this, new Handler(Looper.getMainLooper()), intent.getStringExtra(EXTRA_POSITION));
        if (!(mAdView instanceof View)) {
            finish();
            return;
        }
        Bundle extras = new Bundle();
        extras.putString(EXTRA_SCREEN_TYPE, intent.getStringExtra(EXTRA_SCREEN_TYPE));
        extras.putString(EXTRA_BOOK_ID, intent.getStringExtra(EXTRA_BOOK_ID));
        extras.putString(EXTRA_BOOK_NAME, intent.getStringExtra(EXTRA_BOOK_NAME));
        mAdView.setExtras(extras);
        setContentView((View) mAdView);
        if (!mAdView.loadAd()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        super.onDestroy();
    }
}

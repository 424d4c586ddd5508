/*
 * Stand-in for the ad SDK's binder (see AdModule): no position shows an ad, and the views it
 * hands out stay empty.
 */
package adplugin;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdBinder;
import com.torbedor.iReader.module.idriver.ad.IAdFetcher;
import com.torbedor.iReader.module.idriver.ad.IAdView;

public class AdBinder implements IAdBinder {

    @Override
    public void onEventMsg(int msg, String url) {
    }

    @Override
    public IAdView getAdView(Context context, Handler handler, String positionId) {
        return new NoAdView(context);
    }

    @Override
    public IAdView getAdView(Context context, String positionId) {
        return new NoAdView(context);
    }

    @Override
    public boolean isShowAd(Bundle param) {
        return false;
    }

    @Override
    public void setFetcher(String posId, IAdFetcher fetcher) {
    }

    @Override
    public void loadAdStrategy(String userName, String adType) {
    }

    @Override
    public String getSchedule(String adType) {
        return null;
    }

    @Override
    public boolean loadNextAdFetcher(String posId) {
        return false;
    }

    @Override
    public Bundle transact(Bundle data, Callback callback) {
        return null;
    }

    @Override
    public Object transactObject(int methodId, Object data, Callback callback) {
        return null;
    }
}

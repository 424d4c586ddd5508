/*
 * Stand-in for the ad SDK's ad view (see AdModule): an empty view that never loads an ad.
 */
package adplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.idriver.ad.IAdListener;
import com.torbedor.iReader.module.idriver.ad.IAdView;

public class NoAdView extends FrameLayout implements IAdView {

    public NoAdView(Context context) {
        super(context);
    }

    /** No ad to load: the caller goes on at once. */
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

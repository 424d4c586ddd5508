/*
 * Picks the Resources used for display: the app's own, or a SkinResources for the reader skin
 * named in the general config when that name is set and not the default. The skin instance is
 * reused until the configured name changes, and it is refreshed when the app's configuration
 * differs from its own. A failure to build or refresh it falls back to the app's Resources.
 */
package com.torbedor.iReader.plugin;

import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;

public class SkinResourceHolder {
    /**
     * Nulled whenever no custom skin is chosen, so the next custom skin is built fresh.
     */
    private Resources skinResources;

    public Resources getResources() {
        Resources R;
        if (APP.isInited() && !TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && !ConfigMgr.getInstance()
                .getGeneralConfig().mReaderSkin
                .equals(ITheme.DEFAULT_SKIN_NAME)) {
            // The cast holds because this field is only ever assigned a SkinResources or null.
            if (skinResources == null || !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin
                    .equals(((SkinResources)skinResources).getSkinName())) {
                try {
                    skinResources = new SkinResources(
                            IreaderApplication.getInstance().getResources().getAssets(),
                            IreaderApplication.getInstance().getResources().getDisplayMetrics(),
                            IreaderApplication.getInstance().getResources().getConfiguration(),
                            ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                    R = skinResources;
                } catch (Exception e) {
                    e.printStackTrace();
                    return IreaderApplication.getInstance().getResources();
                }
            } else {
                // Keeps the skin in step with configuration changes such as orientation or locale,
                // using the app's current display metrics.
                if (IreaderApplication.getInstance().getResources().getConfiguration()
                        != null && !IreaderApplication.getInstance().getResources().getConfiguration()
                        .equals(skinResources.getConfiguration())) {
                    try {
                        skinResources.updateConfiguration(
                                IreaderApplication.getInstance().getResources().getConfiguration(),
                                IreaderApplication.getInstance().getResources()
                                        .getDisplayMetrics());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return IreaderApplication.getInstance().getResources();
                    }
                }
                R = skinResources;
            }
        } else {
            skinResources = null;
            R = IreaderApplication.getInstance().getResources();
        }
        return R;
    }
}

package com.torbedor.iReader.plugin;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.torbedor.iReader.app.APP;

/**
 * The app's resources seen through a reader skin: a drawable that the skin holds replaces the
 * app's own.
 */
public class SkinResources extends Resources {

    private final String mSkinName;

    public SkinResources(AssetManager assets, DisplayMetrics metrics, Configuration config, String skinName) {
        super(assets, metrics, config);
        mSkinName = skinName;
    }

    public String getSkinName() {
        return mSkinName;
    }

    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        Drawable drawable = APP.mITheme == null ? null : APP.mITheme.theme(id);
        return drawable != null ? drawable : super.getDrawable(id);
    }
}

/*
 * Fills the plugin info screen: setData adds one item view to the fragment for each manifest
 * PluginManager reports as installed.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.ui.fragment.DgViewFragment;

/**
 * Fills the plugin info screen with the manifests of the installed plugins.
 */
public class DgViewPresenter extends FragmentPresenter<DgViewFragment> {

    public DgViewPresenter(DgViewFragment view) {
        super(view);
    }

    public void setData() {
        // Nothing is added once the view is detached.
        if (!isViewAttached()) {
            return;
        }
        for (Plug_Manifest manifest : PluginManager.getInstalledPlugin().values()) {
            mView.addPlugItemView(manifest);
        }
    }
}

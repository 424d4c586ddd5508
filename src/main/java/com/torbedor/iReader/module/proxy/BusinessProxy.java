package com.torbedor.iReader.module.proxy;

import android.content.Context;
import android.view.ViewGroup;

import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.module.idriver.business.IReadWidget;

/**
 * The host's side of the business module, asked through its binder's generic channel. Until that
 * module is registered there is no reader widget.
 */
public class BusinessProxy {

    public static final String MODULE_ID = "pluginwebdiff_business";
    /** transactObject method id: the reader widget, for {context, container}. */
    public static final int METHOD_READ_WIDGET = 1;

    public IReadWidget getReadWidget(Context context, ViewGroup container) {
        IModule module = ModuleManager.instance().getModule(MODULE_ID);
        IBinder binder = module == null ? null : module.getBinder();
        Object widget = binder == null ? null : binder.transactObject(METHOD_READ_WIDGET, new Object[]{context, container}, null);
        return widget instanceof IReadWidget ? (IReadWidget) widget : null;
    }
}

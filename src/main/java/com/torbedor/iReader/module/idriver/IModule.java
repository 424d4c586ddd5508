package com.torbedor.iReader.module.idriver;

import java.util.ArrayList;

/**
 * A module (a plugin that serves the host through a binder): attached once when registered.
 */
public interface IModule<B extends IBinder> {

    void attach();

    void dettach();

    /** Ids of the modules this one needs, or null */
    ArrayList<String> dependency();

    /** The class that opens the named page of this module */
    String getEnterName(String identifier);

    B getBinder();
}

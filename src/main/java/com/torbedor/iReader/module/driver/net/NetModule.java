/*
 * Exposes the network driver as an IModule whose lifecycle methods do nothing and whose lookups
 * return null.
 */
package com.torbedor.iReader.module.driver.net;

import com.torbedor.iReader.module.idriver.IModule;

import java.util.ArrayList;

public class NetModule implements IModule<NetBinder> {
    public NetModule() {
    }

    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public ArrayList<String> dependency() {
        return null;
    }

    @Override
    public String getEnterName(String identifier) {
        return null;
    }

    @Override
    public NetBinder getBinder() {
        // Each call builds a new NetBinder with its own empty handle map, so a handle can be
        // cancelled only through the binder that issued it.
        return new NetBinder();
    }
}

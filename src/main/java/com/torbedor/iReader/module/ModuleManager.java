/*
 * Holds one process-wide, eagerly created registry from plugin id to module in a
 * ConcurrentHashMap, so any thread can register or look up without locking. Registering an id
 * again replaces the earlier module.
 */
package com.torbedor.iReader.module;

import com.torbedor.iReader.module.idriver.IModule;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The modules registered in this run, by plugin id.
 */
public class ModuleManager {

    private static final ModuleManager sInstance = new ModuleManager();

    private final ConcurrentHashMap<String, IModule> mModules = new ConcurrentHashMap<>();

    public static ModuleManager instance() {
        return sInstance;
    }

    public void registerModule(String pluginId, IModule module) {
        mModules.put(pluginId, module);
    }

    public boolean isModule(String pluginId) {
        // The null checks are needed because ConcurrentHashMap throws NullPointerException on a
        // null key.
        return pluginId != null && mModules.containsKey(pluginId);
    }

    public IModule getModule(String pluginId) {
        return pluginId == null ? null : mModules.get(pluginId);
    }
}

package com.torbedor.iReader.plugin;

/**
 * Told how loading a plugin's main class goes. The loaders post every call to the main thread.
 */
public interface PluginCallback {

    /** The main class is loaded */
    void onSuccess(Class<?> cls);

    /** The plugin is not installed */
    void onPlugingNotInstalled();

    /** The plugin is being installed or loaded already */
    void onPluginIsLoading();

    /** The installed plugin does not fit this version of the app */
    void onPluginNotSupport();

    /** The plugin is there but its main class can't be loaded */
    void onPluginFailed();

    /** Loading has ended, whatever the outcome */
    void onPluginLoadFinish();
}

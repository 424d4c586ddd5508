package com.torbedor.iReader.Plug;

/**
 * A plugin's entry object, as the host sees it: its version and description, and the host's
 * platform handed to it before use.
 */
public interface IPlug {

    int getVer();

    String getPlugInfo();

    /** False when the plugin can't run on the platform. */
    boolean setPlatform(IPlatform plat);
}

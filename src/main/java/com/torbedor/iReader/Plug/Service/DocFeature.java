/*
 * Plugin that hands document feature strings to a native function in the iReaderService library,
 * which setPlatform loads and the constructor calls.
 */
package com.torbedor.iReader.Plug.Service;

import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.IPlug;

public class DocFeature implements IPlug, IPlugDFService {

    private final static int VERSION = 1;

    private IPlatform platform;

    public DocFeature() {
        setPlatform(null);
    }

    private native String getDFStr(String tag);

    @Override
    public int getVer() {
        return VERSION;
    }

    @Override
    public String getFeatureStr(String strTitle) {
        return getDFStr(strTitle);
    }

    @Override
    public boolean getDocDirction() {
        return false;
    }

    @Override
    public int getDocStrLen() {
        return 1024 * 10;
    }

    @Override
    public String getPlugInfo() {
        return null;
    }

    @Override
    public boolean setPlatform(IPlatform plat) {
        // The platform argument is ignored; the call loads the library and always returns true.
        System.loadLibrary("iReaderService");
        return true;
    }
}

package com.torbedor.iReader.plugin;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * Class loader of one plugin apk. Its own classes are looked up before the host's, so a plugin
 * keeps its own copy of a class that the host also has.
 */
public class PluginClassLoader extends DexClassLoader {

    private final String mPluginName;
    private final String mPathInfo;

    public PluginClassLoader(String pluginName, String apkPath, String dexCachePath, String libPath,
                             String pathInfo, ClassLoader parent) {
        super(apkPath, mkdirs(dexCachePath), libPath, parent);
        mPluginName = pluginName;
        mPathInfo = pathInfo;
    }

    private static String mkdirs(String dir) {
        new File(dir).mkdirs();
        return dir;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> cls = findLoadedClass(name);
        if (cls == null) {
            try {
                cls = findClass(name);
            } catch (ClassNotFoundException e) {
                return super.loadClass(name, resolve);
            }
        }
        if (resolve) {
            resolveClass(cls);
        }
        return cls;
    }

    @Override
    public String toString() {
        return "PluginClassLoader[" + mPluginName + "/" + mPathInfo + "]";
    }
}

/*
 * Wraps the host Android context so a named plugin gets its own assets, resources, theme and class
 * loader built from its APK. setmPluginName must be called first, because it fills the APK,
 * library and path-info fields every other method reads. getAssets, getResources and getTheme
 * build their objects lazily and fall back to the host's on failure. The theme is built through
 * getResources, which itself uses getAssets. The class loader searches the plugin's code before
 * the host's.
 */
package com.torbedor.iReader.plugin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.torbedor.iReader.hotfix.Plug_Manifest;

import java.lang.reflect.Method;

public class PluginContext extends ContextWrapper {

    /**
     * Filled from the plugin's manifest by setmPluginName.
     */
    public Plug_Manifest mPlug_Manifest;
    private String apkPath;
    public String mPathInfo;
    private String libPath;
    private Context hostContext;
    private AssetManager assetManager = null;
    private Resources resources = null;
    private Resources.Theme theme = null;
    private PluginClassLoader pluginLoader = null;
    private ClassLoader classLoader = null;

    public PluginContext(Context hostContext) {
        super(hostContext);
        this.hostContext = hostContext;
    }

    public void setmPluginName(String mPluginName) {
        this.mPluginName = mPluginName;
        // Paths are computed once here; changing the name later replaces them but not the assets,
        // resources or loader already cached.
        apkPath = PluginUtil.getAPKPath(mPluginName);
        libPath = PluginUtil.getLibFileInside(mPluginName);
        mPathInfo = PluginUtil.getPathInfo(mPluginName);
        mPlug_Manifest = ((ZipPlugin) PluginFactory.createPlugin(mPluginName)).getPluginMeta();
    }

    public String mPluginName;

    @Override
    public AssetManager getAssets() {
        if (assetManager == null) {
            try {
                // Builds an empty AssetManager and adds the plugin APK by calling addAssetPath
                // through reflection.
                AssetManager assetManager = AssetManager.class.newInstance();
                Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", new Class[]{String.class});
                addAssetPath.invoke(assetManager, apkPath);
                this.assetManager = assetManager;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure nothing is cached, so each later call tries again and returns the
                // host assets until it succeeds.
                return hostContext.getAssets();
            }
        }
        return assetManager;
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            try {
                // Plugin assets are combined with the host's display metrics and configuration so
                // resources match the current screen.
                resources = new Resources(getAssets(),
                        hostContext.getResources().getDisplayMetrics(),
                        hostContext.getResources().getConfiguration());
            } catch (Exception e) {
                e.printStackTrace();
                return hostContext.getResources();
            }
        } else {
            if (hostContext.getResources().getConfiguration() != null) {
                // When the host configuration changes, for example on rotation or a locale change,
                // the cached resources are updated instead of rebuilt.
                if (!hostContext.getResources().getConfiguration().equals(resources.getConfiguration())) {
                    try {
                        resources.updateConfiguration(hostContext.getResources().getConfiguration(),
                                hostContext.getResources().getDisplayMetrics());
                    } catch (Exception e) {
                        e.printStackTrace();
                        return hostContext.getResources();
                    }
                }
            }
        }
        return resources;
    }

    @Override
    public Resources.Theme getTheme() {
        if (theme == null) {
            // Goes through getResources, so the resources are built first or the host ones are used.
            theme = getResources().newTheme();
            // The new theme copies the host theme's attributes so plugin views inherit host
            // styling.
            theme.setTo(hostContext.getTheme());
        }
        return theme;
    }

    @Override
    public ClassLoader getClassLoader() {
        if (classLoader == null) {
            try {
                String pathSeparator = System.getProperty("path.separator", ":");
                // The native search path is the plugin library path then the host's private "lib"
                // dir, joined by the system separator, for example "<pluginLib>:<hostLibDir>".
                String mLibPath = libPath + pathSeparator + hostContext.getDir("lib", Context.MODE_PRIVATE);

                pluginLoader = new PluginClassLoader(mPluginName,
                        apkPath, PluginUtil.getDexCacheParentDirectPath(mPluginName), mLibPath,
                        mPathInfo, hostContext.getClassLoader());

                classLoader = new ClassLoader(hostContext.getClassLoader()) {
                    @Override
                    public Class<?> loadClass(String name) throws ClassNotFoundException {
                        // Each lookup tries the plugin loader first, then the host loader; a null
                        // from both raises ClassNotFoundException.
                        Class<?> cls = pluginLoader.loadClass(name);
                        if (cls != null) {
                            return cls;
                        }
                        cls = this.getParent().loadClass(name);//getParent() 其实引用父类的属性
                        if (cls != null) {
                            return cls;
                        }
                        throw new ClassNotFoundException(name);
                    }
                };
            } catch (Exception e) {
                e.printStackTrace();
                // Returns null on failure without caching, so callers must check for null.
                return null;
            }
        }
        return classLoader;
    }

    /**
     * Builds the same loader as getClassLoader on every call and stores it in the cached fields,
     * replacing any previous loader.
     */
    public ClassLoader getClassLoaderNoCache() {
        try {
            String pathSeparator = System.getProperty("path.separator", ":");
            String mLibPath = libPath + pathSeparator + hostContext.getDir("lib", Context.MODE_PRIVATE);

            pluginLoader = new PluginClassLoader(mPluginName,
                    apkPath, PluginUtil.getDexCacheParentDirectPath(mPluginName), mLibPath,
                    mPathInfo, hostContext.getClassLoader());

            classLoader = new ClassLoader(hostContext.getClassLoader()) {
                @Override
                public Class<?> loadClass(String name) throws ClassNotFoundException {
                    Class<?> cls = pluginLoader.loadClass(name);
                    if (cls != null) {
                        return cls;
                    }
                    cls = this.getParent().loadClass(name);//getParent() 其实引用父类的属性
                    if (cls != null) {
                        return cls;
                    }
                    throw new ClassNotFoundException(name);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return classLoader;
    }
}

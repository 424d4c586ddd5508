package com.torbedor.iReader.hotfix;

import java.io.File;
import java.util.ArrayList;

import dalvik.system.DexClassLoader;

/**
 * Loader of the installed hotfix plugins. HotfixManager makes it the parent of the app's own
 * loader, so a class in a hotfix apk is found before the app's copy. Hotfix classes that use app
 * classes not in the hotfix reach them through the app loader.
 */
public class HotfixClassLoader extends DexClassLoader {

    private final ArrayList<String> mPathInfos;
    private ClassLoader mOrgAPKClassLoader;
    private final ThreadLocal<Boolean> mInOrgLookup = new ThreadLocal<>();
    private final ArrayList<String> mLibPaths = new ArrayList<>();

    public HotfixClassLoader(String apkPath, String dexCachePath, String libPath, ArrayList<String> pathInfos,
                             ClassLoader parent) {
        super(apkPath, mkdirs(dexCachePath), libPath, parent);
        mPathInfos = pathInfos;
    }

    private static String mkdirs(String dir) {
        new File(dir).mkdirs();
        return dir;
    }

    /**
     * Adds one more hotfix apk to this loader.
     */
    public void addAPKPath(String apkPath, String libPath, String pathInfo) {
        addDexPath(apkPath);
        if (libPath != null) {
            for (String dir : libPath.split(File.pathSeparator)) {
                if (!dir.isEmpty()) {
                    mLibPaths.add(dir);
                }
            }
        }
        mPathInfos.add(pathInfo);
    }

    @Override
    public String findLibrary(String name) {
        String path = super.findLibrary(name);
        if (path == null) {
            String fileName = System.mapLibraryName(name);
            for (String dir : mLibPaths) {
                File file = new File(dir, fileName);
                if (file.isFile()) {
                    return file.getPath();
                }
            }
        }
        return path;
    }

    public void setOrgAPKClassLoader(ClassLoader classLoader) {
        mOrgAPKClassLoader = classLoader;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            // The app loader asks this loader first; the guard stops that lookup from coming back.
            if (mOrgAPKClassLoader == null || Boolean.TRUE.equals(mInOrgLookup.get())) {
                throw e;
            }
            mInOrgLookup.set(Boolean.TRUE);
            try {
                return mOrgAPKClassLoader.loadClass(name);
            } finally {
                mInOrgLookup.set(Boolean.FALSE);
            }
        }
    }
}

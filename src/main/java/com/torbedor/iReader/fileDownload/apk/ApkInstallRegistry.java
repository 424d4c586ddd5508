/*
 * Keeps a process-wide, in-memory record of package names marked as installed, with every method
 * locked on the class. installed stores status 6 for a name, uninstall removes it, and isInstall
 * is true only when the stored status is 6. All three ignore names that StringUtil.isEmptyNull
 * flags.
 */
package com.torbedor.iReader.fileDownload.apk;

import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashMap;

/**
 * APP安装状态
 *
 */
public class ApkInstallRegistry {
    private static final boolean ENABLED = true;

    private static final LinkedHashMap<String, Integer> installedPackages;

    static {
        installedPackages = new LinkedHashMap<String, Integer>();
    }

    public final static synchronized void installed(String pkg) {
        if (StringUtil.isEmptyNull(pkg))
            return;
        installedPackages.put(pkg, 6);
    }

    public final static synchronized void uninstall(String pkg) {
        if (StringUtil.isEmptyNull(pkg)) {
            return;
        }
        if (!installedPackages.containsKey(pkg)) {
            return;
        }
        installedPackages.remove(pkg);
    }

    public final static synchronized boolean isInstall(String pkg) {
        if (!StringUtil.isEmptyNull(pkg) && installedPackages.containsKey(pkg)) {
            Integer status = installedPackages.get(pkg);
            if (status == 6) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}

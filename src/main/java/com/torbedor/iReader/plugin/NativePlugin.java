/*
 * Installs a native-code plugin from its zip and, on success, points the dictionary wrapper and
 * native core at the "plugin_dict" directory. It runs the parent install and then wipes the
 * existing directories. It then extracts the zip into a new timestamped location and checks that
 * the extracted code matches the device CPU architecture. After verification it saves the path
 * info and confirms the install. Each step runs only if the one before succeeded, and the result
 * is the final installed check.
 */
package com.torbedor.iReader.plugin;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.tools.FILE;

import java.io.File;

public class NativePlugin extends ZipPlugin {
    public NativePlugin(String pluginId) {
        super(pluginId);
    }

    @Override
    public boolean install() {
        boolean ret = false;
        // The parent install runs first and its result is not used; the directories it touches are
        // cleared just below.
        super.install();
        try {
            // 先删除已经存在的文件
            try {
                String pluginModulesPath = PATH.getInsidePluginPath() + pluginId + "/";
                File insideModulePathF = new File(pluginModulesPath);
                if (!insideModulePathF.isDirectory()) {
                    PluginUtil.deleteFile(insideModulePathF);
                } else {
                    PluginUtil.deleteDirectory(insideModulePathF);
                }

                File baseModulePathF = new File(PluginUtil.getPlugDir(pluginId));
                if (!baseModulePathF.isDirectory()) {
                    PluginUtil.deleteFile(baseModulePathF);
                } else {
                    PluginUtil.deleteDirectory(baseModulePathF);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } finally {
            PlatForm.clearPluginContext(pluginId);
        }

        PluginUtil.createDir(PluginUtil.getPlugDir(pluginId));
        // The current time in milliseconds becomes the path-info value that names this extraction
        // and is later saved by writePathInfo.
        cachedPathInfo = String.valueOf(System.currentTimeMillis());
        String src = PluginUtil.getZipPath(pluginId);
        if (FILE.isExist(src)) {
            boolean isFail = !PluginUtil.unZipPlugin(pluginId, cachedPathInfo);
            // The architecture check runs only when unzip succeeded; if unzip failed, isFail stays
            // true.
            isFail = !isFail ? !checkArchitecture(cachedPathInfo, PluginUtil.getCpuArchitecture()) : isFail;
            if (!isFail) {
                isFail = !verifyPlugin(pluginId, cachedPathInfo);
                if (!isFail) {
                    // 保存路径信息
                    PluginUtil.writePathInfo(pluginId, cachedPathInfo);
                    ret = isInstall(0.0d, false);
                    if (ret) {

                        // The APK copy is deleted only after a confirmed install.
                        FILE.delete(getAPKPath(pluginId));

                        DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                        core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + DictPlugin.CORE_PPL_NAME);
                    }
                }
            }

        }

        return ret;
    }

}

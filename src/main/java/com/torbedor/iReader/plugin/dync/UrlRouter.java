package com.torbedor.iReader.plugin.dync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.ui.PriceRemindFragment;
import com.torbedor.iReader.cloud3.ui.ActivityMyCloudNoteList;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.LocalPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.activity.ActivityAbout;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * 路由
 *
 */
public final class UrlRouter {

    public static final String BUNDLE_KEY_NOT_FULLSCREEN = "BUNDLE_KEY_NOT_FULLSCREEN";

    public static final String BUNDLE_KEY_NOT_FULLSCREEN_TITLE = "BUNDLE_KEY_NOT_FULLSCREEN_TITLE";

    public static final String BUNDLE_KEY_SKIP_START_ACTIVITY = "BUNDLE_KEY_SKIP_START_ACTIVITY";

    /**
     * Schemes are compared case-insensitively in queryEnterFromUrlInner; the plugin scheme is only
     * used to build URLs in makePluginUrl.
     */
    private final static String PLUGIN_SCHEME = "plugin";

    private final static String PAGE_SCHEME = "page";

    private final static String HTTP_SCHEME = "http";

    private final static String HTTPS_SCHEME = "https";

    private static ArrayMap<String, String> PAGE_CLASSES = new ArrayMap<String, String>();

    static {
        PAGE_CLASSES.put("bookListFragment", BookListDetailFragment.class.getName());
        PAGE_CLASSES.put("ActivityMyCloudNoteList", ActivityMyCloudNoteList.class.getName());
        PAGE_CLASSES.put("CloudFragment", CloudFragment.class.getName());
        PAGE_CLASSES.put("MessageFragment", MessageFragment.class.getName());
        PAGE_CLASSES.put("MessageListFragment", MessageListFragment.class.getName());
        PAGE_CLASSES.put("ClubPlayerActivity", ClubPlayerActivity.class.getName());
        PAGE_CLASSES.put("SelectionsFragment", SelectionsFragment.class.getName());
        PAGE_CLASSES.put("BookNoteListFragment", BookNoteListFragment.class.getName());
        PAGE_CLASSES.put("ActivityFee", ActivityFee.class.getName());
        PAGE_CLASSES.put("LocalBookFragment", LocalBookFragment.class.getName());
        PAGE_CLASSES.put("WifiSendlistFragment", WifiSendlistFragment.class.getName());
        PAGE_CLASSES.put("PriceRemindFragment", PriceRemindFragment.class.getName());
        PAGE_CLASSES.put("ActivityAbout", ActivityAbout.class.getName());
        PAGE_CLASSES.put("NetworkDiagnoseFragment", NetworkDiagnoseFragment.class.getName());
    }

    public UrlRouter() {
    }

    /**
     * 解析url 跳转到对应的Activity或者FramgentActivity
     *
     * @param activity activity
     * @param url      需要解析的地址
     * @param bundle   参数
     * @return true 支持解析，false不支持解析
     */
    public static boolean startActivityOrFragment(Activity activity, String url, Bundle bundle) {
        // Passes requestCode -1 down the chain, which uses the defaults isUseAnim true and
        // newActivity false.
        return startActivityOrFragmentForResult(activity, url, bundle, -1);
    }

    /**
     * @param activity         activity
     * @param url              需要解析的地址
     * @param bundle           参数
     * @param startWebFragment 是否允许使用WebFragment浏览页
     * @return true 支持解析，false不支持解析
     */
    public static boolean startActivityOrFragment(boolean isUseAnim, Activity activity, String url, Bundle bundle, boolean startWebFragment) {
        // The caller's bundle is mutated: the flag travels inside it and is read back, with a
        // default of true, by the six-argument method.
        if (bundle == null)
            bundle = new Bundle();
        bundle.putBoolean("startWebFragment", startWebFragment);
        return startActivityOrFragmentForResult(isUseAnim, activity, url, bundle, -1);
    }

    /**
     * @param activity         activity
     * @param url              需要解析的地址
     * @param bundle           参数
     * @param startWebFragment 是否允许使用WebFragment浏览页
     * @return true 支持解析，false不支持解析
     */
    public static boolean startActivityOrFragment(Activity activity, String url, Bundle bundle, boolean startWebFragment) {
        // Animation defaults to on.
        return startActivityOrFragment(true, activity, url, bundle, startWebFragment);
    }

    /**
     * 解析url 跳转到对应的Activity或者FramgentActivity
     *
     * @param activity    activity
     * @param url         需要解析的地址
     * @param requestCode 跳转到下一个Activity所使用的requestCode
     * @return true 支持解析，false不支持解析
     */
    public static boolean startActivityOrFragmentForResult(Activity activity, String url, Bundle bundle, int requestCode) {
        // Defaults newActivity to false unless the bundle already carries that key.
        return startActivityOrFragmentForResult(true, activity, url, bundle, requestCode, false);
    }

    /**
     * 解析url 跳转到对应的Activity或者FramgentActivity
     *
     * @param activity    activity
     * @param url         需要解析的地址
     * @param requestCode 跳转到下一个Activity所使用的requestCode
     * @return true 支持解析，false不支持解析
     */
    public static boolean startActivityOrFragmentForResult(boolean isUseAnim, Activity activity, String url, Bundle bundle, int requestCode) {
        return startActivityOrFragmentForResult(isUseAnim, activity, url, bundle, requestCode, false);
    }

    /**
     * 解析url 跳转到对应的Activity或者FramgentActivity
     *
     * @param activity    activity
     * @param url         需要解析的地址
     * @param requestCode 跳转到下一个Activity所使用的requestCode
     * @return true 支持解析，false不支持解析
     */
    public static boolean startActivityOrFragmentForResult(Activity activity, String url, Bundle bundle, int requestCode, boolean newActivity) {
        return startActivityOrFragmentForResult(true, activity, url, bundle, requestCode, newActivity);
    }

    /**
     * 解析url 跳转到对应的Activity或者FramgentActivity
     *
     * @param activity    activity
     * @param url         需要解析的地址
     * @param requestCode 跳转到下一个Activity所使用的requestCode
     * @return true 支持解析，false不支持解析
     */
    public static boolean startActivityOrFragmentForResult(boolean isUseAnim, Activity activity, String url, Bundle bundle, int requestCode, boolean newActivity) {
        // Returns false when no route matches or when the resolved enter refuses to start; true
        // when the browser or the enter was launched.
        boolean isSuccess;
        if (url != null &&
                (url.startsWith("http://") || url.startsWith("https://")) && //网络浏览页面
                url.toLowerCase().contains("launch=outside")) { //URL中告知启动方式为outside，交由外部浏览器处理
            isSuccess = openInBrowser(activity, url);
        } else {
            // The url and newActivity keys below are written into the caller's bundle and are not
            // overwritten if already present, so values the caller set earlier take precedence.
            if (bundle == null)
                bundle = new Bundle();
            //bundle中没有url时补上
            if (url != null && !bundle.containsKey("url"))
                bundle.putString("url", url.replace(" ", ""));
            //单独的新页面
            if (!bundle.containsKey("newActivity"))
                bundle.putBoolean("newActivity", newActivity);
            // Spaces are stripped here and again inside queryEnterFromUrlInner; the url stored in
            // the bundle is also space-free, but only when the bundle had no url before.
            PluginEnter enter = queryEnterFromUrlInner(url == null ? null : url.replace(" ", ""), bundle);
            // Callers that never set the flag get true, so the WebFragment fallback is allowed by
            // default.
            boolean startWebFragment = bundle.getBoolean("startWebFragment", true);
            if (startWebFragment) { //允许使用WebFragment
                isSuccess = enter != null && enter.startActivityOrFragmentForResoult(isUseAnim, activity, requestCode);
            } else { //不允许使用WebFragment
                // With web pages disallowed, only the WebFragment result is rejected; plugin and
                // page routes can still start.
                isSuccess = enter != null
                        && enter.mEnterClass != WebFragment.class
                        && enter.startActivityOrFragmentForResoult(isUseAnim, activity, requestCode);
            }
        }
        return isSuccess;
    }

    /**
     * @param activity 当前Activity
     * @param url      待打开地址
     * @return true 支持解析与打开，false不支持解析
     */
    private static boolean openInBrowser(Activity activity, String url) {
        // The external-browser path never touches the bundle or requestCode.
        boolean isSuccess;
        try {
            Uri uri = Uri.parse(url);
            // ACTION_VIEW leaves the choice of app to the system.
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            // With a null activity nothing is launched, yet the method still returns true.
            if (activity != null)
                activity.startActivity(it);
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }


    /**
     * Runs the full plugin, page and web lookup without starting anything and returns the fragment
     * the enter builds, or null when no route matches.
     */
    public static BaseFragment getFragment(String url, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!bundle.containsKey("url")) {
            // Stored as given; queryEnterFromUrlInner strips spaces only from its own copy.
            bundle.putString("url", url);
        }
        PluginEnter enter = queryEnterFromUrlInner(url, bundle);
        return enter != null ? enter.makeFragment() : null;
    }

    public static BaseFragment getPluginFragment(String url, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!bundle.containsKey("url")) {
            bundle.putString("url", url);
        }
        PluginEnter enter = getPluginEnter(url, bundle);
        return enter != null ? enter.makeFragment() : null;
    }

    /**
     * Resolves the URL through getPluginHolder and returns null when no holder is found. The
     * "main" plugin id loads a host class directly. Any other id is checked for installation:
     * missing plugins get a LoadPluginFragment enter, and installed ones map the page name to a
     * class through their module or manifest.
     */
    public static PluginEnter getPluginEnter(String url, Bundle extra) {
        PluginEnter enter = null;
        PluginHolder holder = getPluginHolder(url, extra);
        if (holder != null) {
            // Here the page name is used as a class name and the holder's bundle, not the
            // caller's, goes into the enter; mPluginId is not set on this branch.
            if ("main".equals(holder.mPluginId)) {
                enter = createEnter(holder.mPageName, holder.bundle);
            } else {
                // The holder's extra string is copied into the caller's bundle.
                if (extra != null && !TextUtils.isEmpty(holder.mExtra))
                    extra.putString("extra", holder.mExtra);
                // A caller-supplied plugin_version is read as an int, widened to double and
                // overrides the parsed version.
                if (extra != null && extra.containsKey("plugin_version")) {
                    holder.mPluginVersion = extra.getInt("plugin_version");
                }
                // For the newest-version marker, PluginInstallManager decides installation and
                // there is no bundled-asset fallback.
                if (holder.mPluginVersion == PluginInstallManager.PLUGIN_VER_NEWEST) {
                    holder.mIsInstalled = PluginManager.isInstall(holder.mPluginId)
                            && PluginInstallManager.getInstance().isInstallPlugin(holder.mPluginId, holder.mPluginVersion);
                } else {
                    // Otherwise the plugin counts as installed only if its installed version is at
                    // least the requested one; for example, requesting 2.0 with 1.5 installed
                    // gives false.
                    holder.mIsInstalled = PluginManager.isInstall(holder.mPluginId)
                            && holder.mPluginVersion <= PluginManager.getPluginVersion(holder.mPluginId);

                    // For ids listed among the default plugins, installing from the app's bundled
                    // assets is attempted, and its result becomes the install state.
                    if (!holder.mIsInstalled && PluginManager.getDefaultPlugin().get(holder.mPluginId) != null) {
                        holder.mIsInstalled = ((LocalPlugin) PluginFactory.createPlugin(holder.mPluginId)).installAssetPlugin();
                    }
                }

                if (!holder.mIsInstalled) {
                    // Shows LoadPluginFragment instead, as a fragment, with the plugin id and
                    // version passed through its bundle.
                    enter = new PluginEnter();
                    enter.mEnterClass = LoadPluginFragment.class;
                    enter.mEnterType = 2;

                    // The holder's bundle object is reused, so the keys put below also land in it.
                    enter.mBundle = holder.bundle;
                    if (enter.mBundle == null) {
                        enter.mBundle = new Bundle();
                    }

                    if (!enter.mBundle.containsKey("url")) {
                        enter.mBundle.putString("url", url);
                    }

                    enter.mBundle.putString("pluginId", holder.mPluginId);
                    enter.mBundle.putDouble("pluginVersion", holder.mPluginVersion);
                } else {
                    // Only LocalPlugin instances are handled; any other plugin leaves enter null,
                    // and queryEnterFromUrlInner then tries its fallbacks.
                    AbsPlugin plugin = PluginFactory.createPlugin(holder.mPluginId);
                    if (plugin instanceof LocalPlugin) {
                        LocalPlugin lp = (LocalPlugin) plugin;
                        // The plugin must load successfully before its classes can be resolved; on
                        // failure enter stays null.
                        if (PluginManager.loadDiffPlugin(holder.mPluginId)) {
                            // A registered module maps the page to a class itself; if the module
                            // object is null, the plugin's manifest is used as for non-module
                            // plugins.
                            if (ModuleManager.instance().isModule(holder.mPluginId)) {

                                IModule module = ModuleManager.instance().getModule(holder.mPluginId);
                                if (module != null) {
                                    enter = createEnter(module.getEnterName(holder.mPageName), holder.bundle);
                                } else {
                                    Plug_Manifest pluginItem = lp.getPluginMeta();
                                    if (pluginItem != null) {
                                        enter = createEnter(pluginItem.getEnterClassName(holder.mPageName), holder.bundle);
                                    }
                                }
                            } else {
                                Plug_Manifest pluginItem = lp.getPluginMeta();
                                if (pluginItem != null) {
                                    enter = createEnter(pluginItem.getEnterClassName(holder.mPageName), holder.bundle);
                                }
                            }
                        }
                    }
                }

                // Tags non-main enters, including the LoadPluginFragment one, with their plugin
                // id.
                if (enter != null) {
                    enter.mPluginId = holder.mPluginId;
                }
            }
        }
        return enter;
    }

    /**
     * Returns null if any exception occurs, for example ClassNotFoundException for an unknown
     * name; a class that is neither a Fragment nor an Activity keeps PluginEnter's default type.
     */
    private static PluginEnter createEnter(String className, Bundle bundle) {
        PluginEnter enter = new PluginEnter();
        try {
            enter.mEnterClass = IreaderApplication.getInstance().getClassLoader().loadClass(className);
            // The Fragment checked here is the support-library Fragment imported above, and it is
            // tested before Activity.
            if (isSubclassOf(enter.mEnterClass, Fragment.class)) {
                enter.mEnterType = 2;
            } else if (isSubclassOf(enter.mEnterClass, Activity.class)) {
                enter.mEnterType = 1;
            }

            // The bundle is stored by reference and may be null.
            enter.mBundle = bundle;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return enter;
    }

    /**
     * Decides subtyping by identity, then by walking the superclass chain; implemented interfaces
     * are never consulted.
     */
    private static boolean isSubclassOf(Class calcClass, Class fromClass) {
        if (calcClass == fromClass) {
            return true;
        }

        if (calcClass == Object.class) {
            return calcClass.isPrimitive() ? false : true;
        }

        if (calcClass.isArray()) {
            return calcClass.isArray() ? isSubclassOf(calcClass.getComponentType(), fromClass.getComponentType()) : false;
        }

        if (calcClass.isInterface()) {
            return false;
        } else {
            // For a class C extends B extends Fragment, B is compared first, then Fragment matches
            // and true is returned; reaching Object without a match yields false.
            Class superClass = calcClass.getSuperclass();
            while (superClass != null) {
                if (superClass == fromClass) {
                    return true;
                }
                superClass = superClass.getSuperclass();
            }
            return false;
        }
    }

    /**
     * When the config plugin loads, its PluginConfig is called reflectively. The built-in parser
     * is used when the plugin does not load or that call throws.
     */
    private static PluginHolder getPluginHolder(String url, Bundle bundle) {
        // The config class is looked up by name through the application class loader and its
        // static method is invoked with a null receiver.
        PluginHolder holder = null;
        try {
            if (PluginManager.loadDiffPlugin("pluginwebdiff_freeconfig")) {
                //通过反射调用插件中的配置
                Class<?> c = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
                // The method must take exactly (String, Bundle) and return a PluginHolder; a
                // missing method, a failed cast or an exception inside it all land in the catch
                // block.
                Method method = c.getDeclaredMethod("queryPluginFromUrl", String.class, Bundle.class);
                holder = (PluginHolder) method.invoke(null, url, bundle);
            } else {
                holder = PluginUrlParser.queryPluginFromUrl(url, bundle);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure on the reflective path falls back to the built-in parser with the same
            // arguments.
            holder = PluginUrlParser.queryPluginFromUrl(url, bundle);
        }

        return holder;
    }

    /**
     * 路由函数
     */
    public static PluginEnter queryEnterFromUrlInner(String url, Bundle bundle) {
        // An empty URL is never routed.
        if (StringUtil.isEmpty(url))
            return null;

        PluginEnter enter = null;
        try {
            // Spaces are removed because URI.create throws on characters illegal in a URI, such as
            // a space.
            url = url.replace(" ", "");
            URI uri = URI.create(url);
            // A URL without a scheme yields null, which fails every equalsIgnoreCase test below
            // and leaves only the plugin route.
            String scheme = uri.getScheme();

            // 先尝试读取插件的中的内容
            enter = getPluginEnter(url, bundle);

            // 再尝试读取原来本地的代码
            if (enter == null && PAGE_SCHEME.equalsIgnoreCase(scheme)) {
                String host = uri.getAuthority();
                String pageName = uri.getPath();
                if (!StringUtil.isEmpty(pageName))
                    pageName = pageName.substring(1, pageName.length());

                if ("main".equalsIgnoreCase(host) && PAGE_CLASSES.containsKey(pageName)) {
                    enter = createEnter(PAGE_CLASSES.get(pageName), bundle);
                }
            }

            // 最后尝试web的方式
            if (enter == null && (HTTP_SCHEME.equalsIgnoreCase(scheme) || HTTPS_SCHEME.equalsIgnoreCase(scheme))) {
                // Any http or https URL not claimed above opens in a WebFragment, which reads its
                // address from the bundle's url key.
                enter = new PluginEnter();
                enter.mBundle = bundle;
                enter.mEnterType = 2;
                enter.mEnterClass = WebFragment.class;
            }
        } catch (Exception e) {
            e.printStackTrace();

            //链接解析失败时按网络页处理
            if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
                enter = new PluginEnter();
                enter.mBundle = bundle;
                enter.mEnterType = 2;
                enter.mEnterClass = WebFragment.class;
            }
        }

        return enter;
    }

    public static String makePageUrl(String className) {
        return PAGE_SCHEME + "://main/" + className;
    }

    /**
     * No branch in this router handles the plugin scheme itself, so such URLs resolve only through
     * getPluginHolder's parser.
     */
    public static String makePluginUrl(String pluginId) {
        return PLUGIN_SCHEME + "://" + pluginId;
    }
}

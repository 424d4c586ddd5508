/*
 * Implements the host services a plugin reaches through IPlatform, mostly by forwarding to
 * app-wide singletons such as APP, VolleyLoader, DBAdapter, LocalBookSearcher and
 * EbookDownloadManager. An instance may be bound to a plugin name; getAPPContext lazily builds one
 * PluginContext per name and stores it in the static mContextMap, which every instance shares,
 * isReadyLoad checks and clearPluginContext empties. Search hits and database records are copied
 * into LocalSearchBookInfo objects, and openLocalBook uses a book's type to pick a reader activity
 * or plugin. The cover methods return a DrawableCover at once, showing a default bitmap, and set
 * the real cover when an asynchronous load returns for the same path.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Plug.IPlatform;
import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.search.LocalBookSearcher;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.bookshelf.ui.BookshelfJumper;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.DownloadStatusListener;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serializable, but the context cache is static and so is not part of any serialized instance.
 */
public class PlatForm implements IPlatform, Serializable {
    /**
     * Null or empty means the instance serves the host app itself: getAPPContext returns the
     * application context and isReadyLoad skips all plugin checks.
     */
    private String mPluginName = null;
    /**
     * Keyed by plugin name. An entry is added by getAPPContext on first use and stays until
     * clearPluginContext removes it, so later instances with the same name reuse the same
     * PluginContext.
     */
    static HashMap<String, PluginContext> mContextMap = new HashMap<String, PluginContext>();
    static final String PUBLIC_KEY1 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB";
    static final String PUBLIC_KEY2 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB";
    public static final String PUBLIC_KEY3 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCNmfyIOtU73DFoqN7XHuo9hnBPGVOitnaVf91YNrXwTJLl7pxmRWA0OEd2RWNC/1ajL4Afal4l8kfMMkfLk5ZW884DS6RUiB0rDbvR9B0+3nsEBOfMae7AazP4bj5RlL8SE6trQ/jZqiSa/zHrkAw0viKpIZGB73/4V8GiMITW3QIDAQAB";

    /**
     * Built with a null argument in both constructors and used only by
     * invokeJavascriptActionDoCommend.
     */
    private JavascriptAction mAction = null;

    public PlatForm(String pluginName) {
        mPluginName = pluginName;
        mAction = new JavascriptAction(null);
    }

    /**
     * Leaves mPluginName null, so this instance behaves as the host rather than as a named plugin.
     */
    public PlatForm() {
        mAction = new JavascriptAction(null);
    }

    @Override
    public int getAppVersion() {
        // Fixed constant reported to plugins as the host app version.
        return 206;
    }

    @Override
    public boolean isPackageInstalled(String packageName) {
        return ApkInstaller.isInstalled(APP.getAppContext(), packageName);
    }

    @Override
    public boolean installPackage(String location) {
        // Returns true whatever the install call does; its outcome is not checked here.
        ApkInstaller.install(APP.getAppContext(), location);
        return true;
    }

    @Override
    public void sendMessage(int what, String json) {
        APP.sendMessage(what, json);
    }

    @Override
    public void showToast(final String text) {
        APP.showToast(text);
    }

    @Override
    public Context getAPPContext() {
        if (TextUtils.isEmpty(mPluginName)) {
            return APP.getAppContext();
        } else {
            // Cache hit: the context built on an earlier call is returned without repeating the
            // setup below.
            PluginContext context = mContextMap.get(mPluginName);
            if (context == null) {
                // Before a web plugin gets its first context, its older copy is cleared; the cast
                // relies on PluginFactory returning a LocalPlugin for web plugin names.
                if (PluginUtil.isWebPlugin(mPluginName)) {
                    LocalPlugin plugin = (LocalPlugin) PluginFactory.createPlugin(mPluginName);
                    plugin.clearOldPlugin();
                }

                // Each plugin context wraps the application context and carries the plugin name,
                // then is cached so later calls return this same object.
                context = new PluginContext(IreaderApplication.getInstance()
                        .getAppContext());
                context.setmPluginName(mPluginName);
                mContextMap.put(mPluginName, context);
            }

            return context;
        }
    }

    /**
     * A named plugin is ready only after getAPPContext has cached its context, its APK file exists
     * and its lib directory exists.
     */
    public boolean isReadyLoad() {
        if (TextUtils.isEmpty(mPluginName))
            return true;
        else
            return mContextMap.get(mPluginName) != null && FILE.isExist(PluginUtil.getAPKPath(mPluginName))
                    && FILE.isDirExist(PluginUtil.getLibFileInside(mPluginName));
    }

    /**
     * Static check without the lib-directory test, so it can be true while the instance version is
     * false for the same plugin.
     */
    public static boolean isReadyLoad(String plugName) {
        if (TextUtils.isEmpty(plugName))
            return true;
        else
            return mContextMap.get(plugName) != null && FILE.isExist(PluginUtil.getAPKPath(plugName));
    }

    public void clearPluginContext() {
        clearPluginContext(mPluginName);
    }

    /**
     * Empty names are ignored; the next getAPPContext call for a removed name builds a new context
     * and, for web plugins, clears the old plugin again.
     */
    public static void clearPluginContext(String pluginName) {
        if (!TextUtils.isEmpty(pluginName)) {
            mContextMap.remove(pluginName);
        }
    }

    @Override
    public String getPlugDir() {
        return getPlugDir(mPluginName);
    }

    @Override
    public String getPlugDir(String pluginId) {
        return PluginUtil.getPlugDir(pluginId);
    }

    /**
     * The pluginId is ignored; every id gets the same inside-plugin path.
     */
    @Override
    public String getPlugLibsDir(String pluginId) {
        return PATH.getInsidePluginPath();
    }

    @Override
    public LocalSearchBookInfo[] searchLocalBook(String text) {
        // Stays null when nothing matches, so callers get null rather than an empty array.
        LocalSearchBookInfo[] res = null;
        // The text is passed to doTextWatch before the ordered holder list is read back for the
        // same text.
        LocalBookSearcher.getInstance().doTextWatch(text);
        ArrayList<BookHolder> hs = LocalBookSearcher.getInstance().getBooksHoderAndOrderByKeyIndex(text);
        if (hs != null && hs.size() > 0) {
            res = new LocalSearchBookInfo[hs.size()];
            for (int i = 0; i < hs.size(); i++) {
                BookHolder bookholder = hs.get(i);
                // Skipping a null holder leaves a null slot at index i, because the result array
                // keeps the list's indices.
                if (bookholder == null) {
                    continue;
                }
                LocalSearchBookInfo info = new LocalSearchBookInfo();
                info.mID = bookholder.mID;
                info.mBookName = bookholder.mBookName;
                info.mBookPath = bookholder.mBookPath;
                info.mCoverPath = bookholder.mCoverPath;
                info.mType = bookholder.mBookType;
                info.mBookId = bookholder.mBookId;
                info.mBookAuth = bookholder.mAuthor;

                // Statuses 1, 2 and 3 pass through unchanged; 0 and any other value become 4, the
                // value getLocalBook also gives a book whose file exists with no active download.
                switch (bookholder.bookStatus.mStatus) {
                    case 0:
                        info.mDownloadStatus = 4;
                        break;
                    case 1:
                        info.mDownloadStatus = 1;
                        break;
                    case 2:
                        info.mDownloadStatus = 2;
                        break;
                    case 3:
                        info.mDownloadStatus = 3;
                        break;
                    default:
                        info.mDownloadStatus = 4;
                        break;
                }
                info.mDownloadPercent = bookholder.bookStatus.mPercent;
                res[i] = info;
            }
        }
        return res;
    }

    @Override
    public Drawable getLocalBookCover(LocalSearchBookInfo bookInfo) {
        // Always starts from a fresh DownloadState(0); the last argument is true when the book has
        // no online id (mBookId == 0).
        BookCoverDrawable iconDraw = new BookCoverDrawable(APP.getAppContext(), bookInfo.mBookName, bookInfo.mBookPath, BitmapUtil.loadCover(bookInfo.mType), new DownloadState(0), false, false, (byte) 3, bookInfo.mType, bookInfo.mBookId == 0);
        iconDraw.setmIsFolderBook(false);
        return iconDraw;
    }

    @Override
    public void startCaptureActivity(Fragment fm) {
        BookshelfJumper.onJumpScan(fm);
    }

    @Override
    public void startCaptureActivity(Activity activity) {
        BookshelfJumper.onJumpScan(activity);
    }

    @Override
    public Drawable getCoverDrawable(Context context, int resId, String bookName, String localPath, final String onlineCoverPath) {
        // With no local path, the cache path is built from the online URL: the cover directory
        // plus the MD5 of onlineCoverPath plus ".jpg". Both cover overloads use this rule, so they
        // resolve the same file for the same URL.
        String urlPath = localPath;
        if (TextUtils.isEmpty(urlPath)) {
            String fileName = MD5.getMD5(onlineCoverPath);
            urlPath = PATH.getCoverDir() + fileName + ".jpg";
        }

        final String fileapth = urlPath;
        // The default bitmap for resId is shown first, and its width and height also size the
        // cached lookup and the network request below.
        Bitmap mBp = VolleyLoader.getInstance().get(context, resId, mPluginName);

        int wid = mBp.getWidth();
        int hei = mBp.getHeight();

        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(fileapth, wid, hei);
        final DrawableCover drawable = new DrawableCover(context, null, mBp, bitmap, -1);
        // Only when the cached bitmap is unusable per BitmapUtil.isRecycle is a load started;
        // otherwise the drawable already holds the cover.
        if (BitmapUtil.isRecycle(bitmap)) {
            ImageListener listener;
            listener = new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley arg0) {
                }

                @Override
                public void onResponse(ImageContainer arg0, boolean arg1) {
                    // The cache-key check applies a response only if it is for this drawable's
                    // path.
                    if (!BitmapUtil.isRecycle(arg0.mBitmap) && arg0.mCacheKey.equals(fileapth)) {
                        drawable.setCover(arg0.mBitmap);
                    }
                }
            };
            VolleyLoader.getInstance().get(onlineCoverPath, fileapth, listener, wid, hei);
        }

        return drawable;
    }

    @Override
    public Drawable getCoverDrawable(Context context, int resId, String bookName, String localPath, final String onlineCoverPath, Drawable old, View holdView) {
        String urlPath = localPath;
        if (TextUtils.isEmpty(urlPath)) {
            String fileName = MD5.getMD5(onlineCoverPath);
            urlPath = PATH.getCoverDir() + fileName + ".jpg";
        }

        Bitmap mBp = VolleyLoader.getInstance().get(context, resId, mPluginName);
        Bitmap cover = VolleyLoader.getInstance().getCachedBitmap(urlPath);
        DrawableCover drawable;
        // A DrawableCover passed back in is reused with a new default bitmap, so a recycled view
        // keeps the same drawable object.
        if (old != null && old instanceof DrawableCover) {
            drawable = (DrawableCover) old;
            drawable.resetDefaultBitmap(mBp);
        } else {
            drawable = new DrawableCover(context, null, mBp, null, -1);
        }

        // The path is set before any load starts; if the drawable is reused for another book, a
        // late response for the earlier path fails the key check in onResponse and is dropped.
        drawable.mCoverPath = urlPath;
        if (BitmapUtil.isRecycle(cover)) {
            // The animation is reset before the async load so that setCoverAnim can animate the
            // cover into holdView when it arrives.
            drawable.resetAnim(holdView);
            final DrawableCover cover_holder = drawable;
            ImageListener listener = new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(cover_holder.mCoverPath)) {
                        cover_holder.setCoverAnim(response.mBitmap, holdView);
                    }
                }
            };
            // Unlike the first overload, no target size is passed to the loader.
            VolleyLoader.getInstance().get(onlineCoverPath, drawable.mCoverPath, listener);
        } else {
            // Cache hit: the cover is set right away with no animation and no request.
            drawable.setCover(cover);
        }

        return drawable;
    }


    @Override
    public void openWebView2Url(String url, int naviIndex, String rightBtnStr) {
        // Host URL parameters are appended before launch; naviIndex is not used on this path.
        url = appendURLParam(url);
        OnlineUrlLauncher.startURL(url, rightBtnStr);
    }

    @Override
    public void openLocalBook(LocalSearchBookInfo bookInfo, ClearInvalidBookListener listener) {
        if (bookInfo == null) return;
        // With no path, the book is looked up by id and an empty path, so only a database record
        // can resolve it; if none is found nothing opens.
        if (TextUtils.isEmpty(bookInfo.mBookPath)) {
            bookInfo = getLocalBook(bookInfo.mBookId, "");
            if (bookInfo == null) {
                return;
            }
        }

        Class targetAct;
        // Types are tried in order: CHM or HTML, then PDF, then Office, and any other type falls
        // back to the TXT reader.
        if (FileItem.isCHM(bookInfo.mType) ||
                FileItem.isHTML(bookInfo.mType)) {
            targetAct = Activity_BookBrowser_HTML.class;
        } else if (FileItem.isPDF(bookInfo.mType)) {
            // A missing PDF plugin leads to a prompt to download it, and the book is not opened.
            boolean isInstall = PluginManager.isInstall("pluginwebdiff_pdf");
            if (!isInstall) {
                LocalFileManager.getInstance().confirmToDownloadPDFPlugin(APP.getCurrActivity());
                return;
            }

            // When the PDF plugin needs an update, the user decides in a dialog: event 1 does
            // nothing, event 11 hands off to Plugin.startPluginPDF, and any other event opens the
            // book with the installed plugin version.
            if (SlideManager.getInstance().isPdfNeedUpdate()) {
                String alert = APP.getString(R.string.tip_confirm_update_pdf);
                final LocalSearchBookInfo finalBookInfo = bookInfo;
                APP.showDialog(APP.getString(R.string.update_tip), alert, R.array.alert_btn_d, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int eventId, Object obj) {
                        if (eventId == 1) {
                            return;
                        }
                        if (eventId == 11) {
                            Plugin.startPluginPDF(APP.getCurrActivity());
                        } else {
                            try {
                                Class targetActClazz;
                                // In both PDF paths the plugin's last version is loaded before the
                                // reader class is looked up by name through the application class
                                // loader.
                                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                                targetActClazz = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                                LocalFileManager.getInstance().openBookFix(APP.getCurrActivity(), finalBookInfo.mType, finalBookInfo.mBookPath, targetActClazz);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, null);
                // Returns so the book is not also opened straight away while the dialog is
                // showing.
                return;
            }

            try {
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                targetAct = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

        } else if (FileItem.isOffice(bookInfo.mType)) {
            // Office books are opened fully by OfficeManager and never reach openBookFix; a
            // missing Office plugin leads to BookshelfJumper.tryOfficePlugin.
            boolean isInstall = PluginFactory.createPlugin("plugin_office").isInstall(0, false);
            if (!isInstall) {
                BookshelfJumper.tryOfficePlugin();
                return;
            }
            OfficeManager.openBook(bookInfo.mBookPath, 4);
            return;
        } else {
            targetAct = Activity_BookBrowser_TXT.class;
        }
        // Reached only for the HTML, PDF and TXT cases, each of which has set targetAct.
        LocalFileManager.getInstance().openBookFix(APP.getCurrActivity(), bookInfo.mType, bookInfo.mBookPath, targetAct);
    }

    @Override
    public void downloadEbk3(int chapterID, String strSavePath, int downloadType, String fileRemotePath, boolean start, HashMap<String, Object> mapTask) {
        EbookDownloadManager.getInstance().startTask(chapterID, strSavePath, downloadType, fileRemotePath, start, mapTask);
    }

    @Override
    public String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    @Override
    public LocalSearchBookInfo getLocalBook(int bookId, String bookPath) {
        // Filled only on the success paths; each failure path returns null instead.
        LocalSearchBookInfo res = new LocalSearchBookInfo();
        BookItem item = DBAdapter.getInstance().queryBookID(bookId);
        // With no record for the id, a non-empty bookPath is resolved under the book directory:
        // bookPath "a.txt" becomes PATH.getBookDir() + "a.txt". If that file exists, only the path
        // and status 4 are set.
        if (item == null) {
            if (!TextUtils.isEmpty(bookPath)) {
                String filePath = PATH.getBookDir() + bookPath;
                if (FILE.isExist(filePath)) {
                    res.mBookPath = filePath;
                    res.mDownloadStatus = 4;
                    return res;
                }
            }
            return null;
        }

        res.mBookName = item.mName;
        res.mBookPath = item.mFile;
        res.mCoverPath = item.mCoverPath;
        res.mID = item.mID;
        res.mType = item.mType;
        res.mBookId = item.mBookID;
        // Entries that CartoonUtil recognises from mDownTotalSize are marked 4 without checking
        // downloads or files.
        if (CartoonUtil.isDBCartoon(item.mDownTotalSize)) {
            res.mDownloadStatus = 4;
        } else {
            // Active download info wins, and its percentage and status are copied; with none, a
            // missing file gives null and an existing file gives status 4.
            DOWNLOAD_INFO info = EbookDownloadManager.getInstance().getDownloadInfo(item.mFile);
            if (info != null) {
                res.mDownloadPercent = (float) info.mPercentage;
                res.mDownloadStatus = info.downloadStatus;
            } else if (!FILE.isExist(item.mFile)) {
                return null;
            } else {
                res.mDownloadStatus = 4;
            }
        }
        return res;
    }

    @Override
    public void invokeJavascriptActionDoCommend(String command) {
        // Each command runs on the single JavascriptAction created in the constructor.
        mAction.do_command(command);
    }

    @Override
    public int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    @Override
    public int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }

    @Override
    public void setBookDownloadStatusChangedListener(DownloadStatusListener listener) {
       // Passes the listener to the shared DownloadReceiver instance rather than storing it here.
       DownloadReceiver.getIntance().setIBookDownloadStatusCallback(listener);
    }

    @Override
    public void event(String event, int i) {
        // The event overloads all forward their arguments unchanged to the matching BEvent.event
        // overload.
        BEvent.event(event, i);
    }

    @Override
    public void event(String event, String s) {
        BEvent.event(event, s);
    }

    @Override
    public void event(String event) {
        BEvent.event(event);
    }

    @Override
    public void event(String event, HashMap<String, String> map) {
        BEvent.event(event, map);
    }

    @Override
    public void event(String event, HashMap<String, String> map, boolean isTop) {
        BEvent.event(event, map, isTop);
    }

    @Override
    public void login(Fragment fragment, int requestCode) {
        // With no current activity, nothing is launched.
        if (APP.getCurrActivity() != null) {
            Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.SEARCH);//用来标识拉取登录的入口
            // A null fragment starts the login activity from the current activity, so the result
            // goes there instead of to a fragment.
            if (fragment == null) {
                APP.getCurrActivity().startActivityForResult(intent, requestCode);
            } else {
                fragment.startActivityForResult(intent, requestCode);
            }
            // The slide-in transition is applied to the current activity in both cases.
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
        }
    }

    @Override
    public boolean isLoginSuccess() {
        // Login counts as successful whenever the account holds a token.
        return Account.getInstance().hasToken();
    }

    @Override
    public String getLocalBookSortInfosByFuzzyKey(String bookFuzzyKeyStr) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(bookFuzzyKeyStr);
    }

    @Override
    public boolean isDebug() {
        // Always false.
        return false;
    }

    @Override
    public String getHostVersion() {
        return Device.APP_UPDATE_VERSION;
    }

    @Override
    public void openWebView2UrlInNewWeb(String url, int naviIndex, String rightBtnStr) {
        // The URL is built on the caller's thread, and the activity is launched on the UI thread
        // through runOnUiThread.
        final String toUrl = appendURLParam(url);
        final Activity act = APP.getCurrActivity();
        // With no current activity, the request is dropped.
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // APP.clearBookStatus runs before the web activity starts.
                    APP.clearBookStatus();
                    Intent intent = new Intent(act, ActivityWeb.class);
                    intent.putExtra("url", toUrl);
                    // naviIndex and rightBtnStr are read inside the anonymous Runnable, so they
                    // must stay effectively final in this method.
                    intent.putExtra("naviIndex", naviIndex);
                    intent.putExtra("rightStr", rightBtnStr);
                    // Started for a result with request code 4099, which the current activity
                    // receives when the web page closes.
                    act.startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(act, R.anim.push_left_in,
                            R.anim.push_left_out);
                }
            });
        }
    }
}

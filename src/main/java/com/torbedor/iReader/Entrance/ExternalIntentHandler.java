package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookShelfSelection;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.serialEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.serialepub.task.ReadOrderDispatcher;
import app.serialepub.task.TaskManager;

import task.TaskObservable;
import task.TaskObserver;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Every member is static, so the login flag and the pending shelf book id are shared by all
 * callers in the process.
 */
public class ExternalIntentHandler {

    /**
     * onNewHandler accepts only this scheme, compared without regard to case.
     */
    public static final String URI_IREADER = "zhangyueireader";
    /**
     * onHandler accepts only this scheme; any other intent returns at once.
     */
    public static final String URI_ANDROID_IREADER = "androidzhangyueireader";

    /**
     * Matched as a substring of the lowercased URL, not as a scheme.
     */
    public static final String URI_IREADER_WEB = "hybrid";

    /**
     * Set to true just before a web login screen is launched; nothing in this class clears it
     * except setWebLogin.
     */
    private static boolean webLogin = false;

    /**
     * Book id from the last "addBookShelf" command with a positive id; eventClipData reports it
     * once and resets it to 0.
     */
    public static int sBookId;

    /**
     * Holds one download request while parseBookInfo, showExistingBookDialog and startBookDownload
     * pass it along.
     */
    private static class BookShareInfo {
        public int bookId;
        public String bookName;
        public String downUrl;
        public int startChapterId;
        public int bookVersion;
        public boolean needDrmAuth;
        public BookCatalog bookCatalog;
        public boolean isSerialEpub;
        /**
         * True only when the book has neither a database record nor a file, so startBookDownload
         * sends the shelf refresh message only for a new book.
         */
        public boolean sendMsgRefresbBookShelf;
    }

    /**
     * An id of 0 gives an empty string; otherwise, for id 123, the share base URL gets
     * "&bid=123&shareusr=" plus the current user name, then the customer id, the update version
     * and fixed fid/ref values.
     */
    public static String getShareURL(int bookid) {
        if (bookid == 0)
            return "";
        return URL.URL_WEIXIN_SHARE + "&bid=" + bookid + "&shareusr=" + Account.getInstance().getUserName() + "&p2=" + Device.CUSTOMER_ID + "&p3="
                + Device.APP_UPDATE_VERSION + "&fid=41&ref=bokkshelf";
    }

    public static boolean isWebLogin() {
        return webLogin;
    }

    public static void setWebLogin(boolean webLogin) {
        ExternalIntentHandler.webLogin = webLogin;
    }

    /**
     * Returns silently when the scheme does not match or the decoded text is empty; an unknown
     * Action is ignored.
     */
    public static void onHandler(Intent intent) {
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            if (TextUtils.isEmpty(scheme) || !scheme.equalsIgnoreCase(URI_ANDROID_IREADER))
                return;
            String query = uri.toString();

            query = query.substring(scheme.length() + "://".length());
            // Bad Base64 throws IllegalArgumentException, and malformed JSON below throws
            // JSONException; both end in the catch at the bottom.
            byte[] data = Base64.decode(query, Base64.DEFAULT);
            String str = new String(data);
            if (TextUtils.isEmpty(str))
                return;
            JSONObject jBook = new JSONObject(str);
            String action = jBook.optString("Action", "");
            // May be null when "Data" is absent; each branch then fails inside its own try or in
            // the catch below, so nothing is opened.
            JSONObject jData = jBook.optJSONObject("Data");
            if (action.equalsIgnoreCase("weixin_read")) {
                // Set before openBook runs and left set even if opening then fails.
                APP.isWeixinOpen = true;
                openBook(jData);
            } else if (action.equalsIgnoreCase("weixin_download")) {
                handleDownloadCommand(jData);
            } else if (action.equalsIgnoreCase("weixin_online")) {// 阅读器内打开web页面
                openUrl(jData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The varargs are forwarded unchanged to startLoginActivity; webView may be null, which
     * selects the stand-alone command path.
     */
    public static void onNewHandler(CustomWebView webView, Intent intent, Object... object) {
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            String url = uri.toString();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(URI_IREADER)) {
                url = url.substring(scheme.length() + "://".length());
                byte[] data = Base64.decode(url, Base64.DEFAULT);
                String str = new String(data);
                if (StringUtil.isEmptyNull(str))
                    return;

                JSONObject jundle = new JSONObject(str);
                // "Data" is read as a string holding a second JSON command; with a web view it is
                // handed to the bridge verbatim.
                String action = jundle.optString("Data");
                // A page's link runs a store command only when the page may call the app, as for the bridge.
                if (webView == null) {
                    // Without a web view the nested string is parsed again and has its own Action
                    // and Data.
                    JSONObject jBook = new JSONObject(action);
                    String action2 = jBook.optString("Action", "");
                    JSONObject jData = jBook.optJSONObject("Data");
                    if (action2.equalsIgnoreCase("weixin_read")) {
                        APP.isWeixinOpen = true;
                        openBook(jData);
                    } else if (action2.equalsIgnoreCase("weixin_download")) {
                        handleDownloadCommand(jData);
                    } else if (action2.equalsIgnoreCase("weixin_online")) {
                        String url2 = jData.optString("url", "");
                        // Wi-Fi book-transfer URLs open the local book page with the server URL in
                        // the bundle instead of a web page.
                        if (qrcode.BarcodeParser.isWifiSendBook(url2)) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("IS_FROM_WIFISENDBOOK", true);
                            bundle.putString("WIFI_SERVER_URL", url2);
                            UrlRouter.startActivityOrFragmentForResult(true, APP.getCurrActivity(), UrlRouter.makePageUrl(LocalBookFragment.class.getSimpleName()), bundle, -1, true);
                        } else {
                            openUrl(jData);
                        }
                    } else if ("addBookShelf".equalsIgnoreCase(action2)) {
                        // A bookId of 0 or less adds nothing; types 26 and 27 are added with album
                        // parameters, any other type by id alone.
                        int bookId = jData.optInt("BookId", 0);
                        int type = jData.optInt("BookType");
                        String bookName = jData.optString("BookName");
                        if (bookId > 0) {
                            if(type==27||type==26) {
                                HashMap<String, String> parmsMap = new HashMap<String, String>();
                                parmsMap.put("type", String.valueOf(type));
                                parmsMap.put("albumId", String.valueOf(bookId));
                                parmsMap.put("albumName", bookName);
                                PluginRely.add2Bookshelf(parmsMap);
                            }else{
                                PluginRely.addToBookShelf(bookId);
                            }
                            // Remembered so that eventClipData can report the first matching shelf
                            // event for this book.
                            sBookId = bookId;
                        }
                    } else {
                        // Any other Action runs the whole nested command through a new
                        // JavascriptAction.
                        JavascriptAction script2 = new JavascriptAction();
                        script2.do_command(action);
                    }
                } else if (webView.ismEnableJavascriptInterface())
                    webView.getJavascriptAction().do_command(action);
            } else if (url.toLowerCase().contains(URI_IREADER_WEB)) {
                String lastString = url.substring(url.indexOf(URI_IREADER_WEB) + URI_IREADER_WEB.length() + 1, url.indexOf("?"));
                // Only the login path acts; any other hybrid path is ignored.
                if (TextUtils.equals(lastString, "author/login")) {
                    webLogin = true;
                    startLoginActivity(webView, url, object);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires only when sBookId is set and equals bookId, then clears it so a repeat call does
     * nothing.
     */
    public static void eventClipData(int bookId, String bookName) {
        if (sBookId > 0 && bookId == sBookId) {
            EventMapData map = new EventMapData();
            map.page_type = "bookshelf";
            map.page_name = "书架";
            map.cli_res_type = "share_join";
            map.cli_res_id = String.valueOf(sBookId);
            map.cli_res_name = bookName;
            Util.clickEvent(map);
            sBookId = 0;
        }
    }

    /**
     * Prefers the web view's own activity, else the current one; LauncherBy is JSAuthor with no
     * extra arguments, ORDER when the first argument is ORDER, and left unset otherwise.
     */
    private static void startLoginActivity(CustomWebView webView, String url, Object... object) {
        Activity act;
        if (webView != null && webView.getContext() instanceof Activity) {
            act = (Activity) webView.getContext();
        } else {
            act = APP.getCurrActivity();
        }
        // An embedded activity launches from its parent, so the login result with request code
        // 8451 returns to the parent.
        if (act.getParent() != null) {
            act = act.getParent();
        }
        Intent intent = new Intent(act, LoginActivity.class);
        intent.putExtra("data", url);
        if (object == null || object.length < 1) {
            intent.putExtra("LauncherBy", LauncherByType.JSAuthor);
        } else if (object[0] == LauncherByType.ORDER) {
            intent.putExtra("LauncherBy", LauncherByType.ORDER);
        }
        act.startActivityForResult(intent, 8451);
        // The transition is applied after startActivityForResult so it affects the login screen's
        // entry.
        Util.overridePendingTransition(act, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    private static void openBook(JSONObject jData) {
        // Always true here, so the check below reduces to whether the file exists.
        boolean isOnlineRead = true;
        try {
            // The name is passed through getLegalFileName before it is joined to the book
            // directory.
            String bookFileNameStr = Util.getLegalFileName(jData.optString("FileName", ""));
            String filePathName = PATH.getBookDir() + bookFileNameStr;
            int fileid = jData.optInt("FileId");
            String downloadURL = jData.optString("DownloadURL");
            int startChapterId = -1;
            int version = jData.optInt("Version");
            // DRM authorization is requested unless the payload sets getDrmAuth to false.
            boolean needDrmAuth = jData.optBoolean("getDrmAuth", true);
            // Type defaults to 2; only types 2 and 1 reach a download, others do nothing.
            int bookType = jData.optInt("Type", 2);
            if (bookType == 2) {
                startChapterId = jData.optInt("ChapterId", 0);
                // ChapterId is decremented: 5 becomes 4, and a missing ChapterId (0) becomes -1;
                // for type 1 it stays -1.
                startChapterId = startChapterId - 1;
            }

            JSONObject jCatalog = jData.optJSONObject("bookCatalog");

            String resourceName = "";
            int resourceId = 0;
            int resourceVersion = 0;
            int resourceType = 0;
            // Without a catalog the resource values stay "" and 0 and are still sent with a type 1
            // download.
            if (jCatalog != null) {
                JSONObject jCatalogData = jCatalog.optJSONObject("data");
                resourceType = jCatalog.optInt("type");
                if (jCatalogData != null) {
                    resourceName = jCatalogData.optString("genreName");
                    resourceId = jCatalogData.optInt("genreId");
                    resourceVersion = jCatalogData.optInt("orderId");
                }
            }

            // A running or queued download for the same path only shows a toast, so a second tap
            // does not start another task.
            if (EbookDownloadManager.getInstance().isHaveTask(filePathName)) {
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
                return;
            }

            // A file together with its open-failure marker means the last open failed, so the
            // cache and the file are removed and the book is fetched again.
            if (FILE.isExist(filePathName) && FILE.isExist(PATH.getBookNameCheckOpenFail(filePathName))) {
                FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));// 清除缓存目录，防止上次打开失败
                FILE.delete(filePathName);// 如果存在，删除书籍
            }
            // An existing file opens straight at the chapter, skipping the storage checks.
            if (isOnlineRead && FILE.isExist(filePathName)) {
                ChapDownloadManager.sendOpenBookMSG(filePathName, startChapterId, true);
            } else if (!StorageUtil.hasSdcard()) {
                APP.showToast(APP.getString(R.string.tip_sdcard_error));
            } else if (!StorageUtil.hasFreeSpace()) {
                APP.showToast(APP.getString(R.string.storage_not_min_freeSpcae));
            } else {
                switch (bookType) {
                    case 2:
                        // For type 2, chapters already on disk open at once; otherwise a chapter
                        // download starts unless one for the same chapter path is already queued.
                        if (!Ebk3Book.needDownloadChap(filePathName, startChapterId)) {
                            ChapDownloadManager.sendOpenBookMSG(filePathName, startChapterId, false);
                        } else {
                            String path = PATH.getChapPathName(fileid, startChapterId);
                            if (ChapDownloadManager.getInstance().isHaveTask(path)) {
                                APP.showToast(R.string.book_download_complete_tip);
                            } else {
                                String downloadId = ChapDownloadManager.getInstance().startTask(fileid, startChapterId, filePathName, "", downloadURL);
                                ChapDownloadManager.showTaskProgressDialog(APP.getString(R.string.opening_tip), downloadId);
                            }
                        }
                        break;
                    case 1:
                        // Type 1 downloads the whole book, passing DRM, version and catalog values
                        // to the download manager.
                        HashMap<String, Object> parmsMap = new HashMap<String, Object>();
                        parmsMap.put("getDRMAuth", needDrmAuth);
                        parmsMap.put("bookVersion", version);
                        parmsMap.put("resourceName", resourceName);
                        parmsMap.put("resourceId", resourceId);
                        parmsMap.put("resourceType", resourceType);
                        parmsMap.put("resourceVersion", resourceVersion);
                        String downloadId = EbookDownloadManager.getInstance().startTask(fileid, filePathName, 0, "", downloadURL, parmsMap);

                        // The opening dialog is shown only when the task just started is neither
                        // running nor waiting.
                        if (!EbookDownloadManager.getInstance().isTaskRun(downloadId) && !EbookDownloadManager.getInstance().isTaskWaiting(downloadId))
                            EbookDownloadManager.showTaskProgressDialog(APP.getString(R.string.opening_tip), filePathName);

                        break;
                    default:
                        break;

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a Command object the book info is fetched from Command.Data.URL; without one, jData
     * itself is the book info. A missing Data or URL returns without any message.
     */
    private static void handleDownloadCommand(JSONObject jData) {
        try {
            JSONObject jCommand = jData.optJSONObject("Command");
            if (jCommand != null) {
                JSONObject jSubData = jCommand.optJSONObject("Data");
                if (jSubData == null)
                    return;

                String infoUrl = jSubData.optString("URL");
                if (StringUtil.isEmptyNull(infoUrl))
                    return;

                final HttpChannel httpChannel = new HttpChannel();
                // Errors show the failure toast; a finished string reply goes to parseBookInfo
                // with fetchFlag true so its "Data" is unwrapped; other events are ignored.
                httpChannel.setOnHttpEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(final BaseHttpRequest httpClient, final int eventType, final Object data) {
                        final int _eventType = eventType;
                        final Object _data = data;
                        switch (_eventType) {
                            case HttpConstants.EVENT_ON_ERROR:
                                showDownloadFailed();
                                break;
                            case HttpConstants.EVENT_ON_FINISH_STRING:
                                if (_data != null)
                                    parseBookInfo((String) _data, true);
                                break;
                        }
                    }
                });

                String _url = infoUrl;
                // App parameters are appended without a signature before the request is sent.
                _url = URL.appendURLParamNoSign(_url);
                httpChannel.getUrlString(_url);
                // Cancelling the progress dialog aborts the request and the front task, so a late
                // reply is not expected to start a download.
                APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object param) {
                        httpChannel.cancel();
                        TaskManager.getInstance().cancelFrontTask();
                    }
                });
            } else {
                parseBookInfo(jData.toString(), false);
            }
        } catch (Exception e) {
            // Any exception here, including a null jData, ends in the failure toast.
            showDownloadFailed();
        }
    }

    /**
     * fetchFlag true means bookInfo is an HTTP reply that wraps the fields in "Data"; false means
     * the fields are at the top level.
     */
    private static void parseBookInfo(String bookInfo, boolean fetchFlag) {
        try {
            JSONObject jData;
            if (fetchFlag)
                jData = new JSONObject(bookInfo).optJSONObject("Data");
            else
                jData = new JSONObject(bookInfo);

            final BookShareInfo bookInfoObj = new BookShareInfo();
            // FileId is read as text and parsed, so an empty or non-numeric value throws and ends
            // in the failure toast.
            bookInfoObj.bookId = Integer.valueOf(jData.optString("FileId"));
            bookInfoObj.bookName = Util.getLegalFileName(jData.optString("FileName"));
            bookInfoObj.downUrl = jData.optString("DownloadURL");
            bookInfoObj.startChapterId = jData.optInt("ChapterId");
            bookInfoObj.bookVersion = jData.optInt("Version");
            bookInfoObj.needDrmAuth = jData.optBoolean("getDrmAuth", true);
            // Without a download URL nothing can be fetched, so the request stops here.
            if (StringUtil.isEmptyNull(bookInfoObj.downUrl)) {
                showDownloadFailed();
                return;
            }

            bookInfoObj.isSerialEpub = false;
            int type = jData.optInt("Type");

            String catalogStr = jData.optString("bookCatalog");
            // A catalog that parses to null leaves isSerialEpub false and skips the cartoon check.
            bookInfoObj.bookCatalog = JSON.parseObject(catalogStr, BookCatalog.class);
            if (bookInfoObj.bookCatalog != null) {
                // Cartoon resources are recorded through CartoonUtil and message 10110 is sent
                // instead of downloading a file.
                if (CartoonUtil.isResCartoon(bookInfoObj.bookCatalog.type)) {
                    CartoonUtil.insert(String.valueOf(bookInfoObj.bookId), 1, 1);
                    APP.hideProgressDialog();
                    APP.sendEmptyMessage(10110);
                    return;
                }
                // Serial only when the catalog's bookType is 1 and Type is 2 or 5: bookType 1 with
                // Type 5 is serial, bookType 1 with Type 1 is not.
                bookInfoObj.isSerialEpub = bookInfoObj.bookCatalog.bookType == 1 && (type == 2 || type == 5);
            }

            bookInfoObj.sendMsgRefresbBookShelf = false;
            // Serial books skip the existing-file checks and go straight to the chapter-pack
            // download.
            if (bookInfoObj.isSerialEpub) {
                startBookDownload(bookInfoObj);
            } else {
                final String filePathName = PATH.getBookDir() + bookInfoObj.bookName;
                BookItem bookItem = DBAdapter.getInstance().queryBook(filePathName);
                if (bookItem != null) {
                    // A record with mDownStatus 0 asks before replacing the shelf copy; any other
                    // status continues the download without asking.
                    if (bookItem.mDownStatus == 0) {
                        showExistingBookDialog(true, bookItem.mID, bookInfoObj);
                    } else {
                        startBookDownload(bookInfoObj);
                    }
                } else if (FILE.isExist(filePathName)) {
                    // A file with no database record asks about the local copy; -1 marks that
                    // there is no shelf item to deselect.
                    showExistingBookDialog(false, -1, bookInfoObj);
                } else {
                    // Neither record nor file: a new book, so the shelf is told to refresh after
                    // the task starts.
                    bookInfoObj.sendMsgRefresbBookShelf = true;
                    startBookDownload(bookInfoObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showDownloadFailed();
        }
    }

    private static void openUrl(JSONObject jData) {
        String url = jData.optString("url", "");
        // Only a page of the app's own server opens in the app's web view.
        if (url.startsWith("http") && TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL.URL_BASE_PHP).getHost())) {
            url = URL.appendURLParamNoSign(url);
            OnlineUrlLauncher.startURL(url, "");
        }
    }

    /**
     * Only event 11 acts: it deselects the shelf item, cancels any task, deletes the file, cache
     * and database row, then downloads again; other events leave the copy unchanged.
     */
    private static void showExistingBookDialog(boolean inShelf, long keyId, final BookShareInfo bookInfoObj) {
        APP.hideProgressDialog();
        int clickYes = R.array.alert_btn_d;

        String text = APP.getString(inShelf ? R.string.weixin_has_in_bookshelf_tip : R.string.weixin_has_in_local_tip);
        // Copied into a final local so the anonymous listener can read it.
        final long _keyId = keyId;
        APP.showDialog(APP.getString(R.string.add_book), text, clickYes, new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object data) {
                switch (eventType) {
                    case 11:
                        if (_keyId != -1 && BookShelfSelection.getInstance().isContainItem(_keyId))
                            BookShelfSelection.getInstance().removeItem(_keyId);

                        String filePathName = PATH.getBookDir() + bookInfoObj.bookName;
                        if (EbookDownloadManager.getInstance().isHaveTask(filePathName))
                            EbookDownloadManager.getInstance().cancelTask(filePathName);

                        FILE.delete(filePathName);// 清除书籍
                        FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));// 清除缓存目录，防止上次打开失败
                        DBAdapter.getInstance().deleteBook(filePathName);
                        startBookDownload(bookInfoObj);
                        break;
                }
            }
        }, null);
    }

    private static void startBookDownload(final BookShareInfo bookInfoObj) {
        // Strips the extension for the toasts: "Story.epub" gives "Story"; the name must contain a
        // dot, since the index is used as the end.
        final String nameNoSuffix = bookInfoObj.bookName.substring(0, bookInfoObj.bookName.lastIndexOf("."));
        if (bookInfoObj.isSerialEpub) {
            final ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
            chapPackFeeInfo.bookName = bookInfoObj.bookName;
            chapPackFeeInfo.bookId = bookInfoObj.bookId;
            chapPackFeeInfo.startIndex = bookInfoObj.startChapterId;
            chapPackFeeInfo.downloadURL = bookInfoObj.downUrl;
            // The dispatch is posted to the UI thread, which may not be the thread of the HTTP
            // callback.
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReadOrderDispatcher.getInstance().dispatchChapPackDownload(bookInfoObj.bookCatalog, 4, chapPackFeeInfo, new TaskObserver() {
                        @Override
                        public void update(TaskObservable observable, boolean taskFinish, Object data) {
                            // 如果失败，弹出错误提示
                            if (!taskFinish) {
                                APP.showToast(nameNoSuffix + APP.getString(R.string.download_fail));
                            }
                        }
                    }, null);
                }
            });
        } else {
            APP.hideProgressDialog();

            final String filePathName = PATH.getBookDir() + bookInfoObj.bookName;
            // An existing task is restarted only if it is not running, keeping its original
            // parameters.
            if (EbookDownloadManager.getInstance().isHaveTask(filePathName)) {
                if (!EbookDownloadManager.getInstance().isTaskRun(filePathName))
                    EbookDownloadManager.getInstance().startTask(filePathName);
            } else {
                HashMap<String, Object> parmsMap = new HashMap<String, Object>();
                parmsMap.put("getDRMAuth", bookInfoObj.needDrmAuth);
                parmsMap.put("bookVersion", bookInfoObj.bookVersion);
                // Catalog values are sent only when both the catalog and its resource info exist.
                if (bookInfoObj.bookCatalog != null && bookInfoObj.bookCatalog.catalogResInfo != null) {
                    parmsMap.put("resourceName", bookInfoObj.bookCatalog.catalogResInfo.resourceName);
                    parmsMap.put("resourceId", bookInfoObj.bookCatalog.catalogResInfo.resourceId);
                    parmsMap.put("resourceType", bookInfoObj.bookCatalog.type);
                    parmsMap.put("resourceVersion", bookInfoObj.bookCatalog.catalogResInfo.resourceVersion);
                }
                // The download URL uses appendURLParam, not the NoSign variant used for the info
                // request.
                String downloadUrl = URL.appendURLParam(bookInfoObj.downUrl);
                EbookDownloadManager.getInstance().startTask(bookInfoObj.bookId, filePathName, 0, "", downloadUrl, parmsMap);

                if (bookInfoObj.sendMsgRefresbBookShelf) {
                    Message msg = new Message();
                    msg.what = 8005;
                    APP.sendMessage(msg);
                }
            }
            // Shown in both branches, including when an existing task was already running.
            APP.showToast(nameNoSuffix + APP.getString(R.string.book_download_complete_tip));
        }
    }

    private static void showDownloadFailed() {
        // Hides any progress dialog first so the toast is not left behind it.
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.download_fail));
    }
}

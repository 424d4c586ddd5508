/*
 * Routes requests that come from outside the reader's normal screens to the routine that handles
 * them: a clipboard payload, a launch intent, a push notification click or a splash screen action.
 * onJump is the main entry. It reads the intent's data URI and tests it against a chain of schemes
 * and prefixes. For push and splash URIs it passes the intent extras to onJumpPush or
 * onJumpSplash, which switch on a numeric "action" extra, and push action 3 continues into
 * onJumpStartShelf, which parses its JSON through onParserStartShelf. A URI that matches no prefix
 * is resolved to a local path and opened by file format in openLocalFile.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Base64;

import app.jsbridge.AppLinkParser;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.BookOpener;
import com.torbedor.iReader.Entrance.CloudActivityLauncher;
import com.torbedor.iReader.Entrance.ExternalIntentHandler;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.SchemeJump;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.BookDownloadInfo;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.apk.ApkDownloadScheduler;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.OnlineBookUpdater;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.thirdplatform.push.PushBookInfo;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.HttpConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfJumper {
    /**
     * Action codes read from the "action" extra. onJumpPush and onJumpSplash both handle 1 and 2,
     * while 100 to 105 are handled only by onJumpSplash.
     */
    public static final int SPLASH_ACTION_TYPE_OUT_LINK = 1;
    public static final int SPLASH_ACTION_TYPE_IN_LINK = 2;
    public static final int SPLASH_ACTION_TYPE_SHOW_PLUG = 100;
    public static final int SPLASH_ACTION_TYPE_SHOW_LBS = 101;
    public static final int SPLASH_ACTION_TYPE_SHOW_CLOUD = 102;
    public static final int SPLASH_ACTION_TYPE_SHOW_QR = 103;
	public static final int SPLASH_ACTION_TYPE_BOOK_LIST = 104;
	public static final int SPLASH_ACTION_TYPE_SHOW_EXP = 105;

    /**
     * 读取剪切板跳转
     *
     * @param context
     */

    public static final boolean jumpClipboard(Context context) {
        // Stays false unless an intent is actually dispatched, so every parse failure caught below
        // also yields false.
        boolean hasUse = false;
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                int count = clip.getItemCount();
                if (count > 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    // The first clip item's text is treated as Base64 of a JSON object. A failed
                    // cast, decode or JSON parse ends in the empty catch.
                    String iur = (String) item.getText();
                    String jsonData = new String(Base64.decode(iur, Base64.DEFAULT));
                    LOG.E("Chw", "jumpClipboard " + jsonData);
                    JSONObject jsonObject = new JSONObject(jsonData);
                    String respType = jsonObject.optString("Action");
                    JSONObject dataObj = jsonObject.optJSONObject("Data");
                    // A payload without a "Data" object throws here, and the catch turns that into
                    // a false result.
                    String openType = dataObj.optString("OpenType");
                    if ("third_part_jump".equals(respType)) {
                        // The clipboard is emptied as soon as the action matches, before the
                        // OpenType test, so the same payload is not acted on by a later call even
                        // when it is not dispatched now.
                        clipboard.setPrimaryClip(ClipData.newPlainText("label", ""));
                        // Dispatches unless OpenType is "once" and HAS_STARTED_APP reads true,
                        // which is also its default when unset. So a "once" payload only runs
                        // while that flag is false, and any other OpenType always runs.
                        if (!"once".equals(openType)
                                || !SPHelper.getInstance().getBoolean("HAS_STARTED_APP", true)) {
                            Intent tmpIntent = new Intent();
                            // The still-encoded clip text, not the decoded JSON, becomes the body
                            // of a custom-scheme URI, which ExternalIntentHandler parses itself.
                            tmpIntent.setData(Uri.parse("zhangyueireader://" + iur));
                            ExternalIntentHandler.onNewHandler(null, tmpIntent);
                            hasUse = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return hasUse;
    }

    /**
     * 外部调起阅读器事件分发
     *
     * @param act
     * @param intent
     */
    public static final void onJump(Activity act, Intent intent) {
        // Any exception in the routing below reaches the catch at the end, where it is only
        // printed, so a caller never sees a failure.
        try {
            Uri uri = intent.getData(); // 路径
            Bundle bundle = intent.getExtras(); // 数据
            if (uri == null)
                return;
            String url = uri.toString();
            if (StringUtil.isEmptyNull(url))
                return;
			String scheme = uri.getScheme();
			// A scheme registered with SchemeJump takes priority over every prefix test that
			// follows.
			if(!TextUtils.isEmpty(scheme) && SchemeJump.isMatchScheme(scheme)) {
				SchemeJump.onJumpScheme(uri);
				return;
			}
            if (url.startsWith("local://CheckUpdateOnline")) {
                checkBookUpdate();
            } else if (url.startsWith("local://SoftUpdateCheck")) {
                checkSoftUpdate(act);
            } else if (url.startsWith("local://SoftDown")) {
                downloadApk(act, AppLinkParser.onParserApk(bundle));
            } else if (url.startsWith("local://SoftPage")) {
                // The "URL" extra names the market page, and an empty value falls back to
                // URL_MARKET.
                String strMarket = bundle.getString("URL");
                if (StringUtil.isEmpty(strMarket))
                    strMarket = URL.URL_MARKET;
                openMarket(act, strMarket);
            } else if (url.toLowerCase().startsWith("http")) {
                openOnlineUrl(act, url);
            } else if (url.toLowerCase().startsWith("three://push/getui")) {
                // With no extras, pushId and pushExtral stay empty and cid comes from PushHelper,
                // and notifyPushClicked still receives those values.
                String pushId = "";
                String cid = PushHelper.getYunbaCid();
                String pushExtral = "";
                if (bundle != null) {
                    cid = PushHelper.getYunbaCid();
                    pushId = bundle.getString("pushId");
                    String pushType = bundle.getString("pushType");
                    pushExtral = bundle.getString("pushExtral");
                    HashMap<String, String> map = new HashMap<>();
                    map.put("pushid", pushId);
                    map.put("type", pushType);
                    map.put("deviceId", cid);
                    // The "tg" statistic is "1" when the EnablePlatformPush preference equals one
                    // particular platform name and "2" otherwise. The same flag picks the "pk"
                    // value added below.
                    boolean isYunba = "yunba".equals(SPHelper.getInstance().getString("EnablePlatformPush",
                            null));
                    map.put("tg", isYunba ? "1" : "2");
                    BEvent.event("push01", map);
                    // 通知点击后 data里面增加pk参数用于区分push来源
                    try {
                        String data = bundle.getString("data");
                        JSONObject json = new JSONObject(data);
                        String lUrl = json.optString("url");
                        if (!TextUtils.isEmpty(lUrl)) {
                            if (lUrl.startsWith("http://")) {
                                lUrl = URL.replaceUrlParam(lUrl, "pk", isYunba ? "client_push_yunba" : "client_push_umeng"); // 增加pk参数
                                json.put("url", lUrl);
                                bundle.putString("data", json.toString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 增加阅读器的统计
                    String bid = bundle.getString("bid");
                    if (!TextUtils.isEmpty(bid)) {
                        HashMap<String, String> map1 = new HashMap<>();
                        map1.put("pushid", pushId);
                        map1.put("deviceId", cid);
                        BEvent.event(bid, map1);
                    }

                } else {
                    BEvent.event("push01");
                }
                PushManager.getInstance().notifyPushClicked(pushId, pushExtral, cid);
                onJumpPush(act, bundle);
            } else if (url.toLowerCase().startsWith("splash://url")) {
                onJumpPush(act, bundle);
            } else if (url.startsWith("local://LBS")) {
                // The LBS route needs a "NaviIndex" extra. Without one nothing happens, and the
                // index defaults to 0 when its type differs.
                if (bundle != null) {
                    if (bundle.containsKey("NaviIndex")) {
                        int mainIndex = bundle.getInt("NaviIndex", 0);
                        String lbsURL = bundle.getString("Url");
                        startLBS(act, lbsURL, mainIndex);
                    }
                }
            } else if (url.toLowerCase().startsWith("androidzhangyueireader")) {
                // The two custom schemes go to different ExternalIntentHandler entries: onHandler
                // takes only the intent, while onNewHandler gets null plus the intent, as in
                // jumpClipboard.
                ExternalIntentHandler.onHandler(intent);
            } else if (url.toLowerCase().startsWith("zhangyueireader")) {
                ExternalIntentHandler.onNewHandler(null, intent);
            } else if (url.toLowerCase().startsWith("local://download/notification")) {
                startDownload(act);
			} else if(url.startsWith("splash://welcome")){
				onJumpSplash(act, bundle);
			} else {
				/* 外部调起 */
                String inURI = "";
                // File URIs give their path directly. Content URIs are copied into the SD card
                // cache and the copy's path is used. If both give nothing, the two parseUri
                // fallbacks are tried in turn.
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    inURI = uri.getPath();
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    inURI = Util.parseAndCopyUriFile(act, uri, PATH.getSdcardCache());
				}

                if (TextUtils.isEmpty(inURI)) {
                    inURI = Util.parseUriFile(act, uri);
                    if (TextUtils.isEmpty(inURI)) {
                        inURI = Util.parseUriByFileProviderRoot(uri);
                    }
                }

                // The canonical form resolves ".." and links before the checks below, and an empty
                // path stays empty.
                String realURI = TextUtils.isEmpty(inURI) ? inURI : new File(inURI).getCanonicalPath();
                String dataDir = new File(APP.getAppContext().getApplicationInfo().dataDir).getCanonicalPath();
                // The file is opened when the path is empty, when it lies outside the app's
                // private data directory, or when it contains "/books/". Both the
                // "/data/data/<package>" form and the dataDir form are tested, since on multi-user
                // devices dataDir can be "/data/user/0/<package>". For example,
                // "<dataDir>/files/a.txt" is not opened, but "<dataDir>/books/a.txt" is. The
                // non-canonical inURI is what openLocalFile receives.
                if (TextUtils.isEmpty(realURI)
                        || (!realURI.startsWith("/data/data/" + APP.getPackageName()) && !realURI.startsWith(dataDir))
                        || realURI.contains("/books/")) {
                    openLocalFile(act, inURI);
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * "action" must parse as an int. Integer.valueOf throws on null or non-numeric text, and that
     * error reaches onJump's catch. Values with no case do nothing.
     */
    private static final void onJumpPush(final Activity act, Bundle bundle) throws JSONException {
        String psAct = bundle.getString("action");
        String data = bundle.getString("data");
        boolean needStartBookShelf = bundle.getBoolean("needStartBookShelf");
        switch (Integer.valueOf(psAct)) {
            case SPLASH_ACTION_TYPE_OUT_LINK:
                // For push, the outside link is extracted by PushHelper.parserLinKOutSide, unlike
                // the splash path, which reads "url" straight from the JSON.
                String lUrlOut = PushHelper.parserLinKOutSide(data);
                openBrowser(act, lUrlOut);
                break;
            case SPLASH_ACTION_TYPE_IN_LINK:
                JSONObject jObj = new JSONObject(data);
                // A missing "url" falls back to the online homepage. needStartBookShelf is false
                // when the extra is absent.
                String inURL = jObj.optString("url", URL.URL_ONLINE_HOMEPAGE);
                /* 应用内跳转URL地址 */
                OnlineUrlLauncher.startOnlineURLnew(act, inURL, needStartBookShelf, false, 0);
                break;
            // Besides the named constants: 3 is a start-shelf payload, 4 an APK download, 5 a
            // market page and 8 a nested message object.
            case 3:
                onJumpStartShelf(act, data);
                break;
            case 4:
                FileDownloadInfor apkInfo = AppLinkParser.onParserPushApk(data);
                downloadApk(act, apkInfo);
                break;
            case 5:
                JSONObject localJSON = new JSONObject(data);
                String text = localJSON.optString("url", "");
                openMarket(act, text);
                break;
            case 8:
                JSONObject jsonObject = new JSONObject(data);
                if (jsonObject != null) {
                    JSONObject msgJsonObject = jsonObject.optJSONObject("data");
                    if (msgJsonObject != null) {
                        // Case 8 reads an outer "type" and an inner "data" object. A non-empty
                        // inner url is opened first. Then, independently, type 6 looks up the
                        // book.
                        String url = msgJsonObject.optString("url", "");
                        if (!"".equals(url)) {
                            OnlineUrlLauncher.startOnlineURL(act, url, false);
                        }

                        int rediretTyep = jsonObject.optInt("type");
                        if (rediretTyep == 6) {
                            int book_id = msgJsonObject.optInt("book_id");
                            int chapter_id = msgJsonObject.optInt("chapter_id");
                            // A book already in the local database opens at chapter_id and records
                            // a click with cli_res_type "update_push". Otherwise the detail page
                            // is built by appending the id, so book_id 123 gives
                            // URL_BOOK_ONLINE_DETAIL + "123", and it is started from PluginRely's
                            // current activity, not act. A missing book_id reads as 0.
                            BookItem bookItem = DBAdapter.getInstance().queryBookID(book_id);
                            if (bookItem != null) {
                                BookOpener.openBook(bookItem, chapter_id);
                                ArrayMap<String, String> extraMap = new ArrayMap<String, String>();
                                extraMap.put("cli_res_type", "update_push");
                                PluginRely.clickEvent(extraMap, true, null);
                            } else {
                                String url_book_detail = URL.URL_BOOK_ONLINE_DETAIL;
                                url_book_detail = url_book_detail + book_id;
                                UrlRouter.startActivityOrFragment(PluginRely.getCurrActivity(), url_book_detail, null);
                            }
                        }
                    }
                }
                break;
        }
    }

    public static final boolean isFromPushOrUri(Intent intent) {
        if (intent == null || (intent.getDataString() == null)) {
            return false;
        }
        // getDataString is non-null only when the intent has data, so uri is non-null past the
        // guard above.
        Uri uri = intent.getData(); // 路径
        String url = intent.getDataString();
        if ((uri.getScheme() != null && SchemeJump.isMatchScheme(uri.getScheme())) || url.toLowerCase()
                .startsWith("three://push/getui") ||
                url.toLowerCase().startsWith("splash://url")) {
            return true;
        }
        return false;
    }

    /**
     * Reads the same extras as onJumpPush, but here OUT_LINK takes "url" straight from the JSON
     * with a homepage fallback. This method also handles the 100 to 105 action codes.
     */
    private static final void onJumpSplash(Activity act, Bundle bundle) throws JSONException {
		String psAct = bundle.getString("action");
		String data = bundle.getString("data");
		boolean needStartBookShelf = bundle.getBoolean("needStartBookShelf");
		switch (Integer.valueOf(psAct)) {
			case SPLASH_ACTION_TYPE_OUT_LINK:
				JSONObject localJSON = new JSONObject(data);
				String text = localJSON.optString("url", URL.URL_ONLINE_HOMEPAGE);
				openBrowser(act, text);
				break;
			case SPLASH_ACTION_TYPE_IN_LINK:
				JSONObject jObj = new JSONObject(data);
				String inURL = jObj.optString("url", URL.URL_ONLINE_HOMEPAGE);
				/*应用内跳转URL地址*/
				OnlineUrlLauncher.startOnlineURLnew(act, inURL, needStartBookShelf, false, 0);
				break;
			case SPLASH_ACTION_TYPE_SHOW_PLUG:
				startPlugin(act);
				break;
			case SPLASH_ACTION_TYPE_SHOW_LBS:
				startLBSPlugin(act);
				break;
			case SPLASH_ACTION_TYPE_SHOW_CLOUD:
				startCloudShelf(act);
				break;
			case SPLASH_ACTION_TYPE_SHOW_QR:
				onJumpScan(act);
				break;
			case SPLASH_ACTION_TYPE_BOOK_LIST:
				startBookListChannel(act);
				break;
			case SPLASH_ACTION_TYPE_SHOW_EXP:
				onJumpExperience(act);
				break;
		}
	}

    /**
     * 把推送的书籍信息转换成下载信息
     *
     * @param info
     * @throws JSONException
     */
    public static final ArrayList<BookDownloadInfo> onParseBookInfo(String info) throws JSONException {
        // Empty input gives null rather than an empty list, so callers must test for null.
        if (StringUtil.isEmptyNull(info)) {
            return null;
        }
        JSONArray tArray = new JSONArray(info);
        ArrayList<BookDownloadInfo> list = new ArrayList<BookDownloadInfo>();
        // 遍历所有的书籍
        int count = tArray.length();
        for (int i = 0; i < count; i++) {
            // A non-object element, or a missing "id", "name", "url" or "fileName", throws and
            // aborts the whole parse. "id" must be a numeric string. Only items passing isValid
            // are kept.
            JSONObject btmp = tArray.getJSONObject(i);
            if (btmp != null) {
                BookDownloadInfo item = new BookDownloadInfo();
                item.mBookID = Integer.parseInt(btmp.getString("id")); // 必须为书籍的ID
                item.mBookName = btmp.getString("name");
                item.mDownloadURL = btmp.getString("url");
                item.mFileName = btmp.getString("fileName"); // 文件名
                // "bookCatalog" is optional. Its "type" and the genre fields of its inner "data"
                // are left at their defaults when absent.
                JSONObject obj = btmp.optJSONObject("bookCatalog");
                if (obj != null) {
                    item.mResourceType = obj.optInt("type");
                    JSONObject data = obj.optJSONObject("data");
                    if (data != null) {
                        item.mResourceId = data.optInt("genreId");
                        item.mResourceName = data.optString("genreName");
                        item.mResourceVersion = data.optInt("orderId");

                    }
                }

                if (item.isValid()) {
                    list.add(item);
                }

            }
        }
        return list;
    }

    /**
     * Empty input gives null. "type" and "auto" are read as strings with defaults "-1" and "0" and
     * then parsed, so non-numeric text throws NumberFormatException. For example,
     * {"type":"3","auto":"1"} gives mType 3 and mAuto 1.
     */
    public static final PushStartShelfInfo onParserStartShelf(String info) throws JSONException {
        if (StringUtil.isEmptyNull(info)) {
            return null;
        }
        PushStartShelfInfo pushStartShelfInfo = new PushStartShelfInfo();
        JSONObject shelfObject = new JSONObject(info);
        String typeStr = shelfObject.optString("type", "-1");
        String followStr = shelfObject.optString("auto", "0");
        int follow = StringUtil.isEmptyNull(followStr) ? 0 : Integer.parseInt(followStr);
        int type = StringUtil.isEmptyNull(typeStr) ? -1 : Integer.parseInt(typeStr);
        JSONArray itemArray = shelfObject.optJSONArray("books");
        int count = itemArray == null ? 0 : itemArray.length();
        ArrayList<PushBookInfo> bookInfos = new ArrayList<PushBookInfo>();
        for (int i = 0; i < count; i++) {
            PushBookInfo pushBookInfo = new PushBookInfo();
            JSONObject jsonObject = itemArray.optJSONObject(i);
            pushBookInfo.mBookName = jsonObject.optString("name", "");
            pushBookInfo.mBookID = Integer.valueOf(jsonObject.optString("id", "0"));
            // Type 3 entries keep the "id" field and carry a chapter name as their update text.
            // Every other type reads download fields instead.
            if (type == 3) {
                pushBookInfo.mUpdateInfo = jsonObject.optString("chapterName", "");
            } else {
                pushBookInfo.mDownloadURL = jsonObject.optString("url", "");
                pushBookInfo.mFileName = jsonObject.optString("fileName", "");
                pushBookInfo.mUpdateInfo = jsonObject.optString("updateinfo", "");
                // For the other types, the id taken from the URL's bid parameter replaces the "id"
                // field. Only a result of 0 falls back to optInt("id"). For example,
                // ".../d?a=1&bid=456&x=2" gives 456.
                pushBookInfo.mBookID = parseBookIdFromUrl(pushBookInfo.mDownloadURL); // 如果不是书籍升级，则从下载地址中获取书籍ID
                JSONObject jsonCatalog = jsonObject.optJSONObject("bookCatalog"); // 如果存在catalog字段则走新赛道
                if (jsonCatalog != null) {
                    JSONObject jsonChild = jsonCatalog.optJSONObject("data");
                    pushBookInfo.mResourceType = jsonCatalog.optInt("type");
                    if (jsonChild != null) {
                        pushBookInfo.mResourceName = jsonChild.optString("genreName");
                        pushBookInfo.mResourceId = jsonChild.optInt("genreId");
                        pushBookInfo.mResourceVersion = jsonChild.optInt("orderId");
                    }
                }
                if (pushBookInfo.mBookID == 0) {
                    pushBookInfo.mBookID = jsonObject.optInt("id", 0);
                }
            }
            bookInfos.add(pushBookInfo);
        }
        pushStartShelfInfo.mAuto = follow;
        pushStartShelfInfo.mType = type;
        pushStartShelfInfo.mPushBookInfos = bookInfos;
        return pushStartShelfInfo;
    }

    private static final void onJumpStartShelf(final Activity act, String info) throws JSONException {
        PushStartShelfInfo pushStartShelfInfo = onParserStartShelf(info);
        // Types 2 and 3 run the app and book update checks, and 4 downloads the listed books using
        // the "auto" flag. Types 5 to 9 call the matching start routine. Any other type, including
        // the default -1, does nothing.
        switch (pushStartShelfInfo.mType) {
            case 2: // 应用升级
                checkSoftUpdate(act);
                break;
            case 3:
                checkBookUpdate();
                break;
            case 4:
                downloadPushBooks(act, pushStartShelfInfo.mAuto, pushStartShelfInfo.mPushBookInfos);
                break;
            case 5:
                startPlugin(act);
                break;
            case 6:
                startBatchSubscribe(act);
                break;
            case 7:
                startLBSPlugin(act);
                break;
            case 8:
                onJumpScan(act);
                break;
            case 9:
                startCloudShelf(act);
                break;
        }
    }

    private static final void checkBookUpdate() {
        // Clears the pushed-update record and counter in the temporary preferences and cancels the
        // notification with id -1000. It then switches off listen-book update requests before
        // asking OnlineBookUpdater to check online books.
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
        PushManager.getInstance().cancelNotification(-1000);
        OnlineBookUpdater.getInstance().setCanRequestListenBookUpdate(false);
        OnlineBookUpdater.getInstance().checkOnlineBookUpdate();
    }

    private static final void checkSoftUpdate(final Activity act) {
        SoftUpdateManager.checkUpdate();
    }

    /**
     * An empty or missing path returns silently, and a CHM file is ignored. Only HTML, PDF and
     * TXT/Mobi files reach the shared opener at the end. Office and notebook files open through
     * their own routines. An EPUB that CartoonUtil.openEpubCartoon accepts, and any other format,
     * only shows a toast.
     */
    private static final void openLocalFile(Activity act, String inURI) {
        if (StringUtil.isEmptyNull(inURI))
            return;
        if (!FILE.isExist(inURI))
            return;
        FileItem fileItem = new FileItem(new File(inURI));
        if (fileItem.isCHM()) {
            // CHM 文件不打开
        } else {
            Class<?> cls = null;
            if (fileItem.isHTML()) {
                cls = Activity_BookBrowser_HTML.class;
            } else if (fileItem.isPDF()) {
                // Without the PDF plugin, tryPDFPlugin offers its installation and nothing is
                // opened now.
                if (!PluginManager.isInstall("pluginwebdiff_pdf")) {
                    tryPDFPlugin();
                    return;
                }
                try {
                    // The plugin is loaded before the viewer class is looked up by name through
                    // the application class loader. If either step throws, the file is not opened.
                    PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                    cls = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            } else if (fileItem.isOffice()) {
                //判断插件如果没有安装
                if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                    tryOfficePlugin();
                    return;
                } else {
                    OfficeManager.openBook(fileItem.mFile.getAbsolutePath(), 4);
                }
                return;
            } else if (fileItem.isHWN()) {
                ActivityBookBrowserNotebook.startNotebook(act, fileItem.getFullPath());
                return;
            } else if (fileItem.isTxt() || fileItem.isMobi()) {
                cls = Activity_BookBrowser_TXT.class;
			} else if(fileItem.isEpub() && CartoonUtil.openEpubCartoon(fileItem.getFullPath())){
				PluginRely.showToast("\u56e0\u7248\u6743\u539f\u56e0\uff0c\u6682\u4e0d\u652f\u6301\u9605\u8bfb");
				return;
			} else {
				PluginRely.showToast("\u56e0\u7248\u6743\u539f\u56e0\uff0c\u6682\u4e0d\u652f\u6301\u5916\u90e8\u6253\u5f00");
				return;
			}

            // Opens for a result with request code 6, using the viewer class chosen above.
            BookOpener.openBookForResult(act, fileItem.getFullPath(), 6,
                    (Class<? extends Activity>) cls);
        }
    }

    private static final void downloadApk(Activity act, FileDownloadInfor fdi) {

        ApkDownloadScheduler.add(act, fdi);
    }

    private static final void openMarket(Activity act, String text) {
        // An empty or null link falls back to URL_MARKET before the market page is launched.
        text = StringUtil.isEmptyNull(text) ? URL.URL_MARKET : text;
        /* 启动手机应用市场 */
        OnlineUrlLauncher.startOnlineURL(act, text, true);
    }

    private static final void openOnlineUrl(Activity act, String text) {
        OnlineUrlLauncher.startOnlineURLWith(act, text);
    }

    private static final void finishActivity(Activity act) {
        act.finish();
    }

    private static final void downloadPushBooks(Activity act, int follow,
                                ArrayList<PushBookInfo> list) {

        // Network type is read once before the loop. Each startTask call gets true when "auto" is
        // 1 or the device is on Wi-Fi.
        boolean wifi = Device.getNetType() == HttpConstants.NET_TYPE_WIFI;
        for (PushBookInfo item : list) {
            String path = item.getFileBookPath();
            // Books already recorded under this path are skipped. Cartoon resource types are
            // registered through CartoonUtil instead of being downloaded.
            if (DBAdapter.getInstance().queryBook(path) == null) {
                try {
                    // 处理新赛道
                    if (CartoonUtil.isResCartoon(item.mResourceType)) {
                        CartoonUtil.insert(String.valueOf(item.mBookID), 1, 1);
                        continue;
                    }

                    // A file already on disk but not in the database is inserted as a type 9 book
                    // in the current shelf class with a fresh read time, so it is not downloaded
                    // again. An exception here is swallowed and the code falls through to the
                    // download.
                    if (FILE.isExist(path)) { // 存在但没有插入本地专区
                        BookItem book = new BookItem();
                        book.mFile = path;
                        book.mName = FILE.getNameNoPostfix(path);
                        book.mCoverPath = PATH.getCoverPathName(path);
                        book.mBookID = item.mBookID;
                        book.mDownStatus = 0;
                        book.mReadTime = System.currentTimeMillis();
                        book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                        book.mType = 9;
                        book.mDownTotalSize = 0;
                        DBAdapter.getInstance().insertBook(book);
                        continue;
                    }
                } catch (Exception ex) {
                }
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("getDRMAuth", false);
                params.put("bookVersion", 0);
                params.put("resourceName", item.mResourceName);
                params.put("resourceId", item.mResourceId);
                params.put("resourceType", item.mResourceType);
                params.put("resourceVersion", item.mResourceVersion);
                EbookDownloadManager.getInstance().startTask(item.mBookID, path, 0, item.mDownloadURL,
                        follow == 1 || wifi, params);
            }

        }
        // Message 3004 is sent after the loop whatever the loop did, even for an empty list.
        Message msg = new Message();
        msg.what = 3004;
        APP.sendMessage(msg);

    }

    /**
     * Matches downloadPushBooks except that the path comes from getDefaultSavePath and startTask
     * always gets true.
     */
    private static final void downloadBooks(Activity act, ArrayList<BookDownloadInfo> list) {

        for (BookDownloadInfo item : list) {
            String path = item.getDefaultSavePath();
            if (DBAdapter.getInstance().queryBook(path) == null) {
                try {
                    // 处理新赛道
                    if (CartoonUtil.isResCartoon(item.mResourceType)) {
                        CartoonUtil.insert(String.valueOf(item.mBookID), 1, 1);
                        continue;
                    }

                    if (FILE.isExist(path)) {
                        BookItem book = new BookItem();
                        book.mFile = path;
                        book.mName = FILE.getNameNoPostfix(path);
                        book.mCoverPath = PATH.getCoverPathName(path);
                        book.mBookID = item.mBookID;
                        book.mDownStatus = 0;
                        book.mReadTime = System.currentTimeMillis();
                        book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                        book.mType = 9;
                        book.mDownTotalSize = 0;
                        DBAdapter.getInstance().insertBook(book);
                        continue;
                    }
                } catch (Exception ex) {
                }
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("getDRMAuth", false);
                params.put("bookVersion", 0);
                params.put("resourceName", item.mResourceName);
                params.put("resourceId", item.mResourceId);
                params.put("resourceType", item.mResourceType);
                params.put("resourceVersion", item.mResourceVersion);
                EbookDownloadManager.getInstance().startTask(item.mBookID, path, 0, item.mDownloadURL,
                        true, params);
            }

        }
        Message msg = new Message();
        msg.what = 3004;
        APP.sendMessage(msg);

    }

	private static final void startPlugin(Activity act) {
		Plugin.startPlugin(act, null);
	}

	private static final void startLBS(Activity act, String text, int mainIndex) {
	}

    private static final void startDownload(Activity act) {
        Plugin.startDownload(act, null);
    }

    private static final void openBrowser(Activity act, String link) {
        ApkInstaller.openBrower(act, link);
    }

    private static final void startBatchSubscribe(Activity act) {
    }

    /**
     * 启动LBS Plugin
     *
     * @param act
     */
    private static final void startLBSPlugin(Activity act) {
    }

    public static final void onJumpScan(Activity act) {
        // Multi-window mode blocks scanning with a toast. The activity starts for a result with
        // request code 32768 and a slide transition, and any failure is passed to CrashHandler.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        // 二维码
        try {
            Intent intent = new Intent();
            intent.setClass(act, CaptureActivity.class);
            act.startActivityForResult(intent, 32768);
            Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
        } catch (Throwable e1) {
            CrashHandler.throwCustomCrash(e1);
        }
    }

    /**
     * Unlike the Activity overload, this one uses a plain startActivity with no result, no
     * transition and no catch.
     */
    public static void onJumpScan(Fragment fragment) {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        Intent intent = new Intent(APP.getAppContext(), CaptureActivity.class);
        fragment.startActivity(intent);
    }

    /**
     * 启动云书架
     *
     * @param act
     */
    private static final void startCloudShelf(Activity act) {
        CloudActivityLauncher.startCloudShelf(act);
    }

	private static final void startBookListChannel(Activity act) {
		Intent intent = new Intent(act, ActivityBookListChannel.class);
		act.startActivity(intent);
		// Uses the same left-slide transition as the scan screen.
		Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
	}

	public static final void onJumpExperience(Activity act) {
	}

    /**
     * Button event 11 starts the office plugin from the current activity and logs popin 1. Event
     * 12 logs popin 0, and other events are ignored.
     */
    public static void tryOfficePlugin() {
        String dialogMessage = APP.getString(R.string.tanks_tip_confirm_download_office);
        APP.showDialog(APP.getString(R.string.install_office_plugin), dialogMessage, R.array.alert_btn_d,
                new IDefaultFooterListener() {
	                @Override
	                public void onEvent(int eventCode, Object obj) {
		                if (eventCode == 11) {
			                Plugin.startPluginOffice(APP.getCurrActivity());
			                BEvent.event("officePlugin.popin", 1);
		                } else if (eventCode == 12) {
			                BEvent.event("officePlugin.popin", 0);
		                }
	                }
                }, null);
    }

    /**
     * Only event 11 acts, starting the PDF plugin from the current activity. No statistic is
     * recorded.
     */
    public static void tryPDFPlugin() {
        String dialogMessage = APP.getString(R.string.tanks_tip_confirm_download_pdf);
        APP.showDialog(APP.getString(R.string.install_pdf_plugin), dialogMessage, R.array.alert_btn_d,
                new IDefaultFooterListener() {
	                @Override
	                public void onEvent(int eventCode, Object obj) {
		                if (eventCode == 11) {
			                Plugin.startPluginPDF(APP.getCurrActivity());
		                }
	                }
                }, null);
    }

    /**
     * Takes the text between "&bid=" and the next "&". For example, "h/d?x=1&bid=789&t=2" gives
     * "789&t=2" after the five-character key and 789 after the cut. A bid that is the last
     * parameter, an empty bid, "?bid=" in first position, or non-numeric text all give 0.
     */
    private static final int parseBookIdFromUrl(String downloadUrl) {
        int bookid = 0;
        try {
            if (!TextUtils.isEmpty(downloadUrl)) {
                int pos = downloadUrl.indexOf("&bid=");
                if (pos != -1) {
                    String BookIdString = downloadUrl.substring(pos + 5);
                    pos = BookIdString.indexOf('&');
                    if (pos > 0) {
                        bookid = Integer.parseInt(BookIdString.substring(0, pos));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookid;
    }
}

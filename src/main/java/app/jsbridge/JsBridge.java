/*
 * Connects web pages to the native client. Pages send a JSON command whose Enable field onClient
 * uses to choose a native action, such as opening screens, plugins, dialogs or the dialer. Results
 * go back to the page by loading javascript: URLs into the WebView. Download progress goes the
 * other way: downloadBookStatus and downloadApkStatus turn status codes into app-wide broadcasts,
 * and jsOnLineDownloadStatus routes a received broadcast bundle to the book or APK protocol
 * handler by its DownloadType. The protocol handlers are static singletons shared by every caller.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.webkit.WebView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Entrance.CloudActivityLauncher;
import com.torbedor.iReader.Entrance.CommentActivityLauncher;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.NotificationSwitchManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfJumper;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannelMore;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListCreater;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.online.ui.booklist.BookListAddCallback;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.uploadicon.UploadIconHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页与客户端交互的处理
 */
public class JsBridge {
	/**
	 * Shared handler instances, created once when the class loads. Within this class only the book
	 * and APK handlers are used, by jsOnLineDownloadStatus.
	 */
	public static final BookDownloadProtocol mJSBookProtocol = new BookDownloadProtocol();
	public static final PaymentOrderHandler mJSPayProtocol = new PaymentOrderHandler();
	public static final ApkJsBridge mJSApkProtocol = new ApkJsBridge();
	public static final AccountJsHandler  mJSAccountProtocol = new AccountJsHandler();

	/**
	 * Builds the report URL by appending the device MAC address as the macAddress query parameter
	 * to URL_APKREPORT_DOWNLOAD_INFO.
	 */
	public static final String getCallServerURL(String param){
		String tmp = URL.URL_APKREPORT_DOWNLOAD_INFO + "?macAddress=" + DeviceInfor.getLocalMacAddress();
		return tmp;
	}


	/**
	 * Calls a page function with one string argument. For example, method "cb" and data "ok" load
	 * javascript:cb('ok'). An empty method loads nothing.
	 */
	public static final void onJSCallBackServer(WebView webView, String method, String data) {
		if (!StringUtil.isEmpty(method)) {
			String url = "javascript:" + method + "('" + data + "')";
			webView.loadUrl(url);
		}
	}
	
	/**
	 * Two-argument variant that also logs the built URL. For example, method "cb", result "1" and
	 * data "x" give javascript:cb('1','x').
	 */
	public static final void onJSCallBackServer(WebView webView, String method, String result, String data) {
		if (!StringUtil.isEmpty(method)) {
			String url = "javascript:" + method + "('" + result + "','" + data + "')";
			LOG.I("LOG", "onJSCallBackServer:" + url);
			webView.loadUrl(url);
		}
	}

	/**
	 * The first argument is written unquoted as a number and the second is quoted. For example,
	 * key1 3 and key2 "a" give javascript:m(3,'a').
	 */
	public static final void onJSCallBackServer(WebView webView, String method, int key1, String key2) {
		if (!StringUtil.isEmpty(method)) {
			String url = "javascript:" + method + "(" + key1 + ",'" + key2 + "')";
			webView.loadUrl(url);
		}
	}
	
	/**
	 * The start is posted to the UI thread, so this may be called from a JavaScript interface
	 * thread. The URL passes through URL.appendURLParam and is delivered as the "url" extra. A
	 * null activity makes the call do nothing.
	 */
	public static final void openActivityForResult(final Activity act, final String url, final Class cls, final int requestCode) {
		if (act != null) {
			act.runOnUiThread(new Runnable(){
				public void run(){
					Intent intent = new Intent();
					intent.setClass(act, cls );
					intent.putExtra("url", URL.appendURLParam(url));
					act.startActivityForResult(intent, requestCode);
				}
			});
		}
	}

    /**
     *
     *  app 打开第三方app
     *  soft 跳转market
     *  plugin 打开插件
     *  barcode 扫一扫
     *  download 下载
     *  cloudshelf 云书架
     *  cloudnote 云笔记
     *  upfile 头像上传
     *  BookList 书单
     */
    public static final void onClient(Activity activity, AbsDownloadWebView webView, JSONObject obj) {
        // A null command is ignored. Most branches below also dereference activity or webView
        // without checking them.
        if (obj == null) {
            return;
        }
        // Dispatch is case-insensitive on Enable. A missing key yields "", which matches no
        // branch, so nothing happens.
        String enable = obj.optString("Enable", "");
        if (enable.equalsIgnoreCase("exp")) {

        } else if (enable.equalsIgnoreCase("app")) {
            // Opens the package if it is installed. Otherwise it opens Url in a browser only when
            // install is exactly "1" and Url is non-empty. Any exception here is swallowed.
            try {
                String packName = obj.optString("packageName", "");
                String install = obj.optString("install", "");
                if (TextUtils.isEmpty(packName)) {
                    return;
                }
                boolean isInstalled = ApkInstaller.isInstalled(APP.getAppContext(), packName);
                if (isInstalled) {
                    ApkInstaller.openApk(APP.getAppContext(), packName);
                } else {
                    if (install.equalsIgnoreCase("1")) {
                        String url = obj.optString("Url", "");
                        if (!TextUtils.isEmpty(url)) {
                            APP.openURLByBrowser(url);
                        }
                    }
                }
            } catch (Exception e) {
            }
        } else if (enable.equalsIgnoreCase("soft")) {
            // Opens the market page through the online URL launcher.
            OnlineUrlLauncher.startOnlineURL(activity, URL.URL_MARKET, true);
        } else if (enable.equalsIgnoreCase("plugin")) {
            Plugin.startPlugin(activity, null);
        } else if (enable.equalsIgnoreCase("lbs")) {

        } else if (enable.equalsIgnoreCase("barcode")) {
            BookshelfJumper.onJumpScan(activity);
        } else if (enable.equalsIgnoreCase("download")) {
            Plugin.startDownload(activity, null);
        } else if (enable.equalsIgnoreCase("cloudshelf")) {
            CloudActivityLauncher.startCloudShelf(activity);
        } else if (enable.equalsIgnoreCase("cloudnote")) {
            CloudActivityLauncher.startCloudNote(activity);
        } else if (enable.equalsIgnoreCase("upfile")) {
            UploadIconHelper.showDialog(activity, webView, obj);
        } else if (enable.equalsIgnoreCase("booklist")) {
            // 书单
            try {
                // Unlike Enable, Action is compared case-sensitively with equals. Each recognised
                // action returns after handling, and an unknown action falls through without
                // effect. Exceptions from any action are swallowed by the catch below.
                final String action = obj.optString("Action", "");

                if (TextUtils.isEmpty(action)) {
                    return;
                }
                if ("BookListChannel".equals(action)) {
                    // 返回到推荐书单频道页
                    Intent intent = new Intent(activity, ActivityBookListChannel.class);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                    return;
                }

                if ("BookListSearch".equals(action)) {
                    // 返回到搜索页
                    Intent intent = new Intent(activity, ActivityBookListChannel.class);
                    // The same channel activity serves as the search page when entry_type is 2.
                    intent.putExtra("entry_type", 2);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                    return;
                }

                if ("BookListSearchFruit".equals(action)) {
                    // 跳转搜索页过来的
                    JSONObject jsonData = obj.optJSONObject("Data");
                    if (jsonData != null) {
                        String tagName = jsonData.optString("bookListTag");
                        if (TextUtils.isEmpty(tagName)) {
                            APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                        } else {
                            Intent intent = new Intent(activity, ActivityBookListChannelMore.class);
                            intent.putExtra("booklist_tag_str", tagName);
                            // booklist_type 2 tells the list screen to request search results for
                            // the tag.
                            intent.putExtra("booklist_type", 2); // 数据请求类型为搜索
                            activity.startActivity(intent);
                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                        }
                    }
                    return;
                }

                if ("MyBookList".equals(action)) {
                    // 我的书单
                    Intent intent = new Intent(activity, ActivityMyBookList.class);
                    // Started for a result, so the reply arrives in the calling activity's
                    // onActivityResult with this request code.
                    activity.startActivityForResult(intent, 36864);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                    return;
                }

                if ("CreateBookList".equals(action)) {
                    // 新建书单
                    Intent intent = new Intent(activity, ActivityBookListCreater.class);
                    intent.putExtra("CreateType", 0);
                    activity.startActivity(intent);
                    Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                    return;
                }

                if ("BookListDetail".equals(action)) {
                    // 跳转书单详情页面
                    JSONObject jsonData = obj.optJSONObject("Data");
                    if (jsonData != null) {
                        String bookListId = jsonData.optString("bookListId");
                        // optString without a fallback returns "" for a missing key, so a missing
                        // id shows the error toast.
                        if ("".equals(bookListId)) {
                            APP.showToast(APP.getResources().getString(R.string.tip_online_internet_error));
                        } else {
                            BookListActivityLauncher.startActivityBookListDetail(activity, bookListId);
                        }
                    }
                    return;
                }

                if ("Add2BookList".equals(action)) {
                    // 添加到书单
                    JSONObject jsonData = obj.optJSONObject("Data");
                    if (jsonData != null) {
                        // getInt throws when bid is missing or not numeric. The outer catch then
                        // abandons the action silently. A bid of zero or less shows the local-book
                        // toast instead.
                        final int resId = jsonData.getInt("bid");
                        final String callback = jsonData.optString("CallBack", "");
                        if (resId <= 0) {
                            APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
                            return;
                        }
                        String[] ids = new String[]{String.valueOf(resId)};
                        ArrayMap<String, String> pathParam = new ArrayMap<String, String>();
                        pathParam.put("page", "3");// 页面参数
                        // The click event is logged with page "3" before the dialog opens, whether
                        // or not the add succeeds.
                        BEvent.event("bklistPlus_click", pathParam);// 添加到书单按钮点击

                        // On success, the chosen list id goes back as a JSON object literal rather
                        // than a quoted string. For example, list 12 and callback "cb" load
                        // javascript:cb({"id":12}). Errors send nothing back.
                        APP.showAdd2BookListDialog(ids, new BookListAddCallback() {

                            @Override
                            public void onSuccess(int listId) {
                                if (!TextUtils.isEmpty(callback)) {
                                    JSONObject jo = new JSONObject();
                                    try {
                                        jo.put("id", listId);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String url = "javascript:" + callback + "(" + jo + ")";
                                    webView.loadUrl(url);
                                }

                            }

                            @Override
                            public void onError() {
                            }
                        });

                    }
                    return;
                }

                if ("BookListCommentDetail".equals(action)) {
                    // 单独打开书单评论
                    JSONObject jsonData = obj.optJSONObject("Data");
                    if (jsonData != null) {
                        String bookListId = jsonData.optString("bookListId");
                        String commentId = jsonData.optString("commentId");
                        String bookListName = jsonData.optString("bookListName");
                        // isShowTitle defaults to "true" and is passed on unchanged as a string.
                        String isShowTitle = jsonData.optString("isShowTitle", "true");

                        // canAdd is converted to "yes" or "no". A missing value defaults to "true"
                        // and becomes "yes". Any value other than "true" in any case, such as "1",
                        // becomes "no".
                        String canAdd = jsonData.optString("canAdd", "true");
                        if ("true".equalsIgnoreCase(canAdd)) {
                            canAdd = "yes";
                        } else {
                            canAdd = "no";
                        }

                        CommentActivityLauncher.startActivityCommentDetailFromWeb(activity, bookListId, commentId, bookListName, isShowTitle, canAdd);
                    }
                    return;
                }
            } catch (Exception e) {
            }

        } else if (enable.equalsIgnoreCase("apkUpdate")) {
            // A silent update check runs only when ShowUpdateWindow is false or absent. When it is
            // true, nothing happens.
            boolean show = obj.optBoolean("ShowUpdateWindow", false);
            if (!show) {
                SoftUpdateManager.checkUpdate();
            }
        } else if (enable.equalsIgnoreCase("MessageCenter")) {
            // Only ActivityBase hosts have a cover fragment manager. Other activities ignore the
            // command.
            if (activity instanceof ActivityBase) {
                ((ActivityBase) activity).getCoverFragmentManager().startFragment(new MessageFragment());
            }
        } else if (enable.equalsIgnoreCase("Experience")) {

        } else if (enable.equalsIgnoreCase("telephone")) {
            try {
                // getJSONObject throws if telephoneData is missing. The catch then shows the
                // no-phone toast, the same as when no dialer exists.
                JSONObject telJson = obj.getJSONObject("telephoneData");
                final String phone = telJson.optString("phone");
                APP.showDialog(APP.getString(R.string.movie_telphone),
                        APP.getString(R.string.do_telephone), R.array.tel_alert_btn,
                        new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int which, Object msg) {
                                // Only footer event 11 dials. Every other button event just closes
                                // without action.
                                switch (which) {
                                    case 11:
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_DIAL);
                                        intent.setData(Uri.parse("tel:" + phone));
                                        // The dialer intent is checked with resolveActivity before
                                        // starting. Without a handler, startActivity would throw,
                                        // so a toast is shown instead.
                                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                            activity.startActivity(intent);
                                            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                                        } else {
                                            APP.showToast(R.string.telphone_null);
                                        }

                                        break;

                                    default:
                                        break;
                                }
                            }
                        }, null);
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        } else if (enable.equalsIgnoreCase("timeout")) {
            try {
                // Marks the hosting fragment as timed out. This only works when the view is a
                // CustomWebView with a fragment listener.
                if (webView instanceof CustomWebView) {
                    JavascriptAction.JsActionListener listener = ((CustomWebView) webView).getFragment();
                    if (listener != null) {
                        listener.setIsTimeOut(true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (enable.equalsIgnoreCase("User")) {
            String action = obj.optString("Action");
            if (!StringUtil.isEmptyNull(action)) {
                // Logs the account out first, then closes the calling screen.
                if (action.equalsIgnoreCase("logout")) {
                    Account.getInstance().logout();
                    if (activity != null) {
                        activity.finish();
                    }
                } else if (action.equalsIgnoreCase("StatusChanges")) {
                    SlideManager.getInstance().updateAccountExtInfo();
                }
            }
        } else if (enable.equalsIgnoreCase("search")) {
            try {
                String action = obj.optString("Action");
                if (!StringUtil.isEmptyNull(action)) {
                    // Only the "result" action is handled. The raw Data string is forwarded to the
                    // search plugin under the action "searchResult" with request code 4.
                    if (action.equalsIgnoreCase("result")) {
                        String data = obj.optString("Data");
                        Bundle dataEx = new Bundle();
                        dataEx.putString("action", "searchResult");
                        dataEx.putString("data", data);
                        PluginFactory.launchSearchPlugin(activity, dataEx, 4);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (enable.equalsIgnoreCase("pageIdentify")) {
            String action = obj.optString("Action");
            if (!StringUtil.isEmptyNull(action) && action.equalsIgnoreCase("helpcenter")) {
                if (activity != null) {
                    // Posting to the application handler runs the help-center load on that
                    // handler's thread, not on the caller's thread. The Throwable catch keeps a
                    // failure there from escaping the handler.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (webView != null && webView instanceof CustomWebView) {
                                    JavascriptAction.JsActionListener listener = ((CustomWebView) webView).getFragment();
                                    listener.onLoadHelpCenter();
                                }
                            } catch (Throwable e) {
                                if (e != null) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        } else if (enable.equalsIgnoreCase("Sign")) {
            // 已签到时请求签到数据
            boolean isSignSuccess = obj.optBoolean("Signed", false);
            // Sign data is requested only when the page reports Signed as true.
            if (isSignSuccess) {
                SignController.getInstance().requestSignData();
            }
        } else if (enable.equalsIgnoreCase("Movie")) {
            try {
                // There are two modes. With MovieData, the page returns a result to the activity
                // that started this one and closes it. Without it, Action and Data launch the
                // movie plugin screen.
                JSONObject movieJsonObj = obj.optJSONObject("MovieData");
                if (movieJsonObj != null) {
                    Long cinemaid = movieJsonObj.optLong("cinemaid");
                    Long roomid = movieJsonObj.optLong("roomid");
                    Long mpid = movieJsonObj.optLong("mpid");

                    // optLong yields 0 for missing keys, so the ids are returned only when all
                    // three are positive. Otherwise the result is OK with no extras, and the
                    // screen still closes.
                    if (cinemaid > 0 && roomid > 0 && mpid > 0) {
                        Intent intent = new Intent();
                        intent.putExtra("cinemaid", cinemaid);
                        intent.putExtra("roomid", roomid);
                        intent.putExtra("scheduleid", mpid);
                        activity.setResult(Activity.RESULT_OK, intent);
                    } else {
                        activity.setResult(Activity.RESULT_OK);
                    }

                    activity.finish();
                    Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    String action = obj.optString("Action");
                    int page_type = -1;
                    String data = obj.optString("Data");
                    // Data must be a JSON object string. If it is missing or empty, this
                    // constructor throws, the Throwable catch absorbs it, and nothing launches.
                    JSONObject dataObject = new JSONObject(data);
                    int cityId = dataObject.optInt("cityId");
                    int movieId = dataObject.optInt("movieId");
                    long cinemaId = dataObject.optLong("cinemaId");
                    int roomId = dataObject.optInt("roomId");
                    String scheduledId = dataObject.optString("scheduledId");

                    // page_type stays -1 unless Action is Season (2) or SeatSelection (3).
                    if (action.equalsIgnoreCase("Season")) {
                        page_type = 2;
                    } else if (action.equalsIgnoreCase("SeatSelection")) {
                        page_type = 3;
                    }
                    // The movie plugin is loaded before the class lookup so that the application
                    // class loader can resolve MovieActivity. If it cannot, the resulting
                    // exception is caught below.
                    PluginManager.loadDiffPlugin("pluginwebdiff_movie");
                    Class activity_class = IreaderApplication.getInstance()
                            .getClassLoader()
                            .loadClass("com.torbedor.iReader.movie.ui.activity.MovieActivity");

                    Intent intent = new Intent();
                    intent.putExtra("movie_id", movieId);
                    intent.putExtra("page_type", page_type);
                    intent.putExtra("city_id", cityId);
                    intent.putExtra("cinema_id", cinemaId);
                    intent.putExtra("room_id", roomId);
                    intent.putExtra("scheduele_id", scheduledId);


                    // The launch uses whichever activity is current, not the activity passed in.
                    intent.setClass(APP.getCurrActivity(), activity_class);
                    APP.getCurrActivity().startActivity(intent);
                    Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else if (enable.equalsIgnoreCase("Location")) {
            // The page's Callback name is handed to requestLocation together with the view.
            String jsCallBack = obj.optString("Callback");
            requestLocation(activity, webView, jsCallBack);
        } else if (enable.equalsIgnoreCase("AvatarFrame")) {
            // The raw AvatarFrameData string is stored by the avatar frame manager as received.
            String data = obj.optString("AvatarFrameData");
            AvatarFrameManager.getInstance().saveData(data);
        } else if (enable.equalsIgnoreCase("getBookShelfIds")) {
            if (webView != null) {
                final String callback = obj.optString("Callback");
                // The shelf ids are read inside the posted runnable and passed back as one quoted
                // string, for example javascript:cb('ids'). This requires a non-null webView.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        String ids = DBAdapter.getInstance().getBookShelfIds();
                        webView.loadUrl("javascript:" + callback + "('" + ids + "')");
                    }
                });
            }
        } else if (enable.equalsIgnoreCase("cloudNoteDetail")) {
            if (activity != null) {
                // Only mUnique is filled from Id. The note list fragment is opened through the URL
                // router with request code 5.
                NoteBook noteBook = new NoteBook();
                noteBook.mUnique = obj.optString("Id");
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoteBook", noteBook);
                UrlRouter.startActivityOrFragmentForResult(APP.getCurrActivity(), UrlRouter.makePageUrl("BookNoteListFragment"), bundle, 5, false);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }

        } else if (enable.equalsIgnoreCase("Push")) {
            // The notification prompt is shown only when notifications are disabled and no global
            // dialog is already on screen. It is posted to the application handler and shown over
            // the current activity.
            if (!NotificationSwitchManager.isEnable(IreaderApplication.getInstance())) {
                if (!GlobalFieldRely.isShowingGlobalDialog) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            NotificationSwitchManager.showDialog(APP.getCurrActivity(), "\u5f00\u542f\u901a\u77e5\u624d\u80fd\u63a5\u6536\u9605\u8bfb\u63d0\u9192", true);
                        }
                    });
                }

            }
        }
    }

    private static void requestLocation(final Activity activity, final WebView webView, final String jsCallBack) {
    }
	public static final void onBDGeofence(JSONObject obj) {

	}

	/**
	 * Tells the page to run its clientUnClock function.
	 */
	public static final void onUnClock(WebView webView) {
		String url = "javascript:clientUnClock()";
		webView.loadUrl(url);
	}

	protected static long lastCallbackTime ; 
	public static final long JS_CALLBACK_SERVER_MIN_TIME = 500;


	/**
	 * Turns a book download status code into a broadcast action that always carries bookid. Codes
	 * map as follows: -2 Start, -1 Error, 0 Cancel, 1 Change, 2 Pause, 3 Wait, 4 Finish. Any other
	 * code keeps the Cancel default. Only Change adds percent. For example, status 1 with 42.5
	 * sends the Change action with bookid and percent 42.5.
	 */
	public static final void downloadBookStatus(final int bookId, final int status, final float percent){
		Bundle bundle = new Bundle();
		bundle.putInt("bookid", bookId);
		String action ="com.torbedor.iReader.download.Cancel";
		switch (status) {
		case -2:
			action = "com.torbedor.iReader.download.Start";
			break;
		case -1:
			action = "com.torbedor.iReader.download.Error";
			break;
		case 0:
			action = "com.torbedor.iReader.download.Cancel";
			break;
		case 3:
			action = "com.torbedor.iReader.download.Wait";
			break;
		case 4:
			action = "com.torbedor.iReader.download.Finish";
			break;
		case 2:
			action = "com.torbedor.iReader.download.Pause";
			break;
		case 1:
			action = "com.torbedor.iReader.download.Change";
			bundle.putFloat("percent", percent);
			break;
		}
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtras(bundle);
		APP.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Handles only records of type 6 that carry extended file info, and needs an application
	 * context. Bundles are tagged DownloadType 1 so that jsOnLineDownloadStatus routes them to the
	 * APK handler. Status 5 cancels and adds the package name, and status 3 reports progress.
	 * Status 4 maps the record's own downloadStatus with the same codes as books. Any other
	 * status, or an unmapped inner code, stays Error.
	 */
	public static final void downloadApkStatus(final FileDownloadInfor infor, int status){
		if(infor == null || infor.mFileInforExt == null || infor.mType != 6){
			return;
		}
		Context context = APP.getAppContext();
		if(context == null){
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("DownloadType", 1);
		bundle.putString("FileName", infor.mFileName);
		String action ="com.torbedor.iReader.download.Error";
		switch (status) {
		case 5:
			action = "com.torbedor.iReader.download.Cancel";
			bundle.putString("PackageName", infor.mFileInforExt.getPackName());
			break;
		case 3:
			action = "com.torbedor.iReader.download.Change";
			// The progress is read from the download record, not passed in, and narrowed to float.
			bundle.putFloat("percent", (float) infor.mDownload_INFO.mPercentage);
			break;
		case 4:
			switch (infor.mDownload_INFO.downloadStatus) {
			case -1:
				action = "com.torbedor.iReader.download.Error";
				break;
			case 0:
				action = "com.torbedor.iReader.download.Cancel";
				break;
			case 3:
				action = "com.torbedor.iReader.download.Wait";
				break;
			case 4:
				action = "com.torbedor.iReader.download.Finish";
				break;
			case 2:
				action = "com.torbedor.iReader.download.Pause";
				break;
			case 1:
				action = "com.torbedor.iReader.download.Change";
				bundle.putFloat("percent", (float) infor.mDownload_INFO.mPercentage);
				break;
			}
			break;
		}
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtras(bundle);
		APP.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Routes a received download broadcast to a web handler. DownloadType 1 goes to the APK
	 * handler. A missing or any other type defaults to 0 and is treated as a book download. A null
	 * view or bundle is ignored.
	 */
	public static final void jsOnLineDownloadStatus(final CustomWebView webview, String action ,Bundle bundle){
		if(webview == null || bundle == null){
			return;
		}
		int DownloadType = bundle.getInt("DownloadType", 0);
		switch (DownloadType) {
		case 1:
			mJSApkProtocol.onDownloadBroadcast(webview,action, bundle);
			break;

		default:
			mJSBookProtocol.sendDownloadStatusToWeb(webview, action,bundle);
			break;
		}
	}
	
	
}

/*
 * Takes command strings from page script, parses each as JSON on the main thread and routes it by
 * its "Action" name, case-insensitively, to one handler. Depending on the action, the handler gets
 * the whole command, only its "Data" object, or that object as text. Handlers that need an
 * activity get the web view's own activity when its context is one, else APP.getCurrActivity().
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityJsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;

import org.json.JSONObject;

import app.jsbridge.AccountJsHandler;
import app.jsbridge.JsBridge;
import app.serialepub.task.ReadOrderDispatcher;

/**
 * The store pages' commands to the app, as "TorbeDorJS.do_command(json)" from a page or from
 * code that got a command from the server: {"Action": name, "Data": {...}}. Each action goes to
 * the handler of its kind (book downloads, orders, account, apps, the pages' windows, share) on
 * the main thread.
 */
public class JavascriptAction {

    private static final String TAG = "JavascriptAction";

    /** What a store page's fragment does for the page's commands. */
    public interface JsActionListener {
        void setIsTimeOut(boolean value);

        void onLoadHelpCenter();

        void showPhotoDialog(String uploadUrl, int position);

        void setTileBarIconVisiable(AbsDownloadWebView webView, int iconId, int visiable);
    }

    /**
     * May be null (no-argument constructor); it picks the activity and is passed to the handlers
     * that take a view.
     */
    private final AbsDownloadWebView mWebView;

    /**
     * Without a web view, the activity always comes from APP.getCurrActivity(), and view-taking
     * handlers get null.
     */
    public JavascriptAction() {
        this(null);
    }

    public JavascriptAction(AbsDownloadWebView webView) {
        mWebView = webView;
    }

    @JavascriptInterface
    public void do_command(final String command) {
        // A null or empty command is dropped before anything is posted.
        if (TextUtils.isEmpty(command)) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both bad JSON and any exception a handler throws end here, logged with the raw
                // command, so one bad command cannot take down the main thread.
                try {
                    dispatch(new JSONObject(command));
                } catch (Exception e) {
                    LOG.E(TAG, "bad command: " + command);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For example, a view created in an Activity returns that Activity, while a view built on the
     * application context falls through to the current activity.
     */
    private Activity getActivity() {
        if (mWebView != null) {
            Context context = mWebView.getContext();
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return APP.getCurrActivity();
    }

    /**
     * Absent Data gives null rather than the text "null"; otherwise compact JSON text.
     */
    private static String text(JSONObject data) {
        return data == null ? null : data.toString();
    }

    private void dispatch(JSONObject json) throws Exception {
        // A missing "Action" becomes "", which matches no branch and ends in the "unknown action"
        // log.
        String action = json.optString("Action", "");
        // Null when "Data" is missing or not an object; handlers given data must cope with that.
        JSONObject data = json.optJSONObject("Data");
        // Looked up for every command, even for actions that never use it.
        Activity activity = getActivity();
        if (action.equalsIgnoreCase("download")) {
            // The first four book actions and QRDownload, order, orderVoice, openURL and
            // openURLFull take the whole command; the others take only Data.
            JsBridge.mJSBookProtocol.sendBook(json);
        } else if (action.equalsIgnoreCase("onlineReader")) {
            JsBridge.mJSBookProtocol.online(json);
        } else if (action.equalsIgnoreCase("readNow")) {
            JsBridge.mJSBookProtocol.readNow(json);
        } else if (action.equalsIgnoreCase("chapPackDownload")) {
            JsBridge.mJSBookProtocol.onChapPack(json);
        } else if (action.equalsIgnoreCase("batchDownload")) {
            JsBridge.mJSBookProtocol.batchDownload(data);
        } else if (action.equalsIgnoreCase("batchSimilarDownload")) {
            JsBridge.mJSBookProtocol.batchSimilarDownload(data);
        } else if (action.equalsIgnoreCase("cartoonChapter")) {
            JsBridge.mJSBookProtocol.toCartoonChapter(data);
        } else if (action.equalsIgnoreCase("cartoonChapterDownload")) {
            JsBridge.mJSBookProtocol.toCartoonChapterDownload(data);
        } else if (action.equalsIgnoreCase("QRDownload")) {
            ReadOrderDispatcher.getInstance().dispatchReadOrder(json);
        } else if (action.equalsIgnoreCase("order")) {
            JsBridge.mJSPayProtocol.order(json);
        } else if (action.equalsIgnoreCase("orderVoice")) {
            JsBridge.mJSPayProtocol.orderVoice(json);
        } else if (action.equalsIgnoreCase("recharge")) {
            JsBridge.mJSPayProtocol.recharge(data);
        } else if (action.equalsIgnoreCase("setToken")) {
            JsBridge.mJSAccountProtocol.setToken(data);
        } else if (action.equalsIgnoreCase("bindPhone")) {
            JsBridge.mJSAccountProtocol.onBindPhone(activity, data);
        } else if (action.equalsIgnoreCase("changePassword")) {
            JsBridge.mJSAccountProtocol.onChangePassword(activity, data);
        } else if (action.equalsIgnoreCase("author")) {
            JsBridge.mJSAccountProtocol.onAuthor(activity, data);
        } else if (action.equalsIgnoreCase("clearThirdPlatform")) {
            JsBridge.mJSAccountProtocol.onClearThirdplatorm(data);
        } else if (action.equalsIgnoreCase("launchTing")) {
            AccountJsHandler.do_launchTing(activity, mWebView, data);
        } else if (action.equalsIgnoreCase("openURL")) {
            JsBridge.mJSApkProtocol.openURL(activity, json);
        } else if (action.equalsIgnoreCase("openURLFull")) {
            JsBridge.mJSApkProtocol.openURLFull(activity, json);
        } else if (action.equalsIgnoreCase("addSoft") || action.equalsIgnoreCase("UseApp")) {
            JsBridge.mJSApkProtocol.onDownloadParser(activity, mWebView, action, data);
        } else if (action.equalsIgnoreCase("scanCode")) {
            JsBridge.mJSApkProtocol.onScanCode(data);
        } else if (action.equalsIgnoreCase("client")) {
            JsBridge.onClient(activity, mWebView, data);
        } else if (action.equalsIgnoreCase("showWindow")) {
            // The window actions hand over Data as JSON text, null when absent.
            BookCityWindowManager.getInstance().doJSBkctCallBack(BookCityJsCallback.SHOW_CITY_WIDOW, text(data));
        } else if (action.equalsIgnoreCase("closeWindow")) {
            BookCityWindowManager.getInstance().doJSBkctCallBack(BookCityJsCallback.DISMISS_CITY_WIDOW, text(data));
        } else if (action.equalsIgnoreCase("shelfWindow")) {
            BookCityWindowManager.getInstance().doJSBksfCallBack(text(data));
        } else if (action.equalsIgnoreCase("magazineWindow")) {
            BookCityWindowManager.getInstance().doJSBkrdMazineCallBack(text(data));
        } else if (action.equalsIgnoreCase("reOrder")) {
            BookCityWindowManager.getInstance().doJSReOrderCallbk(text(data));
        } else if (action.equalsIgnoreCase("share")) {
            // Each share gets a fresh ShareListener.
            Share.getInstance().shareWeb(activity, data, new ShareListener());
        } else {
            // An unknown action is only logged; the page is not told.
            LOG.E(TAG, "unknown action: " + action);
        }
    }
}

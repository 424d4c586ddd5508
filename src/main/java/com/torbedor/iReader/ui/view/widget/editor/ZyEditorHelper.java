package com.torbedor.iReader.ui.view.widget.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImageSpan;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.editor.html.HtmlConverter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZyEditorHelper {
    public static final int STYLE_CHAR_SMALL = 0;
    public static final int STYLE_CHAR_MIDDLE = 1;
    public static final int STYLE_CHAR_LARGE = 2;

    public static final int MODE_FULL = 1;
    public static final int MODE_EMOT_CHAR = 2;
    /**
     * Parser modes are passed to HtmlConverter.fromHtml; fromHtmlOnlyHandleEmot uses
     * MODE_ONLY_EMOT_CHAR and then flattens the result to a plain string.
     */
    public static final int MODE_ONLY_EMOT_CHAR = 3;// 仅仅解析表情

    public static final int PACK_TYPE_CHAR = 0;
    public static final int PACK_TYPE_IMG = 1;

    /**
     * Entrance values are compared as strings against each item of a pack's comma-separated
     * support_entrace; ENTRANCE_ALL in that list makes the pack match every entrance.
     */
    public static final int ENTRANCE_ALL = 0;               // 全体
    public static final int ENTRANCE_TOPIC = 1;
    public static final int ENTRANCE_REPLY = 2;

    public static final int ENTRANCE_DANMU = 3;             // 弹幕

    @VersionCode(750) public static final int ENTRANCE_NOT_FULLSCREEN = 99;     // 非全屏输入框
    @VersionCode(760) public static final int ENTRANCE_FULLSCREEN_TALK = 98;    // 全屏输入框综合

    /**
     * Compared against EmotPackInfo.is_free in isNeedBuy and checkItemClick.
     */
    public static final int PACK_FREE_YES = 1;
    public static final int PACK_FREE_NO = 0;

    /**
     * Compared against EmotPackInfo.own; ownership only counts while the stored asset owner
     * matches the current user.
     */
    public static final int PACK_OWN_YES = 1;
    public static final int PACK_OWN_NO  = 0;

    /**
     * SPHelperTemp key holding the user name whose emoticon asset was last loaded;
     * getNeedUpdateAsset compares it with the current account.
     */
    private static final String assetUserKey = "SP_KEY_ZYEDITOR_ASSET_USR";


    /**
     * Result extra carrying the pack id bought on the fee page; handleEmotOrderFinish puts -1 here
     * when the order's Code is not 0.
     */
    public static final String INTENT_KEY_EMOT_FEE_ID = "INTENT_KEY_EMOT_FEE_ID";

    /**
     * Created lazily and shared by every caller of getEmotColorDrawable.
     */
    private static ColorDrawable emotColorDrawable;

    /**
     * 转换对象为存储格式字符串
     *
     * @param eSaveFormat 表情存储对象
     * @param isDanmu     是否为弹幕类型 如为弹幕类型 图片尺寸 *1.25
     * @return 如：生气_2_3_40_40
     */
    public static String getStrSaveFormat(EmotSaveFormat eSaveFormat, boolean isDanmu) {
        // Starting empty means a null eSaveFormat yields "" rather than null.
        StringBuilder builder = new StringBuilder("");
        if (eSaveFormat != null) {
            // Danmu sizes are scaled by 1.25 and truncated: width 40 becomes 50, width 33 becomes
            // (int) 41.25 = 41. The type and strChar fields are not written into the string.
            builder.append(eSaveFormat.name).append("_").append(eSaveFormat.packId).append("_")
                    .append(eSaveFormat.emotId).append("_").append(isDanmu ? (int) (eSaveFormat.width * 1.25) : eSaveFormat.width).append("_")
                    .append(isDanmu ? (int) (eSaveFormat.height * 1.25) : eSaveFormat.height);
        }
        return builder.toString();
    }

    /**
     * 转换对象为存储格式字符串
     *
     * @param eSaveFormat 表情存储对象
     * @return 如：生气_2_3_40_40
     */
    public static String getStrSaveFormat(EmotSaveFormat eSaveFormat) {
        return getStrSaveFormat(eSaveFormat, false);
    }

    /**
     * 获取EmotSaveFormat对象
     *
     * @param emotSaveFormat 如：生气_2_3_40_40
     * @return
     */
    public static EmotSaveFormat getEmotSaveFormat(String emotSaveFormat) {
        EmotSaveFormat eSaveFormat = null;
        if (!StringUtil.isEmptyNull(emotSaveFormat)) {
            // Splitting on every underscore means a name that itself contains "_" shifts the
            // numeric fields, so parsing fails and null is returned.
            String[] strs = emotSaveFormat.split("_");
            // At least five parts are needed; any parts after the fifth are ignored. For example,
            // "smile_2_3_40_40" gives name "smile", pack 2, emotId 3, and a size of 40x40.
            if (strs.length > 4) {
                try {
                    eSaveFormat = new EmotSaveFormat();
                    eSaveFormat.name = strs[0];
                    eSaveFormat.packId = Integer.parseInt(strs[1]);
                    eSaveFormat.emotId = Integer.parseInt(strs[2]);
                    eSaveFormat.width = Integer.parseInt(strs[3]);
                    eSaveFormat.height = Integer.parseInt(strs[4]);
                } catch (Exception e) {
                    // A non-numeric field makes parseInt throw, so a half-filled object is
                    // discarded and the caller gets null.
                    eSaveFormat = null;
                }
            }
        }
        return eSaveFormat;
    }

    /**
     * 获取表情存储的简单描述标识
     * 如生气_2_3_40_40返回[生气]
     *
     * @param strSaveFormat 如生气_2_3_40_40
     * @return
     */
    public static String getEmotSimpleFormat(String strSaveFormat) {
        String strSimple = "";
        if (!TextUtils.isEmpty(strSaveFormat)) {
            int indexNameEnd = strSaveFormat.indexOf("_");
            // Requiring index > 0 means both a string with no underscore and one that starts with
            // "_" give "", so no bracketed label is produced.
            if (indexNameEnd > 0) {
                strSimple = "[" + strSaveFormat.substring(0, indexNameEnd) + "]";
            }
        }
        return strSimple;
    }

    // -----------------保存文件夹etc------------------

    private static String emotDirPath;

    /**
     * Pack archive path for pack 7: emotDirPath + "packzip_7".
     */
    public static String getPackIconZipPath(int packId) {
        if (StringUtil.isEmptyNull(emotDirPath)) {
            emotDirPath = PATH.getEmotDir();
        }
        return emotDirPath + "packzip_" + packId;
    }

    /**
     * Single emoticon image path: the bare id follows the directory, so emoticon 7 maps to
     * emotDirPath + "7". setBitmap uses this path as both the cache key and the download target.
     */
    public static String getEmotIconPath(int id) {
        if (StringUtil.isEmptyNull(emotDirPath)) {
            emotDirPath = PATH.getEmotDir();
        }
        return emotDirPath + id;
    }

    /**
     * Pack cover icon path, for example emotDirPath + "pack_7"; the prefix keeps it apart from
     * emoticon ids of the same number.
     */
    public static String getPackIconPath(int id) {
        if (StringUtil.isEmptyNull(emotDirPath)) {
            emotDirPath = PATH.getEmotDir();
        }
        return emotDirPath + "pack_" + id;
    }

    /**
     * Every fromHtml overload ends in HtmlConverter.fromHtml; those without arguments default to
     * MODE_FULL and a maximum image size of -1.
     */
    public static Spanned fromHtml(String source) {
        return fromHtml(source, MODE_FULL);
    }

    public static Spanned fromHtml(ParserResultInfo source) {// 无限制最大图片
        return HtmlConverter.fromHtml(source, ZyEditorHelper.MODE_FULL, -1);
    }

    public static Spanned fromHtml(String source, int parserMode) {// 无限制最大图片
        return fromHtml(source, parserMode, -1);
    }

    public static Spanned fromHtml(String source, int parserMode, int maxImgSize) {
        return HtmlConverter.fromHtml(source, parserMode, maxImgSize);
    }

    /**
     * 源内容只处理表情
     *
     * @param source
     * @return
     */
    public static String fromHtmlOnlyHandleEmot(String source) {
        // toString() drops all spans, so only the text HtmlConverter produced for the emoticons
        // remains.
        return HtmlConverter.fromHtml(source, MODE_ONLY_EMOT_CHAR, -1).toString();
    }

    /**
     * 获取列表数据
     *
     * @param entrance
     */
    public static List<EmotPackInfo> getLstEmot(int entrance) {
        // Always returns a new list, which is empty when no packs are loaded or none match; the
        // packs keep their order from EmotManager.sEmotPackLst.
        List<EmotPackInfo> lstEmot = new ArrayList<>();
        if (EmotManager.sEmotPackLst != null && EmotManager.sEmotPackLst.size() > 0) {
            for (EmotPackInfo packInfo : EmotManager.sEmotPackLst) {
                if (isSupportEntrance(entrance, packInfo.support_entrace)) {
                    lstEmot.add(packInfo);
                }
            }
        }
        return lstEmot;
    }

    /**
     * 判断表情应用范围支持
     *
     * @param curEntrance   当前入口，如弹幕 回复 Topic 等
     * @param supportEntrance 表情包应用的入口，逗号分隔，0表示全部入口
     */
    private static boolean isSupportEntrance(int curEntrance, String supportEntrance) {
        // A null or empty support list matches no entrance at all, not every entrance.
        if (!StringUtil.isEmptyNull(supportEntrance)) {
            String[] strs = supportEntrance.split(",");
            String entraceAll = String.valueOf(ENTRANCE_ALL);
            String entraceCur = String.valueOf(curEntrance);
            for (String item : strs) {
                // Items are trimmed, so "1, 3" supports entrance 3; an item "0" supports every
                // entrance.
                if (item.trim().equals(entraceAll) || item.trim().equals(entraceCur)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reloads the user's owned packs through EmotManager; checkItemClick calls this when the asset
     * flag is not yet set.
     */
    public static void updateCurUsrAsset() {
        EmotManager.updateUserAsset();
    }

    /**
     * True when the stored owner differs from the current user name, and also when nothing has
     * been stored yet, because "" never equals a real name; a null user name also gives true.
     */
    public static boolean getNeedUpdateAsset() {
        String usr = SPHelperTemp.getInstance().getString(assetUserKey, "");
        return !usr.equals(Account.getInstance().getUserName());
    }

    /**
     * Should be called after the asset for the current user has loaded, so that isNeedBuy trusts
     * packInfo.own again.
     */
    public static void updateAssetFinish() {
        SPHelperTemp.getInstance().setString(assetUserKey, Account.getInstance().getUserName());
    }

    /**
     * Called with the fee page's order result; all work is posted to the UI thread because it
     * finishes an activity and shows toasts.
     */
    public static void handleEmotOrderFinish(final JSONObject jsonObject) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    // Code 0 means the order succeeded; only then is the pack id read from Body
                    // and passed to EmotManager. Any other code leaves packId at -1.
                    int code = data.optInt("Code", -1);
                    int packId = -1;
                    if (code == 0) {
                        packId = data.optInt("Body");
                        EmotManager.handleEmotOrderFinish(packId);
                    }
                    // Closes the fee page opened by startActivityFee with RESULT_OK. This happens
                    // for failed orders too; in that case the extra holds -1.
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        intent.putExtra(ZyEditorHelper.INTENT_KEY_EMOT_FEE_ID, packId);
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }
                    // The server's Msg is shown whether the order succeeded or failed, and an
                    // empty Msg shows nothing.
                    String toast = data.optString("Msg", "");
                    if (!StringUtil.isEmptyNull(toast)) {
                        APP.showToast(toast);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * VIP variant: on success it reloads the whole user asset rather than one pack, and the result
     * intent carries no pack id.
     */
    @VersionCode(760)
    public static void handleEmotVipOrderFinish(final JSONObject jsonObject) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = jsonObject.optJSONObject("Data");
                    int code = data.optInt("Code", -1);
                    if (code == 0) {
                        EmotManager.updateUserAsset();
                    }
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }
                    String toast = data.optString("Msg", "");
                    if (!StringUtil.isEmptyNull(toast)) {
                        APP.showToast(toast);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Reads Data on the calling thread and then hands the editor work to handleReplyInner. A
     * missing Data object throws here before any listener is built.
     */
    public static void handleReplyJs(final JSONObject jsonObject, final WebView webView) {
        JSONObject data = jsonObject.optJSONObject("Data");
        final String topicId = data.optString("topicId");
        // optInt turns a missing or non-numeric parentId into 0, so the value is "0". The same
        // string is both the post's parentId and the editor's cache key.
        final String tmpParentId = String.valueOf(data.optInt("parentId"));
        final String to = data.optString("to");
        final String toUser = data.optString("toUser");
        final String hint = data.optString("hint");
        JSONObject func = data.optJSONObject("func");
        String keyboardOpen = "";
        String keyboardClose = "";
        // The JS callback names are only read when a WebView exists to run them; otherwise both
        // stay empty and the UI listener does nothing.
        if (func != null && webView != null) {
            keyboardOpen = func.optString("keyboardOpen");
            keyboardClose = func.optString("keyboardClose");
        }
        String textHint = "";
        // Hint precedence: an explicit hint, then "回复：" plus toUser, then an empty hint.
        if (!StringUtil.isEmptyNull(hint)) {
            textHint = hint;
        } else {
            if (!StringUtil.isEmptyNull(toUser)) {
                textHint = "回复：" + toUser;
            }
        }

        final IInteractListener listener = new IInteractListener() {
            @Override
            public void insertImg(ZyEditorView editorView) {
            }

            @Override
            public void insertBook(ZyEditorView editorView, String extra) {

            }

            @Override
            public void submit(final ZyEditorView zyEditorView, String content) {
                // Builds a form post with the reply content, the topic and parent ids, an empty
                // res field and the target, and then adds the user signature parameters.
                String url = URL.appendURLParam(URL.URL_EDITOR_REPLY);
                ArrayMap<String, String> postData = new ArrayMap<>();
                postData.put("content", content);
                postData.put("topicId", topicId);
                postData.put("parentId", tmpParentId);
                postData.put("res", "");
                postData.put("to", to);
                AccountLoginBase.addUserSignParam(postData);

                final HttpChannel httpChannel = new HttpChannel();
                httpChannel.setOnHttpEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object data) {
                        // Callbacks may arrive off the UI thread; only the success branch switches
                        // to it explicitly before it touches views.
                        switch (eventType) {
                            case HttpConstants.EVENT_ON_ERROR:// 请求失败
                                APP.hideProgressDialog();
                                APP.showToast(R.string.network_general_error);
                                break;

                            case HttpConstants.EVENT_ON_FINISH_STRING:// 请求完成
                                try {
                                    APP.hideProgressDialog();
                                    JSONObject root = new JSONObject(data.toString());
                                    // A response code of 0 means the reply was accepted. Otherwise
                                    // the server's msg is shown, or the local fail string when msg
                                    // is empty.
                                    int code = root.optInt("code");
                                    if (code == 0) {
                                        APP.showToast(R.string.editor_submit_success);
                                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (zyEditorView != null) {
                                                    // The editor is hidden and the page reloads from the
                                                    // top, so the new reply shows and the reply box does
                                                    // not reopen.
                                                    zyEditorView.disapear();
                                                }
                                                if (webView != null) {
                                                    webView.scrollTo(0, 0);
                                                    // 去掉参数showBox
                                                    String url = webView.getOriginalUrl().replace("&showBox=1", "").replace("?showBox=1", "");
                                                    webView.loadUrl(url);
                                                }
                                            }
                                        });
                                    } else {
                                        String msg = root.optString("msg");
                                        if (StringUtil.isEmptyNull(msg)) {
                                            msg = APP.getResources().getString(R.string.editor_submit_fail);
                                        }
                                        APP.showToast(msg);
                                    }
                                } catch (JSONException e) {
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
                try {
                    // With no network, only a toast is shown: no request is sent and no progress
                    // dialog opens.
                    if (PluginRely.getNetTypeImmediately() == HttpConstants.NET_TYPE_INVALID) {
                        APP.showToast(R.string.network_general_error);
                    } else {
                        // The parameters are URL-encoded into a query string and sent as UTF-8
                        // bytes in the request body.
                        httpChannel.getUrlString(url, Util.getUrledParamStr(postData).getBytes("UTF-8"));
                        APP.showProgressDialog(APP.getCurrActivity(), APP.getResources().getString(R.string.editor_submit_loading), new APP.ProgressDialogListener() {
                            @Override
                            public void onCancel(Object dialog) {
                                // Dismissing the progress dialog cancels the pending request, so
                                // the result callback's success branch does not run.
                                httpChannel.cancel();
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                }
            }
        };

        final String finalKeyboardOpen = keyboardOpen;
        final String finalKeyboardClose = keyboardClose;
        final IUIListener uiListener = new IUIListener() {
            @Override
            public void show(final int topPosition, final int keyboardHeight) {
                if (!StringUtil.isEmptyNull(finalKeyboardOpen)) {
                    // The 100 ms delay lets the editor finish its layout before the control bar
                    // height is read.
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null && !StringUtil.isEmptyNull(finalKeyboardOpen)) {
                                float density = APP.getResources().getDisplayMetrics().density;
                                int controlBarHeight = 0;
                                // Reads the control bar of the editor attached to the top
                                // fragment, which is the same editor handleReplyInner creates or
                                // reuses.
                                BaseFragment baseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                                if (baseFragment != null && baseFragment.mEditorView != null) {
                                    controlBarHeight = baseFragment.mEditorView.getControlBarHeight();
                                }
                                // Example: an 800 px keyboard plus a 100 px control bar at density
                                // 3 gives 300, passed as keyboardOpen(300).
                                float height = (keyboardHeight + controlBarHeight) / density;
                                int realHeight = (int) height;
                                webView.loadUrl("javascript:" + finalKeyboardOpen + "(" + realHeight + ")");
                            }
                        }
                    }, 100);
                }
            }

            @Override
            public void hide() {
                // Tells the page the keyboard is closed, using the same 100 ms delay as show so
                // the two calls stay in order.
                if (!StringUtil.isEmptyNull(finalKeyboardClose)) {
                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null && !StringUtil.isEmptyNull(finalKeyboardClose)) {
                                webView.loadUrl("javascript:" + finalKeyboardClose + "()");
                            }
                        }
                    }, 100);
                }
            }
        };

        // The reply editor allows at most 2000 characters, and its cached draft is keyed by the
        // parent id.
        handleReplyInner(tmpParentId, textHint, 2000, listener, uiListener);
    }

    /**
     * Does nothing when listenerInteract is null. Otherwise it runs on the UI thread and needs the
     * current activity to be an ActivityBase with a top fragment.
     */
    public static void handleReplyInner(final String cacheKey, final String textHint, final int maxCount, final IInteractListener listenerInteract, final IUIListener listenerUI) {
        if (listenerInteract != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                            BaseFragment baseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                            if (baseFragment != null) {
                                // The editor is built once per fragment: entrance, maxCount and
                                // the control bar come from the first call only, and later calls
                                // just update the hint, the listeners and the visibility.
                                if (baseFragment.mEditorView == null) {
                                    baseFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                                    baseFragment.mEditorView.initControlBar(ENTRANCE_REPLY, maxCount, listenerInteract);
                                    // Added invisible first and shown below, after the hint and
                                    // listeners are set. ADJUST_PAN pans the window rather than
                                    // resizing it when the keyboard opens.
                                    baseFragment.mEditorView.setVisibility(View.INVISIBLE);
                                    ((ViewGroup) baseFragment.getView()).addView(baseFragment.mEditorView);
                                    APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                }
                                // The cache key is passed with the hint so the editor can keep
                                // separate text per key, such as per reply target.
                                baseFragment.mEditorView.updateEditTextHint(cacheKey, textHint);
                                baseFragment.mEditorView.setUIListener(listenerUI);
                                baseFragment.mEditorView.setInteractListener(listenerInteract);
                                baseFragment.mEditorView.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Same flow as handleReplyInner, but it builds the compact control bar with the given submit
     * text and limit prompt, and can prefill text on every call.
     */
    @VersionCode(750)
    public static void handleNotFullScreen(final String cacheKey, final String textHint, final int maxCount, final boolean needEmot, final String submitText, final String maxCountPrompt, final String editText, final IInteractListener listenerInteract, final IUIListener listenerUI) {
        if (listenerInteract != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                            BaseFragment baseFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                            if (baseFragment != null) {
                                if (baseFragment.mEditorView == null) {
                                    baseFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                                    // As in handleReplyInner, these setup values only apply when
                                    // the fragment has no editor yet.
                                    baseFragment.mEditorView.initControlBarNotFullScreen(ENTRANCE_NOT_FULLSCREEN, maxCount, needEmot, submitText, maxCountPrompt, listenerInteract);
                                    baseFragment.mEditorView.setVisibility(View.INVISIBLE);
                                    ((ViewGroup) baseFragment.getView()).addView(baseFragment.mEditorView);
                                    APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                                }
                                baseFragment.mEditorView.updateEditTextHint(cacheKey, textHint);
                                baseFragment.mEditorView.setUIListener(listenerUI);
                                baseFragment.mEditorView.setInteractListener(listenerInteract);
                                baseFragment.mEditorView.setVisibility(View.VISIBLE);
                                // Prefill goes through setTextFormated, so editText is taken as
                                // formatted text rather than set raw.
                                if (!StringUtil.isEmptyNull(editText)) {
                                    baseFragment.mEditorView.getViewEditText().setTextFormated(editText);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Opens the topic editing page instead of the inline editor; nothing happens when there is no
     * current activity.
     */
    public static void handleEditTopicJs(final JSONObject jsonObject) {
        if (APP.getCurrActivity() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject data = jsonObject.optJSONObject("Data");
                        String circleId = data.optString("circleId");
                        String topicId = data.optString("topicId");
                        boolean caUpImg = data.optBoolean("caUpImg");
                        String upImgToast = data.optString("upImgToast");
                        String activeId = data.optString("activityId");
                        String activeDesc = data.optString("activityDesc");

                        // 用于数据携带
                        ParserResultInfo resultInfo = JSON.parseObject(data.toString(), ParserResultInfo.class);

                        // The plugin fragment URL and the bundle keys below must match what that
                        // fragment reads; 8456 is the request code under which its result comes
                        // back.
                        String url = UrlRouter.makePluginUrl("pluginwebdiff_freebookdetail") + "/BookCommentFragmentNew";
                        Bundle bundle = new Bundle();
                        bundle.putInt("supportEntrance", ENTRANCE_TOPIC);
                        bundle.putInt("maxCount", 2000);
                        bundle.putString("circleId", circleId);
                        bundle.putString("topicId", topicId);
                        bundle.putBoolean("caUpImg", caUpImg);
                        bundle.putString("upImgToast", upImgToast);
                        bundle.putParcelable("parserResultInfo", resultInfo);
                        bundle.putString("activityId", activeId);
                        bundle.putString("activityDesc", activeDesc);
                        UrlRouter.startActivityOrFragmentForResult(APP.getCurrActivity(), url, bundle, 8456, true);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * False when there is no current activity, so the portrait keyboard height is used by default.
     */
    public static boolean isLandscape() {
        return APP.getCurrActivity() != null && APP.getCurrActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Keyboard heights are stored per orientation because the soft keyboard height differs between
     * landscape and portrait.
     */
    private static final String keyboardHeightLandscapeKey = "SP_KEY_KEYBOARD_HEIGHT_LANDSCAPE";           // 横屏键盘高度
    private static final String keyboardHeightPortraitKey = "SP_KEY_KEYBOARD_HEIGHT_PORTRAIT";            // 竖屏键盘高度

    /**
     * Returned by getKeyboardHeight when no height has been saved yet for the current orientation.
     */
    public static final int SP_DEFVALUE_KEYBOARD_HEIGHT = -1;

    public static int getKeyboardHeight() {
        return isLandscape() ? SPHelperTemp.getInstance().getInt(keyboardHeightLandscapeKey, SP_DEFVALUE_KEYBOARD_HEIGHT) : SPHelperTemp.getInstance().getInt(keyboardHeightPortraitKey, SP_DEFVALUE_KEYBOARD_HEIGHT);
    }

    public static void setKeyboardHeight(int height) {
        if (isLandscape()) {
            SPHelperTemp.getInstance().setInt(keyboardHeightLandscapeKey, height);
        } else {
            SPHelperTemp.getInstance().setInt(keyboardHeightPortraitKey, height);
        }
    }

    /**
     * Returns 0 when the context is null or navigationBarExist finds no bar; otherwise it reads
     * the platform's "navigation_bar_height" dimension in pixels.
     */
    public static int getNavigationHeight(Context context) {
        int height = 0;
        if (context != null && navigationBarExist(context)) {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            height = resources.getDimensionPixelSize(id);
        }
        return height;
    }

    //判断有无虚拟按钮栏
    public static boolean navigationBarExist(Context context) {
        if (context != null) {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // A device with neither a permanent menu key nor a back key is taken to have an
            // on-screen bar, with no metric check.
            if (!hasMenuKey && !hasBackKey) {
                return true;
            }

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();

            // Below API 17 the real metrics are not filled and stay at zero, so both differences
            // are negative and the result is false.
            if (Build.VERSION.SDK_INT >= 17) {
                d.getRealMetrics(realDisplayMetrics);
            }

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // The system bar takes space from the app's display area. For example, a real size of
            // 1080x2340 against a display of 1080x2214 differs by 126, which gives true.
            return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        }
        return false;
    }

    /**
     * 设置bitmap 并监听网络数据 去改变 图片
     *
     * @param imageView
     * @param isEmot    是否为表情
     * @param id        emotId packId
     * @param url       网络图片地址
     */
    public static void setBitmap(final ImageView imageView, boolean isEmot, int id, String url) {
        // The local file path is both the memory cache key and the download target, so later calls
        // find the image without the network.
        final String filePath;
        if (isEmot) {
            filePath = ZyEditorHelper.getEmotIconPath(id);
        } else {
            filePath = ZyEditorHelper.getPackIconPath(id);
        }
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), filePath);
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The old image is cleared at once, so a reused view does not keep showing another
            // emoticon while the new one loads.
            imageView.setImageBitmap(null);
            if (!StringUtil.isEmptyNull(url)) {
                // The tag records which path this view currently wants; the response is compared
                // against it.
                imageView.setTag(filePath);
                VolleyLoader.getInstance().get(url, filePath, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.mBitmap != null && !response.mBitmap.isRecycled() && imageView.getTag() != null) {
                            // If the view was bound to a different path before the download
                            // finished, the keys differ and the late bitmap is dropped.
                            if (response.mCacheKey.equals(imageView.getTag())) {
                                imageView.setImageBitmap(response.mBitmap);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                });
            }
        }
    }

    /**
     * @param packInfo 表情包信息
     * @return
     */
    public static boolean isNeedBuy(EmotPackInfo packInfo) {
        // Ownership counts only when the stored asset owner is the current user. Cases: a free
        // pack never needs buying; a paid pack that is owned with a current asset does not; a paid
        // pack with a stale asset does.
        boolean hasBuy = !getNeedUpdateAsset() && PACK_OWN_YES == packInfo.own;
        boolean needBuy = packInfo.is_free == PACK_FREE_NO && !hasBuy;
        return needBuy;
    }


    public static boolean checkNet() {
        boolean checkNet = true;
        // Shows the offline toast as a side effect, so callers should not show another one.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            checkNet = false;
            APP.showToast(R.string.online_net_error_tip);
        }
        return checkNet;
    }

    /**
     * 统一处理item 是否可针对当前操作
     *
     * @param packInfo
     * @return
     */
    public static boolean checkItemClick(EmotPackInfo packInfo, EmotInfo emotInfo, String bid, String bname, int type) {
        // isFree is true when the pack is paid (is_free equals PACK_FREE_NO); only such packs go
        // through the login and asset checks.
        boolean needBuy = isNeedBuy(packInfo);
        boolean isFree = packInfo.is_free == PACK_FREE_NO;

        if (isFree) {
            // Not logged in: opens login, with rapid repeat taps skipped by Util.inQuickClick, and
            // the click is refused.
            if (!PluginRely.isLoginSuccess()) {
                if (Util.inQuickClick()) {
                    return false;
                }
                AccountLoginHelper.login(APP.getCurrActivity());
                return false;
            }

            // The owned list has not loaded yet, so a reload is started and this click is refused;
            // the next tap after the load can pass.
            if (!EmotManager.sIsAssetUpdated) {
                if (!Util.inQuickClick() && checkNet()) {
                    updateCurUsrAsset();
                }
                return false;
            }
        }

        if (needBuy) {
            // checkNet runs first, so the offline toast appears even during a rapid repeat tap;
            // the fee page opens only when online and not repeated.
            if (checkNet() && !Util.inQuickClick()) {
                startActivityFee(packInfo.id, bid, bname, type);
            }
            return false;
        }
        // True only when the pack is free, or is paid and owned by the current, loaded user.
        return true;
    }

    /**
     * @param packId
     * @param bid    书籍id
     * @param bname  书籍名字
     * @param type   类型
     */
    public static void startActivityFee(int packId, String bid, String bname, int type) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            StringBuilder urlBuilder = new StringBuilder();
            // The pack id is appended directly to URL_EDITOR_EMOT_ORDER, so that constant must end
            // where the id value begins; bid, bname and type follow as extra query parameters.
            urlBuilder.append(URL.URL_EDITOR_EMOT_ORDER).append(packId).append("&bid=").append(bid).append("&bname=").append(bname).append("&type=").append(type);
            Intent intent = new Intent(activity, ActivityFee.class);
            Bundle bundle = new Bundle();
            bundle.putString("feeUrl", urlBuilder.toString());
            intent.putExtras(bundle);
            // 8454 is the request code the caller matches when the fee page returns the
            // INTENT_KEY_EMOT_FEE_ID result.
            activity.startActivityForResult(intent, 8454);
            Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
        }
    }

    /**
     * 初始化 drawable callback
     *
     * @param spanned
     * @param view
     */
    public static void initEmotDrawableCallback(CharSequence spanned, final View view) {
        if (spanned != null && view != null && spanned instanceof Spanned) {
            EmotImageSpan[] imgSpans = ((Spanned) spanned).getSpans(0, spanned.length(), EmotImageSpan.class);
            if (imgSpans != null && imgSpans.length > 0) {
                // One callback is shared by all spans: any emoticon drawable asking to be redrawn
                // invalidates the whole host view, so images that load or change later show up.
                EmotImageSpan.EmotImageSpanCallback callback = new EmotImageSpan.EmotImageSpanCallback() {
                    @Override
                    public void invalidateDrawable(@NonNull Drawable who) {
                        view.invalidate();
                    }
                };
                for (EmotImageSpan span : imgSpans) {
                    span.setEmotImgSpanCallback(callback);
                }
            }
        }
    }

    /**
     * 获取分享复制到clipboard的文字
     *
     * @param spanned
     * @return
     */
    public static String getClipTextFromSpanned(CharSequence spanned) {
        if (spanned == null) {
            return "";
        }

        String s;
        // Plain text has no emoticon spans and is returned as it is.
        if (!(spanned instanceof Spanned)) {
            s = spanned.toString();
        } else {
            SpannableStringBuilder textSpan = new SpannableStringBuilder(spanned);
            ReplacementSpan[] spans = textSpan.getSpans(0, textSpan.length(), ReplacementSpan.class);
            //表情处理 >> 将表情替换为简单文字标识
            if (spans != null && spans.length > 0) {
                // Span start and end are read again from the live builder on each pass, so earlier
                // replacements do not leave stale positions.
                for (int i = spans.length - 1; i >= 0; i--) {
                    int indexStart = textSpan.getSpanStart(spans[i]);
                    int indexEnd = textSpan.getSpanEnd(spans[i]);
                    // The characters under the span are its stored format. For example,
                    // "smile_2_3_40_40" gets "[smile]" inserted after it and is then deleted; text
                    // with no underscore becomes "", so the emoticon disappears.
                    String strEmot = textSpan.toString().substring(indexStart, indexEnd);
                    textSpan.insert(indexEnd, ZyEditorHelper.getEmotSimpleFormat(strEmot));
                    textSpan.delete(indexStart, indexEnd);
                }
            }
            s = textSpan.toString();
        }
        return s;
    }

    /**
     * In-memory form of an emoticon reference; only name, packId, emotId, width and height go into
     * or come out of the string form.
     */
    public static class EmotSaveFormat {
        public String name;
        public int packId;
        public int emotId;
        public int width;
        public int height;

        /**
         * Not set by getEmotSaveFormat and not written by getStrSaveFormat.
         */
        public int type;
        public String strChar;
    }

    /**
     * More entrance values, matched in isSupportEntrance like the ones above.
     */
    public final static int ENTRANCE_BANLI_COMMENT = 7;
    public final static int ENTRANCE_BOOK_COMMENT = 8;
    public final static int ENTRANCE_IDEA = 4;
    public final static int ENTRANCE_VOICE_COMMENT = 5;
    public final static int ENTRANCE_VOICE_REPLY = 6;

    /**
     * One shared instance is created on the first call and returned to every later caller.
     */
    public static ColorDrawable getEmotColorDrawable() {
        if (emotColorDrawable == null) {
            emotColorDrawable = new ColorDrawable();
        }
        return emotColorDrawable;
    }

    /**
     * show gets the keyboard height in pixels, which handleReplyJs converts to dp before passing
     * it to the page; hide takes no arguments.
     */
    public interface IUIListener {
        void show(int topPosition, int keyboardHeight);
        void hide();
    }

    /**
     * Editor actions the host handles; for a reply, submit posts content and, on success, hides
     * the given editor.
     */
    public interface IInteractListener {
        void insertImg(ZyEditorView editorView);
        void insertBook(ZyEditorView editorView, String extra);
        void submit(ZyEditorView editorView, String content);
    }
}

package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.cloud.sync.CloudHelper;
import app.cloud.sync.CloudSyncManager;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.voice.entity.Relation;
import danmu.DanMuManager;
import floatview.RelationManager;
import ideadb.IdeaDBHelper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
        JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    public LayoutCore mCore;

    private String bookId2;

    public AbstractBook mBook;

    private boolean isPaused;

    private boolean isVisible;

    private BookHighLight highLight;

    private float brightness;

    private Dialog mDialog;

    private AudioPlayer audioPlayer;
    private TTSController ttsController;
    private Relation relation;
    private PageSwitcher pageSwitcher;
    private IdeaManager ideaManager;

    private boolean isLoading;
    private boolean autoTurnEnabled;
    private boolean isCounting;
    boolean isHandled = false;

    private boolean updateNotifyOn;

    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment f) {
            fragmentRef = new WeakReference<>(f);
        }

        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The weak reference keeps a pending idea-count load from holding the fragment. If the
            // fragment was collected or its core released, the result is dropped.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mCore == null) {
                return;
            }

            // 只在当前章节的想法加载完成时刷新
            if (!chapterIds.contains(fragmentRef.get().currentChapterId)) {
                return;
            }

            // Re-applies the layout config before scheduling a refresh, so the redrawn pages pick
            // up the new idea counts.
            fragmentRef.get().mCore.applyConfigChange();
            fragmentRef.get().scheduleRefresh();
        }
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    /**
     * Holds views and a file path for one row. The private constructor means only this fragment
     * creates it.
     */
    private static class BaseViewHolder {
        public ViewGroup vgRoot;
        public AnimateCircleImageView iv_avatar;
        public ImageView iv_permission;
        public ImageView iv_vip, iv_up;
        public TextView tv_user;
        public TextView tv_level;
        public TextView tv_content;
        public ImageView iv_author;
        public TextView tv_up;
        public TextView tv_count_anim;
        public View divide_line;
        public String mFilePath;

        private BaseViewHolder() {
        }
    }

    //检查push状态，主要用于检测本地当前有网情况下的push状态
    public void getPushState() {
        // A net type of -1 is treated as offline, and the state is read from local storage
        // instead.
        if (Device.getNetType() == -1) {
            loadSerialNotifyState();
        } else {
            String requestUrl = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId2;
            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int id, Object objResult, Object... objExt) {
                    // A null result becomes the text "null", which fails to parse and ends in the
                    // JSONException branch.
                    String result = String.valueOf(objResult);
                    switch (id) {
                        // Only id 5 carries a response body. Any other id leaves updateNotifyOn at
                        // its previous value.
                        case 5:
                            if (result != null) {
                                try {
                                    JSONObject js = new JSONObject(result);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            updateNotifyOn = jsonObject.optBoolean("state");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            PluginRely.getUrlString(false, PluginRely.appendURLParam(requestUrl), netListener, null);
        }
    }


    //无网情况，读取本地存储中的状态
    private void loadSerialNotifyState() {
        String notifyStr = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmptyNull(notifyStr)) {
            updateNotifyOn = false;
            return;
        }
        String[] arrays = notifyStr.split(",");
        // Non-empty input can still split to nothing: ",".split(",") and ",,," both give length 0,
        // because Java drops trailing empty strings.
        if (arrays.length == 0) {
            updateNotifyOn = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        // Returns without touching updateNotifyOn, so with no user name or book id the previous
        // value stays in place.
        if (StringUtil.isEmptyNull(userName) || StringUtil.isEmptyNull(bookId2)) {
            return;
        }
        // The stored list holds decimal hash codes of book id plus user name, not the ids
        // themselves, so a match is a string compare of hashCode() output. Hash codes can be
        // negative, so entries such as "-1532" must keep their minus sign.
        int index = (bookId2 + userName).hashCode();
        for (String s : arrays) {
            if (s.equals(String.valueOf(index))) {
                updateNotifyOn = true;
                return;
            }
        }
        updateNotifyOn = false;
    }

    //切换push状态
    public void changeUpdateNotifyState() {
        if (!StringUtil.isEmptyNull(bookId2)) {
            // Asks the server for the opposite of the current state: set=0 while on, set=1 while
            // off. The new state is then read back from the response's "state" rather than
            // assumed.
            final String requestUrl = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId2 + "&set=" + (updateNotifyOn ? 0 : 1);

            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int id, Object objResult, Object... objExt) {
                    final String result = String.valueOf(objResult);
                    switch (id) {
                        case 0:
                            // Toasts go through the application handler so they run on that
                            // handler's thread, whichever thread delivers the HTTP callback.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    APP.showToast(R.string.open_book_drm_no_net);
                                }
                            });
                            break;
                        case 5:
                            if (result != null) {

                                try {
                                    JSONObject js = new JSONObject(result);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            updateNotifyOn = jsonObject.optBoolean("state");
                                            // Saves the confirmed state through CartoonBook and
                                            // reports the click only after the server answers with
                                            // code 0.
                                            CartoonBook.saveUpdateBookId(bookId2, updateNotifyOn);
                                            if (mBook != null && mBook.getBookItem() != null) {
                                                updateNotifyClick(bookId2, mBook.getBookItem().mName, updateNotifyOn);
                                            }
                                        }
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(updateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                            }
                                        });
                                        // Leaves the switch so the failure toast below is skipped.
                                        // A code-0 reply with no body still shows the on/off toast
                                        // for the unchanged state.
                                        break;
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            PluginRely.getUrlString(false, PluginRely.appendURLParam(requestUrl), netListener, null);
        }
    }

    /**
     * 通过反射设置按键背光亮度
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The field lookup runs once and is cached in a static. A failed lookup is not cached, so
         * later calls retry the reflection.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * Does nothing unless isButtonBrightnessSupported() has already succeeded and filled the
         * cached field.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showPushPermissionDialog() {
        AlertDialogController control = new AlertDialogController();
        String title = "";
        String content = getString(R.string.warn_push_permission);
        control.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int what, Object obj) {
                // 12 is handled as cancel and 11 as go to settings. Settings also needs a live
                // activity, because the intent is built from it.
                if (what == 12) {
                    // 点了取消
                    if (mBook != null && mBook.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", mBook.getBookItem().mName);
                        map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                        map.put("cli_res_type", "cancel");
                        map.put("block_type", "window");
                        map.put("block_name", "禁用提示弹窗");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                } else if (getActivity() != null && what == 11) {
                    // 点了去设置
                    Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                    // Started from the activity, so the result with request code 36866 goes to the
                    // activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();
                    if (mBook != null && mBook.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", mBook.getBookItem().mName);
                        map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                        map.put("cli_res_type", "set");
                        map.put("block_type", "window");
                        map.put("block_name", "禁用提示弹窗");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                }
            }
        });
        // The expose event is sent as soon as the dialog is shown, before and regardless of the
        // user's choice.
        control.showDialog(getActivity(), content, title, getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        // 添加上报dialog展现
        if (mBook != null && mBook.getBookItem() != null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", mBook.getBookItem().mName);
            map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "禁用提示弹窗");
            map.put("block_id", "");
            map.put("block_pos", "");
            PluginRely.showEvent(map, true, null);
        }
    }

    private void handleDanMu(DanMuManager.DanMu danMu) {
    }

    private void showReadTypeDialog() {
        // Stops a second dialog from stacking. A dialog that was built but closed without a
        // selection is reused as is.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = ZYDialog.newDialog(getActivity())
                    .setRootView(new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.ReadTypeListener() {

                        @Override
                        public void onSelected(int type) {
                            switch (type) {
                                case 1:
                                    startTts();
                                    // Report failures, such as a missing book or book item, are
                                    // swallowed so they never block the chosen read mode.
                                    try {
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("page_type", "reading");
                                        map.put("page_name", mBook.getBookItem().mName);
                                        map.put("page_key", bookId2);
                                        map.put("cli_res_type", "tts");
                                        map.put("cli_res_name", "语音朗读");
                                        map.put("block_type", "window");
                                        map.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(map, true, null);
                                    } catch (Throwable ignore) {
                                    }
                                    break;
                                case 2:
                                    // The core's chapter index is zero-based and is passed
                                    // one-based here: index 0 becomes chapter 1. TTS is stopped
                                    // only when the jump succeeds.
                                    if (RelationManager.getInstance().jumpRelation(relation, 1, mCore.getPageMaxChapterIndex() + 1)) {
                                        ttsController.stop(BID.TTSStopBy.notRecord, true);
                                    }
                                    try {
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("page_type", "reading");
                                        map.put("page_name", mBook.getBookItem().mName);
                                        map.put("page_key", bookId2);
                                        map.put("cli_res_type", "treader");
                                        map.put("cli_res_name", "真人朗读");
                                        map.put("block_type", "window");
                                        map.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(map, true, null);
                                    } catch (Throwable ignore) {
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The per-book counter goes up on every selection, including types
                            // this switch ignores.
                            int number = BookSpHelper.getInstance().getInt("bookRelation" + bookId2, 0);
                            BookSpHelper.getInstance().setInt("bookRelation" + bookId2, number + 1);
                            // Dismissing and clearing the field makes the next call build a fresh
                            // dialog view.
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }))
                    .setGravity(Gravity.CENTER)
                    .create();
        }
        mDialog.show();

        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", mBook.getBookItem().mName);
            map.put("page_key", bookId2);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable ignore) {
        }
    }

    private void addPercentIdea(String content, String summary, boolean isOnlyForSelf) {
        PercentIdeaBean percentIdeaBean = new PercentIdeaBean();
        percentIdeaBean.bookId = mBook.getBookItem().mID;
        percentIdeaBean.percent = mCore.getPageMaxPercentInChapter();
        // Same one-based conversion as the relation jump: core index 3 is stored as chapter 4.
        percentIdeaBean.chapterId = mCore.getPageMaxChapterIndex() + 1;
        percentIdeaBean.positionS = mCore.getPageMinPosition();
        percentIdeaBean.positionE = mCore.getPageMaxPosition();
        // The creation time in milliseconds is stored in style.
        percentIdeaBean.style = System.currentTimeMillis();

        // With no chapter name, falls back to the idea_from_chapter format with a one-based index:
        // current index 4 gives 5.
        percentIdeaBean.chapterName = TextUtils.isEmpty(mCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), mCore.getChapIndexCur() + 1) : mCore.getChapterNameCur();
        percentIdeaBean.remark = content;
        // 1 仅自己可见
        percentIdeaBean.noteType = (isOnlyForSelf ? 1 : 2);
        // The random UUID keeps the key distinct for several ideas at the same percent.
        percentIdeaBean.unique = percentIdeaBean.percent + "_" + UUID.randomUUID().toString();
        percentIdeaBean.summary = summary;
        // Uploads, stores locally and adds to the in-memory list before refreshing the info bar,
        // so the refreshed bar sees the new idea.
        ideaManager.uploadAdd(percentIdeaBean, false, null);
        IdeaDBHelper.getInstance().insert(percentIdeaBean);
        ideaManager.addPercengNote(percentIdeaBean);
        mCore.onRefreshInfobar();
        showCircleGuide(isOnlyForSelf);
    }

    private void deleteCloudMarks(final ArrayList<BookMark> addList) {
        // Books whose mType is 3 or 4 never get cloud mark deletion. A book with no file unique is
        // skipped too.
        if (mBook.getBookItem().mType != 3 && mBook.getBookItem().mType != 4) {
            String bookUnique = CloudHelper.getFileUnique(mBook.getBookItem());
            if (!StringUtil.isEmpty(bookUnique)) {
                String marks_uni = "";
                ArrayList<String> listUnique = new ArrayList<>();
                // A null list counts as empty, and tryDeleteCloud is still called with an empty
                // unique list.
                int size = addList == null ? 0 : addList.size();
                for (int i = 0; i < size; i++) {
                    BookMark b = addList.get(i);
                    // Each mark's cloud key is built from the book unique and the mark position,
                    // so two marks at the same position give the same key.
                    marks_uni = CloudHelper.getMark_Uni(bookUnique, b.mPositon);
                    listUnique.add(marks_uni);
                }
                CloudSyncManager.getInstance().tryDeleteCloud(1, bookUnique, listUnique);
            }
        }
    }

    /**
     * Static, so the update-notice click can be reported without a fragment instance. The ext
     * "type" is "open" or "close".
     */
    public static void updateNotifyClick(String bookId, String similarBookIdOrName, boolean open) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = similarBookIdOrName;
        eventMapData.page_key = bookId;
        eventMapData.cli_res_type = "update_notice";
        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("type", open ? "open" : "close");
        eventMapData.ext = extMap;
        Util.clickEvent(eventMapData);
    }

}

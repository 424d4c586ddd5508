/*
 * Full-screen, bottom-anchored dialog for writing a note on a book passage. The constructor
 * inflates the views; the first show() triggers onCreate, which fills them from a Bundle built
 * with initBundle and addToBundle. The user edits text and switches between self-only and public
 * visibility. The editor's submit callback runs onClickFinish: self-only notes are submitted
 * directly, while public ones first pass AccountLoginHelper's account check, whose failure paths
 * can downgrade the note to self-only. submitAndDismiss closes the dialog and hands the trimmed
 * text, summary and visibility to IdeaDoneListener. The close button and back key ask for
 * confirmation when the text differs from what was passed in. Key, touch and trackball events are
 * forwarded to the host activity's onUserInteraction.
 */
package com.torbedor.iReader.idea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditText;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;

import java.util.HashMap;

public class IdeaDialog extends Dialog {
    /**
     * Bundle keys shared by the static builders and the instance getters; a builder and its getter
     * must use the same key or the value falls back to its default.
     */
    private static final String KEY_SUMMARY = "Summary";
    private static final String KEY_CONTENT = "Content";
    private static final String KEY_HINT = "Hint";
    private static final String KEY_ONLY_FOR_SELF = "OnlyForSelf";
    private static final String KEY_ONLINE_BOOK = "onlineBook";
    private static final String KEY_BOOK_ID = "bookID";
    private static final String KEY_BOOK_NAME = "bookName";

    private static final boolean DEFAULT_ONLINE_BOOK = true;
    /**
     * Evaluated once when the class initialises, so later changes to the read config do not reach
     * this default.
     */
    private static final boolean DEFAULT_ONLY_FOR_SELF = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;


    private ZyEditText contentEditText;                     // 分享的内容
    private ImageView closeButton;                      // 退出按钮
    /**
     * Starts from the config default, is replaced from the bundle in onCreate, flips on each
     * permission click, and is forced to true for offline books.
     */
    private boolean onlyForSelf = DEFAULT_ONLY_FOR_SELF;                           // 分享的权限
    private boolean onlineBook = DEFAULT_ONLINE_BOOK;   // 是否为在线书籍
    private ImageView permissionIcon;                   // 隐藏/公开的头像
    private TextView permissionText;                    // 隐藏/公开
    private TextView tintTextView;                      // 字数提示
    private ZyEditorView editorView;                    // 编辑器
    private ViewGroup tipView;//添加顶部tip提示

    private String hint;                                // 笔记的hint（占位文本）
    private String summary;                             // 笔记摘要
    private String originalContent;                     // 笔记内容

    private RelativeLayout rootLayout;                      // 外层root页面
    private ViewGroup headLayout;                       // 顶部header部分
    private ScrollView scrollLayout;                    // 中部中间可编辑部分
    private ViewGroup permissionLayout;                 // 隐私权限选择
    private ViewGroup summaryLayout;                    // 摘要父View
    private ViewGroup bottomLayout;                     // 底部tab

    private int gravity;
    private Activity activity;
    private int windowAnimRes;
    /**
     * Set to true by onClickFinish and cleared by every touch, so it stays true only while no
     * touch has arrived since the last finish.
     */
    public boolean mIsClickFinish;


    private IdeaDoneListener doneListener;
    private Bundle arguments;
    private TextView summaryText;

    /**
     * Instance field initialisers (clickListener, interactListener) run before this body, so the
     * listeners already exist when initViews attaches them.
     */
    public IdeaDialog(Activity act, IdeaDoneListener ideaDoneListener, Bundle bundle) {
        super(act, R.style.DialogYesDimEnabled);
        this.activity = act;
        this.windowAnimRes = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        this.doneListener = ideaDoneListener;
        this.arguments = bundle;
        initViews(activity);
    }

    @SuppressLint("InflateParams")
    private void initViews(Context context) {
        rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_idea, null);
        // Only the left and right entries of the screen padding array are applied; top and bottom
        // stay 0.
        rootLayout.setPadding(ScreenUtil.getPaddingArray()[0], 0, ScreenUtil.getPaddingArray()[2], 0);
        setContentView(rootLayout);
        closeButton = (ImageView) findViewById(R.id.iv_idea_close);
        tintTextView = (TextView) findViewById(R.id.tv_content_tint);
        permissionIcon = (ImageView) findViewById(R.id.iv_for_permission);
        contentEditText = (ZyEditText) findViewById(R.id.share_edit_note);
        editorView = (ZyEditorView) findViewById(R.id.zyeditor_view);
        permissionText = (TextView) findViewById(R.id.tv_for_permission);
        summaryText = (TextView) findViewById(R.id.tv_edit_summary);

        summaryLayout = (ViewGroup) findViewById(R.id.ll_edit_summary);
        headLayout = (ViewGroup) findViewById(R.id.ll_head);

        permissionLayout = (ViewGroup) findViewById(R.id.ll_for_permission);
        scrollLayout = (ScrollView) findViewById(R.id.center_layout);
        bottomLayout = (ViewGroup) findViewById(R.id.ll_bottom);

        closeButton.setOnClickListener(clickListener);
        permissionLayout.setOnClickListener(clickListener);

        // Cached once here so updatePermissionView can recolour the label without resolving
        // resources again.
        privateColor = context.getResources().getColor(R.color.color_A6222222);
        publicColor = context.getResources().getColor(R.color.color_FF60a6f8);
    }

    /**
     * -------------------点击事件--------------------
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any handled click first hides a visible tip, even when the click goes on to close or
            // toggle.
            if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
                tipView.setVisibility(View.INVISIBLE);
            }
            if (v == closeButton) {
                handleCloseRequest();
            } else if (v == permissionLayout) {
                onlyForSelf = !onlyForSelf;
                updatePermissionView();
                //写想法仅自己可见、所有人可见切换事件上报
                HashMap<String, String> params = new HashMap<>();
                // Reports the new state, "1" for self-only and "0" for public.
                params.put("tg", onlyForSelf ? "1" : "0");
                BEvent.event("privState", params);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            // Lets the window lay out over the full screen, including the area behind the system
            // decorations.
            attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            getWindow().setAttributes(attrs);
        }
        // Keeps the quoted summary to one line in landscape and two in portrait.
        summaryText.setMaxLines(ZyEditorHelper.isLandscape() ? 1 : 2);
        editorView.initControlBar(4, contentEditText, 500, tintTextView, interactListener, true);
        editorView.initBEvent(getBookId(arguments), getBookName(arguments), 4);
        editorView.setVisibility(View.VISIBLE);
        summary = getSummary(arguments);
        // An empty or null summary hides the whole summary block instead of showing an empty box.
        if (StringUtil.isEmptyNull(summary)) {
            summaryLayout.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryText.setText(summary);
        }
        hint = getIdeaHint(arguments);
        if (!TextUtils.isEmpty(hint)) {
            contentEditText.setHint(hint);
        }
        originalContent = getIdeaContent(arguments);
        if (!TextUtils.isEmpty(originalContent)) {
            contentEditText.setTextFormated(originalContent);
            // The 400 ms delay lets the restored text lay out before the scroll view jumps to its
            // bottom.
            scrollLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollLayout.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 400);
        }
        // onlineBook is read before updatePermissionView runs, because that method decides from it
        // whether the stored onlyForSelf may be kept or must be forced to true.
        onlineBook = getIsOnlineBook(arguments);
        onlyForSelf = getIsOnlyForSelf(arguments);
        updatePermissionView();

    }

    private int privateColor;
    private int publicColor;
    /**
     * Only submit acts; inserting a book or an image does nothing in this dialog.
     */
    ZyEditorHelper.IInteractListener interactListener = new ZyEditorHelper.IInteractListener() {
        @Override
        public void insertBook(ZyEditorView controlBar, String book) {

        }

        @Override
        public void insertImg(ZyEditorView controlBar) {

        }

        @Override
        public void submit(ZyEditorView controlBar, String content) {
            onClickFinish();
        }
    };

    @Override
    public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent) {
        boolean bool = true;
        // Back is routed through the same close logic as the close button and is always reported
        // as handled, so the dialog is not cancelled directly.
        if (paramInt == KeyEvent.KEYCODE_BACK) {
            handleCloseRequest();
        } else
            bool = super.onKeyDown(paramInt, paramKeyEvent);
        return bool;
    }

    private void updatePermissionView() {
        if (onlineBook) {
            if (onlyForSelf) {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
                permissionText.setTextColor(privateColor);
                permissionIcon.setImageResource(R.drawable.icon_for_self);
            } else {
                permissionText.setText(APP.getString(R.string.booklist_detail_for_all));
                permissionText.setTextColor(publicColor);
                permissionIcon.setImageResource(R.drawable.icon_for_all);
            }
        } else {
            // Offline books can only hold private notes, so the flag is overwritten and the toggle
            // is disabled below whatever the bundle asked for.
            onlyForSelf = true;
            permissionText.setText(APP.getString(R.string.booklist_detail_for_self));
            permissionIcon.setImageResource(R.drawable.icon_for_self);
        }
        permissionLayout.setEnabled(onlineBook);
    }


    @Override
    public void show() {
        // Window size, gravity and animation are applied only when not already showing; the
        // listeners below are reset on every call.
        if (!isShowing()) {
            WindowManager.LayoutParams localLayoutParams;
            localLayoutParams = getWindow().getAttributes();
            localLayoutParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
            localLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            localLayoutParams.gravity = gravity;
            getWindow().setAttributes(localLayoutParams);
            if (0 != windowAnimRes) {
                getWindow().setWindowAnimations(windowAnimRes);
            }
        }
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Both cancel and dismiss hide the navigation bar again, but only when the host is
                // the TXT book browser.
                if (null != activity && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (null != activity && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        // A failure to show is printed and swallowed, so callers get no exception and no visible
        // dialog.
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void onClickFinish() {
        mIsClickFinish = true;
        HashMap<String, String> maps = new HashMap<>();
        String inputText = contentEditText.getTextFormated().trim();
        // "tg" records whether any text was entered: "1" for non-empty trimmed text, "0"
        // otherwise.
        if (inputText.length() > 0)
            maps.put("tg", "1");
        else
            maps.put("tg", "0");
        maps.put("uname", Account.getInstance().getUserName());
        BEvent.event("idear_complete", maps);
        //未登录,确认完成的时候再进行登录
        if (onlyForSelf) {//只自己可见，不需登录即可提交
            submitAndDismiss();
        } else {
            //所有人可见，未绑手机的时候先要弹框提示
            Runnable runSuccess = new Runnable() {
                @Override
                public void run() {
                    submitAndDismiss();
                }
            };
            // Used when the check reports the content as not allowed publicly: the note is saved
            // as self-only instead of being dropped.
            Runnable runFailCensor = new Runnable() {
                @Override
                public void run() {
                    onlyForSelf = true;
                    submitAndDismiss();
                }
            };
            // Without network the user is asked first, and the note is saved as self-only only if
            // they confirm.
            Runnable runFailNoNet = new Runnable() {
                @Override
                public void run() {
                    alert(APP.getString(R.string.ask_tital), APP.getString(R.string.dialog_idea_content_phone_net),
                            R.array.alert_btn_d, new Runnable() {
                                @Override
                                public void run() {
                                    onlyForSelf = true;
                                    submitAndDismiss();
                                }
                            });
                }
            };
            String tip = APP.getString(R.string.dialog_idea_content_login);
            String tip2 = APP.getString(R.string.dialog_idea_content_phone);
            // The trimmed text is passed so the check can inspect the content; runSuccess keeps
            // the public visibility.
            AccountLoginHelper.checkAccountAuth("idea", runSuccess, runFailNoNet, tip, tip2, contentEditText.getTextFormated().trim(), runFailCensor);
        }
    }

    private void submitAndDismiss() {
        // Dismisses before calling back, so the listener runs after the dialog is closed and reads
        // the text from the still-live edit view.
        dismiss();
        if (doneListener != null) {
            doneListener.onDone(contentEditText.getTextFormated().trim(), summary, onlyForSelf);
        }
    }

    // dispatch事件
    @Override
    public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
        notifyUserInteraction();
        return super.dispatchKeyEvent(paramKeyEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
        // A touch clears the finish flag before the event reaches any view, so a tap on submit
        // sets it back to true afterwards.
        mIsClickFinish = false;
        notifyUserInteraction();
        return super.dispatchTouchEvent(paramMotionEvent);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent paramMotionEvent) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(paramMotionEvent);
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }


    // 获取摘要内容
    public String getSummary(Bundle data) {
        // Returns "" only for a null bundle; a bundle without the key yields null, whereas
        // initBundle always stores a non-null string.
        return data == null ? "" : data.getString(KEY_SUMMARY);
    }

    // 获取笔记内容
    public String getIdeaContent(Bundle data) {
        return data == null ? "" : data.getString(KEY_CONTENT);
    }

    // 笔记占位文本
    public String getIdeaHint(Bundle data) {
        return data == null ? "" : data.getString(KEY_HINT);
    }

    // 获取权限
    public boolean getIsOnlyForSelf(Bundle data) {
        return data == null ? DEFAULT_ONLY_FOR_SELF : data.getBoolean(KEY_ONLY_FOR_SELF, DEFAULT_ONLY_FOR_SELF);
    }

    // 获取是否为在线书籍
    public boolean getIsOnlineBook(Bundle data) {
        // Defaults to true both for a null bundle and for a missing key.
        return data == null ? DEFAULT_ONLINE_BOOK : data.getBoolean(KEY_ONLINE_BOOK, true);
    }

    // 获取书ID
    private String getBookId(Bundle data) {
        return data == null ? "" : data.getString(KEY_BOOK_ID, "");
    }

    // 获取书的名称
    private String getBookName(Bundle data) {
        return data == null ? "" : data.getString(KEY_BOOK_NAME, "");
    }

    /**
     * A null bundle is ignored; the id and name are used only to label the editor's events.
     */
    public static void addToBundle(Bundle dialogBundle, String bookID, String bookName) {
        if (dialogBundle != null) {
            dialogBundle.putString(KEY_BOOK_ID, bookID);
            dialogBundle.putString(KEY_BOOK_NAME, bookName);
        }
    }

    public static Bundle initBundle(String summary, String ideaContent, boolean onlyForSelf, boolean onlineBook) {
        Bundle bundle = new Bundle();
        // Null or empty inputs are stored as "", so onCreate and handleCloseRequest get strings
        // for bundles built here.
        bundle.putString(KEY_CONTENT, StringUtil.isEmptyNull(ideaContent) ? "" : ideaContent);
        bundle.putString(KEY_SUMMARY, StringUtil.isEmptyNull(summary) ? "" : summary);
        bundle.putBoolean(KEY_ONLY_FOR_SELF, onlyForSelf);
        bundle.putBoolean(KEY_ONLINE_BOOK, onlineBook);
        return bundle;
    }

    /**
     * Builds the four-value bundle first, then adds the hint.
     */
    public static Bundle initBundle(String summary, String ideaHint, String ideaContent, boolean onlyForSelf, boolean onlineBook) {
        Bundle bundle = initBundle(summary, ideaContent, onlyForSelf, onlineBook);
        bundle.putString(KEY_HINT, StringUtil.isEmptyNull(ideaHint) ? "" : ideaHint);
        return bundle;
    }

    /**
     * These three only pass through to the editor view, so the host activity has to call them from
     * its own lifecycle callbacks.
     */
    public void onResume() {
        editorView.onResume();
    }

    public void onPause() {
        editorView.onPause();
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        editorView.onMultiWindowModeChanged(isInMultiWindowMode);
    }


    // 笔记提交成功监听
    public interface IdeaDoneListener {
        /**
         * Receives the trimmed note text, the summary from the bundle, and the final visibility
         * after any downgrade to self-only.
         */
        void onDone(String content, String summary, boolean onlyForSelf);
    }

    // 设置监听
    public void setIdeaDoneListener(IdeaDoneListener listener) {
        this.doneListener = listener;
    }

    /**
     * 关闭按钮事件
     */
    private void handleCloseRequest() {
        BEvent.event("idear_close");
        // A visible tip takes the first close request and only hides itself; a second request then
        // checks for changes.
        if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
            tipView.setVisibility(View.INVISIBLE);
        } else if (!originalContent.equals(contentEditText.getTextFormated().trim())) {
            //原始内容和编辑内容不同时提示保存
            alert(APP.getString(R.string.abandon_change), APP.getString(R.string.
                    dialog_idea_content_close), R.array.alert_btn_d, new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        } else {
            dismiss();
        }
    }

    /**
     * 显示alert弹窗
     */
    public void alert(String titleID, String contentID, int tagArrayID, final Runnable runnable) {
        // Shows nothing when the host is not an ActivityBase, and then the runnable never runs.
        if (activity != null && activity instanceof ActivityBase) {
            ((ActivityBase) activity).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int eventType, Object object) {
                    // The runnable runs only when the controller reports event type 11; every
                    // other event type leaves the dialog as it is.
                    if (runnable != null && eventType == 11) {
                        runnable.run();
                    }
                }
            });
            ((ActivityBase) activity).getAlertDialogController().showDialog(activity, contentID, titleID,
                    tagArrayID);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}

/*
 * Builds a bottom-sheet dialog that previews a book quote as share cards and passes the chosen
 * card to UIShare for sending. The caller's Bundle, normally made by initBundle, is read into
 * fields once. The pager pages are then built, and fillPage fills each one with a user or score
 * header, the idea, the digest, book info and a shared QR bitmap. The cover comes from a cache
 * file or a download, then refreshPage paints it and blurs it for template 2. Idea cards get four
 * swipeable templates kept in step with a ShareTabView, while comment cards get one template and
 * go straight to UIShare. A public idea goes to a server check first, and the dialog appears only
 * after the check answers, showing the idea text only if it passed.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.xincao.midu.R;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.ShareBackground;
import com.torbedor.iReader.Platform.SharePageView;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.QrCodeUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements ShareTabView.OnTabClickListener so that a tab tap moves the pager through
 * onTabChanged.
 */
public class UIShareCard extends Dialog implements ShareTabView.OnTabClickListener {

    /**
     * Bundle keys written by initBundle and read by readBundle, fillPage and the share button.
     * KEY_IDEA carries the comment text, and KEY_IDEA_TYPE decides whether that text is a public
     * idea.
     */
    public static final String KEY_TITLE = "Title";
    public static final String KEY_BOOKNAME = "BookName";
    public static final String KEY_BOOKID = "BookId";
    public static final String KEY_CHAPTER_ID = "ChapterId";
    public static final String KEY_IDEA = "Idea";
    public static final String KEY_DIGEST = "Digest";
    public static final String KEY_AUTHOR = "Author";
    public static final String KEY_BOOK_URL = "BookUrl";
    public static final String KEY_IMG_URL = "ImageUrl";
    public static final String KEY_IMG_PATH = "ImagePath";
    public static final String KEY_VOTE_NUM = "VoteNum";
    public static final String KEY_IDEA_TYPE = "IdeaType";

    /**
     * Sets layout and flow. SHARE_TYPE_IDEA gives four templates inside this dialog;
     * SHARE_TYPE_COMMENT gives one template (type 2) shown through UIShare without this dialog. A
     * null type is treated as SHARE_TYPE_IDEA.
     */
    public enum ShareContentType {
        SHARE_TYPE_IDEA, // 观点分享
        SHARE_TYPE_COMMENT, // 书评分享
    }

    /**
     * Length of the trailing '&' that buildParams trims; it also scales that builder's starting
     * capacity.
     */
    private static final int BASE_VALUE = 1;

    /**
     * Built once by getPagerViewList: four SharePageViews for idea cards and one for comment
     * cards. For idea cards, list index i is also the template type.
     */
    private List<View> pagerViews;
    private ViewPager viewPager;
    private TextView cancelButton;
    private TextView shareButton;
    private ShareTabView shareTabView;
    private ShareEditListener shareEdit;
    private FrameLayout rootLayout;
    private LinearLayout btnLayout;

    //缓存
    private Bitmap qrBitmap;

    private Activity activity;
    private int windowAnimation;
    private int gravity;
    private int arrayId;
    /**
     * Reset on each refreshPage run; it becomes false when the cover file could not be read and
     * the default cover was used.
     */
    private boolean imageLoaded = true;
    private boolean nightMode;// 夜间
    /**
     * Off-screen copy of the current card, rebuilt by each getShareReq call. refreshPage keeps its
     * cover and blur in step with the pager pages.
     */
    private SharePageView sharePage;

    private String bookId;
    private String bookName;
    private String author;
    /**
     * For idea cards this starts empty and is filled from comment only when the server check
     * passes; for comment cards it holds the passed HTML text.
     */
    private String idea;//观点(想法)
    /**
     * For idea cards with ideaType 2, the public text waiting for the server check; otherwise it
     * stays null.
     */
    private String comment;
    private String imageUrl;
    private String imagePath;
    private String digest;
    private String shareImageUrl;
    private ShareAdapter adapter;
    private ShareContentType contentType;
    private Bundle bundle;

    private boolean isPublicIdea = false;
    /**
     * HTML-parsed form of idea. When it is set, setIdea shows it instead of the plain string.
     */
    private CharSequence ideaSpanned;

    private int ideaType;
    /**
     * noteChecking is true while the check request is in flight and blocks sharing. noteChecked is
     * set when a check starts and cleared only by onCheckFail, so show() requests the check only
     * until one succeeds.
     */
    private boolean noteChecking = false;
    private boolean noteChecked = false;

    /**
     * All content is built here, so bundle must be non-null before construction; readBundle reads
     * it without a check.
     */
    public UIShareCard(Activity act, int arrayId, ShareEditListener shareEdit, Bundle bundle, ShareContentType contentType) {
        super(act, R.style.DialogYesDimEnabled);
        activity = act;
        windowAnimation = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        this.arrayId = arrayId;
        this.shareEdit = shareEdit;
        this.bundle = bundle;
        this.contentType = contentType;
        initView(activity);
    }


    /**
     * Every string except chapterId is turned from null or empty into "". Later isEmpty checks and
     * imageUrl.hashCode() in loadCover therefore never meet null. The comment argument is stored
     * under KEY_IDEA.
     */
    public static Bundle initBundle(String title, String bookName, String bookId, String chapterId, String comment, String digest, String author, String bookUrl, String imgUrl, String imgPath, int voteNum, int ideaType) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TITLE, (StringUtil.isEmptyNull(title) ? "" : title));
        bundle.putString(KEY_BOOKNAME, (StringUtil.isEmptyNull(bookName) ? "" : bookName));
        bundle.putString(KEY_BOOKID, (StringUtil.isEmptyNull(bookId) ? "" : bookId));
        bundle.putString(KEY_CHAPTER_ID, chapterId);
        bundle.putString(KEY_IDEA, (StringUtil.isEmptyNull(comment) ? "" : comment));
        bundle.putString(KEY_DIGEST, (StringUtil.isEmptyNull(digest) ? "" : digest));
        bundle.putString(KEY_AUTHOR, (StringUtil.isEmptyNull(author) ? "" : author));
        bundle.putString(KEY_BOOK_URL, (StringUtil.isEmptyNull(bookUrl) ? "" : bookUrl));
        bundle.putString(KEY_IMG_URL, (StringUtil.isEmptyNull(imgUrl) ? "" : imgUrl));
        bundle.putString(KEY_IMG_PATH, (StringUtil.isEmptyNull(imgPath) ? "" : imgPath));
        bundle.putInt(KEY_VOTE_NUM, voteNum);
        bundle.putInt(KEY_IDEA_TYPE, ideaType);
        return bundle;
    }

    private void initView(Context context) {
        FrameLayout view = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.share_card, null);
        setContentView(view);
        rootLayout = view;
        btnLayout = (LinearLayout) view.findViewById(R.id.share_btn_layout);
        shareTabView = (ShareTabView) view.findViewById(R.id.share_book_tabhost);
        cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
        shareButton = (TextView) view.findViewById(R.id.tv_share);
        viewPager = (ViewPager) view.findViewById(R.id.share_book_viewpager);

        // Keeps all four templates attached, so none of them is detached and rebuilt while swiping
        // or jumping between tabs.
        viewPager.setOffscreenPageLimit(4);
        // 夜间
        nightMode = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        // The card shadow is shown only in day mode.
        view.findViewById(R.id.view_shadow).setVisibility(nightMode ? View.GONE : View.VISIBLE);
        // A null content type falls back to idea cards. Comment cards hide the dialog's root,
        // because show() hands them to UIShare instead.
        if (contentType == null) {
            contentType = ShareContentType.SHARE_TYPE_IDEA;
        } else if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            rootLayout.setVisibility(View.GONE);
        }
        // readBundle must run before the pages are built, since fillPage reads the fields it sets.
        readBundle();
        bindListeners();
        adapter = new ShareAdapter(getPagerViewList());
        viewPager.setAdapter(adapter);
    }

    private void bindListeners() {
        shareTabView.setOnTabClickListener(this);
        // Reports the cancel click, closes the dialog and tells Share to recycle.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = bookName;
                data.page_key = bookId;
                data.cli_res_type = "cancel_share";
                data.block_type = "window";
                data.block_name = "划线主题弹窗";
                Util.clickEvent(data);
                dismiss();
                Share.getInstance().recycle();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = bookName;
                data.page_key = bookId;
                data.cli_res_type = "card_share";
                data.block_type = "window";
                data.block_name = "划线主题弹窗";
                Util.clickEvent(data);
                // While the note check is in flight the card content may still change, so sharing
                // is refused with a toast.
                if (noteChecking) {
                    APP.showToast(R.string.share_note_is_checking);
                } else {
                    // getShareReq rebuilds the card off-screen from the selected template; this
                    // share dialog gets no preview view.
                    UIShare uiShare = new UIShare(activity);
                    uiShare.setShareData(null, getShareReq());
                    uiShare.show();
                    uiShare.setOnShareListener(new UIShare.OnShareListener() {
                        @Override
                        public void onShare(int tabIndex) {
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_name = bookName;
                            data.page_key = bookId;
                            data.cli_res_type = "share";
                            data.block_type = "window";
                            data.block_name = "分享弹窗";
                            ArrayMap<String, String> ext = new ArrayMap<>();
                            ext.put("share_type", ShareUtil.getShareType(tabIndex));
                            data.ext = ext;
                            Util.clickEvent(data);
                            // A completed share also closes this card dialog. Cancelling the share
                            // dialog leaves the card dialog open.
                            dismiss();
                        }

                        @Override
                        public void onCancel() {
                            EventMapData data = new EventMapData();
                            data.page_type = "reading";
                            data.page_name = bookName;
                            data.page_key = bookId;
                            data.cli_res_type = "cancel_share";
                            data.block_type = "window";
                            data.block_name = "分享弹窗";
                            Util.clickEvent(data);
                        }
                    });
                    // Statistics event. type is "pic" for comment cards; otherwise it is "shuzhai"
                    // when no idea is shown and "xiangfa" when one is. tpl_id is the selected
                    // template index.
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // Same key as KEY_CHAPTER_ID. initBundle stores chapterId without normalising
                    // it, so it may be null and is mapped to "".
                    String chapter = bundle.getString("ChapterId");
                    map.put("bid", TextUtils.isEmpty(bookId) ? "" : bookId);
                    map.put("cid", TextUtils.isEmpty(chapter) ? "" : chapter);

                    if (contentType != null && contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                        map.put("type", "pic");
                    } else {
                        map.put("type", TextUtils.isEmpty(idea) ? "shuzhai" : "xiangfa");
                    }
                    map.put("tpl_id", String.valueOf((viewPager.getCurrentItem())));
                    BEvent.event("cpl_share", map);
                }
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = bookName;
                data.page_key = bookId;
                data.cli_res_type = "line_theme";
                data.cli_res_id = String.valueOf(arg0);
                data.cli_res_name = "style-" + arg0;
                Util.clickEvent(data);
                // Keeps the tab strip in step with swipes; tab taps go the other way through
                // onTabChanged.
                shareTabView.scrollToPosition(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void readBundle() {
        bookId = bundle.getString(KEY_BOOKID);
        idea = bundle.getString(KEY_IDEA);
        imagePath = bundle.getString(KEY_IMG_PATH);
        digest = bundle.getString(KEY_DIGEST);
        bookName = bundle.getString(KEY_BOOKNAME);
        imageUrl = bundle.getString(KEY_IMG_URL);
        author = bundle.getString(KEY_AUTHOR);

        ideaType = bundle.getInt(KEY_IDEA_TYPE);
        // For idea cards the passed text is never shown at once. With ideaType 2 it moves to
        // comment and marks the idea public, so show() sends it to the server check; any other
        // ideaType drops it. Either way idea starts empty.
        if (ShareContentType.SHARE_TYPE_IDEA == contentType) {
            if (2 == ideaType) {
                comment = idea;
                isPublicIdea = true;
            }
            idea = "";
        } else if (ShareContentType.SHARE_TYPE_COMMENT == contentType) {
            // Comment text is HTML and is parsed once here for setIdea.
            if (!StringUtil.isEmptyNull(idea)) {
                ideaSpanned = ZyEditorHelper.fromHtml(idea);
            }
        }
    }

    /**
     * Builds a fresh off-screen card for the selected template (type 2 for comment cards) in day
     * style and fills it. refreshPage(false, true) then paints its cover, touching only sharePage,
     * and ShareUtil turns the card and bundle into the request. The request's image URL is kept,
     * so that when the cover later arrives from the network, refreshPage captures sharePage again
     * and passes it to BitmapUtil.compress with that value.
     */
    public MessageReqNote getShareReq() {
        sharePage = new SharePageView(getContext());
        int type = (contentType == ShareContentType.SHARE_TYPE_COMMENT ? 2 : viewPager.getCurrentItem());
        sharePage.resolveLayout(true, contentType == ShareContentType.SHARE_TYPE_COMMENT, false, type);
        fillPage(sharePage, false, type);
        refreshPage(false, true);

        MessageReqNote reqNote = ShareUtil.getReqFromBundle(sharePage, bundle);
        shareImageUrl = reqNote.mImageURL;
        return reqNote;
    }

    @Override
    public void show() {
        // Comment cards never show this dialog. The single prepared page goes to UIShare as the
        // preview along with the request, and nothing happens if no page was built.
        if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            if (pagerViews == null || pagerViews.size() < 1) {
                return;
            }
            UIShare uiShare = new UIShare(activity);
            uiShare.setShareData(pagerViews.get(0), getShareReq());
            uiShare.show();
            return;
        }

        if (!isShowing()) {
            //设置窗口弹出动画
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            // -1 is MATCH_PARENT, so the window fills the screen and is placed at the bottom.
            localLayoutParams.height = -1;
            localLayoutParams.width = -1;
            localLayoutParams.gravity = gravity;
            getWindow().setAttributes(localLayoutParams);
            if (windowAnimation != 0) {
                getWindow().setWindowAnimations(windowAnimation);
            }
            if (contentType == ShareContentType.SHARE_TYPE_IDEA) {
                // Runs 250 ms later so the view positions used to place the guide are laid out.
                // The isShowing check drops the run when show() returned early to wait for the
                // note check; the later show() call posts it again.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isShowing()) {
                            return;
                        }
                        final String shareGuide1_13 = "guideNew13";
                        // The guide overlay is shown only while this SPHelperTemp flag is false,
                        // and the flag is set right after, so it appears once.
                        if (!SPHelperTemp.getInstance().getBoolean(shareGuide1_13, false)) {
                            final FrameLayout guideRoot = new FrameLayout(activity);
                            NightShadowImageView guideView = new NightShadowImageView(activity);
                            guideView.setScaleType(ScaleType.CENTER_INSIDE);
                            guideView.setImageResource(R.drawable.guide_idea_share_center);
                            // Any touch removes the overlay, and returning false lets the touch
                            // carry on to the views below.
                            guideRoot.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (guideRoot.getParent() != null) {
                                        BookSHUtil.removeView(guideRoot);
                                    }
                                    return false;
                                }
                            });

                            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(APP.getAppContext(), 64));

                            View scrollLayout = pagerViews.get(viewPager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);
                            // If the gap between the scroll layout's bottom and the button row is
                            // under 10 dp, the guide is centred. Otherwise its 64 dp height is
                            // centred on the scroll layout's middle. Example: viewPager top 100
                            // px, scroll layout top 20 px and height 400 px, guide height 128 px
                            // gives topMargin = 100 + 20 + 200 - 64 = 256.
                            if (btnLayout.getTop() - viewPager.getTop() - scrollLayout.getBottom() < Util.dipToPixel2(APP.getAppContext(), 10)) {
                                fl.gravity = Gravity.CENTER;
                            } else {
                                fl.topMargin = viewPager.getTop() + scrollLayout.getTop() + scrollLayout.getHeight() / 2 - fl.height / 2;
                                fl.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            guideRoot.addView(guideView, fl);
                            rootLayout.addView(guideRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            SPHelperTemp.getInstance().setBoolean(shareGuide1_13, true);
                        }

                        // For a private idea, a one-time toast says the note is private; it is
                        // tracked by its own SPHelperTemp flag.
                        if (isShowing() && !isPublicIdea) {
                            final String privateNote = "privateNoe";
                            if (!SPHelperTemp.getInstance().getBoolean(privateNote, false)) {
                                APP.showToast(R.string.share_note_private);
                                SPHelperTemp.getInstance().setBoolean(privateNote, true);
                            }
                        }
                    }
                }, 250);
            }
        }
        // Both listeners are replaced on each show() call. When the host is the text reading
        // activity, its navigation bar is closed again after the dialog goes.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });

        // A public idea with text must pass the server check before the dialog appears. The first
        // call starts checkNote, shows a progress dialog and returns. onCheckResult then calls
        // show() again with noteChecked set, which reaches super.show(). onCheckFail clears
        // noteChecked, so a later show() checks again.
        if (isPublicIdea && !TextUtils.isEmpty(comment)) {
            if (!noteChecked) {
                checkNote();
                APP.showProgressDialog("");
                return;
            } else {
                APP.hideProgressDialog();
            }
        }
        APP.hideProgressDialog();
        super.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
        // Forwards key, touch and trackball events to the host activity's onUserInteraction,
        // because the dialog window receives them instead of the activity.
        notifyUserInteraction();
        return super.dispatchKeyEvent(paramKeyEvent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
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

    @Override
    public void onTabChanged(int position) {
        // % binds before -, so the step count is position minus (current item modulo 4). The pager
        // then moves one page at a time in the direction of the sign. Example: current item 3 and
        // tab 1 give -2, so the pager goes to 2, then to 1.
        int curCount = position - viewPager.getCurrentItem() % 4;
        int flag = 1;
        if (curCount < 0) {
            flag = -1;
            curCount = -curCount;
        }
        for (int i = 0; i < curCount; i++) {
            viewPager.setCurrentItem(flag + viewPager.getCurrentItem());
        }
    }

    /**
     * Builds the pages only on the first call and starts the cover load; later calls return the
     * same list. Comment cards get one page of type 2 with the scroll layout's padding removed,
     * and idea page i uses template i.
     */
    public List<View> getPagerViewList() {
        if (pagerViews == null) {
            pagerViews = new ArrayList<View>();
            int size = 4;
            if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                size = 1;
            }
            for (int i = 0; i < size; i++) {
                SharePageView rootView = new SharePageView(activity);
                int type = (contentType == ShareContentType.SHARE_TYPE_COMMENT ? 2 : i);
                rootView.resolveLayout(false, contentType == ShareContentType.SHARE_TYPE_COMMENT, nightMode, type);
                if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                    View v = rootView.findViewById(R.id.share_book_scroll_layout);
                    v.setPadding(0, 0, 0, 0);
                }
                fillPage(rootView, nightMode, type);
                pagerViews.add(rootView);
            }
            loadCover();
        }
        return pagerViews;
    }

    /**
     * Refills every page after the idea text changes, first setting imagePath as loadCover does.
     * Each page index is passed as the template type; this matches because only idea cards can
     * reach the note check.
     */
    private void refreshCover(boolean fromNet) {
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = PATH.getCacheDir() + imageUrl.hashCode();
        }

        for (int i = 0; i < pagerViews.size(); i++) {
            fillPage((SharePageView) pagerViews.get(i), nightMode, i);
        }
    }

    /**
     * Comment cards show a star score from KEY_VOTE_NUM. Idea cards show the avatar, the nickname
     * (falling back to user name, then to a fixed literal) with a suffix that depends on whether
     * an idea is shown, and the server-time date. setContent runs after either header, so the
     * digest alone decides whether mLayoutContent stays visible.
     */
    private void fillPage(SharePageView rootView, boolean nightMode, int index) {
        if (rootView == null) {
            return;
        }
        if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
            int val = bundle.getInt(KEY_VOTE_NUM);
            setScore2(rootView, val);
        } else {
            String userName = (TextUtils.isEmpty(Account.getInstance().getNickName()) ? (TextUtils.isEmpty(Account.getInstance().getUserName()) ? "我" : Account.getInstance().getUserName()) : Account.getInstance().getNickName());
            userName += (TextUtils.isEmpty(idea) ? "的摘录" : "的读书手札");
            setUserInfo(rootView, Account.getInstance().getUserAvatar(), userName, Util.getDateStr(new Date(Util.getServerTime())));
        }
        setIdea(rootView, index);
        setContent(rootView, digest);
        setBookInfo(rootView, bookName, author);
        setQrCode(rootView, index);
    }

    /**
     * Generated once and cached in qrBitmap, so every page and every later call get the same
     * bitmap whatever url, imagePath or index is passed. Any Throwable leaves qrBitmap null; the
     * ImageView then gets null, and the next call tries again.
     */
    private Bitmap createQrBitmap(String url, String imagePath, int index) {
        if (qrBitmap == null) {
            try {
                int logoRadius = Util.dipToPixel(getContext(), 50);
                int bgColor = getContext().getResources().getColor(R.color.fcfcfc);
                int fgColor = getContext().getResources().getColor(R.color.item_h1_text_color);
                qrBitmap = QrCodeUtil.generateQRImage(url, logoRadius, logoRadius,
                        bgColor, fgColor, null, imagePath, ErrorCorrectionLevel.L);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return qrBitmap;
    }

    private void loadCover() {
        if (pagerViews == null || pagerViews.size() < 1) {
            return;
        }
        // With no local path, the cover is cached in the cache dir under imageUrl's hash, so the
        // same URL reuses the same file.
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = PATH.getCacheDir() + imageUrl.hashCode();
        }
        if (!FILE.isExist(imagePath)) {
            String url = imageUrl;
            // With no image URL but a book id, the cover is fetched from the cover download URL
            // for that book.
            if (StringUtil.isEmpty(imageUrl) && !StringUtil.isEmpty(bookId)) {
                url = URL.URL_COVER_DOWNLOAD + bookId;
                url = URL.appendURLParam(url);
            }
            HttpChannel hc = new HttpChannel();
            hc.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object object) {
                    switch (eventType) {
                        // EVENT_ON_ERROR and EVENT_ON_FINISH_FILE both refresh the pages.
                        // refreshPage falls back to the default cover when the file cannot be read,
                        // so either way every page gets an image.
                        case HttpConstants.EVENT_ON_ERROR:
                            refreshPage(true, false);
                            break;
                        case HttpConstants.EVENT_ON_FINISH_FILE:
                            refreshPage(true, false);
                            break;
                        default:
                            break;
                    }
                }
            });
            // The download writes to imagePath; refreshPage(true, ...) then also re-captures
            // sharePage if a share request was built.
            hc.getUrlFile(url, imagePath);
        } else {
            // The cover file is already cached, so the pages are painted without a download.
            refreshPage(false, false);
        }
    }

    /**
     * Always does its work on the UI thread. fromShareView true skips the pager pages and updates
     * only sharePage, while fromNet true also captures sharePage into a bitmap for shareImageUrl.
     * A missing or unreadable cover falls back to the default drawable.
     */
    private void refreshPage(final boolean fromNet, final boolean fromShareView) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageLoaded = true;
                Bitmap bp = VolleyLoader.getInstance().get(imagePath, 0, 0);
                if (bp == null) {
                    imageLoaded = false;
                    bp = VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default);
                }

                if (!fromShareView) {
                    int pageSize = pagerViews.size();
                    for (int i = 0; i < pageSize; i++) {
                        ((MultiShapeView) pagerViews.get(i).findViewById(R.id.id_book)).setImageBitmap(bp);
                        // applyBlur acts only for template 2 or comment cards, so the loop can
                        // pass every index.
                        applyBlur(((SharePageView) pagerViews.get(i)).getBackground(), imagePath, i);
                    }
                }

                if (sharePage != null) {
                    ((MultiShapeView) sharePage.findViewById(R.id.id_book)).setImageBitmap(bp);
                    // sharePage is built from the selected template, so its blur uses the current
                    // item.
                    applyBlur(sharePage.getBackground(), imagePath, viewPager.getCurrentItem());
                    if (fromNet && !TextUtils.isEmpty(shareImageUrl)) {
                        Bitmap b = BitmapUtil.getPicture(sharePage);
                        BitmapUtil.compress(b, shareImageUrl);
                    }
                }
            }
        });
    }

    /**
     * Hides the user row, shows mLayoutContent, and sets the StarView score from the vote number.
     */
    private void setScore2(SharePageView pageView, int val) {
        if (pageView == null)
            return;
        pageView.mLayoutUserInfo.setVisibility(View.GONE);
        pageView.mLayoutContent.setVisibility(View.VISIBLE);
        StarView score = (StarView) pageView.findViewById(R.id.id_share_comment);
        score.setScore(5f, val);
    }

    /**
     * Shows the user row and hides mLayoutContent; setContent, called after this, may show it
     * again.
     */
    private void setUserInfo(SharePageView pageView, String cover, String name, String date) {
        if (pageView == null)
            return;
        pageView.mLayoutContent.setVisibility(View.GONE);
        pageView.mLayoutUserInfo.setVisibility(View.VISIBLE);
        MultiShapeView usercover = (MultiShapeView) pageView.findViewById(R.id.id_user_cover);
        Util.setCover(usercover, cover);
        TextView id_user_name = (TextView) pageView.findViewById(R.id.id_user_name);
        id_user_name.setText(name);
        TextView id_share_time = (TextView) pageView.findViewById(R.id.id_share_time);
        id_share_time.setText(date);
    }

    /**
     * Hides the idea block when idea is null or empty. Otherwise it shows the parsed HTML when
     * present, else the plain text. Template 3 gets an extra 6.6 dp of bottom padding.
     */
    private void setIdea(SharePageView pageView, int index) {
        if (pageView == null)
            return;
        DashTextView id_book_idea = (DashTextView) pageView.findViewById(R.id.id_book_idea);
        if (StringUtil.isEmptyNull(idea)) {
            pageView.mLayoutIdea.setVisibility(View.GONE);
        } else {
            if (ideaSpanned == null) {
                id_book_idea.setText(idea);
            } else {
                SpannableStringBuilder builder = SpannableStringBuilder.valueOf(ideaSpanned);
                id_book_idea.setText(builder);
            }
            if (index == 3) {
                id_book_idea.setPadding(0, 0, 0, Util.dipToPixel(getContext(), 6.6f));
            }
            pageView.mLayoutIdea.setVisibility(View.VISIBLE);
        }
    }

    private void setContent(SharePageView pageView, String content) {
        if (pageView == null)
            return;
        // An empty digest hides the content block.
        if (TextUtils.isEmpty(content))
            pageView.mLayoutContent.setVisibility(View.GONE);
        else {
            pageView.mLayoutContent.setVisibility(View.VISIBLE);
            pageView.mLayoutContent.setText(content);
        }
    }

    private void setBookInfo(SharePageView pageView, String name, String author) {
        if (pageView == null)
            return;
        TextView bookName = (TextView) pageView.findViewById(R.id.id_book_name);
        bookName.setText(name);
        TextView bookAuthor = (TextView) pageView.findViewById(R.id.id_book_author);
        bookAuthor.setText(author);

    }

    private void setQrCode(SharePageView pageView, int index) {
        if (pageView == null)
            return;
        boolean isNightedStyle = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight && index == 3;
        loadQrCode((ImageView) pageView.findViewById(R.id.id_iv_qr_code), index, isNightedStyle);

    }

    private void loadQrCode(ImageView qrCode, int index, boolean isNightedStyle) {
        StringBuilder url = new StringBuilder(URL.URL_SHARE_BASE);
        // The QR link is the share base URL. The book path, sharer, flags and customer id are
        // appended only when bookId is set and is not "0"; otherwise only the base URL is encoded.
        if (!TextUtils.isEmpty(bookId) && !bookId.equals("0")) {
            url.append("/share/").append(bookId).append("?shareUsr=").append(Account.getInstance().getUserName()).append("&isCode=1").append("&logCa=share_show").append("&p2=").append(Device.CUSTOMER_ID);
        }

        String shareUrl = url.toString();
        // A cache path built from the link's hash plus "_dr" is passed to the QR generator as its
        // image path.
        String drPath = PATH.getCacheDir() + shareUrl.hashCode() + "_dr";

        int padding = Util.dipToPixel(getContext(), 1);
        // Padding is 1 dp on each side, with one pixel less on the right, over a light background
        // colour.
        qrCode.setPadding(padding, padding, padding - 1, padding);

        qrCode.setBackgroundColor(getContext().getResources().getColor(R.color.fcfcfc));
        qrCode.setImageBitmap(createQrBitmap(shareUrl, drPath, index));
    }

    /**
     * 第 3 个模板和书评页用模糊后的封面做背景
     *
     * @param drawable 要设置模糊背景的背景对象
     */

    private void applyBlur(final ShareBackground drawable, String path, final int index) {
        // Only template 2 and comment cards get a blurred background; every other page returns at
        // once. Decoding and blurring run on the calling thread, and only setting the bitmap is
        // posted to the UI thread. A missing cover falls back to a bundled default icon.
        if (index != 2 && ShareContentType.SHARE_TYPE_COMMENT != contentType) {
            return;
        } else {
            Bitmap cover = VolleyLoader.getInstance().get(path, 0, 0);
            if (cover == null) {
                cover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);
            }
            final Bitmap blurBitmap = ImageBlur.doShareBlur(cover, 30, 40, 5);

            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (drawable != null && blurBitmap != null) {
                        drawable.setBgBitmap(blurBitmap);
                    }
                }
            });
        }
    }

    /**
     * Marks the check as running and as started, then posts the comment text with sign params as a
     * form body. An encoding failure ends in onCheckFail, the same as a network error.
     */
    private void checkNote() {
        noteChecking = true;
        noteChecked = true;
        String url = URL.URL_SHARE_NOTE_CHECK;
        url = URL.appendURLParam(url);
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("content", comment);

        AccountLoginBase.addSignParam(map);

        PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int what, Object obj, Object... args) {
                // Every callback clears noteChecking. Only EVENT_ON_FINISH_STRING with a String
                // body can succeed; a non-zero code, a non-String body or EVENT_ON_ERROR counts as
                // a failure.
                noteChecking = false;
                switch (what) {
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (obj != null && obj instanceof String) {
                            String json = (String) obj;
                            JSONObject jb = JSON.parseObject(json);
                            // If parsing yields null, neither onCheckFail nor onCheckResult runs.
                            if (jb != null) {
                                int code = jb.getIntValue("code");
                                // A non-zero code fails the check. Code 0 passes body on to
                                // onCheckResult.
                                if (code != 0) {
                                    onCheckFail();
                                    return;
                                }
                                int body = jb.getIntValue("body");
                                onCheckResult(body);
                            }
                        } else {
                            onCheckFail();
                        }
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        onCheckFail();
                        break;
                }
            }
        };
        try {
            PluginRely.postUrlString(false, url, netListener, null, buildParams(map));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onCheckFail();
        }
    }

    /**
     * Joins non-empty pairs as key=URL-encoded value separated by '&', then cuts the trailing '&'.
     * For example, {content: "a b"} becomes content=a+b& and then content=a+b. An empty map or
     * all-empty values give "". Pair order follows the map's iteration order.
     */
    private static String buildParams(Map<String, String> param) {
        StringBuilder temp = new StringBuilder(BASE_VALUE * 10);
        temp.setLength(0);

        Set<Map.Entry<String, String>> set = param.entrySet();
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            if (entry != null) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    temp.append((String) entry.getKey() + "=" + URLEncoder.encode((String) entry.getValue()) + "&");
                }
            }
        }
        String result = temp.toString();
        return result.length() < BASE_VALUE ? "" : result.substring(0, result.length() - BASE_VALUE);
    }

    // body 为 1 表示审核通过
    private void onCheckResult(final int body) {
        // Runs on the UI thread. A pass puts comment into idea and parses it; a failure leaves
        // idea empty and shows a toast. The pages are refilled and the adapter notified, then
        // show() runs again. noteChecked is still true, so that call goes on to super.show().
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean checkPass = body == 1 ? true : false;
                idea = checkPass ? comment : "";
                if (!StringUtil.isEmptyNull(idea)) {
                    ideaSpanned = ZyEditorHelper.fromHtml(idea);
                }
                refreshCover(false);
                adapter.notifyDataSetChanged();
                if (!checkPass) {
                    APP.showToast(R.string.share_note_check_not_pass);
                }
                show();
            }
        });
    }

    private void onCheckFail() {
        // Clearing noteChecked makes the next show() check again. The progress dialog left by
        // show() is removed, and the dialog is closed if it is showing.
        noteChecked = false;
        APP.hideProgressDialog();
        PluginRely.showToast(R.string.share_note_check_fail);
        if (isShowing()) {
            dismiss();
        }
    }
}

/*
 * Hosts one content fragment in a bottom-anchored, non-fullscreen window that has its own title
 * bar and close button. beforeOnCreate builds the fragment from the launching intent. A non-empty
 * bookListId gives a book list detail fragment; otherwise the url extra is routed to a plugin
 * fragment, falling back to a WebFragment, and WebFragment arguments then get defaults. onCreate
 * shows the title captured while the fragment was built, starts the fragment in the container,
 * places the title bar and feeds page titles from the WebView into it. onNewIntent repeats the
 * fragment build, and finish hands book list counts back to the caller before closing.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * 非全屏模式界面，会缩少一部分比例
 * <P>
 * 传参：
 * String BUNDLE_KEY_NOT_FULLSCREEN_TITLE 标题
 * String bookListId 书单id
 * String WebFragment url
 * String WebFragment rightStr
 */
public class ActivityNotFullScreen extends ActivityBase {
    /**
     * Container the fragment is started into in onCreate; it is protected, so subclasses can reach
     * it.
     */
    protected ViewGroup containerView;
    /**
     * Fragment built from the current intent and replaced on each onNewIntent; it is null when the
     * intent was null.
     */
    private BaseFragment fragment;
    /**
     * Set as a side effect of createFragment from the BUNDLE_KEY_NOT_FULLSCREEN_TITLE extra, so it
     * is only filled once createFragment has run; it may be null.
     */
    private String title;
    private View titleBar;
    /**
     * Shows the intent title first, then any usable page title reported by the WebView.
     */
    private TextView titleText;

    public ActivityNotFullScreen() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.not_fullscreen);
        // The root's background is set to transparent, so parts of the root not covered by the
        // title bar or container paint no color of their own.
        findViewById(R.id.root_view).setBackgroundColor(getResources().getColor(R.color.transparent));
        titleBar = findViewById(R.id.rl_title);
        titleText = (TextView) findViewById(R.id.rl_title_name);
        // The title was filled by createFragment in beforeOnCreate; a null title shows as empty
        // text.
        titleText.setText(title);

        containerView = (ViewGroup) findViewById(R.id.view_container);
        try {
            // Exceptions from starting the fragment go to CrashHandler and do not escape onCreate.
            getCoverFragmentManager().startFragment(fragment, containerView);
        } catch (Exception e) {
            CrashHandler.throwCustomCrash(e);
        }

        View closeView = findViewById(R.id.rl_title_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish, so book list results are still returned and
                // the slide-out animation plays.
                finish();
            }
        });

        // 主要处理横竖屏或者分屏下标题栏布局与上方margin
        updateTitleMargin(false);

        // 网页标题变化时同步更新标题栏
        bindWebViewEvents();

        // The window is anchored to the bottom at full width and height; the smaller visible area
        // comes from the title bar's top margin, not from the window size.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        //设置对话框置底显示
        params.gravity = Gravity.BOTTOM;
        //设置对话框宽度为屏幕宽度
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        // Taps outside the window content do not close the activity.
        setFinishOnTouchOutside(false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        // Message 920009 finishes the activity and counts as handled; any other what falls through
        // to the base handler.
        switch (msg.what) {
            case 920009:
                finish();
                break;
            default:
                result = false;
				break;
        }
	    return result || super.handleMessage(msg);
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected boolean isSupportNight() {
        return false;
    }


    @Override
    protected boolean isSupportTranslucentBar() {
        return true;
    }

    @Override
    protected void beforeOnCreate() {
        // 如果不能获得有效的fragment则直接关闭
        final Intent intent = getIntent();
        // Builds the fragment and applies the WebFragment defaults before onCreate starts it;
        // configureFragmentArguments does nothing for a null fragment, and a null result closes
        // the activity.
        fragment = createFragment(intent);
        // 配置WebFragment的参数
        configureFragmentArguments();
        if (fragment == null) {
            finish();
        }
    }

    private void updateTitleMargin(boolean isForceLayout) {
        // The cast requires the title bar to sit in a LinearLayout; other parent params would
        // throw ClassCastException.
        LinearLayout.LayoutParams tl = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
        if (APP.isInMultiWindowMode) { // 分屏模式下title位置距离顶部100dp
            // In multi-window mode the margin is a fixed 100dp converted to pixels.
            tl.topMargin = Util.dipToPixel2(this, 100);
        } else { // 非分屏模式下title位置是屏幕1/4处
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // Takes the longer screen side whatever the orientation and uses a quarter of it. For
            // example, 1080x1920 gives minPixels 1080, which equals the width, so heightPixels is
            // 1920 and the margin is 480; rotated to 1920x1080 it is still 480.
            int minPixels = displayMetrics.widthPixels < displayMetrics.heightPixels
                    ? displayMetrics.widthPixels : displayMetrics.heightPixels;
            int heightPixels = minPixels == displayMetrics.widthPixels
                    ? displayMetrics.heightPixels : displayMetrics.widthPixels;
            tl.topMargin = heightPixels / 4;
        }

        // From onCreate the params object is changed in place and used by the first layout; after
        // layout, setLayoutParams is needed to request a relayout.
        if (isForceLayout) {
            titleBar.setLayoutParams(tl);
        }
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindow) {
        super.onCustomMultiWindowChanged(isInMultiWindow);
        // The window mode changed after the first layout, so the margin is recomputed and the
        // layout forced.
        updateTitleMargin(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored fragment; if the new intent yields null, the shown content is left
        // as it is.
        BaseFragment fragment = this.fragment = createFragment(intent);
        configureFragmentArguments();
        if (fragment != null) {
            try {
                getCoverFragmentManager().startFragment(fragment);
            } catch (Exception e) {
                CrashHandler.throwCustomCrash(e);
            }
        }
    }

    private BaseFragment createFragment(Intent intent) {
        // A null intent yields no fragment, which makes beforeOnCreate finish the activity.
        if (intent == null) {
            return null;
        }

        // The extras bundle itself is passed to the plugin or web fragment, so every launching
        // extra reaches it along with url, rightStr and hideRightIcon=true.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        BaseFragment baseFragment;
        title = intent.getStringExtra("BUNDLE_KEY_NOT_FULLSCREEN_TITLE");

        // 有书单id时打开书单详情，否则按url打开插件页或网页
        final String bookListId = intent.getStringExtra("bookListId");
        // A non-empty book list id wins over any url, and this branch does not use the bundle.
        if (!StringUtil.isEmptyNull(bookListId)) {
            baseFragment = BookListDetailFragment.newInstance(bookListId);
        } else {
            String url = intent.getStringExtra("url");
            bundle.putString("url", url);
            bundle.putString("rightStr", intent.getStringExtra("rightStr"));
            bundle.putBoolean("hideRightIcon", true);
            // UrlRouter may map the url to a plugin fragment; null falls back to a WebFragment
            // with the same bundle.
            baseFragment = UrlRouter.getPluginFragment(url, bundle);
            if (baseFragment == null) {
                baseFragment = WebFragment.newInstance(bundle);
            }
        }
        return baseFragment;
    }

    /**
     * 设置Fragment的Arguments，WebFragment的话进行配置处理
     */
    private void configureFragmentArguments() {
        // Only a WebFragment with a non-null arguments bundle is changed; other fragments keep
        // their arguments.
        if ((fragment != null) && (fragment instanceof WebFragment)) {
            Bundle fragmentBundle = fragment.getArguments();
            if (fragmentBundle != null) {
                // 未配置时默认不显示标题栏
                if (!fragmentBundle.containsKey("isShowTitle")) {
                    // isShowTitle and isEnablePull are set to false only when absent, so values
                    // passed by the caller win.
                    fragmentBundle.putBoolean("isShowTitle", false);
                }
                // 未配置时默认不支持下拉
                if (!fragmentBundle.containsKey("isEnablePull")) {
                    fragmentBundle.putBoolean("isEnablePull", false);
                }
                // 不由Fragment处理沉浸式
                fragmentBundle.putBoolean("needHandleImmersive", false);
            }
        }
    }

    /**
     * 监听WebView事件，用网页标题更新标题栏
     */
    private void bindWebViewEvents() {
        // Only a WebFragment gets the listener; other fragments keep the intent title.
        if ((fragment != null) && (fragment instanceof WebFragment)) {
            ((WebFragment) fragment).getWebView().init(new OnWebViewEventListener() {
                @Override
                public void onWebViewEvent(CustomWebView webView, int event, Object data) {
                    switch (event) {
                        // 收到网页标题时修改Title
                        case 4:
                            String title = (String) data;
                            if (!TextUtils.isEmpty(title) && !title.contains("bookstore.example") && titleText != null) {
                                titleText.setText(title);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Keys consumed by mControl stop here; all others go through normal dispatch.
        if ((mControl != null && mControl.dispathKey(event))) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // 书单详情页关闭时回传收藏数与点赞数
        if (getCoverFragmentManager().getFragmentByIndex(0) instanceof BookListDetailFragment) {
            BookListDetailFragment bookListDetailFragment = (BookListDetailFragment) getCoverFragmentManager().getFragmentByIndex(0);
            if (bookListDetailFragment != null && bookListDetailFragment.getBookListDetail() != null) {
                Intent intent = new Intent();
                intent.putExtra("collect", bookListDetailFragment.getBookListDetail().mFavNum);
                intent.putExtra("doLike", bookListDetailFragment.getBookListDetail().mLikeNum);
                setResult(Activity.RESULT_OK, intent);
            }
        }

        // Any Throwable from closing or from the exit animation is printed, not thrown.
        try {
            super.finish();
            Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

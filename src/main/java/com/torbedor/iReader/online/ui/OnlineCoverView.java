/*
 * Builds a screen that layers a white full-size web view underneath a vertical column holding an
 * optional toolbar and the main web view. Toolbar taps are passed to one TitleIconClickListener
 * with an identifier constant, and page events from the main web view come back through
 * onWebViewEvent, where a page title updates the toolbar. When a toolbar exists, a themed shadow
 * strip is sized just below it in onLayout and painted over the children in dispatchDraw, unless
 * titleShadowVisible is off. The methods that touch titleBar directly assume the toolbar was
 * created.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vellelor.xincao.midu.R;
import floatview.AudioPlayEntryUtils;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;

public class OnlineCoverView extends FrameLayout implements OnWebViewEventListener {

    /**
     * Each identifier is a separate bit (1, 2, 4, 8, 16, 32) passed as clickIdentifyId. Within
     * this class only BACK and HOME are ever sent.
     */
    public final static int ICON_INENTIFY_ID_BACK       =   0x0001;
    public final static int ICON_INENTIFY_ID_HOME       =   0x0002;
    public final static int ICON_INENTIFY_ID_SHOP       =   0x0004;
    public final static int ICON_INENTIFY_ID_SEARCH     =   0x0008;

    public final static int ICON_IDENTIFY_ID_TITLE      =   0x0010;
    public final static int ICNON_IDENTIFY_ID_BOOKSHELF =   0x0020;

    private ZYToolbar titleBar;
    private ImageMenu imageMenu;

    /**
     * This stays null until initIconVisiable looks it up, so setHomeIconVisiable before then only
     * stores the value.
     */
    private MenuItem homeMenuItem;

    private PlayTrendsView menuAudioView;

    private LinearLayout container;
    private ProgressWebView progressWebView;
    /**
     * This view is added first, so the container added later is drawn over it.
     */
    private NestedScrollWebView shadowProgressWebView;
    
    /**
     * Remembered so initIconVisiable can apply a visibility that was set before the menu item was
     * found.
     */
    private int homeIconVisibility = View.VISIBLE;
    private Drawable slidingBarDrawable;

    /** 是否显示上阴影 **/
    private boolean titleShadowVisible=true;
    /**
     * Pixel height of the shadow strip. It stays 0 without a toolbar because only initTitleBar
     * sets it.
     */
    private int shadowUpHeight;

    private TitleIconClickListener coverViewOperationListener;

    public static interface TitleIconClickListener {
        public void onTitleIconClick(OnlineCoverView onlineCoverView, int clickIdentifyId, Object extra);
    }

    /**
     * Both XML constructors go through init(true, true): the toolbar is shown, the back arrow is
     * used rather than the close icon, and the JavaScript interface is enabled.
     */
    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(true,true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(true,true);
    }

    /**
     * Uses the back arrow and enables the JavaScript interface. Only the toolbar is optional.
     */
    public OnlineCoverView(Context context, boolean isShowTitle) {
        super(context);
        init(isShowTitle,true);
    }

    public OnlineCoverView(Context context, boolean isShowTitle, boolean showClose, boolean enableJavascriptInterface) {
        super(context);
        init(isShowTitle, showClose, enableJavascriptInterface);
    }

    /**
     * Must run after container exists, since the toolbar is inserted into it.
     */
    private void initTitleBar(boolean isShowTitleBar, boolean showClose) {

        if (isShowTitleBar) {
            titleBar = new ZYToolbar(getContext());
            // showClose swaps the back arrow for the close drawable.
            titleBar.setNavigationIcon(showClose ? R.drawable.off : R.drawable.titlebar_navi_back_icon);

            titleBar.setBackgroundColor(getResources().getColor(R.color.theme_bottom_bar_light));

            titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height)));
            titleBar.inflateMenu(R.menu.menu_online_coverview);
            // A tap on any menu item reports HOME with a null extra. Returning false leaves the
            // click unconsumed.
            titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (coverViewOperationListener != null) {
                        coverViewOperationListener.onTitleIconClick(OnlineCoverView.this, OnlineCoverView.ICON_INENTIFY_ID_HOME, null);
                    }
                    return false;
                }
            });
            titleBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (coverViewOperationListener != null) {
                        coverViewOperationListener.onTitleIconClick(OnlineCoverView.this, OnlineCoverView.ICON_INENTIFY_ID_HOME, null);
                    }
                    return false;
                }
            });
            menuAudioView = new PlayTrendsView(getContext());
            menuAudioView.setDefaultPadding();
            titleBar.addCustomView(menuAudioView);
            // The navigation icon reports BACK to the same listener.
            titleBar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (coverViewOperationListener != null) {
                        coverViewOperationListener.onTitleIconClick(OnlineCoverView.this,ICON_INENTIFY_ID_BACK,null);
                    }
                }
            });
            // Index 0 keeps the toolbar above the web view in the vertical column, whenever the
            // web view is added.
            container.addView(titleBar, 0);

            // These are loaded only with a toolbar, so without one, onLayout and dispatchDraw have
            // no shadow to handle.
            slidingBarDrawable = ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer);
            shadowUpHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);

        }
    }

    public void init(boolean isShowTitleBar, boolean enableJavascriptInterface) {
        init(isShowTitleBar, false, enableJavascriptInterface);
    }

    /**
     * Order matters: the shadow web view is added to this FrameLayout first and the container
     * last, so the container draws on top. The container must exist before initTitleBar runs.
     */
    public void init(boolean isShowTitleBar, boolean showClose, boolean enableJavascriptInterface) {
        shadowProgressWebView = new NestedScrollWebView(getContext(), enableJavascriptInterface);
        shadowProgressWebView.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shadowProgressWebView.setLayoutParams(lp2);
        this.addView(shadowProgressWebView);

        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        initTitleBar(isShowTitleBar, showClose);

        progressWebView = new NestedScrollWebView(getContext(), enableJavascriptInterface);
        progressWebView.setBackgroundColor(android.graphics.Color.WHITE);
        // Registering this view routes the web view's events, such as page titles, to
        // onWebViewEvent.
        progressWebView.setWebListener(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        progressWebView.setLayoutParams(lp);
        container.addView(progressWebView);

        addView(container);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after super puts the shadow over the child views instead of under them.
        super.dispatchDraw(canvas);
        if (titleBar != null && titleBar.getVisibility()==View.VISIBLE && titleShadowVisible) {
            if (slidingBarDrawable != null) {
                slidingBarDrawable.draw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(titleBar!=null){
             if(slidingBarDrawable!=null){
                 // The shadow strip starts at the toolbar's bottom edge and spans the full width.
                 // For example, a 48px toolbar with shadowUpHeight 6 gives bounds (0, 48, width,
                 // 54). The bounds are recomputed on each layout, so size changes are followed.
                 slidingBarDrawable.setBounds(0, titleBar.getMeasuredHeight(), getMeasuredWidth(), titleBar.getMeasuredHeight()+shadowUpHeight);
             }
        }
    }

    /**
     * 设置标题栏回退按钮可见性
     * @param visiable
     */
    public void setBackIconVisiable(int visiable){
        // View.VISIBLE maps to true and any other value (INVISIBLE, GONE) maps to false, with
        // restart set to true. This needs a toolbar, because titleBar is dereferenced without a
        // check.
        if (titleBar.getNavigationIcon() != null) {
            titleBar.getNavigationIcon().setVisible(visiable == View.VISIBLE ? true : false, true);
        }
    }
    
    /**
     * Needs a toolbar. It always makes the navigation icon visible again, then caches the home
     * item and applies the stored homeIconVisibility.
     */
    public void initIconVisiable() {
        if (titleBar.getNavigationIcon() != null) {
            titleBar.getNavigationIcon().setVisible(true, true);
        }
        homeMenuItem = titleBar.getMenu().findItem(R.id.menu_online_coverview_home_id);
        homeMenuItem.setVisible(homeIconVisibility == View.VISIBLE ? true : false);
    }

    /**
     * 设置title home icon的可见性
     * @param visiable
     */
    public void setHomeIconVisiable(int visiable) {
        // Stored first so that a later initIconVisiable applies it even when the item is not
        // cached yet.
        homeIconVisibility = visiable;
        if (homeMenuItem != null) {
            homeMenuItem.setVisible(visiable == View.VISIBLE ? true : false);
        }
    }

    /**
     * 删除menuAudioView
     */
    public void removeMenuAudioView(){
        // Stops the animation, hides the view, unregisters it from AudioPlayEntryUtils and
        // detaches it from the toolbar. Nulling it afterwards makes repeat calls do nothing and
        // makes getMenuAudioView return null.
        if(menuAudioView!=null){
            menuAudioView.endAnim();
            menuAudioView.setVisibility(GONE);
            AudioPlayEntryUtils.removeView(menuAudioView);
            titleBar.removeView(menuAudioView);
            menuAudioView=null;
        }
    }

    public ProgressWebView getProgressWebView() {
        return progressWebView;
    }

    public NestedScrollWebView getShadowProgressWebView() {
        return shadowProgressWebView;
    }

    public void setCoverViewOperationListener(TitleIconClickListener listener) {
        this.coverViewOperationListener = listener;
    }

    /**
     * This and the next setters affect only the main web view, not the shadow one.
     */
    public void setLoadUrlProcesser(ProgressWebView.UrlLoadProcessor processer) {
        progressWebView.setLoadUrlProcesser(processer);
    }

    public void setShouldShowProgressBar(boolean show) {
        progressWebView.setShouldShowProgressBar(show);
    }

    public void loadUrl(String url) {
            progressWebView.loadUrl(url);
    }
    
    public void setWebViewCacheMode(int cacheMode) {
        progressWebView.setCacheMode(cacheMode);
    }

    @Override
    public void onWebViewEvent(CustomWebView webView, int whatEvent, Object extra) {
        // Only event code 4, the page title, is handled; other codes are ignored. extra must be a
        // String or null, or the cast throws ClassCastException. An empty title, or one containing
        // "torbedor.com", leaves the current title unchanged.
        switch (whatEvent){
            // 网页标题
            case 4:
                String title = (String) extra;
                if(TextUtils.isEmpty(title)||title.contains("torbedor.com")){
                    //do nothing
                }else if (titleBar != null) {
                    titleBar.setTitle(title);
                }
                break;
        }

    }

    public ZYToolbar getTitleBar() {
        return titleBar;
    }

    public PlayTrendsView getMenuAudioView(){
        return menuAudioView;
    }

    /**
     * invalidate forces a redraw so dispatchDraw adds or drops the shadow right away.
     */
    public void setTitleShadowVisible(boolean isVisible){
        this.titleShadowVisible=isVisible;
        invalidate();
    }
}

/*
 * A FrameLayout that switches the editor's bottom panel between three stacked children: a blank
 * keyboard placeholder, the emoji panel, and an error/loading view. showKeyboard and showEmot
 * choose which child is visible. The first call of either one loads the pack list through
 * updateData, which builds the page adapter and the pack strip adapter from the same list. The
 * pager and the strip follow each other: a tapped pack moves the pager, and a selected page
 * highlights its pack and scrolls the strip. A listener registered with EmotManager rebuilds the
 * panel or updates ownership when pack data changes. Touch handling turns host gestures off during
 * a touch and repeats deletion while the delete button is held down.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.editor.EmotManager;
import com.torbedor.iReader.ui.view.widget.editor.ShareEditListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.lang.ref.SoftReference;
import java.util.List;

public class ZyEditorEmotView extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private Context mContext;
    private View       mErrorView;
    private View       mErrorLayout;
    private MaterialProgressBar mLoadingProgress;
    private View       mKeyboardView;
    private View       mEmotView;
    private ViewPager  mEmotViewPager;
    private CirclePageIndicator mPageIndicator;
    private RecyclerView        mPackList;
    private View       mDeleteButton;
    private View mPackShadow;
    private EmotPackAdapter mPackAdapter;
    private List<EmotPackInfo> mPackInfos;
    /**
     * True until updateData first runs, so the pack list is loaded only when a panel is first
     * shown.
     */
    private boolean mNeedsDataUpdate;
    private ZyEditorEmotPageAdapter mPageAdapter;
    private EmotPackAdapter.OnItemClickListener mItemClickListener;
    private EmotManager.EmotUpdateListener mNetListener;

    private String mBookId;
    private String mBookName;
    /**
     * Chooses which packs ZyEditorHelper.getLstEmot returns and is passed along with pack click
     * reports. It only takes effect at the next updateData or showEmot load.
     */
    private int mEntrance;

    public ZyEditorEmotView(Context context)
    {
        super(context);
        initView(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditorEmotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context)
    {
        mContext = context;
        // Makes the first showKeyboard or showEmot call load the data.
        mNeedsDataUpdate = true;
        setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));

        mErrorView = LayoutInflater.from(mContext).inflate(R.layout.zyeditor_emot_error_layout, null);
        mErrorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mErrorLayout = mErrorView.findViewById(R.id.error_layout);
        mLoadingProgress = (MaterialProgressBar) mErrorView.findViewById(R.id.loading_progress);
        mKeyboardView = new View(mContext);
        mKeyboardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mEmotView = LayoutInflater.from(mContext).inflate(R.layout.zyeditor_emot_layout, null);
        mEmotView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mEmotViewPager = (ViewPager) mEmotView.findViewById(R.id.zyeditor_emot_viewpager);
        mPageIndicator = (CirclePageIndicator) mEmotView.findViewById(R.id.zyeditor_emot_indicator);
        mPackList = (RecyclerView) mEmotView.findViewById(R.id.zyeditor_emot_pack_lst);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPackList.setLayoutManager(linearLayoutManager);
        mDeleteButton = mEmotView.findViewById(R.id.zyeditor_emot_del);
        mPackShadow = mEmotView.findViewById(R.id.zyeditor_pack_shadow);

        // The children stack as error view, keyboard placeholder, then emoji panel. The
        // placeholder is the only one visible at start, so the view opens in keyboard mode.
        mErrorView.setVisibility(GONE);
        addView(mErrorView);
        mKeyboardView.setVisibility(VISIBLE);
        addView(mKeyboardView);
        mEmotView.setVisibility(GONE);
        addView(mEmotView);

        // EmotManager holds this listener only through a SoftReference. onDetachedFromWindow
        // clears it while it is still this view's, and onAttachedToWindow sets it again.
        EmotManager.sHttListener = new SoftReference<>(getNetListener());
        mErrorLayout.setOnClickListener(this);
        mPageIndicator.setOnPageChangeListener(this);
        mDeleteButton.setOnClickListener(this);
        // Default entrance; setEntrance and initBEvent replace it.
        mEntrance = 3;
    }

    public void updateData()
    {
        // Rebuilds both adapters from scratch, so any pager position and pack highlight are reset.
        mPackInfos = ZyEditorHelper.getLstEmot(mEntrance);
        // Passes whether the host is in multi-window or full-screen landscape, and whether it is
        // in multi-window while landscape, so the page adapter can size its pages.
        mPageAdapter = new ZyEditorEmotPageAdapter(mContext, mPackInfos, isFullScreenLandscape(), (isMultiWindow() && ZyEditorHelper.isLandscape()));
        mEmotViewPager.setAdapter(mPageAdapter);
        mPageIndicator.setViewPager(mEmotViewPager);
        mPageIndicator.setDisplaySubs(mPageAdapter.getDisplaySubs());

        mPackAdapter = new EmotPackAdapter(mContext, mPackInfos);
        mPackAdapter.setOnItemClickListener(getItemClickListener());
        mPackList.setAdapter(mPackAdapter);
        mPageIndicator.setPadding(0, 0, 0, EmotDisplayUtil.getPaddingIndicatorBottom());

        // Posted so that it runs after layout, when the strip and its rows have real widths. The
        // edge shadow shows only when the rows overflow the strip. Example: 7 rows of 180px give
        // 1260px, which is more than a 1080px strip, so the shadow is shown.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                boolean isVisible = false;
                int recyclerWidth = mPackList.getWidth();
                LinearLayoutManager manager = (LinearLayoutManager)mPackList.getLayoutManager();
                // If no rows are laid out yet, the shadow keeps whatever visibility it had before.
                if (manager.getChildCount() > 0)
                {
                    View itemView = manager.getChildAt(0);
                    if (itemView.getWidth() * mPackInfos.size() > recyclerWidth)
                        isVisible = true;

                    mPackShadow.setVisibility((isVisible ? View.VISIBLE : View.GONE));
                }
            }
        });
    }

    public void setEntrance(int entrance)
    {
        mEntrance = entrance;
    }

    public void initBEvent(String bookId, String bookName, int entrance)
    {
        this.mBookId = bookId;
        this.mBookName = bookName;
        this.mEntrance = entrance;
    }

    /**
     * Means keyboard mode: the blank placeholder is on show instead of the emoji panel.
     */
    public boolean isKeyboardShown()
    {
        return (mKeyboardView != null && mKeyboardView.getVisibility() == View.VISIBLE);
    }

    public void showKeyboard()
    {
        // The other panels are made INVISIBLE here, while showEmot checks for GONE. So the next
        // showEmot also stops the spinner.
        mErrorView.setVisibility(View.INVISIBLE);
        mEmotView.setVisibility(View.INVISIBLE);
        mKeyboardView.setVisibility(View.VISIBLE);
        // Loading here means the emoji panel is ready before the user first switches to it.
        if (mNeedsDataUpdate)
        {
            updateData();
            mNeedsDataUpdate = false;
        }
    }

    public void showEmot()
    {
        // Loads the list again if it is missing or empty, in case pack data has arrived since the
        // last load.
        if (mPackInfos == null || mPackInfos.size() == 0)
            mPackInfos = ZyEditorHelper.getLstEmot(mEntrance);

        if (mPackInfos.size() > 0)
        {
            if (mErrorView.getVisibility() != View.GONE)
            {
                mLoadingProgress.stopProgressAnim();
                mErrorView.setVisibility(View.GONE);
            }
            mKeyboardView.setVisibility(View.INVISIBLE);
            mEmotView.setVisibility(View.VISIBLE);
            // Rebuilds the panel when data was never loaded or the pager has no pages yet.
            if (mNeedsDataUpdate || mPageAdapter == null || mPageAdapter.getCount() == 0)
            {
                updateData();
                mNeedsDataUpdate = false;
            }
        }
        else
        {
            mKeyboardView.setVisibility(View.INVISIBLE);
            mEmotView.setVisibility(View.INVISIBLE);
            mErrorView.setVisibility(View.VISIBLE);
            // If EmotManager's request is still running, the spinner is shown; otherwise the retry
            // layout is shown so the user can fetch again.
            if (EmotManager.sIsInNetRequest)
            {
                mLoadingProgress.setVisibility(View.VISIBLE);
                mLoadingProgress.startProgressAnim();
                mErrorLayout.setVisibility(View.INVISIBLE);
            }
            else
            {
                mLoadingProgress.setVisibility(View.INVISIBLE);
                mLoadingProgress.stopProgressAnim();
                mErrorLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The page indicator sees every event first, even ones this layout passes on to its
        // children.
        mPageIndicator.onInterceptTouchEvent(ev);
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Disabled on down and turned back on in dispatchTouchEvent on up, cancel or outside.
                PluginRely.enableGesture(false);
                if(isTouchInside(ev, mDeleteButton)){
                    // A 500ms hold on the delete button starts repeated deletion. Any up, cancel
                    // or outside event cancels it.
                    postDelayed(longPressRunnable, 500);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                removeCallbacks(longPressRunnable);
                break;

        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Deletes once, then schedules itself again every 100ms until removeCallbacks runs. Example: a
     * 1s hold gives deletes at about 500, 600, 700, 800, 900 and 1000ms.
     */
    private Runnable longPressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            deleteEmot();
            postDelayed(longPressRunnable, 100);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        // Children handle the event first, so whether it was handled is known before gestures are
        // turned back on.
        boolean handled = super.dispatchTouchEvent(event);
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                // A down that nothing here takes gets no up, so gestures come back at once.
                if (!handled)
                    PluginRely.enableGesture(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                PluginRely.enableGesture(true);
                break;
        }
        return handled;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers the listener again each time the view is attached. getNetListener always
        // returns the same instance, so the identity check in onDetachedFromWindow still matches.
        EmotManager.sHttListener = new SoftReference<>(getNetListener());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Clears the static listener, if it is still this view's, so EmotManager no longer calls
        // into this view after it is detached.
        if (EmotManager.sHttListener != null && EmotManager.sHttListener.get() == mNetListener)
            EmotManager.sHttListener = null;
        super.onDetachedFromWindow();
    }

    /**
     * Created once and reused, so every rebuilt pack adapter gets the same listener.
     */
    private EmotPackAdapter.OnItemClickListener getItemClickListener()
    {
        if (mItemClickListener == null)
        {
            mItemClickListener = new EmotPackAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(View view, int position)
                {
                    // Moves the pager to the page that getItemIndexOfSub returns for the tapped
                    // pack.
                    mPageIndicator.setCurrentItem(mPageAdapter.getItemIndexOfSub(position));
                    reportPackClick(position);
                }
            };
        }
        return mItemClickListener;
    }

    /**
     * Created once, so the reference held by EmotManager and mNetListener stay the same object.
     */
    private EmotManager.EmotUpdateListener getNetListener()
    {
        if (mNetListener == null)
        {
            mNetListener = new EmotManager.EmotUpdateListener()
            {
                @Override
                public void update(boolean isChange)
                {
                    // Rebuilds the panel only when the data changed.
                    if (isChange)
                        updateData();

                    // Touches the error view only while it is showing. Changed data switches to
                    // the emoji panel; otherwise the spinner is replaced by the retry layout.
                    if (mErrorView.getVisibility() == View.VISIBLE)
                    {
                        if (isChange)
                            showEmot();
                        else
                        {
                            mLoadingProgress.stopProgressAnim();
                            mLoadingProgress.setVisibility(View.INVISIBLE);
                            mErrorLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void updateAfterFee(int id)
                {
                    // Either adapter may not exist yet if no panel has been shown; null checks
                    // skip it then.
                    if (mPackAdapter != null)
                        mPackAdapter.updateItemAfterFee(id);
                    if (mPageAdapter != null)
                        mPageAdapter.updateItemAsset();
                }

                @Override
                public void updateAsset(List<EmotPackInfo> packInfos)
                {
                    if (mPackAdapter != null)
                        mPackAdapter.updateItemAsset(packInfos);
                    if (mPageAdapter != null)
                        mPageAdapter.updateItemAsset();
                }
            };
        }
        return mNetListener;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.error_layout:
            {
                // Util.inQuickClick filters out rapid repeat taps, so a burst of taps does not
                // start several loads.
                if (!Util.inQuickClick())
                {
                    mLoadingProgress.setVisibility(View.VISIBLE);
                    mLoadingProgress.startProgressAnim();
                    mErrorLayout.setVisibility(View.INVISIBLE);
                    // The spinner stays up until EmotManager reports back through the registered
                    // listener's update.
                    EmotManager.initEmot();
                }
            }
            break;
            case R.id.zyeditor_emot_del:
            {
                deleteEmot();
            }
            break;
        }
    }

    private void deleteEmot()
    {
        // Does nothing when this view is not inside a ZyEditorView.
        ZyEditorView view = getEditorView();
        if (view != null)
        {
            view.delEmot();
        }
    }

    private boolean isMultiWindow()
    {
        boolean ret = false;
        ZyEditorView view = getEditorView();
        if (view != null)
        {
            ret = view.isInMultiWindowMode();
        }
        return ret;
    }

    /**
     * True in any multi-window mode. Otherwise it needs the editor to be in full-screen mode and
     * the device to be in landscape.
     */
    private boolean isFullScreenLandscape()
    {
        boolean ret = isMultiWindow();
        if (!ret)
        {
            ZyEditorView view = getEditorView();
            if (view != null)
            {
                ret = (view.isModeFullScreen() && ZyEditorHelper.isLandscape());
            }
        }
        return ret;
    }

    /**
     * Walks up the parents and stops at the first ZyEditorView. It returns null when there is
     * none, and then the callers skip their work or return false.
     */
    private ZyEditorView getEditorView()
    {
        ZyEditorView editorView = null;
        ViewParent viewParent = this.getParent();
        while (viewParent != null)
        {
            if (viewParent instanceof ZyEditorView)
            {
                editorView = (ZyEditorView) viewParent;
                break;
            }
            else
                viewParent = viewParent.getParent();
        }
        return editorView;
    }

    /**
     * Compares the raw pointer position with the child's bounds, taken from its location in the
     * window. The comparisons are strict, so a touch exactly on an edge counts as outside.
     */
    private boolean isTouchInside(MotionEvent ev, View child){
        boolean isInner = false;
        if (ev != null){
            int[] location = new int[2];
            child.getLocationInWindow(location);
            int startX = location[0];
            int endX = startX + child.getWidth();
            int startY = location[1];
            int endY = startY + child.getHeight();
            if (ev.getRawX() > startX && ev.getRawX() < endX && ev.getRawY() > startY && ev.getRawY() < endY){
                isInner = true;
            }
        }
        return isInner;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Maps the page to its pack so the strip follows swipes.
        int packIndex = mPageAdapter.getPackIndex(position);
        boolean isNeedScroll = mPackAdapter.setSelectedItem(packIndex);
        // Runs only when the pack changes, so swiping between pages of the same pack neither
        // reports nor scrolls.
        if (isNeedScroll)
        {
            reportPackClick(packIndex);

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mPackList.getLayoutManager();
            // Scrolls when the pack is at or beyond either visible edge, so a half-hidden edge row
            // is brought fully into view. Example: with rows 2 to 6 visible, pack 6 scrolls and
            // pack 4 does not.
            if (packIndex <= linearLayoutManager.findFirstVisibleItemPosition() ||
                    packIndex >= linearLayoutManager.findLastVisibleItemPosition())
            {
                mPackList.scrollToPosition(packIndex);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    private void reportPackClick(int position)
    {
        // Skips positions past the end of the list and views that are not inside an editor.
        if (mPackAdapter != null && mPackAdapter.getDataSource() != null && mPackAdapter.getDataSource().size() > position)
        {
            ZyEditorView view = getEditorView();
            if (view != null)
            {
                EmotPackInfo packInfo = mPackAdapter.getDataSource().get(position);
                ShareEditListener.clickEmotPack(mEntrance, view.isIdeaInBook(), packInfo);
            }
        }
    }

}

package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.ui.view.widget.FloatView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.base.ThemeFragment;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowControl;

/**
 * Base of the app's fragments. They are stacked by a {@link CoverFragmentManager} (or driven by
 * hand by a pager) rather than by the support FragmentManager, so the life cycle is passed on to
 * the presenter here, and back keys, results and messages come through this class.
 */
public class BaseFragment<P extends FragmentPresenter> extends ThemeFragment implements Handler.Callback {

    protected P mPresenter;
    protected ZYToolbar mToolbar;
    protected HandlerMessageHelper mHelper;
    protected ListDialogHelper mListDialogHelper;
    /** The windows of the activity, which the fragment's menus and panels are shown with. */
    protected WindowControl mControl;
    /** The reply bar that the page's web content opens over the fragment, once it was asked for. */
    public ZyEditorView mEditorView;
    /** Vertical offset of a floating view, set by the pager that holds this page. */
    public int mFloatOffset;
    /** The view floating over the page, which the store keeps in place while its header moves. */
    public FloatView mFloatView;

    private Handler mHandler;
    private CoverFragmentManager mCoverFragmentManager;
    private BaseFragment mParentCallback;
    private boolean mIsShowing;
    private boolean mIsStoped;

    /** Request code this fragment was started with, and the result it hands back on finish. */
    int mRequestCode = -1;
    int mResultCode;
    Intent mResultData;

    public int getRequestCode() {
        return mRequestCode;
    }

    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    public void setCoverFragmentManager(CoverFragmentManager manager) {
        mCoverFragmentManager = manager;
    }

    /**
     * The manager that stacks this fragment; a page inside another fragment uses its parent's, and
     * a fragment of an activity falls back to the activity's.
     */
    public CoverFragmentManager getCoverFragmentManager() {
        if (mCoverFragmentManager != null) {
            return mCoverFragmentManager;
        }
        if (mParentCallback != null) {
            return mParentCallback.getCoverFragmentManager();
        }
        Activity activity = getActivity();
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).getCoverFragmentManager();
        }
        return null;
    }

    /** The fragment that holds this one as a page. */
    public void setParentCallbak(BaseFragment parent) {
        mParentCallback = parent;
    }

    /** Puts another fragment in the place of a page; a parent that holds pages does the work. */
    public void replaceFragment(BaseFragment from, BaseFragment to) {
        if (mParentCallback != null) {
            mParentCallback.replaceFragment(from, to);
        }
    }

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper(), this);
        }
        return mHandler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (mPresenter != null && mPresenter.handleMessage(msg)) {
            return true;
        }
        if (mHelper != null && mHelper.handleMessage(msg)) {
            return true;
        }
        // What the fragment doesn't handle goes on to its activity.
        Activity activity = getActivity();
        return activity instanceof ActivityBase && ((ActivityBase) activity).handleMessage(msg);
    }

    /**
     * A helper that handles the messages of web pages and shared actions for this fragment; none by
     * default.
     */
    protected HandlerMessageHelper onCreateHandlerMessager() {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActivityBase) {
            mControl = ((ActivityBase) activity).getWindowControl();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Made once the view is there: a page's helper works on the page's web view.
        mHelper = onCreateHandlerMessager();
        if (isUseToolbar()) {
            View toolbar = view.findViewById(R.id.titlebar_stub);
            if (toolbar instanceof ZYToolbar) {
                initToolbar(toolbar);
            }
        }
        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }
    }

    /** Restores the views' state that a {@link FragmentClient} kept for a page built again. */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        View view = getView();
        SparseArray<Parcelable> viewState = savedInstanceState == null ? null
                : savedInstanceState.<Parcelable>getSparseParcelableArray(FragmentClient.KEY_VIEW_STATE);
        if (view != null && viewState != null) {
            if (view instanceof WrapNoSaveStateFrameLayout && ((ViewGroup) view).getChildCount() > 0) {
                view = ((ViewGroup) view).getChildAt(0);
            }
            view.restoreHierarchyState(viewState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsShowing = true;
        mIsStoped = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getInputMode() != 0 && getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(getInputMode());
        }
        if (mHelper != null) {
            mHelper.onResume();
        }
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHelper != null) {
            mHelper.onPause();
        }
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsShowing = false;
        mIsStoped = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }

    /** Between onStart and onStop. */
    public boolean isShowing() {
        return mIsShowing;
    }

    public boolean isStoped() {
        return mIsStoped;
    }

    // ---------------------------------------------------------------- toolbar

    /** Whether the layout's toolbar (id {@code titlebar_stub}) is set up as this fragment's. */
    protected boolean isUseToolbar() {
        return true;
    }

    protected void initToolbar(View toolbar) {
        mToolbar = (ZYToolbar) toolbar;
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onToolMenuItemClick(item);
            }
        });
        assembleToolbar();
    }

    /** Fills the toolbar: title, menu, custom views. */
    public void assembleToolbar() {
    }

    /** The toolbar's back button closes the fragment. */
    public void onNavigationClick(View view) {
        finish();
    }

    public boolean onToolMenuItemClick(MenuItem item) {
        return false;
    }

    // ---------------------------------------------------------------- window

    /** Whether the content reaches under a translucent status bar. */
    public boolean getIsImmersive() {
        Activity activity = getActivity();
        return activity instanceof ActivityBase && ((ActivityBase) activity).isTransparentStatusBarAble();
    }

    public boolean isTranslucentStatus() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public boolean needsetFitsSystemWindows() {
        return true;
    }

    public boolean hasWebView() {
        return false;
    }

    /** Whether a pager may destroy this page when it leaves the screen. */
    public boolean canRecyle() {
        return true;
    }

    /** Whether the fragment may be closed with a swipe. */
    protected boolean enableGesture() {
        return true;
    }

    /** Animation resource for opening (enter) or closing the fragment; 0 for the default one. */
    protected int onCreateAnimation(boolean enter) {
        return 0;
    }

    private boolean mAnimating;

    /** The page's enter animation starts (true) or ends (false). */
    public void onAnimation(boolean isStart) {
    }

    /** Whether the page's enter animation is running. */
    public boolean isAnimating() {
        return mAnimating;
    }

    void setAnimating(boolean animating) {
        mAnimating = animating;
        onAnimation(animating);
    }

    public View findViewById(int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }

    // ---------------------------------------------------------------- events

    /** The back key; true when the fragment consumed it. */
    public boolean onBackPress() {
        return false;
    }

    /** The menu key; true when the fragment consumed it. */
    public boolean onMenuOpened() {
        return false;
    }

    public void onSmoothScrollToTop() {
    }

    /** Called after the night mode was switched. */
    public void onNightChanged() {
    }

    public void refreshView() {
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /** Names the page (e.g. a web page's address); null when it has no name of its own. */
    protected String getKey() {
        return null;
    }

    /** The soft input mode the window takes while this page is shown; 0 leaves it as it is. */
    public int getInputMode() {
        return 0;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    // ---------------------------------------------------------------- results

    /**
     * The result that the fragment started with a request code gets back when this one finishes;
     * a root page's result is its activity's.
     */
    public void setResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
        CoverFragmentManager manager = getCoverFragmentManager();
        if (manager != null && manager.indexOfFragment(this) == 0 && getActivity() != null) {
            getActivity().setResult(resultCode, data);
        }
    }

    /** Started through the activity, which hands the result back to this fragment. */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Activity activity = getActivity();
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).startActivityForResult(this, intent, requestCode, options);
        } else {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    /** The result of a fragment that this one started with a request code. */
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    /** Closes the fragment with its animation; without a fragment stack it closes its activity. */
    public void finish() {
        CoverFragmentManager manager = getCoverFragmentManager();
        if (manager != null) {
            manager.finishFragmentWithAnimation(this);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void finishWithoutAnimation() {
        CoverFragmentManager manager = getCoverFragmentManager();
        if (manager != null) {
            manager.finishFragment(this);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    /** The activity's progress dialog; cancelling it tells the listener, with the tag. */
    public void showProgressDialog(String msg, APP.ProgressDialogListener listener, Object tag) {
        Activity activity = getActivity();
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).setDialogListener(listener, tag);
            ((ActivityBase) activity).showProgressDialog(msg);
        }
    }

    public void hideProgressDialog() {
        Activity activity = getActivity();
        if (activity instanceof ActivityBase) {
            ((ActivityBase) activity).hideProgressDialog();
        }
    }
}

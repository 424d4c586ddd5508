/*
 * Manages a stack of fragments whose views are added straight into a container, without support
 * FragmentManager transactions. The constructor subscribes to the activity's lifecycle.
 * onActivityEvent mirrors the activity's started and resumed state in two flags, which push,
 * remove and replaceFragment check so that a fragment gets onStart or onResume only when the
 * activity is in that state. push and replaceFragment build fragments through create, which sets
 * the host and view fields by reflection before running the creation callbacks. remove and
 * replaceFragment tear fragments down through stop and destroy. Slide animations set a shared flag
 * that isCoverViewShow reports.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentHostCallback;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.ui.ActivityBase;

import java.lang.reflect.Field;
import java.util.ArrayList;

import statusbar.StatusBarHelper;

/**
 * The stack of fragments of one activity. The first fragment is its root page; each further one
 * covers the whole window until it is finished. Fragments are driven by hand, not by the support
 * FragmentManager: only the top one is started and resumed, following the activity, and a
 * fragment started for a result hands it to the one beneath when it finishes.
 */
public class CoverFragmentManager {

    /** How many fragments the stack may hold before web pages stop opening new layers */
    private static final int MAX_LAYER = 10;
    /**
     * Milliseconds for both the slide in of push and the slide out of remove.
     */
    private static final long ANIM_DURATION = 250;

    private final ActivityBase mActivity;
    /**
     * Ordered bottom to top: index 0 is the root page, and the last element is the only fragment
     * that gets started and resumed. Covered views are set GONE.
     */
    private final ArrayList<BaseFragment> mFragments = new ArrayList<>();
    /**
     * Set by startFragment(fragment, container); coverContainer falls back to it when the activity
     * has no android.R.id.content view.
     */
    private ViewGroup mRootContainer;
    /**
     * Set only by onActivityEvent. A fragment pushed while the activity is stopped is created but
     * gets onStart only when ON_START arrives.
     */
    private boolean mStarted;
    private boolean mResumed;
    /**
     * True while a slide runs; the animation's end action clears it.
     */
    private boolean mAnimating;

    public CoverFragmentManager(ActivityBase activity) {
        mActivity = activity;
        // Every lifecycle event of the activity is routed to onActivityEvent, which is how the top
        // fragment follows the activity.
        activity.getLifecycle().addObserver(new GenericLifecycleObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                onActivityEvent(event);
            }
        });
    }

    public Context getContext() {
        return mActivity;
    }

    // ---------------------------------------------------------------- start

    public void startFragment(BaseFragment fragment) {
        startFragment(fragment, (Bundle) null);
    }

    public void startFragment(BaseFragment fragment, Bundle arguments) {
        if (arguments != null) {
            fragment.setArguments(arguments);
        }
        // The first fragment never animates because nothing lies beneath it; later ones slide in
        // from the right.
        push(fragment, coverContainer(), mFragments.size() > 0);
    }

    /**
     * Starts the fragment in the given container, which becomes the root page's container.
     */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        mRootContainer = container;
        push(fragment, container, false);
    }

    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        // When this fragment finishes, remove passes its result to the fragment directly below,
        // provided the code is not -1.
        fragment.mRequestCode = requestCode;
        startFragment(fragment);
    }

    /** A fragment of a plugin, started like any other */
    public void startDyncFragmentForResult(BaseFragment fragment, int requestCode) {
        startDyncFragmentForResult(true, fragment, requestCode);
    }

    public void startDyncFragmentForResult(boolean useAnim, BaseFragment fragment, int requestCode) {
        fragment.mRequestCode = requestCode;
        // Animates only when useAnim is true and a fragment is already on the stack.
        push(fragment, coverContainer(), useAnim && mFragments.size() > 0);
    }

    private ViewGroup coverContainer() {
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        return content != null ? content : mRootContainer;
    }

    private void push(BaseFragment fragment, ViewGroup container, boolean animate) {
        // Read before the add, so it is the previous top, or null when the stack is empty.
        final BaseFragment below = getTopFragment();
        View view = create(fragment, container);
        mFragments.add(fragment);
        // create wraps only parentless views, so a view that onCreateView returned already inside
        // a parent is neither wrapped nor added a second time.
        if (view.getParent() == null) {
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The previous top is paused and stopped before the new one starts, so at most one
        // fragment is resumed at a time.
        if (below != null) {
            stop(below);
        }
        if (mStarted) {
            fragment.onStart();
        }
        if (mResumed) {
            fragment.onResume();
        }
        if (below != null) {
            final View belowView = below.getView();
            if (animate) {
                mAnimating = true;
                fragment.setAnimating(true);
                // The view starts one container width to the right and slides to 0; the fragment
                // below stays visible underneath until the slide ends.
                view.setTranslationX(container.getWidth());
                final BaseFragment entering = fragment;
                view.animate().translationX(0).setDuration(ANIM_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mAnimating = false;
                        entering.setAnimating(false);
                        // If the new fragment was finished during the slide, below is the top
                        // again and must stay visible; otherwise it is hidden.
                        if (getTopFragment() != below) {
                            hide(belowView);
                        }
                    }
                }).start();
            } else {
                hide(belowView);
            }
        }
    }

    private static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches the fragment to the activity and builds its view, as the support library would.
     */
    private View create(BaseFragment fragment, ViewGroup container) {
        fragment.setCoverFragmentManager(this);
        // The support Fragment keeps its host in a private field, so it is set by reflection. This
        // must happen before onAttach and getLayoutInflater, which read the host; the callback
        // reports the activity as host.
        setField(fragment, "mHost", new FragmentHostCallback(mActivity, new Handler(Looper.getMainLooper()), 0) {
            @Override
            public Object onGetHost() {
                return mActivity;
            }
        });
        fragment.onAttach(mActivity);
        // Callbacks follow the support library's creation order with no saved state: attach,
        // create, create view, view created, activity created.
        fragment.onCreate(null);
        View view = fragment.onCreateView(fragment.getLayoutInflater(), container, null);
        if (view == null) {
            // A fragment without a view still gets an empty placeholder, so push, hide and remove
            // always have a view to work on.
            view = new View(mActivity);
        }
        if (view.getParent() == null) {
            // The frame keeps the page's view state out of the activity's saved hierarchy.
            view = WrapNoSaveStateFrameLayout.wrap(view);
        }
        // getView reads this field, and the hiding in push, remove and replaceFragment all depend
        // on it.
        setField(fragment, "mView", view);
        fragment.onViewCreated(view, null);
        fragment.onActivityCreated(null);
        return view;
    }

    // ---------------------------------------------------------------- finish

    public void finishFragment(BaseFragment fragment) {
        remove(fragment, false);
    }

    public void finishFragmentWithAnimation(BaseFragment fragment) {
        remove(fragment, true);
    }

    private void remove(final BaseFragment fragment, boolean animate) {
        int index = mFragments.indexOf(fragment);
        // An unknown or already finished fragment is ignored, so a second finish call does
        // nothing.
        if (index < 0) {
            return;
        }
        // The root page closes with its activity.
        if (mFragments.size() == 1) {
            // The root fragment stays in the list and is destroyed with the rest on ON_DESTROY.
            mActivity.finish();
            return;
        }
        // Only a top fragment can be running. A fragment finished from lower down was already
        // stopped when it was covered, so it is destroyed without stop, and the top keeps running.
        boolean wasTop = index == mFragments.size() - 1;
        mFragments.remove(index);
        if (wasTop) {
            stop(fragment);
        }
        destroy(fragment);
        final View view = fragment.getView();
        BaseFragment top = getTopFragment();
        if (wasTop) {
            // With the finished fragment gone from the list, top is the one that was beneath it;
            // it is shown again and started and resumed if the activity is.
            View topView = top.getView();
            if (topView != null) {
                topView.setVisibility(View.VISIBLE);
            }
            if (mStarted) {
                top.onStart();
            }
            if (mResumed) {
                top.onResume();
            }
        }
        // The result goes to the fragment below, which started this one, on top or not.
        if (fragment.mRequestCode != -1) {
            // Example: in the stack [A, B, C], C was started with code 5 and finishes from index
            // 2, so B at index 1 receives onFragmentResult(5, ...). index is at least 1 here
            // because the single-fragment case returned earlier.
            mFragments.get(index - 1).onFragmentResult(fragment.mRequestCode, fragment.mResultCode, fragment.mResultData);
        }
        if (view != null && view.getParent() != null) {
            // Only a top fragment slides out; a covered one is detached at once.
            if (animate && wasTop) {
                mAnimating = true;
                // The view slides right by its own width and is detached in the end action,
                // covering the already resumed page beneath until then.
                view.animate().translationX(view.getWidth()).setDuration(ANIM_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mAnimating = false;
                        removeView(view);
                    }
                }).start();
            } else {
                removeView(view);
            }
        }
    }

    private static void removeView(View view) {
        // A view with no parent is left alone.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Finishes every fragment above the root page.
     */
    public void clearTop() {
        // Removes from the top down. Each step resumes the next fragment and delivers any result
        // before that fragment is removed in turn; the root stays.
        while (mFragments.size() > 1) {
            remove(mFragments.get(mFragments.size() - 1), false);
        }
    }

    /**
     * Puts another fragment in the place of one in the stack; the new one inherits its place and
     * its request code is its own.
     */
    public void replaceFragment(BaseFragment origin, BaseFragment replacement) {
        int index = mFragments.indexOf(origin);
        if (index < 0) {
            return;
        }
        boolean isTop = index == mFragments.size() - 1;
        View originView = origin.getView();
        // The replacement goes into the container that holds the origin's view, or into the cover
        // container when that view is not attached.
        ViewGroup container = originView != null && originView.getParent() instanceof ViewGroup
                ? (ViewGroup) originView.getParent() : coverContainer();
        if (isTop) {
            // Only a top fragment is stopped, since covered fragments were stopped already.
            stop(origin);
        }
        destroy(origin);
        View view = create(replacement, container);
        mFragments.set(index, replacement);
        if (view.getParent() == null) {
            // The new view is inserted at the origin view's child index before the origin is
            // removed, so it keeps the same z-order; -1 appends it.
            int at = originView == null ? -1 : container.indexOfChild(originView);
            container.addView(view, at, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (originView != null) {
            removeView(originView);
        }
        if (isTop) {
            if (mStarted) {
                replacement.onStart();
            }
            if (mResumed) {
                replacement.onResume();
            }
        } else {
            // A replacement below the top is created but kept hidden and not started, like any
            // covered fragment.
            hide(view);
        }
    }

    // ---------------------------------------------------------------- queries

    public BaseFragment getTopFragment() {
        // The stack is empty only before the first start or after ON_DESTROY, because remove never
        // takes out the last fragment.
        return mFragments.isEmpty() ? null : mFragments.get(mFragments.size() - 1);
    }

    public int getFragmentCount() {
        return mFragments.size();
    }

    public BaseFragment getFragmentByIndex(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < mFragments.size() ? mFragments.get(index) : null;
    }

    /** The fragment lastIndex places below the top one; 0 is the top */
    public BaseFragment getFragmentByLastIndex(int lastIndex) {
        // Example: with 3 fragments, lastIndex 0 maps to index 2 and lastIndex 1 to index 1; a
        // lastIndex past the bottom gives null.
        return getFragmentByIndex(mFragments.size() - 1 - lastIndex);
    }

    public int indexOfFragment(BaseFragment fragment) {
        return mFragments.indexOf(fragment);
    }

    /** Whether a fragment is sliding in or out at the moment */
    public boolean isCoverViewShow() {
        return mAnimating;
    }

    public boolean isEnableAddLayer() {
        // With MAX_LAYER at 10, true while at most 9 fragments are stacked.
        return mFragments.size() < MAX_LAYER;
    }

    // ---------------------------------------------------------------- window

    /**
     * The top fragment gets the back key first; otherwise a cover fragment is closed. False when
     * only the root page is left.
     */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPress()) {
            return true;
        }
        if (mFragments.size() > 1) {
            finishFragmentWithAnimation(top);
            return true;
        }
        return false;
    }

    /** The menu key, handed to the top fragment; true when it consumed it. */
    public boolean onMenuOpened() {
        BaseFragment top = getTopFragment();
        return top != null && top.onMenuOpened();
    }

    public void setGuestEnable(boolean enable) {
        // Both gesture setters pass the flag to the same activity method.
        mActivity.setGuestureEnable(enable);
    }

    public void setGuestureEnable(boolean enable) {
        mActivity.setGuestureEnable(enable);
    }

    public void setStatusBarMode(boolean darkIcons) {
        StatusBarHelper.setStatusBarMode(mActivity, darkIcons);
    }

    // ---------------------------------------------------------------- life cycle

    private void onActivityEvent(Lifecycle.Event event) {
        // Only the top fragment follows the activity; covered fragments stay stopped.
        BaseFragment top = getTopFragment();
        switch (event) {
            case ON_START:
                // The flag is updated together with the callback, so fragments pushed later see
                // the current state.
                mStarted = true;
                if (top != null) {
                    top.onStart();
                }
                break;
            case ON_RESUME:
                mResumed = true;
                if (top != null) {
                    top.onResume();
                }
                break;
            case ON_PAUSE:
                mResumed = false;
                if (top != null) {
                    top.onPause();
                }
                break;
            case ON_STOP:
                mStarted = false;
                if (top != null) {
                    top.onStop();
                }
                break;
            case ON_DESTROY:
                // Destroys from the top down and then empties the list, so every remaining
                // fragment, the root included, is torn down once.
                for (int i = mFragments.size() - 1; i >= 0; i--) {
                    destroy(mFragments.get(i));
                }
                mFragments.clear();
                break;
            default:
                break;
        }
    }

    private void stop(BaseFragment fragment) {
        // Each step runs only if its matching start step ran, which keeps the callbacks paired.
        if (mResumed) {
            fragment.onPause();
        }
        if (mStarted) {
            fragment.onStop();
        }
    }

    private static void destroy(BaseFragment fragment) {
        // Teardown runs in the reverse order of create: view, then fragment, then detach.
        fragment.onDestroyView();
        fragment.onDestroy();
        fragment.onDetach();
    }

    private static void setField(Object target, String name, Object value) {
        // Walks up the superclass chain because the field is declared in the support Fragment
        // class, not in its subclasses. A name that no class declares is skipped without error.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

/*
 * Builds AppCompat alert dialogs whose whole content is a caller's view, and sends their key
 * events and item clicks to listeners. newDialog hands out a Builder that collects settings. Its
 * create() makes the dialog, wraps the content in a frame when no root view was given, hooks up
 * marked adapter views and sets the window attributes. onCreate then puts the view in place when
 * the dialog is first created. The static weak set filled by setTagOnZYItemClick is shared by
 * every dialog, so a view must be marked before create() walks the view tree.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A dialog put together by {@link #newDialog(Activity)}: its view, where the window sits, its size,
 * animation and dimming. Key events go to its {@link OnZYKeyListener} first, and list or grid
 * views marked with {@link #setTagOnZYItemClick(AdapterView)} report their item clicks to its
 * {@link OnZYItemClickListener}. It is an AppCompat alert dialog whose whole content is the given
 * view, so a theme given to it derives from an AppCompat dialog theme.
 */
public class ZYDialog extends AlertDialog {

    /** Adapter views inside a dialog's content whose item clicks go to the dialog's listener. */
    private static final Set<AdapterView<?>> sItemClickViews =
            Collections.newSetFromMap(new WeakHashMap<AdapterView<?>, Boolean>());

    private OnZYKeyListener mKeyListener;
    /**
     * Read at click time by the listeners that bindItemClicks installs, not captured when they are
     * made.
     */
    private OnZYItemClickListener mItemClickListener;
    /**
     * Set by create() before the dialog is shown; onCreate puts it in place of the alert layout.
     */
    private View mContentView;

    /**
     * Protected, so code outside this package and its subclasses goes through newDialog. A theme
     * of 0 falls back to the activity's default alert dialog theme.
     */
    protected ZYDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alert layout that AlertDialog installs gives way to the dialog's own view.
        if (mContentView != null) {
            setContentView(mContentView);
        }
    }

    public static Builder newDialog(Activity activity) {
        return new Builder(activity);
    }

    /**
     * Marks an adapter view so that the dialog it is shown in receives its item clicks.
     */
    public static void setTagOnZYItemClick(AdapterView<?> view) {
        // A null view is ignored. The set holds views weakly, so marking a view does not keep a
        // discarded list alive.
        if (view != null) {
            sItemClickViews.add(view);
        }
    }

    /**
     * Walks the content depth first. A marked adapter view gets a listener that forwards to this
     * dialog's item-click listener, and its children are not searched. Any other view group, an
     * unmarked adapter view included, has its children searched. Only views already in the tree
     * when create() runs are reached; views added later stay unbound.
     */
    private void bindItemClicks(View view) {
        if (view instanceof AdapterView && sItemClickViews.contains(view)) {
            ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onItemClick(ZYDialog.this, parent, v, position, id);
                    }
                }
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindItemClicks(group.getChildAt(i));
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener sees both the down and the up event of each key. Returning true, for back
        // say, skips all default handling, so the dialog is then not cancelled by that key.
        if (mKeyListener != null && mKeyListener.onKeyCallback(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Defaults: a centred window as wide as its parent and as tall as its content, cancelable and
     * cancelled by an outside touch, with dimming left to the theme. Each setter returns the
     * builder for chaining.
     */
    public static class Builder {
        private final Activity mActivity;
        private int mTheme;
        private int mAnimationId;
        private int mGravity = Gravity.CENTER;
        private int mWindowFormat;
        private boolean mTransparent;
        /**
         * A negative value, as here, means the theme's dim is left as it is; see create().
         */
        private float mDimAmount = -1;
        private int mWindowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        /**
         * Height of the view given to setContent inside the frame; unused when a root view is
         * given.
         */
        private int mContentHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mOffsetX;
        private int mOffsetY;
        private int mBackgroundResource;
        private View mRootView;
        private View mContent;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;
        private OnZYKeyListener mKeyListener;
        private OnZYItemClickListener mItemClickListener;
        private DialogInterface.OnDismissListener mDismissListener;

        /**
         * Package-private; callers outside the package get a builder from ZYDialog.newDialog.
         */
        Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setTheme(int theme) {
            mTheme = theme;
            return this;
        }

        /** A window animation style. */
        public Builder setAnimationId(int animationId) {
            mAnimationId = animationId;
            return this;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        /** A {@link android.graphics.PixelFormat} for the window. */
        public Builder setWindowFormat(int format) {
            mWindowFormat = format;
            return this;
        }

        /** A transparent window background, so that only the dialog's own view shows. */
        public Builder setTransparent(boolean transparent) {
            mTransparent = transparent;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            mDimAmount = dimAmount;
            return this;
        }

        public Builder setWindowWidth(int width) {
            mWindowWidth = width;
            return this;
        }

        public Builder setContentHeight(int height) {
            mContentHeight = height;
            return this;
        }

        public Builder setOffsetX(int offsetX) {
            mOffsetX = offsetX;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            mOffsetY = offsetY;
            return this;
        }

        public Builder setBackgroundResource(int resId) {
            mBackgroundResource = resId;
            return this;
        }

        /** The view that is the dialog's whole content, as it is. */
        public Builder setRootView(View rootView) {
            mRootView = rootView;
            return this;
        }

        /** A view that is put in the dialog's frame, which carries the background and height. */
        public Builder setContent(View content) {
            mContent = content;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return this;
        }

        public Builder setOnZYKeyCallbackListener(OnZYKeyListener listener) {
            mKeyListener = listener;
            return this;
        }

        public Builder setOnZYItemClickListener(OnZYItemClickListener listener) {
            mItemClickListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mDismissListener = listener;
            return this;
        }

        public ZYDialog create() {
            ZYDialog dialog = new ZYDialog(mActivity, mTheme);
            dialog.mKeyListener = mKeyListener;
            dialog.mItemClickListener = mItemClickListener;

            // With no root view, a frame is built to hold the content. The background resource and
            // the content height apply only in this case.
            View view = mRootView;
            if (view == null) {
                FrameLayout frame = new FrameLayout(mActivity);
                if (mBackgroundResource != 0) {
                    frame.setBackgroundResource(mBackgroundResource);
                }
                if (mContent != null) {
                    // A view can have only one parent, and addView throws if it already has one.
                    // The content is therefore detached first, for example from a dialog built
                    // earlier from the same view. A root view is detached in the same way.
                    if (mContent.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mContent.getParent()).removeView(mContent);
                    }
                    frame.addView(mContent, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, mContentHeight));
                }
                view = frame;
            } else if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            dialog.mContentView = view;
            dialog.bindItemClicks(view);

            Window window = dialog.getWindow();
            if (window != null) {
                // In the frame case the window background is always transparent, so only the
                // frame's own background, if any, shows. A root view keeps the theme's background
                // unless transparency was asked for.
                if (mTransparent || mRootView == null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // A format of 0 keeps the window's own format, and an animation id of 0 keeps the
                // theme's animation.
                if (mWindowFormat != 0) {
                    window.setFormat(mWindowFormat);
                }
                if (mAnimationId != 0) {
                    window.setWindowAnimations(mAnimationId);
                }
                // The height is always wrap content. x and y are offsets from the edge that
                // gravity picks: with BOTTOM gravity and an offsetY of 20, the window sits 20px
                // above the bottom.
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = mGravity;
                params.width = mWindowWidth;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.x = mOffsetX;
                params.y = mOffsetY;
                // Take a value of 0.6: it sets that amount and turns dimming on. A value of 0
                // clears the dim flag, so nothing behind the dialog is darkened.
                if (mDimAmount >= 0) {
                    params.dimAmount = mDimAmount;
                    if (mDimAmount == 0) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                }
                // Writes the changed attributes back so that the window applies them.
                window.setAttributes(params);
            }
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCanceledOnTouchOutside);
            if (mDismissListener != null) {
                dialog.setOnDismissListener(mDismissListener);
            }
            return dialog;
        }
    }
}

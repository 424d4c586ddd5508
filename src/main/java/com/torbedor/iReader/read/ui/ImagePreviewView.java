package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

/**
 * A picture of the page shown on its own, over the reader, to zoom and drag; a tap or the back key
 * closes it. The picture is the image file the engine names, or else the part of the page it
 * stands in.
 */
public class ImagePreviewView {

    private final Activity mActivity;
    private final ViewGroup mContainer;
    private final Rect mRect;
    private final PinchImageView.onImageViewStateChangeListener mListener;
    private FrameLayout mRoot;
    private PinchImageView mImage;
    private boolean mIsMutilPoint;

    public ImagePreviewView(Activity activity, ViewGroup container, Rect rect,
                            PinchImageView.onImageViewStateChangeListener listener) {
        mActivity = activity;
        mContainer = container;
        mRect = rect;
        mListener = listener;
    }

    /** Shows the image at path (or the page's picture under the rect); dragging starts it zoomed. */
    public void showImage(LayoutCore core, String path, String title, boolean dragging, boolean share) {
        Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null && core != null && core.getFontBitmap() != null) {
            Bitmap page = core.getFontBitmap();
            Rect r = new Rect(mRect);
            if (r.intersect(0, 0, page.getWidth(), page.getHeight())) {
                bitmap = Bitmap.createBitmap(page, r.left, r.top, r.width(), r.height());
            }
        }
        if (bitmap == null || mContainer == null) {
            return;
        }
        mRoot = new FrameLayout(mActivity);
        mRoot.setBackgroundColor(0xFF000000);
        mImage = new PinchImageView(mActivity);
        mImage.setImageBitmap(bitmap);
        mImage.setContentDescription(title);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mRoot.addView(mImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mContainer.addView(mRoot, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mIsMutilPoint = dragging;
        if (mListener != null) {
            mListener.onImageViewShow();
        }
    }

    public boolean isShow() {
        return mRoot != null && mRoot.getParent() != null;
    }

    public void dismiss() {
        if (!isShow()) {
            return;
        }
        ((ViewGroup) mRoot.getParent()).removeView(mRoot);
        mRoot = null;
        if (mListener != null) {
            mListener.onImageViewDismiss();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isShow()) {
            dismiss();
            return true;
        }
        return false;
    }

    /** Touches the reader hands on, e.g. a pinch that began on the page. */
    public boolean onTouch(View v, MotionEvent event) {
        return mImage != null && isShow() && mImage.onTouchEvent(event);
    }

    /** Whether a two-finger gesture on the page goes to the picture. */
    public boolean getIsMutilPoint() {
        return mIsMutilPoint;
    }

    public void setIsMutilPoint(boolean mutilPoint) {
        mIsMutilPoint = mutilPoint;
    }
}

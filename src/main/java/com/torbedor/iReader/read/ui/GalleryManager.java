package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

/**
 * A picture gallery of the page: the picture under the rect, to zoom and drag where it stands
 * (type 1) or over the whole screen (type 2). Touches on it go to the picture; the back key closes
 * it.
 */
public class GalleryManager {

    private final Activity mActivity;
    private final LayoutCore mCore;
    private PinchImageView mImage;
    private final Rect mRect = new Rect();

    public GalleryManager(Activity activity, LayoutCore core) {
        mActivity = activity;
        mCore = core;
    }

    /** Shows the picture in the rect; index and count are the picture's place in the page's gallery. */
    public void showGallery(Rect rect, int type, int index, int count, boolean dragging) {
        dismiss();
        Bitmap page = mCore == null ? null : mCore.getFontBitmap();
        if (rect == null || page == null) {
            return;
        }
        Rect r = new Rect(rect);
        if (!r.intersect(0, 0, page.getWidth(), page.getHeight())) {
            return;
        }
        ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        mImage = new PinchImageView(mActivity);
        mImage.setImageBitmap(Bitmap.createBitmap(page, r.left, r.top, r.width(), r.height()));
        FrameLayout.LayoutParams lp;
        if (type == 2) {
            mImage.setBackgroundColor(0xFF000000);
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mRect.set(0, 0, content.getWidth(), content.getHeight());
        } else {
            lp = new FrameLayout.LayoutParams(r.width(), r.height());
            lp.leftMargin = r.left;
            lp.topMargin = r.top;
            mRect.set(r);
        }
        content.addView(mImage, lp);
    }

    public PinchImageView getCurrPinchImageView() {
        return mImage;
    }

    /** Whether the touch lands on the gallery's picture. */
    public boolean needHandTouchEvent(MotionEvent event) {
        return mImage != null && mRect.contains((int) event.getX(), (int) event.getY());
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mImage != null && mImage.onTouchEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mImage != null) {
            dismiss();
            return true;
        }
        return false;
    }

    public void dismiss() {
        if (mImage != null && mImage.getParent() instanceof ViewGroup) {
            ((ViewGroup) mImage.getParent()).removeView(mImage);
        }
        mImage = null;
    }
}

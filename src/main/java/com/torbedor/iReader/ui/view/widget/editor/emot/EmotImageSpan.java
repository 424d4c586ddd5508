package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * An image emoticon in edited or shown text. Its source is the emoticon's save format (as
 * "生气_2_3_40_40": name, pack, emoticon id, width, height), which the text under the span holds
 * too; the picture is the emoticon's icon file, a plain colour until that file is there.
 */
public class EmotImageSpan extends DynamicDrawableSpan {

    /** Told when the emoticon's picture changes, so that the view showing it redraws. */
    public interface EmotImageSpanCallback {
        void invalidateDrawable(Drawable who);
    }

    private final String mSource;
    private final int mEmotId;
    private final int mWidth;
    private final int mHeight;
    private Drawable mDrawable;
    private boolean mLoaded;
    private EmotImageSpanCallback mCallback;

    public EmotImageSpan(String source, int emotId, int width, int height) {
        super(ALIGN_BOTTOM);
        mSource = source;
        mEmotId = emotId;
        mWidth = width;
        mHeight = height;
    }

    public String getSource() {
        return mSource;
    }

    public void setEmotImgSpanCallback(EmotImageSpanCallback callback) {
        mCallback = callback;
    }

    @Override
    public Drawable getDrawable() {
        if (!mLoaded) {
            Bitmap bitmap = BitmapFactory.decodeFile(ZyEditorHelper.getEmotIconPath(mEmotId));
            if (bitmap != null) {
                mDrawable = new BitmapDrawable(APP.getResources(), bitmap);
                mLoaded = true;
                if (mCallback != null) {
                    mCallback.invalidateDrawable(mDrawable);
                }
            } else if (mDrawable == null) {
                mDrawable = ZyEditorHelper.getEmotColorDrawable();
            }
        }
        mDrawable.setBounds(0, 0, mWidth, mHeight);
        return mDrawable;
    }
}

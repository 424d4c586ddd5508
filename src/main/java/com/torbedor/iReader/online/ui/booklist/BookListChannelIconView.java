/*
 * Shows a bundled default cover until a bitmap arrives, either at once through setBitmap or with a
 * 300 ms fade-in through setBitmapAnim; reset goes back to the default cover.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.vellelor.xincao.midu.R;

/**
 * 书单封面：载入前显示默认封面，网络载入的封面淡入
 */
public class BookListChannelIconView extends ImageView {

    private static final long FADE_MS = 300;

    public BookListChannelIconView(Context context) {
        super(context);
        reset();
    }

    public BookListChannelIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void reset() {
        // Cancels a running fade so a reused view does not keep animating an old cover.
        clearAnimation();
        setImageResource(R.drawable.booklist_channel_cover);
    }

    public void setBitmap(Bitmap bitmap) {
        clearAnimation();
        setImageBitmap(bitmap);
    }

    public void setBitmapAnim(Bitmap bitmap) {
        setImageBitmap(bitmap);
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(FADE_MS);
        startAnimation(fade);
    }
}

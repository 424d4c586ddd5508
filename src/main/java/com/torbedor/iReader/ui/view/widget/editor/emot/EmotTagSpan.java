package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * An emoticon shown as its name in brackets ("[生气]") where pictures are not shown. Its source is
 * the emoticon's save format, as for {@link EmotImageSpan}.
 */
public class EmotTagSpan extends ReplacementSpan {

    private final String mSource;
    private final String mTag;

    public EmotTagSpan(String source) {
        mSource = source;
        mTag = ZyEditorHelper.getEmotSimpleFormat(source);
    }

    public String getSource() {
        return mSource;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return (int) Math.ceil(paint.measureText(mTag));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        canvas.drawText(mTag, x, y, paint);
    }
}

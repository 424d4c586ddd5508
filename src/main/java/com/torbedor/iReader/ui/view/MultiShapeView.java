/*
 * Draws an ImageView's content clipped to a shape chosen through setShape, with an optional
 * background drawable painted first inside the same clip. onDraw saves the canvas, clips only for
 * shapes 1 and 2, paints the background and then the image, and restores the canvas.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view clipped to a shape: 1 a rounded rectangle, 2 a circle, else the plain rectangle.
 * A background drawable shows behind the image, in the same shape.
 */
public class MultiShapeView extends ImageView {

    private int shape;
    private Drawable bgDrawable;
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    public MultiShapeView(Context context) {
        this(context, null);
    }

    public MultiShapeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setShape(int shape) {
        this.shape = shape;
        invalidate();
    }

    public void setBgDrawable(Drawable drawable) {
        bgDrawable = drawable;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas state is saved so the clip applies only to this view's drawing and is undone
        // by restoreToCount.
        int save = canvas.save();
        // Any other value, including the default 0, draws without clipping.
        if (shape == 1 || shape == 2) {
            rect.set(0, 0, getWidth(), getHeight());
            clip.reset();
            if (shape == 2) {
                // On a non-square view this oval is an ellipse rather than a circle.
                clip.addOval(rect, Path.Direction.CW);
            } else {
                // The corner radius is a tenth of the shorter side, e.g. 10 px on a 200x100 view.
                float radius = Math.min(getWidth(), getHeight()) / 10f;
                clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
            }
            canvas.clipPath(clip);
        }
        if (bgDrawable != null) {
            // Bounds are reset on every draw so the background follows the view's current size.
            bgDrawable.setBounds(0, 0, getWidth(), getHeight());
            bgDrawable.draw(canvas);
        }
        // The image is drawn after the background so it sits on top of it.
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

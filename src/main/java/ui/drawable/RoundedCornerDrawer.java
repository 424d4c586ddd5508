/*
 * Draws a bitmap scaled into the current bounds with rounded corners, by painting a round rect
 * through a BitmapShader. The shader is built lazily and cleared whenever the radius or bounds
 * change, so the next onDraw rebuilds it for the new geometry.
 */
package ui.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.FloatRange;

public class RoundedCornerDrawer implements DrawCallback {
    private final RectF bounds = new RectF();
    private float cornerRadius;
    private Shader shader;

    public RoundedCornerDrawer(@FloatRange(from = 0.0) float cornerRadius) {
        setCornerRadius(cornerRadius);
    }

    public void setCornerRadius(@FloatRange(from = 0.0) float radius) {
        // Negative radii clamp to 0; setting the same radius keeps the cached shader.
        radius = Math.max(0, radius);
        if (radius != cornerRadius) {
            cornerRadius = radius;
            shader = null;
        }
    }

    @FloatRange(from = 0.0)
    public float getCornerRadius() {
        return cornerRadius;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        this.bounds.set(bounds);
        this.shader = null;
    }

    @Override
    public void onDraw(Canvas canvas, Paint paint, Bitmap internalBuffer) {
        // A zero radius needs no shader: the bitmap is drawn stretched into the bounds.
        if (Float.compare(cornerRadius, 0) == 0) {
            canvas.drawBitmap(internalBuffer, null, bounds, paint);
            return;
        }

        if (shader == null) {
            shader = new BitmapShader(internalBuffer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(bounds.left, bounds.top);
            // Scale first, then move to the bounds origin. Example: bounds 200x100 at (10,20) with
            // a 100x50 bitmap scales by 2 and shifts the result to (10,20).
            matrix.preScale(bounds.width() / internalBuffer.getWidth(), bounds.height() / internalBuffer.getHeight());
            this.shader.setLocalMatrix(matrix);
        }

        // The shader stays set on the caller's paint after this call.
        paint.setShader(shader);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
}

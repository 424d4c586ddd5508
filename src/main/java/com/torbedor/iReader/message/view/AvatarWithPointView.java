/*
 * Shows the view's image as a circle through a BitmapShader inside the padded area, optionally
 * with a stroke border and a small red dot on the upper-right of the circle, in place of the
 * normal ImageView drawing. onMeasure stores the view size and circle radius, which
 * setShaderBitmap and onDraw both read. onSizeChanged and each image setter turn the current
 * drawable into a bitmap and rebuild the shader. Shader building is skipped while the measured
 * size is still zero, so an image set before layout is applied once onSizeChanged runs. Nothing is
 * drawn until a shader exists.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class AvatarWithPointView extends AppCompatImageView {

    //是否显示小红点
    private boolean redPointVisible;
    //小红点的半径
    private int redPointRadius = Util.dipToPixel2(4);

    private final static int flagAntiAlias = Paint.ANTI_ALIAS_FLAG;

    /**
     * Half of the smaller padded side, set in onMeasure; e.g. a 100x80 view with 10px padding on
     * every side gives 80x60, so the radius is 30.
     */
    private int radius;
    /**
     * Stays null until setShaderBitmap runs with a nonzero view size; onDraw draws nothing while
     * it is null.
     */
    private BitmapShader avatarShader;
    private Paint avatarPaint = new Paint(flagAntiAlias);
    private Paint redPointPaint = new Paint(flagAntiAlias);
    /**
     * Created only by setBorder through initBorderPaint. onDraw uses it only when borderWidth is
     * above zero, which also only happens after setBorder.
     */
    private Paint borderPaint;
    /**
     * 当前视图宽度
     */
    private int viewWidth;
    /**
     * 当前视图高度
     */
    private int viewHeight;

    /**
     * 边框的宽度
     */
    private float borderWidth;

    private int borderColor;
    /**
     * 获得位图的一些配置选项
     */
    private final static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    public AvatarWithPointView(Context context) {
        this(context, null);
    }

    public AvatarWithPointView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarWithPointView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 显示小红点
     *
     * @param showPoint true显示，false隐藏
     */
    public void showRedPoint(boolean showPoint) {
        redPointVisible = showPoint;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        int dw = viewWidth - getPaddingLeft() - getPaddingRight();
        int dh = viewHeight - getPaddingTop() - getPaddingBottom();
        // Integer division, so an odd side loses half a pixel.
        radius = Math.min(dw, dh) / 2;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Earlier calls to setShaderBitmap returned early while the size was zero, and the scale
        // depends on the size, so the shader is rebuilt here.
        setShaderBitmap(drawableToBitmap(getDrawable()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (avatarShader != null) {
            // Center relative to the padded area, because the canvas is moved by the padding
            // before drawing.
            int centerX = (viewWidth - getPaddingLeft() - getPaddingRight()) / 2;
            int centerY = (viewHeight - getPaddingTop() - getPaddingBottom()) / 2;
            avatarPaint.setShader(avatarShader);
            canvas.save();
            canvas.translate(getPaddingLeft(), getPaddingTop());
            // The avatar circle is shrunk by the border width so the border ring fits inside the
            // measured radius.
            canvas.drawCircle(centerX, centerY, radius - borderWidth, avatarPaint);
            if (borderWidth > 0) {
                // A stroke is centered on the circle outline, so half the border overlaps the
                // image edge and half lies outside it.
                canvas.drawCircle(centerX, centerY, radius - borderWidth, borderPaint);
            }
            if (redPointVisible) {
                redPointPaint.setColor(getResources().getColor(R.color.color_FFE8554D));
                // 红点位于头像圆周右上方45度处
                float cx = (float) (centerX - radius) + (float) (radius + radius * Math.sin(Math.PI / 4));
                float cy = (float) (centerY - radius) + (float) (radius - radius * Math.sin(Math.PI / 4));
                canvas.drawCircle(cx, cy, redPointRadius, redPointPaint);
            }
            canvas.restore();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setShaderBitmap(bm);
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Runs after super so getDrawable returns the newly set image.
        setShaderBitmap(drawableToBitmap(getDrawable()));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setShaderBitmap(drawableToBitmap(getDrawable()));
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setShaderBitmap(drawableToBitmap(getDrawable()));
    }

    /**
     * Reads borderColor and borderWidth, so those fields must be assigned before it is called, as
     * setBorder does.
     */
    protected void initBorderPaint() {
        borderPaint = new Paint(flagAntiAlias);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
    }

    /**
     * 设置头像边框的颜色和宽度
     * @param color
     * @param borderDimen
     */
    public void setBorder(int color, float borderDimen) {
        borderWidth = borderDimen;
        borderColor = color;
        initBorderPaint();
        invalidate();
    }

    /**
     * Builds a clamped shader and scales the bitmap by the larger of the two axis ratios so it
     * covers the whole padded area. E.g. a padded area of 80x60 and a 160x160 bitmap give ratios
     * 0.5 and 0.375, so scale 0.5 draws it at 80x80 and the circle shows its top-left part.
     */
    private void setShaderBitmap(Bitmap bitmap) {
        if ( viewWidth == 0 || viewHeight == 0) {
            return;
        }

        if (bitmap == null) {
            // A null bitmap, from no drawable or a failed conversion, is replaced by the
            // placeholder cover image.
            bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.icon_photo_cover);
        }
        Matrix matrix = new Matrix();
        avatarShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scaleX = (viewWidth - getPaddingLeft() - getPaddingRight()) / (float)bitmap.getWidth();
        float scaleY = (viewHeight - getPaddingTop() - getPaddingBottom()) / (float)bitmap.getHeight();
        float scale = Math.max(scaleX, scaleY);
        matrix.setTranslate(getPaddingLeft(), getPaddingTop());
        // setScale resets the matrix, so the local matrix ends up as a pure scale. The padding
        // offset comes from the canvas translate in onDraw.
        matrix.setScale(scale, scale);
        avatarShader.setLocalMatrix(matrix);
        // Schedules the redraw for the next frame.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * A BitmapDrawable returns its own bitmap without copying. A ColorDrawable is painted into a
     * 1x1 bitmap that the shader clamps across the circle. Other drawables are rendered at their
     * intrinsic size, or at the padded view size when they have none. Out of memory returns null.
     */
    protected Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        } else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        try {
            Bitmap bitmap;
            if (drawable instanceof ColorDrawable) {
                bitmap = Bitmap.createBitmap(1, 1, bitmapConfig);
            } else {
                int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : viewWidth - getPaddingLeft() - getPaddingRight();
                int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : viewHeight - getPaddingTop() - getPaddingBottom();
                // Both sides are forced to at least 1, since Bitmap.createBitmap rejects a zero
                // size, which the padded size can be.
                bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), bitmapConfig);
            }
            Canvas canvas = new Canvas(bitmap);
            // Stretches the drawable over the whole new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public void setRedPointRadius(int radius) {
        this.redPointRadius = radius;
    }
}

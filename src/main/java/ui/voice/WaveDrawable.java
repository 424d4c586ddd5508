/*
 * Draws a voice-play icon. While animating, it switches to a background bitmap and overlays five
 * white rounded bars whose heights oscillate. onBoundsChange lays out the bars from the current
 * size. On each frame the animator's update listener recomputes every bar's rectangle from the
 * shared phase and invalidates the host view, and draw then paints the bitmap and the bars. The
 * view is held weakly, and when it is gone the animator cancels itself and draw paints nothing.
 * draw reads bounds, which only onBoundsChange assigns.
 */
package ui.voice;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.cache.VolleyLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 语音播放状态的波形动画 drawable，按 bounds 缩放
 */
public class WaveDrawable extends Drawable {

    /**
     * Held weakly so the drawable does not keep the host view alive; every use checks get() for
     * null.
     */
    private WeakReference<View> view;

    private Bitmap voiceBitmap;
    private Bitmap voiceBgBitmap;
    private boolean animating;
    /**
     * Animator fraction from 0 to 1, scaled to 0..2π when the extends are computed.
     */
    private float phase = 0;
    private float barWidth = 0;
    private List<WaveBar> bars;
    private ValueAnimator animator;
    private int maxExtend = 0;
    private Paint paint;
    private Rect bounds;

    public WaveDrawable(View view, float baseRatio) {
        this.view = new WeakReference<>(view);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        bars = new ArrayList<>();
        for (int i = 0; i < 5; i ++) {
            WaveBar line = new WaveBar();
            line.rect = new RectF();
            // The random start phase is truncated to an int, so each bar gets a whole number from
            // 0 to 6 radians; for example, 4.7 becomes 4.
            line.barPhase = (int) (Math.random() * 2 * Math.PI);
            bars.add(line);
        }

        voiceBgBitmap = VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice_bg);

        voiceBitmap = VolleyLoader.getInstance().get(view.getContext(), R.drawable.cover_voice);


        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        // One full sine cycle takes 500 ms, and it restarts until cancelled.
        animator.setDuration(500L);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Updates that arrive after endAnim are ignored, so each rectangle keeps its last
                // position.
                if (animating) {
                    phase = (float) animation.getAnimatedValue();
                    for (int i = 0; i < bars.size(); i ++) {
                        WaveBar line = bars.get(i);
                        int extend = computeExtend((float) (phase * 2 * Math.PI), (int) line.barPhase);
                        // Each bar is barWidth wide, centred on centerX and, vertically, on
                        // radiusY. Its half-height uses integer division: a height of 28 with an
                        // extend of -5 gives 23/2 = 11, so the bar spans 22 px.
                        line.rect.set(line.centerX - barWidth / 2, line.radiusY - (line.height + extend) / 2, line.centerX + barWidth / 2, line.radiusY + (line.height + extend) / 2);
                    }
                    if (WaveDrawable.this.view != null && WaveDrawable.this.view.get() != null) {
                        WaveDrawable.this.view.get().invalidate();
                    } else {
                        animation.cancel();
                    }
                }
            }
        });
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Only the size is kept and bounds is rebuilt at 0,0, so the bitmap and the bars are drawn
        // from the canvas origin whatever bounds.left and bounds.top are.
        int width = bounds.right - bounds.left;
        int height = bounds.bottom - bounds.top;
        this.bounds = new Rect(0, 0, width, height);

        // Bars use 80% of each dimension. For example, 100×100 gives barLen 80, barWidth 5
        // (integer 80/16), maxExtend 16 and space 13.
        int barLen = (int) (width * 0.8f);
        int barHeight = (int) (height * 0.8f);

        barWidth = barLen / 16;                  // 线宽
        maxExtend = barHeight / 5;              // 最大扩展


        if (barLen > 0 && barHeight > 0) {

            int space = barLen / 6;

            // Bar centres start at the left edge of the 80% band and step by space before each
            // bar. For width 100 they are 23, 36, 49, 62 and 75.
            int originMargin = this.bounds.centerX() - barLen / 2;
            for (int i = 0; i < bars.size(); i ++) {
                originMargin += (space );
                WaveBar line = bars.get(i);
                // Heights are 30, 50, 70, 50 and 30% of barHeight, which gives 24, 40, 56, 40 and
                // 24 when barHeight is 80.
                line.height = barHeight(i, barHeight);
                line.centerX = originMargin;
                // radiusX and radiusY are also the corner radii in drawRoundRect, and radiusY is
                // the vertical centre used when a bar is placed.
                line.radiusX = originMargin ;
                line.radiusY = height / 2 ;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn when the view is gone, is not visible, or the bounds have zero height.
        if (view== null || view.get() == null || view.get().getVisibility() != View.VISIBLE || bounds.height() == 0) {
            return;
        }

        drawImage(canvas, animating);

        if (animating) {
            drawBars(canvas);
        }

    }

    private void drawImage(Canvas canvas, boolean isAnim) {
        // The chosen bitmap is scaled into the whole bounds. The animated state uses the
        // background image, and the bars are drawn over it.
        canvas.drawBitmap(isAnim ? voiceBgBitmap : voiceBitmap, null, bounds, null);
    }

    private void drawBars(Canvas canvas) {
        for (int i = 0; i < bars.size(); i ++) {
            WaveBar line = bars.get(i);
            canvas.drawRoundRect(line.rect, line.radiusX, line.radiusY, paint);
        }
    }

    public void startAnim() {
        if (view != null && view.get() != null && !animating) {
            animating = true;
            // The flag is set before the animator starts, so the first update frame is not
            // ignored.
            animator.start();
        }
    }

    /**
     * If the view is already gone, the flag and the animator are left untouched; the animator has
     * then cancelled itself on its first frame without the view.
     */
    public void endAnim() {
        if (view != null && view.get() != null) {
            animating = false;
            animator.cancel();
        }
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    // 伸缩量 = maxExtend * sin(初相 + x)
    // 初始相位在 0 ～ 2 * PI 之间，每条线的初始相位随机
    private int computeExtend(float x, int phase) {
        // The result lies between -maxExtend and maxExtend, truncated toward zero. For example,
        // maxExtend 16, phase 4 and x = π/2 give sin(5.57) ≈ -0.65, so -10.
        return (int) (maxExtend * Math.sin(phase + x));
    }

    private int barHeight(int index, int originLine) {
        // An index outside 0..4 gives height 0.
        int h = 0;
        switch (index) {
            case 0:
                h = (int) (originLine * 0.3);
                break;
            case 1:
                h = (int) (originLine * 0.5);
                break;
            case 2:
                h = (int) (originLine * 0.7);
                break;
            case 3:
                h = (int) (originLine * 0.5);
                break;
            case 4:
                h = (int) (originLine * 0.3);
                break;
        }
        return h;
    }

    /**
     * Per-bar layout set in onBoundsChange, plus the rectangle rewritten on each animation frame.
     */
    private class WaveBar {

        private int height; // 高度
        private float centerX; // 画图X在bound的位置
        private float barPhase; // 初相
        private float radiusX, radiusY;
        private RectF rect;
    }

    private class WaveAnimation extends Animation {


        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            if (animating) {
                phase = interpolatedTime;

                for (int i = 0; i < bars.size(); i ++) {
                    WaveBar line = bars.get(i);
                    int extend = computeExtend((float) (phase * 2 * Math.PI), (int) line.barPhase);
                    line.rect.set(line.centerX - barWidth / 2, line.radiusY - (line.height + extend) / 2, line.centerX + barWidth / 2, line.radiusY + (line.height + extend) / 2);
                }

                if (view != null && view.get() != null) {
                    view.get().invalidate();
                }

            }
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }
}

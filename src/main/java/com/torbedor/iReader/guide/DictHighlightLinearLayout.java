/*
 * A LinearLayout that draws its own dark rounded bubble with a triangular pointer aimed at the
 * midpoint between two points. setTwoPointF must be called before the first draw, because
 * drawHighlight reads the pair without a check. dispatchDraw paints the bubble, then the children,
 * and in night mode lays a second translucent black bubble over both. position puts the arrow on
 * the bottom edge (0), the top edge (1) or nowhere (2), and each case also sets the padding that
 * keeps children clear of it.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

public class DictHighlightLinearLayout extends LinearLayout {
    private int cornerRadius;
    private int arrowSize;
    private int edgePadding;
    private Paint paint;

    /**
     * Subtracted from the points' midpoint x to place the pointer within this view.
     */
    private int paramsLeft;
    private Context context;
    private int position = 1;//0:top 1:bottom 2:none
    private TwoPointF pointPair;
    private int bottomPadding;//position top 时候用
    private Path path;

    public void setParamsLeft(int paramsLeft) {
        this.paramsLeft = paramsLeft;
    }

    public DictHighlightLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public DictHighlightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        cornerRadius = Util.dipToPixel(context, 4);
        edgePadding = Util.dipToPixel(context, 5);
        arrowSize = Util.dipToPixel(context, 10);
        bottomPadding = Util.dipToPixel(context, 15);

        paint = new Paint();
        paint.setAntiAlias(true);

        path = new Path();
        // ViewGroups skip their own drawing by default; this clears that flag.
        setWillNotDraw(false);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTwoPointF(TwoPointF twoPointF) {
        this.pointPair = twoPointF;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        paint.setARGB(232, 10, 10, 10);//#e80a0a0a
        drawHighlight(canvas);
        super.dispatchDraw(canvas);
        // Night mode repeats the shape at alpha 153 (60% of 255) after the children, dimming
        // bubble and content together.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            paint.setColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
            drawHighlight(canvas);
        }
    }

    private void drawHighlight(Canvas canvas) {
        // The pointer is clamped so its base, 2 times arrowSize wide, stays edgePadding inside
        // both edges. With width 300 px, padding 5 and arrow 10, a midpoint of 8 moves to 15 and
        // one of 298 moves to 285.
        float pointerLoc = pointPair.mPoint1.x + (pointPair.mPoint2.x - pointPair.mPoint1.x) / 2 - paramsLeft;
        int padding = edgePadding;
        if (pointerLoc - arrowSize < padding) {
            pointerLoc = padding + arrowSize;
        } else if (pointerLoc + arrowSize > getWidth() - padding) {
            pointerLoc = getWidth() - padding - arrowSize;
        }

        path.reset();
        switch (position) {
            case 0:
                // The box ends arrowSize above the bottom and the arrow fills that strip; the 15dp
                // bottom padding keeps children off it.
                setPadding(0, 0, 0, bottomPadding);
                // 画向下指的箭头
                path.moveTo(pointerLoc, getHeight());
                path.lineTo(pointerLoc - arrowSize, getHeight() - arrowSize);
                path.lineTo(pointerLoc + arrowSize, getHeight() - arrowSize);
                path.close();
                canvas.drawPath(path, paint);
                RectF mRectF = new RectF(0, 0, getWidth(), getHeight() - arrowSize);
                // 画带圆角的方框
                canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, paint);
                break;
            case 1:
                // A top padding of arrowSize keeps children below the arrow, which fills the strip
                // above the box.
                setPadding(0, arrowSize, 0, edgePadding);
                // 画向上指的箭头
                path.moveTo(pointerLoc, 0);
                path.lineTo(pointerLoc - arrowSize, arrowSize);
                path.lineTo(pointerLoc + arrowSize, arrowSize);
                path.close();
                canvas.drawPath(path, paint);
                RectF mRectF1 = new RectF(0, arrowSize, getWidth(), getHeight());
                // 画带圆角的方框
                canvas.drawRoundRect(mRectF1, cornerRadius, cornerRadius, paint);
                break;
            case 2:
                setPadding(0, 0, 0, edgePadding);
                // 画带圆角的方框
                RectF mRectF2 = new RectF(0, 0, getWidth(), getHeight() - arrowSize);
                canvas.drawRoundRect(mRectF2, cornerRadius, cornerRadius, paint);
                break;
        }
    }
}

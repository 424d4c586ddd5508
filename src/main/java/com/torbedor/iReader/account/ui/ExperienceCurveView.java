/*
 * Custom View that draws a 24-hour read-count chart: an x axis, three vertical lines, five time
 * labels, five dashed grid lines and a filled area through one point per hour. The full
 * constructor does all setup in a fixed order. It stores the caller's size, steps and axis
 * corners, converts dp paddings to pixels, turns the timeline read counts into y coordinates and
 * then creates the paints, so onDraw only reads stored values. The two AttributeSet constructors
 * skip this setup.
 */
package com.torbedor.iReader.account.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.account.ExperienceRespTimeLine;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 设置成长值阶段成长值
 * 
 *
 */
public class ExperienceCurveView extends View { 
	private int viewWidth, viewHeight;
	private int curveTopPadding;
	private int originX;
	private int startX,startY,endX,endY,maxY;
	private int firstLabelOffsetX, midLabelOffsetX, labelOffsetX, lastLabelOffsetX, labelOffsetY;// label padding
	private int curveBaseY; // curve base point;
	/**
	 * Sum of all timeline read counts and the denominator of each hour's share; it starts at 0 and
	 * is filled once by computeCurvePoints.
	 */
	private float totalReadCount;
	private float stepX, stepY;
	private String[] timeLabels = {"0:00", "6:00", "12:00", "18:00", "24:00"}; // time
	private float[] curveYs = new float[24];// mark on Y
	private Paint fillPaint; 
	private Paint axisPaint;
	private Paint gridPaint, textPaint;
	private DashPathEffect dashEffect;
	private ArrayList<ExperienceRespTimeLine> experienceRespTimeLines;
	private Path curvePath;
	
	public ExperienceCurveView(Context context, int tWidth, int tHeight,float stepx, float stepy,
							   int startx, int starty, int endx, int endy, ArrayList<ExperienceRespTimeLine> eResps) {  
		super(context); 
		initParams(tWidth, tHeight,stepx, stepy, startx, starty, endx, endy, eResps);
		initDimensions(context);
		// Must follow initDimensions, which sets curveBaseY and curveTopPadding; if it ran
		// earlier, both would still be 0 and every point would land at y 0.
		computeCurvePoints(eResps);
		initPaints(context);
	}  

    public ExperienceCurveView(Context context, AttributeSet arr) {
        super(context, arr);
    }

    public ExperienceCurveView(Context context, AttributeSet arr, int style) {
        super(context, arr, style);
    }


    /**
	 * 初始化參數
	 */
	private void initParams(int tWidth, int tHeight, float stepx, float stepy, int startx, int starty,
							int endx, int endy, ArrayList<ExperienceRespTimeLine> eResps) {
		// 初始化參數
		this.viewWidth = tWidth;
		this.viewHeight = tHeight;
		this.stepX = stepx;
		this.stepY = stepy;
		this.startX = startx;
		this.startY = starty;
		this.endX = endx;
		this.endY = endy;
		// originX is the x of hour 0 and maxY the axis y; screen y grows downward, so maxY is the
		// lowest a curve point may go.
		this.originX = startx;
		this.maxY = starty;
		this.experienceRespTimeLines = eResps;
	}

    private void computeCurvePoints(ArrayList<ExperienceRespTimeLine> eResps) {

        if (eResps != null) {
            for (int i = 0; i < eResps.size(); i++) {
                totalReadCount = totalReadCount + ExperienceChartConfig.doParseFloat(experienceRespTimeLines.get(i).mReadCount);// read count
            }

            // Indexes 0 to 23 directly, so the list must hold at least 24 entries, one per hour.
            for (int i = 0; i < 24; i++) {
                // Example: curveBaseY 400, an hour count of 10 and a total of 100 give 400 − 0.1 ×
                // 400 = 360; a larger share moves the point up.
                curveYs[i] = curveBaseY - ExperienceChartConfig.doDivision(ExperienceChartConfig.doParseFloat(experienceRespTimeLines.get(i).mReadCount), totalReadCount) * curveBaseY;
                // Adds curveTopPadding and clamps to maxY: with padding 40 and maxY 380, 360
                // becomes 400 and is capped at 380.
                curveYs[i] = curveYs[i] + curveTopPadding > maxY ? maxY : curveYs[i] + curveTopPadding;
            }
        }

    }

	/**
	 * 初始化尺寸相关参数
	 */
	private void initDimensions(Context context) {
		lastLabelOffsetX = Util.dipToPixel(context, 20.0F);
		labelOffsetX = Util.dipToPixel(context, 8.0F);
		midLabelOffsetX = Util.dipToPixel(context, 29.0F);
		firstLabelOffsetX = Util.dipToPixel(context, 12.0F);
		labelOffsetY = Util.dipToPixel(context, 20.0F);
		curveTopPadding = Util.dipToPixel(context, 40.0F);
		// curveBaseY is the view height less 120dp, the vertical range that the shares are scaled
		// over.
		curveBaseY = this.viewHeight - Util.dipToPixel(context, 120.0F);
	}

	/**
	 * 初始化画笔
	 * @param context
	 */
	private void initPaints(Context context) {
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setAlpha(10);
		fillPaint.setColor(Color.parseColor("#f6debc"));
		
		gridPaint = new Paint();
		gridPaint.setStrokeWidth(1);
		dashEffect = new DashPathEffect(new float[] { 3, 3, 3, 3 }, 3);
		gridPaint.setColor(Color.parseColor("#f6bb6d"));
		gridPaint.setPathEffect(dashEffect);
		
		this. axisPaint = new Paint();
		axisPaint.setColor(Color.parseColor("#f6bb6d"));
		axisPaint.setStrokeWidth(1);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(Util.sp2px(context, 14.0F));

		curvePath = new Path();
	}

	
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Always reports the constructor's width and height and ignores the parent's measure
        // specs.
        setMeasuredDimension(viewWidth, viewHeight);
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); 
        // Draw the axis.
		// draw x axis
		canvas.drawLine(startX, startY, endX, startY,
				axisPaint);
		// draw vertical lines
		for (int i = 1; i <= 3; i++) {
			canvas.drawLine(startX + stepX * i, startY, startX + stepX * i,
					endY, axisPaint);
		}
		// draw time
		canvas.drawText(this.timeLabels[0], startX - labelOffsetX,
				startY + labelOffsetY, textPaint);
		// Labels are shifted left by different dp offsets: 6:00 by firstLabelOffsetX, 12:00 and
		// 18:00 by lastLabelOffsetX in the loop below, and 24:00 by midLabelOffsetX.
		canvas.drawText(this.timeLabels[1], startX - firstLabelOffsetX
						+ stepX, startY + labelOffsetY, textPaint);
		for (int i = 2; i < 4; i++) {
			canvas.drawText(this.timeLabels[i], startX - lastLabelOffsetX
							+ stepX * i, startY + labelOffsetY, textPaint);
		}
		canvas.drawText(this.timeLabels[4], startX - midLabelOffsetX
						+ stepX * 4, startY + labelOffsetY, textPaint);
		// draw horizontal line
		for (int i = 1; i <= 5; i++) {
			canvas.drawLine(startX, startY - i * stepY, endX, startY - i
					* stepY, gridPaint);
		}
		// draw Curve
		// start point
		curvePath.moveTo(startX, startY);
		curvePath.lineTo(startX, curveYs[0]);
		for (int i = 1; i < 24; i++) {
			// Each stepX spans six hours, so hour i sits i/6 steps from originX; with stepX 120,
			// hour 9 lands at originX + 180.
			curvePath.lineTo(originX + (stepX * i) / 6, curveYs[i]);
		}
		// Ends the curve at endX using hour 0's y, then drops to the axis so close() forms a
		// fillable region.
		curvePath.lineTo(endX, curveYs[0]);
		// end point
		curvePath.lineTo(endX, startY);
		curvePath.close();
		canvas.drawPath(curvePath, fillPaint); 
    }
  

}

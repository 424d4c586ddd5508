package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * Button of a plugin row showing its download state: 0 下载, 1 the progress (filled behind the
 * text), 2 继续, 3 等待, 4 安装, 5 安装中, 6 已安装, 7 更新, -1 重试.
 */
public class UIDownloadStatuTextView extends TextView {

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    protected int mStatus;
    protected double mProgress;
    protected boolean mDefaultCorner;

    public UIDownloadStatuTextView(Context context) {
        this(context, null);
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextSize(13);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad / 3, pad, pad / 3);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mProgressPaint.setColor(0x403C8CE7);
        setDownload(0, 0, false);
    }

    /** @param defaultCorner a square frame in place of the rounded one */
    public void setDownload(int status, double progress, boolean defaultCorner) {
        setDownload(status, progress, null, defaultCorner);
    }

    protected void setDownload(int status, double progress, String progressText, boolean defaultCorner) {
        mStatus = status;
        mProgress = Math.max(0, Math.min(1, progress));
        mDefaultCorner = defaultCorner;
        setText(status == 1 && progressText == null
                ? String.format(Locale.US, "%d%%", (int) (mProgress * 100)) : labelOf(status, progressText));
        int color = status == 7 || status == -1 ? 0xFFE8554D : status == 6 || status == 5 ? 0xFF999999 : 0xFF3C8CE7;
        setTextColor(color);
        mFramePaint.setColor(color);
        setEnabled(status != 5);
        invalidate();
    }

    protected String labelOf(int status, String progressText) {
        switch (status) {
            case 1: return progressText;
            case 2: return "继续";
            case 3: return "等待";
            case 4: return "安装";
            case 5: return "安装中";
            case 6: return "已安装";
            case 7: return "更新";
            case -1: return "重试";
            default: return "下载";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mFramePaint.getStrokeWidth() / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        float corner = mDefaultCorner ? 0 : getHeight() / 2f;
        if (mStatus == 1 && mProgress > 0) {
            canvas.save();
            canvas.clipRect(0, 0, (float) (getWidth() * mProgress), getHeight());
            canvas.drawRoundRect(mRect, corner, corner, mProgressPaint);
            canvas.restore();
        }
        canvas.drawRoundRect(mRect, corner, corner, mFramePaint);
        super.onDraw(canvas);
    }
}

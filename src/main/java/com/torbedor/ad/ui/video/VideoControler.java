/*
 * Overlays video controls: a 50 dp dark bar along the bottom holding a play/pause button on the
 * left and a progress view to its right, plus a back arrow in the top left corner. A click on the
 * button flips its state and reports the new state to a single PauseStartListener. The caller owns
 * actual playback and pushes time and state back through setTime and setVideoPauseStartStatus. The
 * back view is exposed so the caller can attach its own click handling.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import ad.DeviceUtils;

public class VideoControler extends RelativeLayout {

    private RelativeLayout controlBar;
    private VideoPauseStartBtn pauseStartBtn;
    private VideoProgressView progressView;
    private VideoBackBtn backBtn;
    private PauseStartListener pauseStartListener;

    public static interface PauseStartListener {
        void videoPauseStart(int status);
    }

    public VideoControler(Context context) {
        super(context);
        initView(context);
    }

    public VideoControler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public VideoControler(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        int margin10 = DeviceUtils.dipToPixel(context, 10);
        int dp50 = DeviceUtils.dipToPixel(context, 50);
        // RelativeLayout
        RelativeLayout.LayoutParams lpRelative = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp50);
        // The bar spans the full width and sticks to the bottom edge.
        lpRelative.addRule(ALIGN_PARENT_BOTTOM);

        // stopBtn
        RelativeLayout.LayoutParams lpStopBtn = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpStopBtn.addRule(ALIGN_PARENT_LEFT);
        lpStopBtn.width = dp50;
        lpStopBtn.height = dp50;
        lpStopBtn.leftMargin = margin10;
        lpStopBtn.rightMargin = margin10;

        // progressview
        RelativeLayout.LayoutParams lpProgressView = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp50);
        // The 70 dp left margin is the 10 dp margin plus the 50 dp button plus a 10 dp gap, so the
        // progress view starts just past the button.
        lpProgressView.leftMargin = DeviceUtils.dipToPixel(context, 70);

        controlBar = new RelativeLayout(context);
        controlBar.setGravity(Gravity.CENTER_VERTICAL);
        controlBar.setLayoutParams(lpRelative);
        controlBar.setBackgroundColor(0xDD2B2C2F);

        pauseStartBtn = new VideoPauseStartBtn(context);
        pauseStartBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A button showing PAUSE switches to START, and any other state switches to PAUSE.
                // The listener receives the new value, not the old one.
                int status = VideoPauseStartBtn.VIDEO_STATUS_PAUSE;
                if (pauseStartBtn.getStatus() == VideoPauseStartBtn.VIDEO_STATUS_PAUSE) {
                    status = VideoPauseStartBtn.VIDEO_STATUS_START;
                }
                pauseStartBtn.setStatus(status);

                if (pauseStartListener != null) {
                    pauseStartListener.videoPauseStart(status);
                }
            }
        });

        progressView = new VideoProgressView(context);

        controlBar.addView(pauseStartBtn, lpStopBtn);
        controlBar.addView(progressView, lpProgressView);
        addView(controlBar, lpRelative);

        // Added after the bar, so it draws above the bar wherever the two overlap.
        backBtn = new VideoBackBtn(context);
        RelativeLayout.LayoutParams lpBackBtn = new RelativeLayout.LayoutParams(DeviceUtils.dipToPixel(context, 30), DeviceUtils.dipToPixel(context, 30));
        lpBackBtn.topMargin = DeviceUtils.dipToPixel(context, 15);
        lpBackBtn.leftMargin = DeviceUtils.dipToPixel(context, 15);
        addView(backBtn, lpBackBtn);
    }

    public void setTime(long curTime, long durationTime) {
        progressView.setTime(curTime, durationTime);
    }

    public void setPauseStartCallBack(PauseStartListener pauseStartCallBack) {
        this.pauseStartListener = pauseStartCallBack;
    }

    /**
     * Lets the playback side keep the button in step, for example after a pause made in code; -1
     * flips the current state.
     */
    public void setVideoPauseStartStatus(int status) {
        if (pauseStartBtn != null) {
            pauseStartBtn.setStatus(status);
        }
    }

    public View getBackView() {
        return backBtn;
    }
}

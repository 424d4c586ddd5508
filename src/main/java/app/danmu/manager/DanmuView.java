/*
 * Lays out and draws a line of danmu scrolling right to left inside a rectangle of a host view,
 * clocked by a DanmuAnimator. Danmu become DanmuRenderers in pendingDanmus, each holding a
 * cumulative end time; on each frame onUpdate positions at most two renderers after those already
 * finished, keeps visibleDanmus for draw, and restarts the clock after the last one leaves.
 * Animator control runs on the UI thread through four reusable Runnables, which clear removes from
 * the main handler.
 */
package app.danmu.manager;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.danmu.model.DanmuRenderer;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import app.danmu.ui.DanmuUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @description : 弹幕作用域View  负责对弹幕绘制
 */
class DanmuView implements DanmuAnimator.FrameCallback {


    /**
     * Rectangle inside the host view, set by onLayout; draw translates the canvas by left and top.
     */
    private int             left, top, right, bottom;

    private View            view;

    /**
     * Pixels per millisecond: 360 dp over the given duration, e.g. duration 6000 with onePixel 3
     * gives 0.18. Stays 0 when duration is not positive, and onUpdate then pauses.
     */
    private float           speed;

    private DanmuAnimator   animator;

    /**
     * pendingDanmus holds every renderer in play order; finishedDanmus collects those that left,
     * and its size is the index where onUpdate begins.
     */
    private List<DanmuRenderer> pendingDanmus  = Collections.synchronizedList(new ArrayList<DanmuRenderer>());
    private List<DanmuRenderer> finishedDanmus = Collections.synchronizedList(new ArrayList<DanmuRenderer>());

    private List<DanmuRenderer> visibleDanmus = Collections.synchronizedList(new ArrayList<DanmuRenderer>());

    /**
     * Source objects, checked with contains to skip duplicates.
     */
    private List<Danmu> danmuList = Collections.synchronizedList(new ArrayList<Danmu>());

    private int onePixel;

    DanmuView(View view, long duration, long startDelay) {
        this.view = view;
        onePixel = Util.dipToPixel2(APP.getAppContext(), 1);
        if (duration > 0) {
            this.speed = (360.0f / duration) * onePixel;
        }
        animator = new  DanmuAnimator(startDelay);
        animator.setCallback(this);
        initTasks();
    }

    private Runnable  resumeTask;
    private Runnable  pauseTask;
    private Runnable  clearTask;
    private Runnable  restartTask;

    private void initTasks() {
        if (resumeTask == null) {
            resumeTask = new Runnable() {
                @Override
                public void run() {
                    // Pauses instead of resuming when nothing is pending or the host is not
                    // visible; the host must be a ZoomImageView.
                    if (pendingDanmus == null || pendingDanmus.size() == 0 ||  view == null || !((ZoomImageView) view).isVisible()) {
                        animator.pause();
                    } else {
                        animator.resume(DanmuView.this);
                    }
                }
            };
        }
        if (pauseTask == null) {
            pauseTask = new Runnable() {
                @Override
                public void run() {
                    animator.pause();
                }
            };
        }
        if (restartTask == null) {
            restartTask = new Runnable() {
                @Override
                public void run() {
                    // release clears the callback so restart installs this view.
                    animator.release();
                    animator.restart(DanmuView.this);
                }
            };
        }
        if (clearTask == null) {
            clearTask = new Runnable() {
                public void run() {
                    animator.release();
                    invalidateDanmu2();
                };
            };
        }
    }

    /**
     * 替换view
     */
    public void bindView(View view) {
        this.view = view;
    }

    /**
     * Layout-in
     */
    public void onLayout(int left, int top, int right, int bottom) {
        // Only a width change counts, because every duration depends on the width; if the clock is
        // running or paused, positions restart from the beginning.
        boolean changed = getWidth() != right - left;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        if (changed) {
            updateAllDurations(changed);
            if (animator != null && (animator.isRunning() || animator.isPaused())) {
                finishedDanmus.clear();
                visibleDanmus.clear();
                restart();
            } else {
                resume();
            }
        } else {
            resume();
        }
    }

    public void resume() {
        IreaderApplication.getInstance().runOnUiThread(resumeTask);
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    public void pause() {
        IreaderApplication.getInstance().runOnUiThread(pauseTask);
    }

    public void restart() {
        IreaderApplication.getInstance().runOnUiThread(restartTask);
    }

    void clear() {
        // The lists are emptied and clearTask run only when something is pending; queued tasks are
        // removed from the main handler either way.
        if (pendingDanmus.size() != 0) {
            pendingDanmus.clear();
            visibleDanmus.clear();
            finishedDanmus.clear();
            danmuList.clear();
            IreaderApplication.getInstance().runOnUiThread(clearTask);
        }
        Handler mainHanler = IreaderApplication.getInstance().getHandler();
        if (mainHanler != null) {
            mainHanler.removeCallbacks(resumeTask);
            mainHanler.removeCallbacks(pauseTask);
            mainHanler.removeCallbacks(restartTask);
            mainHanler.removeCallbacks(clearTask);
        }
    }

    List<DanmuRenderer> getPendingDanmus() {
        return pendingDanmus;
    }

    void addDanmu(Danmu danmu) {
        if (danmu != null) {
            insertDanmu(pendingDanmus.size(), danmu);
        }
    }

    /**
     * Duplicates are ignored and an out-of-range position appends; all durations are recomputed
     * since each end time builds on the previous one.
     */
    private void insertDanmu(int position, Danmu danmu ) {
        if (danmu != null && !danmuList.contains(danmu)) {
            danmuList.add(danmu);
            DanmuRenderer danmuRenderer = new DanmuRenderer(danmu);
            danmuRenderer.measure();
            if (position <= pendingDanmus.size()) {
                pendingDanmus.add(position, danmuRenderer);
            } else {
                pendingDanmus.add(danmuRenderer);
            }
            updateAllDurations(false);
        }
    }

    void appendDanmu(Danmu danmu) {
        if (danmu != null) {
            if (!danmuList.contains(danmu)) {
                danmuList.add(danmu);
                DanmuRenderer danmuRenderer = new DanmuRenderer(danmu);
                danmuRenderer.measure();
                // Inserted right after finished and visible renderers so it plays next; its
                // duration is set later by onUpdate, since a duration of 0 forces a recompute.
                int position = finishedDanmus.size() +  visibleDanmus.size();
                pendingDanmus.add(position, danmuRenderer);
            }
            resume();
        }
    }

    public void draw(Canvas canvas) {
        int size = visibleDanmus == null ? 0 : visibleDanmus.size();
        if (size > 0) {
            canvas.save();
            canvas.translate(getLeft(), getTop());
            for (int i = 0; i < size; i++) {
                DanmuRenderer danmu = visibleDanmus.get(i);
                danmu.drawText(canvas);
            }
            canvas.restore();
        }
    }
    @Override
    public void onPause(float pauseByTime) {

    }

    @Override
    public void onResume(float resumeByTime) {

    }

    public void setVisibility(int v) {
        for (int i = 0; i < (pendingDanmus == null ? 0 : pendingDanmus.size()); i++) {
            DanmuRenderer danmu = pendingDanmus.get(i);
            danmu.setVisibility(v);
        }
        for (int i = 0; i < (finishedDanmus == null ? 0 : finishedDanmus.size()); i++) {
            DanmuRenderer danmu = finishedDanmus.get(i);
            danmu.setVisibility(v);
        }
        for (int i = 0; i < (visibleDanmus == null ? 0 : visibleDanmus.size()); i++) {
            DanmuRenderer danmu = visibleDanmus.get(i);
            danmu.setVisibility(v);
        }
    }

    @Override
    public void onUpdate(long lastByTime) {
        // Pauses when there is no speed, no width or nothing pending.
        if (speed <= 0 || getWidth() <= 0 || pendingDanmus.size() == 0) {
            LOG.I("onUpdate", " return (getWidth() <= 0)" + (getWidth() <= 0) + " size: " + pendingDanmus.size());
            pause();
            return;
        }

        int size = finishedDanmus == null ? 0 : finishedDanmus.size();
        // Window of two: indexes size and size + 1.
        int count = 2;
        int endIndex = Math.min(size + count,  pendingDanmus.size());
        for (int i = size; i < endIndex; i++) {

            DanmuRenderer danmu = pendingDanmus.get(i);
            if (!visibleDanmus.contains(danmu)) {
                visibleDanmus.add(danmu);
            }
            if (danmu != null) {
                // Each renderer's duration is its cumulative end time, so its start is the
                // previous renderer's end.
                long preDuration = i == 0 ? 0 : pendingDanmus.get(i - 1).getDuration();
                updateDuration(preDuration, danmu, false);
                long duration = lastByTime;
                if (i != 0) {
                    // Example: previous end 5556, frame time 6000, speed 0.18, width 1000 gives
                    // 444 ms, distance about 80, left 920.
                    duration = Math.max(lastByTime - pendingDanmus.get(i - 1).getDuration(), 0);
                }
                float distance = speed * duration;
                int left = (int) (getWidth() - distance);
                danmu.layout(left, 0);

                // A renderer whose right edge reached getLeft() moves from visible to finished.
                if (danmu.getRight() <= getLeft() && !finishedDanmus.contains(danmu)) {
                    finishedDanmus.add(danmu);
                    visibleDanmus.remove(danmu);
                    // When the last renderer finishes, the finished list is cleared and the clock
                    // restarted, so the sequence loops from the first.
                    if (i == pendingDanmus.size() - 1) {
                        finishedDanmus.clear();
                        animator.restart(this);
                    }
                }
            }
        }
        invalidateDanmu2();
    }

    private void invalidateDanmu2() {
        if ((view instanceof ZoomImageView)) {
            ((ZoomImageView) view).invalidateDanmu();
        }
    }

    private void updateAllDurations(boolean layoutChanged) {
        for (int i = 0; i < pendingDanmus.size(); i++) {
            if (pendingDanmus.get(i) != null) {
                long preDuration = i == 0 ? 0 : pendingDanmus.get(i - 1).getDuration();
                updateDuration(preDuration, pendingDanmus.get(i), layoutChanged);
            }
        }
    }

    private void updateDuration(long preDuration, DanmuRenderer danmu, boolean layoutChanged) {
        // Recomputes only when unset, equal to the previous end, or after a width change.
        if (danmu != null && (danmu.getDuration() == 0 || danmu.getDuration() == preDuration || layoutChanged)) {
            long duration;
            // A danmu at least as wide as the area takes width/speed plus (danmuWidth +
            // DANMU_OFFSET - width)/speed, which is (danmuWidth + DANMU_OFFSET)/speed; a narrower
            // one takes width/speed, e.g. 1000 / 0.5 = 2000 ms.
            if (danmu.getWidth() >= getWidth()) {
                float       drawPassedDuration       =  getWidth()  * 1.0f/ speed;
                float       ifViewtime = (danmu.getWidth() + DanmuUtils.DANMU_OFFSET - getWidth()) * 1.0f/ speed;
                duration = (long) (drawPassedDuration + ifViewtime);
            } else {
                duration = (long) (getWidth() * 1.0f / speed);
            }
            danmu.setDuration(preDuration + duration);
        }
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int getWidth() {
        return right - left;
    }


}

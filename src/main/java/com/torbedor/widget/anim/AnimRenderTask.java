/*
 * Renders one frame on the executor, then schedules itself for the next one after the delay
 * carried in the decoder's packed result.
 */
package com.torbedor.widget.anim;

import java.util.concurrent.TimeUnit;

public class AnimRenderTask extends AnimTask {

    /**
     * Identifier for logging
     */
    public static final String TAG = "AnimRenderTask";

    public AnimRenderTask(AnimDrawable animDrawable) {
        super(animDrawable);
    }

    @Override
    public void doWork(){
        long result = mGifDrawable.mDecoder.renderFrame(mGifDrawable.mBuffer);
        int msBeforeNext;
        // For GIF the delay sits above the lowest bit, which carries a flag
        if(mGifDrawable.isWebp()){
            msBeforeNext = (int) result;
        }else{
            // A GIF result of 201 gives a delay of 100 ms with bit 0 set, meaning a loop just
            // completed.
            msBeforeNext = (int) (result >> 1);
        }
        // Bit 0 is read as the loop-completed flag for GIF only.
        boolean loopCompleted = !mGifDrawable.isWebp() && ((int) (result & 1)) == 1;
        if(loopCompleted && !mGifDrawable.mListeners.isEmpty()){
            mGifDrawable.notifyAnimationCompleted();
            if(mGifDrawable.mStopOnCompletion){
                mGifDrawable.stop();
                mGifDrawable.scheduleInvalidation();
                return;
            }
        }

        // A negative delay, a hidden drawable or a stopped one ends the chain here with no
        // invalidation.
        if(msBeforeNext >= 0 && mGifDrawable.isVisible() && mGifDrawable.mIsRunning) {
            // Single-frame images are drawn once and never rescheduled.
            if(mGifDrawable.mDecoder.getFrameCount() > 1){
                mGifDrawable.mExecutor.remove(this);
                mGifDrawable.mRenderTaskSchedule = mGifDrawable.mExecutor.schedule(this, msBeforeNext, TimeUnit.MILLISECONDS);
            }
            mGifDrawable.scheduleInvalidation();
        }
    }

}

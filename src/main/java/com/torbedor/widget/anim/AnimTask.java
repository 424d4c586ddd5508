package com.torbedor.widget.anim;

/**
 * A piece of work of an AnimDrawable that runs on its executor; it is skipped once the drawable's
 * decoder is recycled.
 */
abstract class AnimTask implements Runnable {

    final AnimDrawable mGifDrawable;

    AnimTask(AnimDrawable animDrawable) {
        mGifDrawable = animDrawable;
    }

    @Override
    public final void run() {
        try {
            if (!mGifDrawable.mDecoder.isRecycled()) {
                doWork();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public abstract void doWork();
}

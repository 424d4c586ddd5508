package com.torbedor.widget.anim.utils;

import android.graphics.Bitmap;

/**
 * 动画解码器接口
 */
public interface AnimDecoder {

    //渲染一帧
    //bitmap 是容器 ， 返回下次请求下一帧延迟了多少毫秒
    long renderFrame(Bitmap bitmap);

    //回收释放
    void recycle();

    String getComment();

    /**
     * @return Status code for most recent file operation
     */
    int getErrorCode();

    /**
     * @return Full width of each frame
     */
    int getWidth();

    /**
     * @return Full height of each frame
     */
    int getHeight();

    /**
     * @return number of times to loop playback
     */
    int getLoopCount();

    // webp目前额外需要的参数
    //---------------------------------------------------------------
    int getFrameCount();

    /**
     * In AnimWebp, this is the per-frame delay in milliseconds.
     */
    int getDuration();

    /**
     * AnimWebp returns the 1-based index of the next frame to render.
     */
    int getCurrentPosition();

    void restoreRemainder();

    void saveRemainder();
    //---------------------------------------------------------------

    void seekToFrame(int frameIndex, Bitmap bitmap);

    void seekToTime(int pos, Bitmap bitmap);

    long getAllocationByteCount();

    void setSpeedFactor(float factor);

    /**
     * AnimWebp reports true once recycle() has zeroed its native pointer.
     */
    boolean isRecycled();

    void reset();
}

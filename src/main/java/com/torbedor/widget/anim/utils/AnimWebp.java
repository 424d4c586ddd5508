/*
 * Wraps a native WebP animation handle behind AnimDecoder. Instances come from openWithByteArray
 * or openWebpInputStream: the bytes are first probed natively for size, loop count, frame count
 * and duration, then checked, then a native animation is created and its pointer kept. renderFrame
 * draws the current 1-based frame into the caller's bitmap and advances, wrapping after the last
 * frame. recycle frees the native handle and zeroes the pointer, which isRecycled tests.
 */
package com.torbedor.widget.anim.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Webp动画
 */
public class AnimWebp implements AnimDecoder {

    public static final String TAG = "AnimWebp";
    //JNI动画指针--所有操作基于此
    private volatile long nativePtr;
    //帧渲染下标从1开始
    private volatile int currentFrame = 1;
    /**
     * 传给底层的宽高容器引用
     */
    private final int[] widthRef;
    /**
     * Like widthRef, a one-element array seeded from the constructed size and reused on every
     * webPRenderFrame call instead of being allocated per frame.
     */
    private final int[] heightRef;
    //当前宽
    protected final int width;
    //当前高
    protected final int height;
    //总帧数
    protected final int frameCount;
    //帧时长（毫秒），取首元素
    private final int[] durationFrames;
    // 文件全数据
    protected final byte[] sourceBytes;
    //源数据byte大小
    protected final long size;
    //循环次数
    protected final int loopCount;
    //时长（毫秒）
    protected final int duration;

    static {
        // Runs once when the class initialises so the native methods below can bind. A load
        // failure is only printed, so it shows up later as UnsatisfiedLinkError on the first
        // native call.
        NativeLoader.loadLibrary("UiControl");
    }

    public AnimWebp(long mAnimPtr, int mWidth, int mHeight, int mImageCount, long mSize, int mLoopCount,
            int mDuration, int[] mDurationFrames, byte[] mAnimBytes) {
        nativePtr = mAnimPtr;
        width = mWidth;
        height = mHeight;
        frameCount = mImageCount;
        size = mSize;
        loopCount = mLoopCount;
        duration = mDuration;
        durationFrames = mDurationFrames;
        sourceBytes = mAnimBytes;
        widthRef = new int[]{width};
        heightRef = new int[]{height};
    }

    public static AnimWebp openWithByteArray(byte[] params) {
        if (params == null || params.length < 1) {
            // Null or zero-length input is rejected before any native call.
            throw new NullPointerException("bytes can not be empty and length must be > 0");
        }
        final long size = params.length;
        final int[] webWidth = new int[]{0};
        final int[] webHeight = new int[]{0};
        final int[] webLoopCount = new int[]{0};
        final int[] webFrameCount = new int[]{0};
        final int[] webDuration = new int[]{0};
        // Each one-element array receives one probed value. The boolean result is ignored, so any
        // field left at 0 is caught by the checks below.
        webPGetInfoAnim(params, size, webWidth, webHeight, webLoopCount, webFrameCount, webDuration);
        //帧durations时间，单位毫秒，无效时默认24
        if (webDuration[0] < 1) {
            // A duration below 1, e.g. 0 from a failed probe, becomes 24 ms.
            webDuration[0] = 24;
        }
        //宽高或帧数无效则抛出异常
        if (webWidth[0] < 1 || webHeight[0] < 1 || webFrameCount[0] < 1) {
            throw new IllegalArgumentException("width and height and frameCount must be > 0");
        }
        // The whole webDuration array is kept as durationFrames, so its single element, the probed
        // or defaulted duration, is what renderFrame and getDuration return. Loop count is passed
        // through unchecked, so 0 is allowed.
        return new AnimWebp(webPCreateAnim(params, size), webWidth[0], webHeight[0], webFrameCount[0], size,
                webLoopCount[0],
                webDuration[0],
                webDuration, params);
    }

    public static AnimWebp openWebpInputStream(InputStream mStream) throws IOException {
        ByteArrayOutputStream cache = new ByteArrayOutputStream();
        // Reads 100-byte chunks until end of stream, holding the whole file in memory before
        // decoding.
        byte[] buf = new byte[100];
        int n;
        try {
            while ((n = mStream.read(buf, 0, 100)) != -1) {
                cache.write(buf, 0, n);
            }
            return AnimWebp.openWithByteArray(cache.toByteArray());
        } finally {
            // Closes the stream even when reading or decoding throws. Close errors are only
            // printed, so they cannot replace the returned animation or the exception in flight.
            try {
                if (null != mStream) {
                    mStream.close();
                }
                cache.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //直接创建WebP动画
    public static long webpCreateAnim(byte[] params, long size) {
        // Skips the probing and checks in openWithByteArray. The returned pointer is released with
        // free.
        return webPCreateAnim(params, size);
    }

    //直接释放
    public static void free(long ptr) {
        webPFree(ptr);
    }

    /**
     * 渲染当前帧并前进到下一帧，返回首帧时长（毫秒）
     */
    @Override public long renderFrame(Bitmap bitmap) {
        // Frames are 1-based. With 3 frames the drawn sequence is 1, 2, 3, then the wrap resets to
        // 1.
        if (currentFrame > frameCount) {
            currentFrame = 1;
        }
        webPRenderFrame(nativePtr, currentFrame, widthRef, heightRef, bitmap);
        ++currentFrame;
        // The same delay is returned for every frame.
        return durationFrames[0];
    }

    @Override public void recycle() {
        free(nativePtr);
        // Zeroing the pointer is what makes isRecycled report true.
        nativePtr = 0;
    }

    @Override public void setSpeedFactor(float factor) {
        // Not Support
    }

    @Override public String getComment() {
        return "This is a webp format image";
    }

    @Override public int getErrorCode() {
        return -1;
    }

    @Override public int getWidth() {
        return width;
    }

    @Override public int getHeight() {
        return height;
    }

    @Override public int getFrameCount() {
        return frameCount;
    }

    @Override public int getLoopCount() {
        return loopCount;
    }

    @Override public int getDuration() {
        return durationFrames[0];
    }

    @Override public int getCurrentPosition() {
        return currentFrame;
    }

    @Override public void seekToTime(int pos, Bitmap bitmap) {

    }

    @Override public void seekToFrame(int frameIndex, Bitmap bitmap) {

    }

    @Override public long getAllocationByteCount() {
        return 0;
    }

    @Override public void restoreRemainder() {

    }

    @Override public void saveRemainder() {

    }

    @Override public boolean isRecycled() {
        return nativePtr == 0;
    }

    @Override public void reset() {
    }

    @Override public String toString() {
        return "AnimHanlder{" + "mAnimPtr=" + nativePtr + ", mCount=" + currentFrame + ", mWidth=" + width
                + ", mHeight=" + height + ", mImageCount=" + frameCount + ", mSize=" + size + ", mLoopCount=" + loopCount
                + ", mDuration=" + duration + ", mIsWebp=" + true + '}';
    }

    //---------------------------------------------------------------
    //NATIVE METHOD
    //---------------------------------------------------------------

    protected static final native boolean webPGetInfoAnim(byte[] params, long size, int[] webWidth, int[] webHeight,
            int[] webLoopCount, int[] webFrameCount, int[] webDuration);

    protected static final native long webPCreateAnim(byte[] params, long size);

    /**
     * Being static and synchronized, this locks the AnimWebp class, so renders from all instances
     * run one at a time.
     */
    protected static final synchronized native boolean webPRenderFrame(long mAnimPtr, int mCount, int[] mWidthRefrence,
            int[] mHeightRefrence, Bitmap bitmap);

    protected static final native boolean webPFree(long mAnimPtr);
}

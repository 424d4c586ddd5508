/*
 * Wraps either a WebP decoder or a GIF decoder behind one object, and chooses between them when
 * the input is opened. Each static opener first checks whether the input looks like WebP. If so,
 * it builds the WebP decoder from a stream or array. Otherwise it builds the GIF decoder from the
 * most direct form of the source: a descriptor and offset, a path, an array or a buffer. Instance
 * methods forward to that decoder while holding this object's lock.
 */
package com.torbedor.widget.anim;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import com.torbedor.widget.anim.utils.AnimGif;
import com.torbedor.widget.anim.utils.AnimWebp;
import com.torbedor.widget.anim.utils.WebpDetector;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class AnimDecoder {

    private boolean webp;

    /**
     * The format-specific decoder that every instance method delegates to; only the constructor
     * assigns it.
     */
    private com.torbedor.widget.anim.utils.AnimDecoder handle;

    public AnimDecoder(com.torbedor.widget.anim.utils.AnimDecoder decoder, boolean isWebpAnim) {
        this.handle = decoder;
        this.webp = isWebpAnim;
    }

    /**
     * Mark support is demanded before anything is read, because this same stream object goes first
     * to the WebP check and then to whichever decoder is chosen. metadataOnly reaches only the GIF
     * decoder.
     */
    protected static AnimDecoder openStream(InputStream is, boolean metadataOnly) throws IOException {
        if (!is.markSupported()) {
            throw new IllegalArgumentException("InputStream does not support marking");
        }

        if (WebpDetector.isWebp(is, false)) {
            return new AnimDecoder(AnimWebp.openWebpInputStream(is), true);
        } else {
            return new AnimDecoder(AnimGif.openStream(is, metadataOnly), false);
        }
    }

    protected static AnimDecoder openAssetFd(AssetFileDescriptor afd, boolean metadataOnly) throws IOException {
        // Wrapped in a BufferedInputStream, which supports mark and reset, before the WebP check
        // reads from it.
        InputStream inputStream = new BufferedInputStream(afd.createInputStream());
        try {
            if (WebpDetector.isWebp(inputStream, false)) {
                return new AnimDecoder(AnimWebp.openWebpInputStream(inputStream), true);
            } else {
                // For GIF the probe stream is dropped, and the decoder reads the descriptor itself
                // from the asset's start offset.
                inputStream.close();
                return new AnimDecoder(AnimGif.openFd(afd.getFileDescriptor(), afd.getStartOffset(), metadataOnly), false);
            }
        } finally {
            try {
                // Runs on both paths and on failure; a close error is printed, not thrown, so it
                // cannot replace the result or the original exception.
                afd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static AnimDecoder openFileDescriptor(FileDescriptor fileDescriptor, long startOffset, boolean metadataOnly) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
        // Positions the stream at the embedded data; an offset of 4096 skips the first 4096 bytes,
        // while zero leaves the position untouched.
        if (startOffset != 0) {
            fileInputStream.getChannel().position(startOffset);
        }
        InputStream inputStream = new BufferedInputStream(fileInputStream);
        // The WebP decoder keeps reading from the stream, so it stays open in that case
        if (WebpDetector.isWebp(inputStream, false)) {
            return new AnimDecoder(AnimWebp.openWebpInputStream(inputStream), true);
        }
        try {
            // GIF reopens from descriptor and offset instead of the stream, and the probe stream
            // is closed afterwards whether this succeeds or throws.
            return new AnimDecoder(AnimGif.openFd(fileDescriptor, startOffset, metadataOnly), false);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static AnimDecoder openFile(String path, boolean metaDataOnly) throws IOException {
        // The path is opened here only for the WebP check; the GIF branch hands the path to its
        // decoder instead.
        InputStream inputStream = new BufferedInputStream(new FileInputStream(path));
        if (WebpDetector.isWebp(inputStream, false)) {
            return new AnimDecoder(AnimWebp.openWebpInputStream(inputStream), true);
        }
        try {
            return new AnimDecoder(AnimGif.openFile(path, metaDataOnly), false);
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static AnimDecoder openByteArray(byte[] bytes, boolean metadataOnly) throws IOException {
        // Only the first 12 bytes are examined; copyOfRange pads a shorter array with zeros up to
        // 12.
        byte[] tempBytes = Arrays.copyOfRange(bytes, 0, 12);
        if (WebpDetector.isWebp(tempBytes)) {
            return new AnimDecoder(AnimWebp.openWithByteArray(bytes), true);
        } else {
            return new AnimDecoder(AnimGif.openByteArray(bytes, metadataOnly), false);
        }
    }

    protected static AnimDecoder openByteBuffer(ByteBuffer buffer, boolean metadataOnly) throws IOException {
        // get throws BufferUnderflowException if fewer than 12 bytes remain after the position.
        byte[] tempBytes = new byte[12];
        buffer.get(tempBytes);
        if (WebpDetector.isWebp(tempBytes)) {
            return new AnimDecoder(AnimWebp.openWithByteArray(buffer.array()), true);
        } else {
            return new AnimDecoder(AnimGif.openDirectByteBuffer(buffer, metadataOnly), false);
        }
    }

    /**
     * Every method below locks this wrapper, so a render on the executor thread and a seek or
     * recycle made through this wrapper from another thread never interleave inside the decoder.
     */
    protected synchronized int getWidth() {
        return handle.getWidth();
    }

    protected synchronized int getHeight() {
        return handle.getHeight();
    }

    protected synchronized int getFrameCount() {
        return handle.getFrameCount();
    }

    protected synchronized boolean isWebp() {
        return webp;
    }

    /**
     * Returns the decoder's packed result unchanged; AnimRenderTask unpacks it differently for
     * WebP and GIF.
     */
    protected synchronized long renderFrame(Bitmap buffer) {
        return handle.renderFrame(buffer);
    }

    protected synchronized void recycle() {
        handle.recycle();
    }

    protected synchronized void restoreRemainder() {
        handle.restoreRemainder();
    }

    protected synchronized void reset() {
        handle.reset();
    }

    protected synchronized void saveRemainder() {
        handle.saveRemainder();
    }

    protected synchronized String getComment() {
        return handle.getComment();
    }

    protected synchronized int getLoopCount() {
        return handle.getLoopCount();
    }

    protected synchronized int getErrorCode() {
        return handle.getErrorCode();
    }

    protected synchronized void setSpeedFactor(float factor) {
        handle.setSpeedFactor(factor);
    }

    protected synchronized int getDuration() {
        return handle.getDuration();
    }

    protected synchronized int getCurrentPosition() {
        return handle.getCurrentPosition();
    }

    protected synchronized void seekToTime(int desiredPos, Bitmap buffer) {
        handle.seekToTime(desiredPos, buffer);
    }

    protected synchronized void seekToFrame(int desiredFrame, Bitmap buffer) {
        handle.seekToFrame(desiredFrame, buffer);
    }

    protected synchronized long getAllocationByteCount() {
        return handle.getAllocationByteCount();
    }

    protected synchronized boolean isRecycled() {
        return handle.isRecycled();
    }

    /**
     * Recycles the wrapped decoder when this object is finalized, and still calls the superclass
     * finalizer if recycle throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }
}

package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Buffers reused while note pages are decoded and rendered: one pixel array and the bitmaps handed
 * back after drawing, so that turning pages does not allocate a full-page bitmap each time.
 */
public class BufferPool
{
    private static final int MAX_POOLED_BITMAPS = 4;
    private static int[] intBuf;
    private static final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    /** An int array of at least the given length; its content is undefined. */
    public static synchronized int[] getIntArrayBuf(int length)
    {
        if (intBuf == null || intBuf.length < length)
        {
            intBuf = new int[length];
        }
        return intBuf;
    }

    /**
     * A mutable bitmap of the given size and config, a pooled one when there is one. A reused
     * bitmap keeps its old pixels unless clear is true.
     */
    public static synchronized Bitmap getBitmap(int width, int height, Bitmap.Config config, boolean clear)
    {
        for (Iterator<Bitmap> it = bitmaps.iterator(); it.hasNext();)
        {
            Bitmap bmp = it.next();
            if (bmp.isRecycled())
            {
                it.remove();
            }
            else if (bmp.getWidth() == width && bmp.getHeight() == height && bmp.getConfig() == config)
            {
                it.remove();
                if (clear)
                {
                    bmp.eraseColor(Color.TRANSPARENT);
                }
                return bmp;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    /** Hands a bitmap back for reuse; it must not be drawn by the caller afterwards. */
    public static synchronized void backBitmap(Bitmap bitmap)
    {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || bitmaps.contains(bitmap))
        {
            return;
        }
        if (bitmaps.size() >= MAX_POOLED_BITMAPS)
        {
            bitmaps.remove(0).recycle();
        }
        bitmaps.add(bitmap);
    }

    public static synchronized void clear()
    {
        for (Bitmap bmp : bitmaps)
        {
            bmp.recycle();
        }
        bitmaps.clear();
        intBuf = null;
    }
}

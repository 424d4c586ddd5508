/*
 * Holds one 64-bit mask per feature slot for a dated task. The number of slots is fixed at
 * construction. Callers either OR a single bit into a slot or overwrite the whole slot.
 */
package com.torbedor.iReader.task;

import java.util.Date;

public class FeatureTask extends DatedTask {
    private long[] mFeatureBits;

    public FeatureTask(Date date, int maxFeatureCount) {
        super(date);
        mFeatureBits = new long[maxFeatureCount];
    }

    public int getFeatureCount() {
        return mFeatureBits == null ? 0 : mFeatureBits.length;
    }

    public long getFeature(int index) throws IndexOutOfBoundsException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }
        return mFeatureBits[index];
    }

    public void setFeatureBit(int index, int bit) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }
        if ((bit < 1) || (bit > 64)) {
            throw new IllegalArgumentException("FeatureBit Error");
        }

        // Bit numbers are 1-based: bit 1 sets mask 1 and bit 64 sets 1L << 63, the sign bit.
        // Because feature is a long, the shift stays 64-bit.
        long feature = 1;
        feature <<= (bit - 1);
        mFeatureBits[index] |= feature;
    }

    public void setFeature(int index, long feature) throws IndexOutOfBoundsException {
        if (index >= getFeatureCount()) {
            throw new IndexOutOfBoundsException("Feature Index > Max");
        }
        mFeatureBits[index] = feature;
    }
}

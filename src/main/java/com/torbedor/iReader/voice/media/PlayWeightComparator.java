package com.torbedor.iReader.voice.media;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Orders the player's callbacks by weight, lowest first; every callback gets its own weight from
 * getNextWeight, so none is dropped by the player's TreeSet.
 */
public class PlayWeightComparator implements Comparator<PlayStateCallback> {

    private static final AtomicInteger sWeight = new AtomicInteger(1);

    public static int getNextWeight() {
        return sWeight.incrementAndGet();
    }

    @Override
    public int compare(PlayStateCallback l, PlayStateCallback r) {
        return Integer.compare(l.getWeight(), r.getWeight());
    }
}

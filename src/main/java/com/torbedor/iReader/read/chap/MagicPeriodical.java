package com.torbedor.iReader.read.chap;

/**
 * One issue of a magazine: its issue number (vId), as text.
 */
public class MagicPeriodical {

    public String mVId;

    public MagicPeriodical(String vId) {
        mVId = vId;
    }
}

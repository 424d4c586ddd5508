package com.torbedor.iReader.account;

import java.io.Serializable;

/**
 * How many readings started in one hour of the day, as the server counts them.
 */
public final class ExperienceRespTimeLine implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mHours;
    public String mReadCount;

    public ExperienceRespTimeLine(String hours, String readCount) {
        mHours = hours;
        mReadCount = readCount;
    }
}

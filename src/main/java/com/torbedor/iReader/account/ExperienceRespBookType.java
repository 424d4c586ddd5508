package com.torbedor.iReader.account;

import java.io.Serializable;

/**
 * How many books of one type the user read, as the server counts them.
 */
public final class ExperienceRespBookType implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mTypeName;
    public String mCount;

    public ExperienceRespBookType(String typeName, String count) {
        mTypeName = typeName;
        mCount = count;
    }
}

/*
 * Base class for tasks stamped with a Date; getTaskDate renders that date as yyyy-MM-dd, or as an
 * empty string when no date was set.
 */
package com.torbedor.iReader.task;

import com.torbedor.iReader.tools.Util;

import java.util.Date;

class DatedTask {
    protected Date mDate;

    public DatedTask() {

    }

    public DatedTask(Date date) {
        mDate = date;
    }

    public String getTaskDate() {
        return (mDate == null ? "" : Util.getTimeFormatStr(mDate, "yyyy-MM-dd"));
    }
}

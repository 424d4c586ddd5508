package com.torbedor.iReader.View.box.listener;

public interface ListenerSeekBtnClick {

    /** A step button was clicked: the value now, the step, and whether it hit an end. */
    void onClick(int cur, int increase, boolean reachMax, boolean reachMin);
}

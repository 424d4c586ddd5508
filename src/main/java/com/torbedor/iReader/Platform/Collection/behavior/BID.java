/*
 * Defines enums used as codes in behavior events. MenuPosition is reported by its ordinal, so
 * inserting a constant before an existing one changes the values that are reported.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

/**
 * 行为事件中用到的编号。
 */
public class BID {

    /** 朗读停止的原因 */
    public enum TTSStopBy {
        notRecord, back, menu, dlg, fee, timeout, reachEnd, statusbar, audioFoucs
    }

    /** 菜单位置，事件中以序号上报 */
    public enum MenuPosition {
        bookview_top_menu
    }
}

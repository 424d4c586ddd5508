/*
 * Serializable holder for a time-bounded popup activity, filled by fastjson with start and end
 * times, image, jump and report URLs, a network type and a display frequency.
 */
package com.torbedor.iReader.globalDialog.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class GlobalDialogBean implements Serializable {

    public int id;
    @JSONField(name = "startTime")
    public long startTime;//活动开始时间
    @JSONField(name = "endTime")
    public long endTime;//活动结束时间
    public String picUrl;//图片的地址
    public String jumpUrl;//点击跳转地址
    public String actId;//活动id
    @JSONField(name = "reportUrl")
    public String reportUrl;//数据上报地址
    public int internetType = 1;
    /**
     * 展示频率
     * 1--每天展示一次
     * 2--每人展示一次
     */
    public int showType;
    public String pageLocation;//页面位置

    /**
     * The two values showType is meant to take, matching its doc comment.
     */
    public static final int SHOW_TYPE_PER_DAY = 1;
    public static final int SHOW_TYPE_PER_PERSON = 2;
}

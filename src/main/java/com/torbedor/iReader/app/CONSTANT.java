package com.torbedor.iReader.app;

/**
 * 全局常量。
 */
public class CONSTANT {

    /** 启动次数（SPHelper 键）：1 首次启动，2 之后的启动 */
    public static final String IREADER_RUN_TIMES = "ireader_run_times";
}

/*
 * Contract for a sign-in block view that can be shown, hidden and queried.
 */
package com.torbedor.iReader.sign;

public interface SignBlock {
    /**
     * 摘要的改变需要的东西
     */
    int DIGEST = 0x1;
    /**
     * 阅读时长变化的东西
     */
    int READ_TIME = 0x2;
    /**
     * 签到变化的东西
     */
    int SIGN_DATA = 0x4;
    /**
     * 全部变化的东西
     */
    int ALL = DIGEST | READ_TIME | SIGN_DATA;

    /**
     * type is a bit mask of the flags above; ALL sets all three bits.
     */
    void onDataChanged(final int type);

    /**
     * 显示签到块
     */
    void showSignBlock();

    /**
     * 隐藏签到块
     */
    void dismissSignBlock();

    /**
     * 是否正在显示签到块
     * @return
     */
    boolean isShowingSignBlock();
}

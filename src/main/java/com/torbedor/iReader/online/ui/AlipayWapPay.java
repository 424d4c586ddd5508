package com.torbedor.iReader.online.ui;

import android.app.Activity;

import com.torbedor.iReader.app.APP;

/**
 * Stand-in for paying on the payment service's web page, which is not rebuilt: nothing is
 * paid, and the order page is told at once that paying failed (message 615).
 */
public class AlipayWapPay {

    public void enablePay(Activity activity, String orderInfo, int feePurpose, int isFullOrder) {
        APP.sendMessage(615, feePurpose, isFullOrder);
    }
}

package com.torbedor.iReader.online.ui;

import com.torbedor.iReader.app.APP;

/**
 * Stand-in for the payment service's app client, which is not rebuilt: no payment is ever made,
 * and every request is answered as not paid (status 4000) through message 613, so the order page
 * is told that paying failed.
 */
public class AlipayManager {

    private static final String RESULT_NOT_PAID = "resultStatus={4000};memo={payment service not available};result={}";

    private static AlipayManager sInstance;

    public static synchronized AlipayManager getInstance() {
        if (sInstance == null) {
            sInstance = new AlipayManager();
        }
        return sInstance;
    }

    public void pay4Msp(String orderInfo) {
        APP.sendMessage(613, RESULT_NOT_PAID);
    }

    public void pay4Client(String orderInfo) {
        APP.sendMessage(613, RESULT_NOT_PAID);
    }
}

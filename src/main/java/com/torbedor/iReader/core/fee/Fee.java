/*
 * Base type for a payment method: a subclass fills its fields from an order JSON object in
 * initFormJson, returning false when parsing fails, and exec then starts the payment.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SmsSender;

import org.json.JSONObject;

public abstract class Fee {
    public Fee() {
    }

    public abstract boolean initFormJson(JSONObject json);

    public abstract void exec();

    /**
     * The cancel handler reports a cancelled SMS result, drops any queued message 606, then posts
     * message 603; no attachment object is passed.
     */
    public void showSMSProgressDialog(String title) {
        APP.showProgressDialog(title, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object attach) {
                SmsSender.smsCancelResult();
                APP.removeMessage(606);
                APP.sendEmptyMessage(603);
            }
        }, null);
    }

    public static final int FEE_PURPOSE_ORDER = 1;
    public static final int FEE_PURPOSE_RECHARGE = 2;
    /**
     * Holds one of the two purpose constants, and SmsMultiFee forwards it as a message argument.
     */
    public int mFeePurpose;
}

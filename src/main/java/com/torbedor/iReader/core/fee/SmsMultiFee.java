/*
 * Sends one SMS, picked by a server-given index from space-separated address and content lists,
 * and reports through app messages: 601 with the purpose when the last entry succeeds, 605 when an
 * earlier one succeeds, 602 on failure or an out-of-range index.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsMultiFee extends Fee {
    public String[] mSMSAddr, mSMSContent;
    public int mSendIndex, mSendNextWait;

    public SmsMultiFee() {
    }

    @Override
    public boolean initFormJson(JSONObject jsonSMS) {
        try {
            // Both lists are split on single spaces and paired by position, so "a b" gives two
            // entries.
            mSMSAddr = jsonSMS.getString("SmsAddress").split(" ");
            mSMSContent = jsonSMS.getString("SmsContent").split(" ");
            mSendIndex = Integer.parseInt(jsonSMS.getString("SendSmsIndex"));
            // ConfirmWait is given in seconds and kept in milliseconds, so 5 becomes 5000.
            mSendNextWait = jsonSMS.getInt("ConfirmWait") * 1000;
            return true;
        } catch (JSONException e) {
            LOG.E("json", "FeeSMS2 initFormJson error");
            return false;
        }
    }

    @Override
    public void exec() {
        if (mSendIndex >= mSMSAddr.length) {
            APP.sendEmptyMessage(602);
        } else {
            SmsSender.sendSMS(mSMSAddr[mSendIndex], mSMSContent[mSendIndex], new SmsSender.SmsResultCallback() {
                @Override
                public void onResult(int result, Object param) {
                    if (result == 1) {
                        // With a two-entry list, success at index 1 sends 601 and success at index
                        // 0 sends 605.
                        if (mSendIndex + 1 == mSMSAddr.length)
                            APP.sendMessage(601, mFeePurpose, 1);
                        else
                            APP.sendEmptyMessage(605);
                    } else
                        APP.sendMessage(602, mFeePurpose, 0);
                }
            }, this, new Runnable() {
                @Override
                public void run() {
                    APP.sendEmptyMessage(602);
                }
            });
        }
    }
}

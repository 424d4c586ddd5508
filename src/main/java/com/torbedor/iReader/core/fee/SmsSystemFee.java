/*
 * Reads one SMS address and body from JSON, and exec passes them to SmsSender.openSystem.
 */
package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsSystemFee extends Fee {
    public String mSMSAddr, mSMSContent;

    public SmsSystemFee() {
    }

    @Override
    public boolean initFormJson(JSONObject jsonSMS) {
        // Both keys are required; if either is missing the parse returns false.
        try {
            mSMSAddr = jsonSMS.getString("SmsAddress");
            mSMSContent = jsonSMS.getString("SmsContent");
            return true;
        } catch (JSONException e) {
            LOG.E("json", "FeeSMS4 initFormJson error");
            return false;
        }
    }

    @Override
    public void exec() {
        SmsSender.openSystem(mSMSAddr, mSMSContent);
    }
}

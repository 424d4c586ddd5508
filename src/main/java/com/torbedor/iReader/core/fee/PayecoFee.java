/*
 * Pays through the Payeco plugin. initFormJson keeps the request payload from the res key. exec
 * posts message 632, then hands that payload and the package name to the plugin. The plugin
 * callback becomes exactly one app broadcast: OK only when the result JSON has respCode 0000 and
 * Status 02, and FAIL otherwise.
 */
package com.torbedor.iReader.core.fee;

import android.content.Intent;

import com.payeco.android.plugin.PayecoPluginPayCallBack;
import com.payeco.android.plugin.PayecoPluginPayIn;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayecoFee extends Fee {
    private String payRes;

    public PayecoFee() {
    }

    @Override
    public boolean initFormJson(JSONObject jsonSMS) {
        try {
            payRes = jsonSMS.getString("res");
            return true;
        } catch (Exception e) {
            LOG.E("FeePayeco", "payeco order fail");
            return false;
        }
    }

    @Override
    public void exec() {
        try {
            APP.sendEmptyMessage(632);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("Environment", "01");
            params.put("upPay.Req", payRes);
            params.put("thePackageName", APP.getPackageName());
            PayecoPluginPayIn.doPay(APP.getCurrActivity(), params,
                    new PayecoPluginPayCallBack() {
                        @Override
                        public void callBack(String resultStr, String errCode, String errMsg) {
                            LOG.I("FeePayeco", "errCode:" + errCode + "    errMsg:"
                                    + errMsg + "    resultStr:" + resultStr);
                            handlePayResult(resultStr, errCode, errMsg);
                        }
                    }
            );
        } catch (Exception e) {
        }
    }

    /**
     * 处理支付完成后的结果返回
     */
    private void handlePayResult(String result, String errCode, String errMsg) {
        boolean succ = false;

        // A null errCode is treated like "0000", so the result is still parsed; any other errCode
        // skips parsing and leads to the FAIL broadcast.
        if (errCode == null || errCode.equals("0000")) {
            try {
                // Both keys must exist; a missing key or unparsable result throws JSONException
                // and leaves succ false. For example, respCode 0000 with Status 01 still counts as
                // failure.
                JSONObject jsonResult = new JSONObject(result);
                String respCode = jsonResult.getString("respCode");
                String status = jsonResult.getString("Status");
                if ("0000".equals(respCode)) {
                    if ("02".equals(status)) {
                        succ = true;
                    }

                } else {
                    succ = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Exactly one broadcast is sent per callback.
        if (succ)
            APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK"));
        else
            APP.getAppContext().sendBroadcast(new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL"));
    }
}

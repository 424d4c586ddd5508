/*
 * Pays through the mobile QQ wallet. initFormJson reads the token and the signed fields under
 * Others, assigns a serial number and gets an IOpenApi for the app ID. exec checks that QQ is
 * installed and supports pay, fills a PayApi and, only if checkParams passes, posts message 631
 * and executes it. Every path through exec hides the progress dialog.
 */
package com.torbedor.iReader.core.fee;

import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.torbedor.iReader.app.APP;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机QQ钱包支付
 */
public class QQPayFee extends Fee {
    private IOpenApi openApi;
    /**
     * Starts at a random int and goes up by one each time a parse reaches the serial-number step,
     * so each such parse on this instance gets a new serial.
     */
    private int requestCounter = new Random().nextInt();

    private String sigType;
    private String sig;
    private String timeStamp;
    private String bargainorId;
    private String nonce;
    private String pubAccHint;
    private String pubAcc;
    private String serialNumber;
    private String callbackScheme;
    /**
     * Static, so the app ID from the latest parse on any instance is shared by all instances and
     * read in exec.
     */
    public static String mAppId;
    private String tokenId;

    public QQPayFee() {
    }

    @Override
    public boolean initFormJson(JSONObject jsonSMS) {
        try {
            tokenId = jsonSMS.getString("TokenId");

            JSONObject jobj = jsonSMS.getJSONObject("Others");

            mAppId = jobj.getString("appId");
            pubAcc = jobj.getString("pubAcc");
            pubAccHint = jobj.getString("pubAccHint");
            nonce = jobj.getString("nonce");
            bargainorId = jobj.getString("bargainorId");
            timeStamp = jobj.getString("timeStamp");
            sig = jobj.getString("sig");
            sigType = jobj.getString("sigType");
            serialNumber = String.valueOf(requestCounter++);
            callbackScheme = "qwalletpaycom.vellelor.iReaderFree";

            // Created last, so a parse that fails earlier keeps the handle from a prior parse, or
            // null.
            openApi = OpenApiFactory.getInstance(APP.getAppContext(), mAppId);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public void exec() {
        // Needs token, app ID and API handle, which only a parse that got far enough provides.
        if (!TextUtils.isEmpty(tokenId) && !TextUtils.isEmpty(mAppId)
                && openApi != null) {
            boolean isInstalled = openApi.isMobileQQInstalled();
            boolean isSupport = openApi.isMobileQQSupportApi("pay");
            if (!isInstalled) {
                APP.showToast(R.string.can_not_support_qq_pay2);
                APP.hideProgressDialog();
            } else if (!isSupport) {
                APP.showToast(R.string.can_not_support_qq_pay1);
                APP.hideProgressDialog();
            } else {
                PayApi api = null;
                try {
                    api = new PayApi();
                    api.appId = mAppId;
                    api.serialNumber = serialNumber;
                    api.callbackScheme = callbackScheme;
                    api.tokenId = tokenId;
                    api.pubAcc = pubAcc;
                    api.pubAccHint = pubAccHint;
                    api.nonce = nonce;
                    // A non-numeric timeStamp throws here, is caught below, and no request is
                    // sent.
                    api.timeStamp = Long.parseLong(timeStamp);
                    api.bargainorId = bargainorId;
                    api.sig = sig;
                    api.sigType = sigType;
                    // When checkParams fails nothing is sent and only the dialog is hidden.
                    if (api.checkParams()) {
                        APP.sendEmptyMessage(631);
                        openApi.execApi(api);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                APP.hideProgressDialog();
            }
        } else {
            APP.hideProgressDialog();
        }
    }
}

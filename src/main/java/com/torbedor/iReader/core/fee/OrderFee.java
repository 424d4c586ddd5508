/*
 * Reads the fields of an order payment from a JSON object; every listed key is required for the
 * parse to succeed.
 */
package com.torbedor.iReader.core.fee;


import org.json.JSONObject;

public class OrderFee extends Fee {
    private String orderId;
    private String cpId;
    private String cpCode;

    private String appId;
    private String vacCode;
    private String customCode;
    private String callbackUrl;

    private String company;
    private String game;
    private String phone;
    private int money;
    private String buyStr;
    private boolean vacPay;
    private boolean otherPays;
    private String loginName;

    public OrderFee() {
    }

    /**
     * Any missing key or wrong type stops the parse and returns false, and fields read before that
     * point keep their new values; getBoolean also accepts the strings "true" and "false".
     */
    @Override
    public boolean initFormJson(JSONObject jsonSMS) {
        try {
            orderId = jsonSMS.getString("orderId");
            cpId = jsonSMS.getString("cpId");
            cpCode = jsonSMS.getString("cpCode");

            appId = jsonSMS.getString("appId");
            vacCode = jsonSMS.getString("vacCode");
            customCode = jsonSMS.getString("customCode");
            callbackUrl = jsonSMS.getString("callbackUrl");

            company = jsonSMS.getString("company");
            game = jsonSMS.getString("game");
            phone = jsonSMS.getString("phone");
            money = jsonSMS.getInt("money");
            buyStr = jsonSMS.getString("buyStr");
            vacPay = jsonSMS.getBoolean("vacPay");
            otherPays = jsonSMS.getBoolean("otherPays");
            loginName = jsonSMS.getString("loginName");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void exec() {

    }
}

// Stand-in for the Payeco pay plugin's result callback (no pay service here).
package com.payeco.android.plugin;

public interface PayecoPluginPayCallBack {
    void callBack(String resultStr, String errCode, String errMsg);
}

// Stand-in for the QQ wallet pay SDK's API (no QQ wallet here).
package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
    boolean isMobileQQInstalled();

    boolean isMobileQQSupportApi(String api);

    /** Hands the order to mobile QQ; false when it could not be sent. */
    boolean execApi(PayApi api);
}

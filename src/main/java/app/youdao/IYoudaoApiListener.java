/*
 * Callback through which YoudaoApi reports each request's success or failure.
 */
package app.youdao;

import android.os.Bundle;

interface IYoudaoApiListener {
	void onSuccess(Bundle result);

	/**用于表示本次请求失败*/
	void onFail(boolean authorFail); // 确认授权过程是否有错误
}

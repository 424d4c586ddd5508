/*
 * Callback for actions on a LocalIdeaBean, with eventCode one of the three EVENT_ constants.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

public interface IdeaEventListener {
	/**删除*/
	int EVENT_DELETE = 1;
	/**编辑*/
	int EVENT_EDITE = 2;
	/**分享*/
	int EVENT_SHARE = 3;
	/**事件*/
	void onEvent(LocalIdeaBean bean, int eventCode);
}

/*
 * Callback for server message events by task id and for version changes that carry the old and new
 * messages.
 */
package com.torbedor.iReader.Platform.msg.channel;

public interface MsgEventListener
{
	// 服务器响应
	public void onEventMsg(int taskId, int interval, String version, String dataPath, String msg);

	// 版本改变触发
	public void onEventVersion(int taskId, String version, String dataPath, String oldMsg, String newMsg);
}

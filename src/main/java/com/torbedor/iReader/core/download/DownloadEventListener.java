/*
 * Declares the event codes a download reports and the callback that receives each event with its
 * sizes, file name, URL, speed and resource type.
 */
package com.torbedor.iReader.core.download;

public interface DownloadEventListener { //下载事件变化
	public static final int EVENT_CANCEL = -1;
	public static final int EVENT_START = 1;
	public static final int EVENT_WRITESIZE = 2;
	public static final int EVENT_RECVSIZE  = 3;
	public static final int EVENT_ERROR = 16;
	public static final int EVENT_UPDATE_RECODE = 17; //有更新
	public static final int EVENT_FINISH = 18;  //下载完成
	public static final int EVENT_SAVE = 19;    //保存状态
	
	public void onEvent(int event, int receivedSize, String fileName, String url, int writeSize, int speed, int resType);
}

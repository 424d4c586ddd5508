package com.torbedor.iReader.core.download;

/**
 * Codes come straight from HttpChannel; BackupUploader reads EVENT_ON_ERROR as failure and
 * EVENT_ON_FINISH_STRING as success.
 */
public interface UploadEventListener
{ // 上传事件监听器
	// 事件类型即HTTP通道的事件类型
	public void onUploadEvent(int eventType, Object data);
}

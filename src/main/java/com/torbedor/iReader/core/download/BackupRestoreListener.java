/*
 * Callback pair telling the caller whether a backup or a restore succeeded or failed.
 */
package com.torbedor.iReader.core.download;

public interface BackupRestoreListener
{ // 备份恢复事件监听器
	public void onSuccess(BackupRestoreType type);// 备份或恢复成功

	public void onFail(BackupRestoreType type);// 备份或恢复失败
}

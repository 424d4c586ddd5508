/*
 * Tells the listener whether an event concerns backing up or restoring.
 */
package com.torbedor.iReader.core.download;

enum BackupRestoreType
{ // 备份恢复类型
	BACKUP, RESTORE
}

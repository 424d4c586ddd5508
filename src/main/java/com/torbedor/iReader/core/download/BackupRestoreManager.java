/*
 * Runs one online backup upload and one restore download at a time, sharing one zip path and one
 * listener. backUpTo writes the config into the zip and hands it to a BackupUploader, while
 * restoreFrom hands the same path to a FileDownloadRestore. Both show a progress dialog and set a
 * busy flag. The shared listener clears that flag, shows a result toast, deletes the zip and hides
 * the dialog if it is still showing.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;

public class BackupRestoreManager
{ // 在线备份、恢复管理
	private static BackupRestoreManager instance;          // 实例
	private String                      configZipPath;    // 配置文件压缩包地址
	private BackupRestoreListener       listener;         // 事件监听器
	private BackupUploader              backupTask;       // 备份任务
	private FileDownloadRestore         restoreTask;      // 恢复任务
	private boolean                     backingUp;        // 正在备份
	private boolean                     restoring;        // 正在恢复
	/**
	 * Cleared by the dialog's cancel callback, so a finished task hides the dialog only when the
	 * user has not dismissed it.
	 */
	private boolean                     showingProgress;  // 正在显示进度对话框

	private BackupRestoreManager()
	{
		createListener();
		configZipPath = PATH.getConfigZipFile_Baidu();
	}

	private void createListener()
	{
		// Backup and restore share configZipPath, so either outcome deletes the file at that one
		// path.
		listener = new BackupRestoreListener()
		{
			@Override
			public void onSuccess(BackupRestoreType type)
			{
				switch (type)
				{
				case BACKUP:
					backingUp = false;
					APP.showToast(AppStrings.STR_BACKUP_SUCCESS);
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoring = false;
					APP.showToast(AppStrings.STR_RESTORE_SUCCESS);
					FILE.delete(configZipPath);
					break;
				}
				
				if (showingProgress)
				{
					APP.hideProgressDialog();
				}
			}

			@Override
			public void onFail(BackupRestoreType type)
			{
				switch (type)
				{
				case BACKUP:
					backingUp = false;
					APP.showToast(AppStrings.STR_BACKUP_ERROR);
					FILE.delete(configZipPath);
					break;
				case RESTORE:
					restoring = false;
					APP.showToast(AppStrings.STR_RESTORE_ERROR);
					FILE.delete(configZipPath);
					break;
				}
				
				if (showingProgress)
				{
					APP.hideProgressDialog();
				}
			}
		};
	}

	/**
	 * Created on the first call; no lock is taken around the null check.
	 */
	public static BackupRestoreManager getInstance()
	{
		if (instance == null)
		{
			instance = new BackupRestoreManager();
		}

		return instance;
	}

	public void backUpTo(String URL)
	{
		// A second backup while one is running is refused with a toast instead of starting another
		// upload.
		if(backingUp)
		{
			APP.showToast(AppStrings.STR_WAITING_BACKUP);
			return;
		}
		
		// 保存配置文件到压缩包文件
		boolean ret = ConfigMgr.getInstance().saveToZipFile(configZipPath);
		// When saving the zip fails, no upload starts and backingUp stays false.
		if (!ret)
		{
			APP.showToast(AppStrings.STR_BACKUP_DATA);
		} 
		else	// 上传压缩包文件
		{
			backingUp = true;
			backupTask = new BackupUploader();
			backupTask.init(configZipPath, URL, "localSet", true);
			backupTask.setOnBackupRestoreEventListener(listener);
			APP.showProgressDialog(AppStrings.STR_ONLINE_BACK_UP, new APP.ProgressDialogListener()
			{
				@Override
				public void onCancel(Object param)
				{
					showingProgress = false;
				}
			},backupTask.toString());
			// Set before start so that a completion reported by the task finds it true and hides
			// the dialog.
			showingProgress = true;
			backupTask.start();
		}
	}

	public void restoreFrom(String URL)
	{
		if(restoring)
		{
			APP.showToast(AppStrings.STR_WAITING_RESTORE);
			return;
		}
		
		restoring = true;
		restoreTask = new FileDownloadRestore();
		restoreTask.init(URL, configZipPath, 0, true);
		restoreTask.setOnBackupRestoreEventListener(listener);
		APP.showProgressDialog(AppStrings.STR_ONLINE_BACK_RESTORE, new APP.ProgressDialogListener()
		{
			@Override
			public void onCancel(Object param)
			{
				showingProgress = false;
			}
		},restoreTask.toString());
		showingProgress = true;
		restoreTask.start();
	}
}

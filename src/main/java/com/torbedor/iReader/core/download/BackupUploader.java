package com.torbedor.iReader.core.download;

import com.torbedor.net.HttpConstants;

public class BackupUploader extends FileUploader
{ // 备份上传类
	private BackupRestoreListener listener2; // 事件监听器

	@Override
	public void init(String filePathName, String toUrl, String formFieldName,
			boolean isDeleteOnFinished)
	{
		super.init(filePathName, toUrl, formFieldName, isDeleteOnFinished);
		// This replaces any listener set before init. Channel EVENT_ON_ERROR becomes a backup
		// failure and EVENT_ON_FINISH_STRING a backup success; all other events are dropped.
		setOnUploadEventListener(new UploadEventListener()
		{
			@Override
			public void onUploadEvent(int eventType, Object data)
			{
				switch (eventType)
				{
				case HttpConstants.EVENT_ON_ERROR:
					if (listener2 != null)
					{
						listener2.onFail(BackupRestoreType.BACKUP);
					}
					break;
				case HttpConstants.EVENT_ON_FINISH_STRING:
					if (listener2 != null)
					{
						listener2.onSuccess(BackupRestoreType.BACKUP);
					}
					break;
				}
			}
		});
	}

	public void setOnBackupRestoreEventListener(
			BackupRestoreListener listener)
	{
		listener2 = listener;
	}
}

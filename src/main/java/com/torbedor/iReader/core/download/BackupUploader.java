package com.torbedor.iReader.core.download;

public class BackupUploader extends FileUploader
{ // 备份上传类
	private BackupRestoreListener listener2; // 事件监听器

	@Override
	public void init(String filePathName, String toUrl, String formFieldName,
			boolean isDeleteOnFinished)
	{
		super.init(filePathName, toUrl, formFieldName, isDeleteOnFinished);
		// This replaces any listener set before init. Channel event 0 becomes a backup failure and
		// 5 a backup success; all other events are dropped.
		setOnUploadEventListener(new UploadEventListener()
		{
			@Override
			public void onUploadEvent(int eventType, Object data)
			{
				switch (eventType)
				{
				case 0:
					if (listener2 != null)
					{
						listener2.onFail(BackupRestoreType.BACKUP);
					}
					break;
				case 5:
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

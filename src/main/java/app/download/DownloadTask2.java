/*
 * Pairs a Download2 with the id under which TaskManager stores it.
 */
package app.download;

public class DownloadTask2 {
	String taskId;
	Download2 download;

	public DownloadTask2(String id, Download2 download) {
		this.taskId = id;
		this.download = download;
	}

	public Download2 getDownload() {
		return download;
	}

	public String getTaskId() {
		return taskId;
	}
}

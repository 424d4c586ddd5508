package download.task;

/**
 * Pairs a task id with the Download that performs it; both are fixed at construction.
 */
public class DownloadTask {
    String taskId;
    Download download;

    public DownloadTask(String taskId, Download download) {
        this.taskId = taskId;
        this.download = download;
    }

    public Download getDownload() {
        return download;
    }

    public String getTaskId() {
        return taskId;
    }
}

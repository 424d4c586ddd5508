package download.task;

/**
 * Pairs a task id with the Download2 that performs it; both are fixed at construction.
 */
public class DownloadTask2 {
    String taskId;
    Download2 download;

    public DownloadTask2(String taskId, Download2 Download2) {
        this.taskId = taskId;
        this.download = Download2;
    }

    public Download2 getDownload() {
        return download;
    }

    public String getTaskId() {
        return taskId;
    }
}

/*
 * Runs one LogUploader upload pass on its own thread, started by the constructor; a null uploader
 * does nothing.
 */
package app.logupload;

/**
 * 上传线程
 */
public class UploadThread extends Thread {

    private LogUploader uploader;

    public UploadThread(LogUploader uploader) {
        this.uploader = uploader;
        start();
    }

    @Override
    public void run() {
        if (uploader != null) {
            uploader.uploadFiles();
        }
    }
}

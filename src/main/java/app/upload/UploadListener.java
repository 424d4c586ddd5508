package app.upload;

/**
 * Told when an upload ends, whether it succeeded or not.
 */
public interface UploadListener {
    void onUploadFinish(UploadEntity entity);
}

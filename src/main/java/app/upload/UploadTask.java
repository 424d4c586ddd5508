/*
 * Template for one upload: execute prepares the entity, uploads, reports an IOException to
 * onFailure, then finishes the entity.
 */
package app.upload;

import java.io.IOException;

public abstract class UploadTask {

    protected UploadEntity entity;



    public UploadTask(UploadEntity entity) {
        this.entity = entity;
    }

    public final void execute() {
        try {
            entity.prepare();

            upload();
        } catch (IOException e) {
            onFailure(e);
        }
        // Reached after success or after a caught IOException; an unchecked exception skips this
        // call.
        entity.finish();
    }

    protected abstract void upload() throws IOException;

    protected abstract void onFailure(IOException e);
}

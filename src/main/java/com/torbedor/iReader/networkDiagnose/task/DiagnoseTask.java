package com.torbedor.iReader.networkDiagnose.task;

import android.os.SystemClock;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

/**
 * One timed network check. Its callback hears the result or a DiagnoseException; the TaskQueue's
 * listener hears that it is done.
 */
public abstract class DiagnoseTask<T> extends CallableTask<T> {

    public interface DiagnoseCallback<T> {
        void onSuccess(T t);

        void onFailed(DiagnoseException e);
    }

    public interface TaskListener extends TaskCallback {
    }

    private final DiagnoseCallback<T> callback;
    private long startTime;
    private volatile boolean succeed;

    public DiagnoseTask(DiagnoseCallback<T> callback) {
        this.callback = callback;
    }

    public void setTaskListener(TaskListener taskListener) {
        setFinishedListener(taskListener);
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void cancel() {
        cancel(true);
    }

    /** Milliseconds since the check began. */
    protected long getTime() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    /** Runs the check in the background; failures may be thrown as they come. */
    protected abstract T diagnose() throws Exception;

    @Override
    protected final T compute() throws Exception {
        startTime = SystemClock.elapsedRealtime();
        try {
            return diagnose();
        } catch (DiagnoseException e) {
            throw e;
        } catch (Exception e) {
            throw new DiagnoseException(getTime(), e);
        }
    }

    @Override
    protected void deliverResult(T result, Exception e) throws Exception {
        succeed = e == null && result != null;
        if (callback != null) {
            if (e == null) {
                callback.onSuccess(result);
            } else {
                callback.onFailed(e instanceof DiagnoseException ? (DiagnoseException) e : new DiagnoseException(getTime(), e));
            }
        }
        super.deliverResult(result, e);
    }
}

/*
 * Wraps AsyncTask so subclasses implement hooks that may throw checked exceptions instead of its
 * callbacks. prepare runs before the work, runInBackground does it, onProgress receives updates,
 * and deliverResult receives the result together with any exception the work threw. The AsyncTask
 * callbacks are final, and each one logs and swallows exceptions from its hook, so a failing hook
 * never crashes the task. A TaskCallback set through setFinishedListener is told when the task
 * finishes (by the default deliverResult) or is cancelled.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.os.AsyncTask;
import android.util.Log;


public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private static final String TAG = BaseAsyncTask.class.getSimpleName();

    public interface TaskCallback {
        /**
         * 任务执行完毕时回调
         */
        public void onPostExecute();


        /**
         * 任务被取消时回调
         */
        public void onCancelled();
    }


    protected TaskCallback listener;

    public BaseAsyncTask() {
    }

    protected void prepare() throws Exception {
    }


    protected abstract Result runInBackground(Params... params) throws Exception;

    protected void onProgress(Progress... values) throws Exception {
    }

    /**
     * 获取任务的执行结果
     */
    protected void deliverResult(Result result, Exception e) throws Exception {
        // Subclasses that override this must call super, or the listener's onPostExecute never
        // fires.
        if (listener != null) {
            listener.onPostExecute();
        }
    }

    public void setFinishedListener(TaskCallback finishedListener) {
        listener = finishedListener;
    }

    private Exception error;

    @Override
    protected final void onPreExecute() {
        try {
            prepare();
        } catch (Exception e) {
            Log.e(TAG, "[onPreExecute]:: ", e);
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return runInBackground(params);
        } catch (Exception e) {
            Log.e(TAG, "[doInBackground]:: ", e);
            // Kept for onPostExecute, which passes it to deliverResult along with the null result
            // returned below; it stays null when the work succeeds.
            error = e;
        }
        return null;
    }

    @Override
    protected final void onProgressUpdate(Progress... values) {
        try {
            onProgress(values);
        } catch (Exception e) {
            Log.e(TAG, "[onProgressUpdate]:: ", e);
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        try {
            deliverResult(result, error);
        } catch (Exception e) {
            Log.e(TAG, "[onPostExecute]:: ", e);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null) {
            listener.onCancelled();
        }
    }
}

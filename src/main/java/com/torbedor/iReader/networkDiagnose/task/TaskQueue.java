/*
 * Runs queued DiagnoseTask objects one after another. start gives every queued task a listener
 * whose finish or cancel callback starts the next task. runNext takes tasks from the head of the
 * list until it is empty, then clears the running flag and calls the OnFinishedListener. The list
 * doubles as the lock for put, removeTask and the listener callbacks.
 */
package com.torbedor.iReader.networkDiagnose.task;


import java.util.LinkedList;

public class TaskQueue {

    private LinkedList<DiagnoseTask<?>> tasks = new LinkedList<DiagnoseTask<?>>();

    private boolean running;


    public interface OnFinishedListener {
        /**
         * 队列执行完毕时回调
         */
        public void onFinished();
    }

    private OnFinishedListener finishedListener;

    public TaskQueue() {
    }

    public TaskQueue finishedListener(OnFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
        return this;
    }

    /**
     * Push a task
     */
    public TaskQueue put(DiagnoseTask<?> task) {
        synchronized (tasks) {
            if (task != null) {
                tasks.add(task);
            }
            return this;
        }
    }

    public void removeTask(DiagnoseTask<?> task) {

        synchronized (tasks) {
            if (task != null) {
                tasks.remove(task);
            }
        }
    }

    /**
     * Start this task queue
     */
    public void start() {
        // A second start while tasks are still running does nothing.
        if (!running) {
            running = true;
            for (final DiagnoseTask<?> task : tasks) {
                task.setTaskListener(new DiagnoseTask.TaskListener() {
                    @Override
                    public void onPostExecute() {
                        synchronized (tasks) {
                            runNext();
                        }
                    }

                    @Override
                    public void onCancelled() {
                        synchronized (tasks) {
                            // Drops the cancelled task if it is still queued before moving on, so
                            // a cancellation does not stall the queue.
                            tasks.remove(task);
                            runNext();
                        }
                    }
                });
            }

            runNext();
        }
    }

    private void runNext() {
        DiagnoseTask<?> next = null;
        // Each task leaves the list as it starts, so with an empty queue start reaches the
        // finished callback at once.
        if (tasks.size() > 0) {
            next = tasks.removeFirst();
        }
        if (next != null) {
            next.execute();
        } else {
            running = false;
            if (finishedListener != null) {
                finishedListener.onFinished();
            }
        }
    }
}

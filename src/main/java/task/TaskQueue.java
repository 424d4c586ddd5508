/*
 * Runs queued tasks one after another on the main thread. start attaches an observer to each task
 * and launches the first. A finish result launches the next task, while a failure either cancels
 * the whole queue or drops the task and continues, depending on forceStop. When no task is left,
 * finish fires the listener's onFinish; cancel fires onCancel instead. addTask, start, stop and
 * getTaskCount throw when called off the main thread.
 */
package task;

import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;

public class TaskQueue {
    /**
     * 是否已启动
     */
    private boolean started = false;
    /**
     * 任务执行队列
     */
    private LinkedList<Task> tasks = new LinkedList<Task>();
    /**
     * 结束监听
     */
    private TaskQueueListener finishListener;

    public interface TaskQueueListener {
        void onFinish();

        void onCancel();
    }

    public void setTaskExecutorFinishListener(TaskQueueListener taskExecutorListener) {
        this.finishListener = taskExecutorListener;
    }

    /**
     * 启动跟管理操作
     */
    public void start(final boolean forceStop) {
        if (!isMainThread()) {
            throw new RuntimeException("only upport main thread!");
        }
        if (!started) {
            started = true;
            // Observers are attached only here, so a task added after start still runs, but its
            // result never advances the queue.
            for (final Task task : tasks) {
                task.addObserver(new TaskObserver() {

                    @Override
                    public void update(TaskObservable o, boolean finish, Object arg) {
                        if (!finish) {// 异常信息
                            // With forceStop, a single failure stops every remaining task and
                            // reports onCancel instead of onFinish.
                            if (forceStop) {
                                cancel();
                            } else {
                                if(tasks != null){
                                    tasks.remove(task);
                                    executeNext();
                                }
                            }
                        } else {
                            executeNext();// 执行下一个任务
                        }
                    }

                });
            }
            executeNext();
        }
    }

    public void stop(boolean pause) {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        // Clearing started and nulling tasks makes any runnable already posted by executeNext find
        // no task and call finish.
        started = false;
        if(tasks != null){
            for (Task task : tasks) {
                if (pause) {
                    task.pause();
                } else {
                    task.cancel();
                }
            }
            tasks.clear();
            tasks = null;
        }
    }

    /**
     * 任务终结
     */
    public void finish() {
        // Stops first, then fires onFinish at most once, because the listener is cleared after
        // use.
        stop(false);
        if (finishListener != null) {
            finishListener.onFinish();
            finishListener = null;
        }
    }

    /**
     * 任务取消
     */
    public void cancel() {
        stop(false);
        if (finishListener != null) {
            finishListener.onCancel();
            finishListener = null;
        }
    }


    /**
     * 执行下一个任务
     */
    private void executeNext() {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        // Posted rather than run inline, so the next task starts on a later main-loop turn, after
        // the observer callback that triggered it has returned.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                // A queue stopped after this runnable was posted is emptied here, so the else
                // branch reports finish.
                if (!started && tasks != null) {
                    tasks.clear();
                    tasks = null;
                }
                Task task = null;
                if (tasks != null && tasks.size() > 0) {
                    task = tasks.removeFirst();
                }
                if (task != null) {
                    task.execute();
                } else {
                    finish();
                }
            }
        });
    }


    /**
     * 主线程
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    //////////////////////////////////
    /////////////数据操作//////////////
    //////////////////////////////////

    /**
     * 添加任务至队列
     */
    public TaskQueue addTask(Task newTask) {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        // Recreates the list after stop has nulled it, so a stopped queue can be refilled.
        if (tasks == null) {
            tasks = new LinkedList<Task>();
        }
        tasks.add(newTask);
        return this;
    }

    /**
     * 任务队列任务总数
     *
     * @return. -1:异常
     */
    public int getTaskCount() {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        // -1 means stop has discarded the list; 0 means an empty list.
        return tasks == null ? -1 : tasks.size();
    }

}

/*
 * Base for units of work run by TaskQueue. It tracks a status among IDLE, RUNNING, PAUSED and
 * CANCELED and reports finish or failure to its observers.
 */
package task;

public abstract class Task extends TaskObservable {

    /**
     * 空闲
     */
    public static final int IDLE = 0;
    /**
     * 运行中
     */
    public static final int RUNNING = 1;
    /**
     * 已暂停
     */
    public static final int PAUSED = 2;
    /**
     * 已取消
     */
    public static final int CANCELED = 3;

    /**
     * 任务状态
     */
    protected int status = IDLE;

    /**
     * 通知任务完成
     */
    protected void notifyTaskFinish() {
        // setChanged must come first; notifyObservers returns without calling anyone when the
        // changed flag is unset.
        setChanged();
        notifyObserversFinish();
    }

    /**
     * 通知任务失败
     */
    protected void notifyTaskFail() {
        setChanged();
        notifyObserversFail();
    }

    /**
     * 任务执行
     */
    public void execute() {
        // Only records the status. Subclasses do the work and must call notifyTaskFinish or
        // notifyTaskFail for a TaskQueue to move on.
        status = RUNNING;
    }

    /**
     * 任务取消
     */
    public void cancel() {
        status = CANCELED;
    }

    /**
     * 任务暂停
     */
    public void pause() {
        status = PAUSED;
    }

    /**
     * 任务恢复
     */
    public void resume() {
        status = RUNNING;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}

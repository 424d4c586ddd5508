/*
 * Callback receiving a task's finish-or-fail result and its argument.
 */
package task;

public interface TaskObserver {

    public void update(TaskObservable taskExecutor, boolean finish, Object arg);
}

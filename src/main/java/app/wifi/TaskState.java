/*
 * Holds the int codes 0 to 5 for the states a task moves through, from default and running to
 * stopped, waiting, error or finished.
 */
package app.wifi;

public class TaskState {
    /**
     * 默认态
     */
    public static final int DEFAULT = 0;
    /**
     * 运行态
     */
    public static final int RUN = 1;
    /**
     * 停止态
     */
    public static final int STOP = 2;
    /**
     * 等待态
     */
    public static final int WAIT = 3;
    /**
     * 错误态
     */
    public static final int ERROR = 4;
    /**
     * 完成态
     */
    public static final int FINISH = 5;

    public TaskState() {
    }
}

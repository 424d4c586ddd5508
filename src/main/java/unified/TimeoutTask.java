package unified;

import anet.channel.appmonitor.AppMonitor;
import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;
import anet.channel.util.ALog;
import anet.channel.util.ErrorConstant;

import anetwork.channel.aidl.DefaultFinishEvent;

/**
 * Used to be as timeout task
 */
class TimeoutTask implements Runnable {

    /**
     * The instance of {@link UnifiedRequestTask} object which this task build into
     */
    final UnifiedRequestTask task;

    /**
     * Build the timeout object with the task instance
     * @param task
     */
    TimeoutTask(UnifiedRequestTask task){
        this.task = task;
    }

    @Override
    public void run() {
        /**
         * Use the context's isDone flag to know whether the task has been done, if done, do nothing.
         */
        if (task.context.isDone.compareAndSet(false, true)) {
            // Winning the isDone flag here makes a later cancel() a no-op, so onFinish is reached
            // once.
            ALog.e("ANet.UnifiedRequestTask", "task time out", task.context.seqNum);
            // Cancel the running task
            task.context.cancelRunningTask();
            // Set the error code to data
            task.context.statisticData.resultCode = -202;
            // resultCode is set first so the finish event reports -202.
            task.context.callback.onFinish(new DefaultFinishEvent(-202, null, task.context.statisticData));
            // update statistic
            RequestStatistic statistic = task.context.config.getStatistic();
            // Unlike cancel, the request statistic itself is marked and committed, besides the
            // exception statistic.
            statistic.statusCode = -202;
            statistic.msg = ErrorConstant.getErrMsg(-202);
            // update appmonitor counter and stat
            AppMonitor.getInstance().commitStat(statistic);
            AppMonitor.getInstance().commitStat(new ExceptionStatistic(-202, null, statistic, null));
        }
    }
}

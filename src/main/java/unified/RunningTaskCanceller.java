package unified;

/**
 * Cancels the running task of the held task's context.
 */
class RunningTaskCanceller implements Runnable {

    final TaskHolder holder;

    /**
     * @param holder the holder through which the running task is reached
     */
    RunningTaskCanceller(TaskHolder holder){
        this.holder = holder;
    }

    @Override
    public void run() {
        // The running task is read when this runs, not when the canceller is built.
        anet.channel.c.c_2.b(holder.task.context.runningTask);
    }
}

/*
 * Abstract task base that wraps the inherited lifecycle calls (execute, cancel, pause, resume) and
 * observer notification with SERIALEPUB log lines, and builds a JSON failure payload. Subclasses
 * supply the key that every log line and payload carries, plus a book id.
 */
package app.serialepub.task;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import task.Task;

/**
 * 任务基类，仅作一些日志信息
 */
public abstract class BaseTask extends Task {

    protected abstract String getKey();

    protected abstract int getBookId();

    /**
     * Sends a failed notification whose argument is a JSON object holding the task string, key and
     * reason. A JSONException is only printed, so observers still receive the object as filled so
     * far.
     */
    protected void notifyFailure(Object reason) {
        setChanged();
        JSONObject json = new JSONObject();
        try {
            json.put("task", this.toString());
            json.put("taskKey", getKey());
            json.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyObservers(false, json);
    }

    @Override
    public void notifyObservers(boolean isSuccess, Object arg) {
        super.notifyObservers(isSuccess, arg);
        if (isSuccess) {
            LOG.D("SERIALEPUB", "finish task " + this.toString() + " success ,taskKey=" + getKey());
        } else {
            LOG.E("SERIALEPUB", "finish task " + this.toString() + " fail ,taskKey=" + getKey());
        }
    }

    @Override
    public void execute() {
        super.execute();
        LOG.D("SERIALEPUB", "execute task " + this.toString() + ", taskKey=" + getKey());
    }

    @Override
    public void cancel() {
        super.cancel();
        LOG.E("SERIALEPUB", "cancel task " + this.toString() + ", taskKey=" + getKey());
    }

    @Override
    public void pause() {
        super.pause();
        LOG.E("SERIALEPUB", "pause task " + this.toString() + " ,taskKey=" + getKey());
    }

    @Override
    public void resume() {
        super.resume();
        LOG.D("SERIALEPUB", "resume task " + this.toString() + " ,taskKey=" + getKey());
    }

    /**
     * 重写toString方法
     */
    @Override
    public String toString() {
        // Class simple name plus hashCode in hex, for example "FeeTask@1b6d3586", which tells
        // instances apart in the logs.
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    /**
     * 克隆
     */
    @Override
    public BaseTask clone() throws CloneNotSupportedException {
        return (BaseTask) super.clone();
    }

}

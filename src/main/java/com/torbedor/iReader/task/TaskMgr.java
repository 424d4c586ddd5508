/*
 * Collects read-time and feature tasks and uploads them in batches for the signed-in account.
 * While mUploading is clear, new tasks go straight to TaskDatabase. While it is set, they wait in
 * in-memory queues, and flushQueues writes them to the database and clears the flag when an upload
 * ends. addReadTask and uploadTasks submit their work to SingleThreadPool. doUpload posts the JSON
 * built by ReadTaskUtil and, on a successful response, clears the uploaded rows.
 */
package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.TaskDatabase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.SingleThreadPool;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CachedHttpClient;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * 根据规则对提交到数据库的task进行组装 (批量)上报到服务器 上报 清理 数据库
 */
public class TaskMgr {
    public static final String TAG = "TaskMgr";
    /**
     * Eagerly created single instance returned by getInstance.
     */
    private static TaskMgr sInstance = new TaskMgr();
    private Queue<ReadTask> mTodayReadTasks = new LinkedList<>();
    private Queue<ReadTask> mHistoryReadTasks = new LinkedList<>();
    private Queue<FeatureTask> mFeatureTasks = new LinkedList<>();
    /**
     * Marked volatile because the pool thread sets it while callers, such as addFeatureTask and
     * the uploadTasks pre-check, read it on their own threads.
     */
    private volatile boolean mUploading;

    private TaskMgr() {
    }

    public static TaskMgr getInstance() {
        return sInstance;
    }

    /**
     * Builds a task with one slot per TaskDatabase.KEY_FEATURES entry and sets the slot and bit
     * that ReadTaskUtil maps from featureIndex. It runs on the caller's thread, and any failure is
     * logged instead of thrown.
     */
    public void addFeatureTask(int featureIndex) {
        Date tempDate = new Date(currentTimeMillis());
        FeatureTask featureTask = new FeatureTask(tempDate, TaskDatabase.KEY_FEATURES.length);
        try {
            int featureBit = ReadTaskUtil.getFeatureBit(featureIndex);
            int index = ReadTaskUtil.getFeatureIndex(featureIndex);
            featureTask.setFeatureBit(index, featureBit);
            enqueueFeatureTask(featureTask, mUploading);
        } catch (Throwable e) {
            LOG.E(TAG, e.getMessage());
        }
    }

    /**
     * Drops the time silently when no user is signed in; an empty book id is stored as "0".
     */
    public void addReadTask(String bookId, final String format, final int duration, final String resType) {
        final String account = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(account)) {
            return;
        }
        final String bid = TextUtils.isEmpty(bookId) ? "0" : bookId;
        SingleThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long today = currentTimeMillis();
                    Date tempDate = new Date(today);
                    int hour = 60 * 60;
                    int today_sec_count = 24 * hour;
                    // Seconds since the start of today per DATE.getDayBegin; this is the most
                    // reading time that can belong to today.
                    int passed_sec = (int) ((today - DATE.getDayBegin(today)) / 1000);
                    ReadTask todayReadTask = new ReadTask(tempDate, account, bid, resType, format, duration);

                    int today_duration;
                    int yestoday_duration = 0;
                    // During an upload the stored total for the book is not queried, so today's
                    // figure is only this call's duration.
                    if (mUploading) {
                        today_duration = duration;
                    } else {
                        today_duration = duration + TaskDatabase.getInstance().queryTodayReadTaskByBook(todayReadTask);
                    }

                    // 超过今天已过去的秒数的部分记到昨天
                    if (today_duration > passed_sec) {
                        // Example: at 00:10, passed_sec is 600, so a 900 s total leaves 600 s on
                        // today and moves 300 s to a task dated 24 hours earlier.
                        yestoday_duration = today_duration - passed_sec;
                        today_duration = passed_sec;
                        todayReadTask.setReadTime(today_duration);
                        todayReadTask.setEncryDuration(ReadTaskUtil.getEncryDudation(today_duration));
                    } else {
                        todayReadTask.setReadTime(today_duration);
                        todayReadTask.setEncryDuration(ReadTaskUtil.getEncryDudation(today_duration));
                    }
                    // When no upload is running, this record carries the combined stored-plus-new
                    // total computed above, not just this call's duration.
                    enqueueTodayTask(todayReadTask, mUploading);

                    if (yestoday_duration != 0) {
                        Date tempDateLate = new Date(today - today_sec_count * 1000);
                        ReadTask yestoyday_todayReadTask = new ReadTask(tempDateLate, account, bid, resType, format, yestoday_duration);
                        enqueueTodayTask(yestoyday_todayReadTask, mUploading);
                    }

                    int duration_accumlate;
                    // The accumulated-time record gets only this call's new seconds, capped at
                    // passed_sec.
                    if (duration > passed_sec) {
                        duration_accumlate = passed_sec;
                    } else {
                        duration_accumlate = duration;
                    }
                    ReadTask todayAccumalateTask = new ReadTask(tempDate, account, bid, resType, format, duration_accumlate);
                    TaskDatabase.getInstance().saveTodayAcculateReadTime(todayAccumalateTask);
                } catch (Throwable e) {
                    LOG.E(TAG, e.getMessage(), e);
                }
            }
        });
    }

    public void uploadTasks() {
        String account = Account.getInstance().getUserName();
        uploadTasks(account);
    }

    public void uploadTasks(final String account) {
        // Checked here to avoid queuing needless work, and again on the pool thread, where the
        // flag is actually set before doUpload runs.
        if (mUploading || TextUtils.isEmpty(account)) {
            return;
        }
        SingleThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (mUploading || TextUtils.isEmpty(account)) {
                    return;
                }
                mUploading = true;
                doUpload(account);
            }
        });
    }

    /**
     * Runs with mUploading set; the empty-JSON, error, finished and exception paths each call
     * flushQueues, which clears the flag.
     */
    private void doUpload(final String account) {
        try {
            Date tempDate = new Date(currentTimeMillis());
            // Today's date string is captured before posting and handed to clearUploadedTasks
            // after a successful response.
            final String today = Util.getTimeFormatStr(tempDate, "yyyy-MM-dd");
            final String postJson = ReadTaskUtil.getPostJson(account);
            if (TextUtils.isEmpty(postJson)) {
                flushQueues();
                LOG.I(TAG, "postJson is empty");
                return;
            } else {
                LOG.I(TAG, "postJson \n" + postJson);
            }
            final Map<String, String> postdata = ReadTaskUtil.buildPostParams(account, postJson);
            CachedHttpClient mChannel = new CachedHttpClient(new HttpChannelListener() {
                @Override
                public void onHttpEvent(int type, Object obj) {
                    switch (type) {
                        // 失败
                        case HttpConstants.EVENT_ON_ERROR:
                            flushQueues();
                            LOG.E(TAG, "doUpload fail");
                            break;
                        // 完成
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            // Stored rows are cleared only when the response body counts as
                            // success; the queues are flushed either way, so tasks that waited in
                            // memory are kept.
                            if (ReadTaskUtil.isUploadSuccess((String) obj)) {
                                clearUploadedTasks(account, today, postJson);
                            }
                            flushQueues();
                            LOG.I(TAG, "do Uploading success\n");
                            break;
                        default:
                            break;
                    }
                }
            });
            mChannel.onPostSync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_TASK_REPORT), postdata);
            LOG.I(TAG, "do Uploading");
        } catch (Exception e) {
            flushQueues();
            LOG.E(TAG, e.getMessage(), e);
        }
    }

    /**
     * inMemory is the caller's reading of mUploading and chooses between the in-memory queue and
     * the database.
     */
    private void enqueueFeatureTask(FeatureTask task, boolean inMemory) {
        if (inMemory) {
            mFeatureTasks.add(task);
        } else {
            TaskDatabase.getInstance().insertFeatureTask(task);
        }
    }

    private void enqueueHistoryTask(ReadTask task, boolean inMemory) {
        if (inMemory) {
            mHistoryReadTasks.add(task);
        } else {
            TaskDatabase.getInstance().saveHistroyReadTime(task);
        }
    }

    private void enqueueTodayTask(ReadTask task, boolean inMemory) {
        if (inMemory) {
            mTodayReadTasks.add(task);
        } else {
            TaskDatabase.getInstance().saveTodayReadTask(task);
        }
    }

    /**
     * Moves every waiting task into the database in queue order, and only then clears mUploading
     * so later tasks go to the database directly.
     */
    private void flushQueues() {
        ReadTask todayReadTask;
        while ((todayReadTask = mTodayReadTasks.poll()) != null) {
            enqueueTodayTask(todayReadTask, false);
        }
        ReadTask histroyReadTask;
        while ((histroyReadTask = mHistoryReadTasks.poll()) != null) {
            enqueueHistoryTask(histroyReadTask, false);
        }
        FeatureTask featureTask;
        while ((featureTask = mFeatureTasks.poll()) != null) {
            enqueueFeatureTask(featureTask, false);
        }
        mUploading = false;
    }

    /**
     * Clears the stored read and feature tasks for the upload date, and the today and history read
     * times matching the posted JSON for this account.
     */
    private void clearUploadedTasks(final String savedAccount, String savedDateString, String savedPostJsonString) {
        TaskDatabase.getInstance().clearReadAndFeatureTask(savedDateString);
        TaskDatabase.getInstance().clearTodayHistroyReadtime(savedPostJsonString, savedAccount);
        LOG.I(TAG, "task.db clear");
    }

    /**
     * All task timestamps come from DATE.getFixedTimeStamp, not from System.currentTimeMillis.
     */
    private long currentTimeMillis() {
        return DATE.getFixedTimeStamp();
    }

}

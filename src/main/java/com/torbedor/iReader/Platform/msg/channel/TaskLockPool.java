/*
 * Keeps one ReentrantLock per task id and hands a task to ThreadPool only when its lock exists and
 * is not held, so a task is not queued while a run of it still holds its lock.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.util.SparseArray;

import com.torbedor.iReader.threadpool.ThreadPool;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 任务锁池，负责为任务分配锁
 */
public class TaskLockPool {
    /**
     * 任务象征锁（防并发）
     */
    private SparseArray<ReentrantLock> locks = new SparseArray<ReentrantLock>();

    //tasker在没有未释放的锁的情况下才提交到任务线程池
    void submitIfUnlocked(Task tasker) {
        if (tasker != null) {
            ReentrantLock lock = locks.get(tasker.getId());
            //先取锁对象：判断锁池中是否有该任务的锁
            if (lock != null && !lock.isLocked()) { //然后对对象锁判断是否有用
                ThreadPool.submit(tasker);
            }
        }
    }

    ReentrantLock getOrCreateLock(int taskId) {
        ReentrantLock lock = locks.get(taskId);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(taskId, lock);
        }
        return lock;
    }

    void shutdown() {
        ThreadPool.shutDown();
        locks.clear();
    }
}

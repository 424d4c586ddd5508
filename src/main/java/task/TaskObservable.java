/*
 * Keeps a list of task observers guarded by a changed flag. A caller sets the flag, then a notify
 * call clears it and delivers finish or fail to each registered observer once. The list is copied
 * under the lock, so observers added or removed during delivery do not affect the current round.
 * Delivery runs on the calling thread. When it is requested from a thread other than the main
 * thread, each observer call is posted to the main thread instead.
 */
package task;

import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;

public class TaskObservable {
    /**
     * Order here is delivery order; each add method refuses an observer already present.
     */
    LinkedList<TaskObserver> observers = new LinkedList<TaskObserver>();
    boolean changed = false;

    public void addObserver(TaskObserver observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                // Inserts at the head, like addObserverFirst, so the most recently added observer
                // is notified first.
                observers.addFirst(observer);
            }
        }
    }

    public void addObserverFirst(TaskObserver observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.addFirst(observer);
            }
        }
    }

    public void addObserverLast(TaskObserver observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.addLast(observer);
            }
        }
    }

    protected void clearChanged() {
        changed = false;
    }

    public int countObservers() {
        return observers.size();
    }

    public synchronized void deleteObserver(TaskObserver observer) {
        observers.remove(observer);
    }

    public synchronized void deleteObservers() {
        observers.clear();
    }

    public boolean hasChanged() {
        return changed;
    }

    public void notifyObserversFail() {
        notifyObservers(false, null);
    }

    public void notifyObserversFinish() {
        notifyObservers(true, null);
    }

    /**
     * Defaults to posting to the main thread when called off it.
     */
    public void notifyObservers(boolean finish, Object arg) {
        notifyObservers(finish, arg, true);
    }

    /**
     * Update observers with finish or fail info
     *
     * @param finish, false fail, true finish
     * @param arg,    update wrap
     * @param background, if true, observers called off the main thread are updated on the main thread
     */
    public void notifyObservers(final boolean finish, final Object arg, boolean background) {
        final TaskObserver[] arrays;
        synchronized (this) {
            // A second notify without a new setChanged does nothing, so each setChanged yields at
            // most one delivery.
            if (!hasChanged()) {
                return;
            }
            // Cleared even when there are no observers, so that change is dropped rather than kept
            // for later.
            clearChanged();

            int size = observers.size();
            if (size == 0) {
                return;
            }
            arrays = new TaskObserver[size];
            observers.toArray(arrays);
        }
        if (arrays == null) {
            return;
        }
        final int length = arrays.length;
        for (int i = 0; i < length; ++i) {
            final TaskObserver observer = arrays[i];
            // Each observer gets its own posted runnable. On the main thread, or with background
            // false, update runs synchronously in list order.
            if (background && Looper.myLooper() != Looper.getMainLooper()) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (observer != null) {
                            observer.update(TaskObservable.this, finish, arg);
                        }
                    }
                });
            } else {
                if (observer != null) {
                    observer.update(TaskObservable.this, finish, arg);
                }
            }
        }
    }

    public void setChanged() {
        changed = true;
    }
}

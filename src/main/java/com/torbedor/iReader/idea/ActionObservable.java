/*
 * Keeps receivers in a map from weak references to IntentFilters and delivers Intents by calling
 * onReceive directly on the sender's thread, passing a null Context. Every public method locks the
 * map, so registration, removal and delivery from different threads do not interleave, and
 * receivers run while that lock is held. Ordered delivery copies each matching filter's priority
 * into its receiver, sorts high to low and stops after the first receiver whose abort flag is set.
 * Plain delivery ignores both priority and abort.
 */
package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
*
* <p>Description:  异步事件可观察类
 */

public class ActionObservable {

    /**
     * WeakReference keys compare by identity, so a receiver cannot be found by map lookup. Every
     * method therefore scans the keys and compares get() results.
     */
    protected final ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter> mObservers = new ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter>();

    /**
     * 注册一个意图广播接收者，放在map里。
     */
    public void registerBroadcastReceiver(ActionReceiver receiver, IntentFilter filter) {
        if (receiver == null || filter == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // The duplicate check compares object identity, so registering one receiver twice is
            // rejected rather than replacing its filter.
            if (isRegistered(receiver)) {
                throw new IllegalStateException(
                        "Observer " + receiver + " is already registered.");
            }
            mObservers.put(new WeakReference<ActionReceiver>(receiver), filter);
        }
    }

    private boolean isRegistered(ActionReceiver receiver) {
        Iterator<WeakReference<ActionReceiver>> iter = mObservers.keySet()
                .iterator();
        boolean isRegeistered = false;
        while (iter.hasNext()) {
            WeakReference<ActionReceiver> obs = iter.next();
            // A key whose receiver has been collected yields null and simply does not match.
            if (obs != null && obs.get() == receiver) {
                isRegeistered = true;
                break;
            }
        }
        return isRegeistered;
    }

    /**
     * 结束一个意图广播接收者，同时移除已被回收的接收者。
     */
    public void unregisterBroadcastReceiver(ActionReceiver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> iter = mObservers
                    .keySet().iterator();
            while (iter.hasNext()) {
                WeakReference<ActionReceiver> obs = iter.next();

                // Besides the given observer, this removes entries whose receiver has been
                // garbage-collected, so each unregister call also prunes dead references.
                if (obs == null || obs.get() == null
                        || obs.get() == observer) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * 移除所有意图广播接收者。
     */
    public void unregisterAll() {
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    /**
     * 根据优先级通知观察者更新数据。
     * @return 是否被某个接收者中断
     */
    public boolean sendOrderedBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> iter = mObservers.keySet().iterator();
            
            // 按优先级排序后进行有序广播。
            ArrayList<ActionReceiver> orderedBroadcast = new ArrayList<ActionReceiver>();
            while (iter.hasNext()) {
                WeakReference<ActionReceiver> obs = iter.next();
                if (obs != null && obs.get() != null) {
                    IntentFilter intentFilter = mObservers.get(obs);
                    if(intentFilter != null){
                    	if (intentFilter.hasAction(intent.getAction())) {
                    		// Priority is stored on the receiver, so the filter's value is written
                    		// here before sorting; compareTo then reads it.
                    		obs.get().priority = intentFilter.getPriority(); //将intentFilter的优先级赋值给ActionReceiver.
                        	orderedBroadcast.add(obs.get());
                        }
                    }
                }
            }
            // The sort is descending because compareTo returns -1 for a higher priority:
            // priorities 10, 0 and 5 are delivered as 10, 5, 0. Equal priorities keep their
            // collection order because Collections.sort is stable.
            Collections.sort(orderedBroadcast);
            
            Iterator<ActionReceiver> priorityIterator = orderedBroadcast.iterator();
            while(priorityIterator.hasNext()){
            	ActionReceiver observer = priorityIterator.next();
            	// The Context argument is always null here, so receivers must not use it.
            	observer.onReceive(null, intent);
            	// The flag is checked after the receiver runs, so the aborting receiver still gets
            	// the Intent; receivers later in the sorted list do not.
            	if(observer.getAbortBroadcastImp()){
            		//如果中断，马上终止本次循环。
            		return true;
            	}
            }
            return false;
        }
    }
    
    /**
     * 发送广播到所有接收者。
     */
    public void sendBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        synchronized (mObservers) {
            Iterator<WeakReference<ActionReceiver>> iter = mObservers.keySet().iterator();
            while (iter.hasNext()) {

                WeakReference<ActionReceiver> obs = iter.next();
                if (obs != null && obs.get() != null) {
                    IntentFilter intentFilter = mObservers.get(obs);
                    if (intentFilter.hasAction(intent.getAction())) {
                        obs.get().onReceive(null, intent);
                    }
                }

            }
        }
    }

    public abstract static class ActionReceiver extends BroadcastReceiver implements Comparable<ActionReceiver>{
        /**
         * 中断广播，当有此属性的receiver执行onReceive时，发生中断。
         */
        private boolean abort = false;
        /**
         * Set by sendOrderedBroadcast from the matching filter just before sorting; it is 0 until
         * then.
         */
        private int priority;

        /**
         * Only sendOrderedBroadcast reads this flag; sendBroadcast ignores it.
         */
        public void abortBroadcastImp(){
            abort = true;
        }
        
        public boolean getAbortBroadcastImp(){
            return abort;
        }

        /**
         * Higher priority sorts first: returns -1 when this receiver's priority is larger, 1 when
         * smaller and 0 when equal.
         */
        @Override
        public int compareTo(ActionReceiver another) {
            int priorityResult = 0;
            if (priority > another.priority) {
                priorityResult = -1;
            } else if (priority == another.priority) {
                priorityResult = 0;
            } else {
                priorityResult = 1;
            }
            return priorityResult;
        }
    }

}

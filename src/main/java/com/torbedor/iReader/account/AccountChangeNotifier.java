/*
 * Keeps a process-wide list of weakly held account change listeners and passes before and after
 * account switch events on to them. Adding and removing run under one lock object. Weak references
 * let a listener be collected without unregistering; cleared entries are skipped when notifying
 * and pruned by removal. Each notification is posted as a runnable to the handler from
 * APP.getCurrHandler(), so listeners run on that handler's thread and the list is walked under the
 * same lock.
 */
package com.torbedor.iReader.account;

import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.nocket.service.NocketService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AccountChangeNotifier {
    private static AccountChangeNotifier INSTANCE = new AccountChangeNotifier();

    /**
     * Duplicates are kept out by identity when adding; entries whose referent was collected stay
     * until a removal call prunes them or clear() empties the list.
     */
    private List<WeakReference<IAccountChangeCallback>> callbacks;
    private Object lock;

    public static AccountChangeNotifier getInstance() {
        return INSTANCE;
    }

    public AccountChangeNotifier() {
        lock = new Object();
        callbacks  = new ArrayList<WeakReference<IAccountChangeCallback>>();
    }


    public void addGlobalAccountChangeCallback(IAccountChangeCallback listener) {
        if (listener == null) {
            return;
        }

        synchronized (lock) {
            // The check and the add run under the same lock, so two threads adding the same
            // listener still store it once.
            if (!containsCallback(listener)) {
                callbacks.add(new WeakReference<IAccountChangeCallback>(listener));
            }
        }
    }

    private boolean containsCallback(IAccountChangeCallback listener) {
        for (WeakReference<IAccountChangeCallback> callback : callbacks) {
            if (callback != null && callback.get() == listener) {
                return true;
            }
        }
        return false;
    }

    public void removeGlobalAccountChangeCallback(IAccountChangeCallback listener) {
        if (listener == null) {
            return;
        }

        synchronized (lock) {
            // Walking from the end keeps indexes valid after remove(i). Example: for [A, cleared,
            // B] and listener B, i=2 drops B, i=1 drops the cleared entry and i=0 keeps A.
            int i = callbacks.size() - 1;
            while (i >= 0) {
                WeakReference<IAccountChangeCallback> callback = callbacks.get(i);
                if (callback == null || callback.get() == null || callback.get() == listener) {
                    callbacks.remove(i);
                }
                i--;
            }
        }
    }

    public void onBeforeAccountChange(final String oldUserName, final String newUserName) {
        // The size is read without the lock as a shortcut; the posted runnable reads the list only
        // when it runs, so listeners added in between are notified too.
        if (callbacks.size() == 0) {
            return;
        }
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> callbackRef : callbacks) {
                        if (callbackRef != null && callbackRef.get() != null) {
                            IAccountChangeCallback preference = callbackRef.get();
                            preference.onBeforeAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }

    public void onAfterAccountChange(final String oldUserName, final String newUserName) {
        // The long connection runs in a process of its own: its service hears of the new user here.
        APP.getAppContext().sendBroadcast(new Intent("com.torbedor.nocket.action.changeaccount").putExtra(NocketService.USER_NAME, newUserName));
        // The broadcast above goes out even when no listener is registered, while
        // setSwitchUser(true) is set only when at least one is.
        if (callbacks.size() == 0) {
            return;
        }
        APP.setSwitchUser(true);
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> callbackRef : callbacks) {
                        if (callbackRef != null && callbackRef.get() != null) {
                            IAccountChangeCallback preference = callbackRef.get();
                            preference.onAfterAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }

    public void clear() {
        synchronized (lock) {
            if(callbacks != null){
                callbacks.clear();
            }
        }
    }

}

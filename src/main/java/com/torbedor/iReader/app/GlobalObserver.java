/*
 * Keeps one process-wide registry through which screens learn of a night-mode switch or a change
 * to the EPUB font switch. Register and unregister run under the lock of the single instance; null
 * and already-registered listeners are skipped. Each notify copies its list under that lock and
 * then calls the listeners outside it on the caller's thread, so a listener may unregister itself
 * or others during the call without breaking the loop. Listeners are held by strong references and
 * stay reachable until they unregister.
 */
package com.torbedor.iReader.app;

import java.util.ArrayList;

/**
 * 全局观察者：夜间模式切换、epub 正文字体开关。
 */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean isSwitchOn);
    }

    private static final GlobalObserver INSTANCE = new GlobalObserver();

    private final ArrayList<NightChangeObserver> mNightObservers = new ArrayList<NightChangeObserver>();
    private final ArrayList<EpubFontSwitchObserver> mEpubFontObservers = new ArrayList<EpubFontSwitchObserver>();

    private GlobalObserver() {
    }

    public static GlobalObserver getInstance() {
        return INSTANCE;
    }

    public synchronized void registerNightChangeObserver(NightChangeObserver observer) {
        // contains compares with equals, so a listener equal to one already registered is not
        // added twice.
        if (observer != null && !mNightObservers.contains(observer)) {
            mNightObservers.add(observer);
        }
    }

    public synchronized void unRegisterNightChangeObserver(NightChangeObserver observer) {
        // Removing a listener that was never registered, or null, changes nothing.
        mNightObservers.remove(observer);
    }

    public void notifyNightChange() {
        ArrayList<NightChangeObserver> observers;
        synchronized (this) {
            observers = new ArrayList<NightChangeObserver>(mNightObservers);
        }
        for (NightChangeObserver observer : observers) {
            observer.onNightChanged();
        }
    }

    public synchronized void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null && !mEpubFontObservers.contains(observer)) {
            mEpubFontObservers.add(observer);
        }
    }

    public synchronized void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        mEpubFontObservers.remove(observer);
    }

    public void notifyEpubFontSwitch(boolean isSwitchOn) {
        ArrayList<EpubFontSwitchObserver> observers;
        synchronized (this) {
            observers = new ArrayList<EpubFontSwitchObserver>(mEpubFontObservers);
        }
        for (EpubFontSwitchObserver observer : observers) {
            observer.onEpubFontSwitchRefresh(isSwitchOn);
        }
    }
}

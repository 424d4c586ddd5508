/*
 * Keeps a static reference to the most recently resumed activity and clears it only when that same
 * activity is destroyed; every other lifecycle callback does nothing. The reference is updated
 * only after this object is registered with the Application as its lifecycle callbacks.
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks the activity in front, whether it is the app's own or one of an SDK's.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Null before the first resume and after the tracked activity is destroyed; a paused or
     * stopped activity stays here until another one resumes.
     */
    public static Activity mCurrentActivity;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The identity check stops an older activity, destroyed in the background, from clearing
        // the reference to a newer one in front.
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
    }
}

/*
 * Adds one full-screen colored view to the window manager on the first start and removes it in
 * onDestroy, so the layer lasts as long as the service runs. Callers go through startService and
 * stopService, and extra starts while the view is up change nothing. If the view cannot be added,
 * the service ends itself and is not restarted.
 */
package com.torbedor.iReader.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

/**
 * Eye protection outside the reader: while it runs, a warm translucent layer lies over the whole
 * screen. It needs the "draw over other apps" permission; without it the service stops at once.
 */
public class ScreenFilterService extends Service {

    /** Amber at about a quarter of full strength: cuts blue light, keeps text readable */
    private static final int FILTER_COLOR = 0x40FF9800;

    /**
     * The attached overlay view. It is null before the first successful add and after onDestroy,
     * which is how onStartCommand tells a first start from a repeat.
     */
    private View mFilterView;

    public static void startService(Context context) {
        context.startService(new Intent(context, ScreenFilterService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, ScreenFilterService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Adds the view only when none is attached. A failed add stops the service and returns
        // START_NOT_STICKY, so the system does not recreate it.
        if (mFilterView == null && !addFilterView()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    private boolean addFilterView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return false;
        }
        // From Android O, apps must use TYPE_APPLICATION_OVERLAY for such windows; older releases
        // take the system overlay type.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        // Not focusable and not touchable, so keys and touches reach the apps beneath. It is laid
        // out in screen coordinates to cover the whole display, and translucent so the color's
        // alpha shows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        View view = new View(this);
        view.setBackgroundColor(FILTER_COLOR);
        try {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params);
        } catch (Exception e) {
            return false;
        }
        mFilterView = view;
        return true;
    }

    @Override
    public void onDestroy() {
        if (mFilterView != null) {
            // Guarded because the window manager throws if the view is no longer attached.
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mFilterView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mFilterView = null;
        }
        super.onDestroy();
    }
}

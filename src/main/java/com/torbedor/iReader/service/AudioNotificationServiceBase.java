/*
 * An unbound started service driven by actions the subclass names. Show stores the intent and
 * posts the notification. Update reposts it with a new status, but only after a show. Clear drops
 * the notification and the locks. Start and stop foreground take or release the wake and Wi-Fi
 * locks. Every notification is rebuilt from the stored show intent plus a status. Before Android N
 * the buttons sit in a custom RemoteViews layout; from N on they are plain actions.
 */
package com.torbedor.iReader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.tools.Util;
import com.vellelor.xincao.midu.R;

/**
 * The player notification of an audio service: shown, updated and cleared by the subclass's
 * actions (extras "title", "message", "status", "albumId", "reqType"), with a play/pause and an
 * exit button that broadcast the package name followed by getNotificationPlay() or
 * getNotificationExit(), and a tap that opens getIntentComponentClass(). Start foreground keeps the
 * service, the CPU and Wi-Fi awake while audio plays; stop foreground lets them go.
 */
public abstract class AudioNotificationServiceBase extends Service {

    /** status extra: playing; any other value shows the play button */
    public static final int STATUS_PLAY = 2;

    /**
     * Fetched lazily by getNotificationManager().
     */
    private NotificationManager mNotificationManager;
    /**
     * The last notification built; start foreground reuses it so the shown title and text stay.
     */
    private Notification mNotification;
    /**
     * The last show intent, whose extras feed every rebuild; null means nothing is shown, so
     * update is ignored.
     */
    private Intent mShowIntent;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Used both as the notification id and as the request code of the open PendingIntent.
     */
    public abstract int getServiceFlag();

    public abstract String getActionShowNotification();

    public abstract String getActionUpdateNotification();

    public abstract Class getIntentComponentClass();

    public abstract String getNotificationPlay();

    public abstract String getNotificationExit();

    public abstract String actionStopForground();

    public abstract String actionStartForground();

    public abstract String getActionClearNotification();

    /** The notification's own layout, where the system media style is not at hand (before Android N). */
    public static boolean isCustomStyle() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /** The custom layout's text in the system notification text colours. */
    public static void initNotificationColor(RemoteViews remoteViews) {
        remoteViews.setTextColor(R.id.tex_notification_titile, Color.BLACK);
        remoteViews.setTextColor(R.id.tex_notification_msg, Color.DKGRAY);
    }

    /** The drawable as a bitmap in the notification text colour, for a custom layout's button. */
    public static Bitmap getFitTintBitmap(int drawableId) {
        Context context = APP.getAppContext();
        // mutate() keeps the colour filter below from tinting other users of the same drawable.
        Drawable drawable = context.getResources().getDrawable(drawableId).mutate();
        int fallback = Util.dipToPixel2(context, 24);
        // A drawable with no intrinsic size reports -1 or 0; that side then falls back to
        // dipToPixel2(24).
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        // SRC_IN keeps the drawable's alpha and paints every visible pixel dark grey, the same
        // colour as the message text.
        drawable.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives no binder; control comes through onStartCommand actions.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        // An intent without an action, including a null intent, changes nothing.
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (action.equals(getActionShowNotification())) {
            mShowIntent = intent;
            showNotification(intent.getIntExtra("status", 0));
        } else if (action.equals(getActionUpdateNotification())) {
            // An update with no prior show would build a notification with empty text, so it is
            // dropped.
            if (mShowIntent != null) {
                showNotification(intent.getIntExtra("status", 0));
            }
        } else if (action.equals(getActionClearNotification())) {
            mShowIntent = null;
            mNotification = null;
            // Leaving the foreground with true removes its notification; cancel also covers one
            // posted only with notify.
            stopForeground(true);
            getNotificationManager().cancel(getServiceFlag());
            releaseLocks();
        } else if (action.equals(actionStartForground())) {
            acquireLocks();
            // If nothing was built yet, startForeground gets a status-0 notification with empty
            // text and the play button.
            startForeground(getServiceFlag(), mNotification != null ? mNotification : buildNotification(0));
        } else if (action.equals(actionStopForground())) {
            releaseLocks();
            // false leaves the notification on screen after the service leaves the foreground.
            stopForeground(false);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The locks are let go even when no stop or clear action came first.
        releaseLocks();
        stopForeground(true);
        super.onDestroy();
    }

    private NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    private void showNotification(int status) {
        mNotification = buildNotification(status);
        getNotificationManager().notify(getServiceFlag(), mNotification);
    }

    private PendingIntent broadcast(String suffix) {
        // Both buttons use request code 0 and differ only by the action string, so each gets its
        // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + suffix), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification(int status) {
        // getStringExtra gives null if the show intent lacks the extra, so the title or message
        // can be null here.
        String title = mShowIntent == null ? "" : mShowIntent.getStringExtra("title");
        String message = mShowIntent == null ? "" : mShowIntent.getStringExtra("message");
        Intent open = new Intent(this, getIntentComponentClass());
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (mShowIntent != null) {
            open.putExtra("albumId", mShowIntent.getIntExtra("albumId", 0));
            open.putExtra("reqType", mShowIntent.getIntExtra("reqType", 0));
        }
        // FLAG_UPDATE_CURRENT puts the latest albumId and reqType into the PendingIntent already
        // held under this request code.
        PendingIntent content = PendingIntent.getActivity(this, getServiceFlag(), open, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent play = broadcast(getNotificationPlay());
        PendingIntent exit = broadcast(getNotificationExit());
        // Only status 2 counts as playing and shows the pause icon with "Pause"; 0, 1 or any other
        // value shows play.
        boolean playing = status == STATUS_PLAY;
        // Ongoing keeps a swipe from clearing the player, and with auto-cancel off a tap leaves it
        // in place.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.getChannelId(2))
                .setSmallIcon(Util.getNotificationIconId())
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(content)
                .setOngoing(true)
                .setAutoCancel(false);
        if (isCustomStyle()) {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
            views.setTextViewText(R.id.tex_notification_titile, title);
            views.setTextViewText(R.id.tex_notification_msg, message);
            views.setImageViewResource(R.id.btn_notification_play, playing ? R.drawable.pause : R.drawable.play);
            views.setOnClickPendingIntent(R.id.btn_notification_play, play);
            views.setImageViewResource(R.id.btn_notification_exit, R.drawable.cloud_edit_close);
            views.setOnClickPendingIntent(R.id.btn_notification_exit, exit);
            initNotificationColor(views);
            builder.setContent(views);
        } else {
            builder.addAction(playing ? R.drawable.pause : R.drawable.play, playing ? "Pause" : "Play", play);
            builder.addAction(R.drawable.cloud_edit_close, "Exit", exit);
        }
        return builder.build();
    }

    private void acquireLocks() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // Not reference-counted, so repeated start foreground actions are all undone by a
            // single release.
            mWakeLock.setReferenceCounted(false);
        }
        if (mWifiLock == null) {
            // If the Wi-Fi service is unavailable, only the wake lock is held.
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, getClass().getName());
                mWifiLock.setReferenceCounted(false);
            }
        }
        mWakeLock.acquire();
        if (mWifiLock != null) mWifiLock.acquire();
    }

    private void releaseLocks() {
        // The isHeld checks make release harmless when nothing is held, e.g. a clear before any
        // start foreground.
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
    }
}

/*
 * Started service that keeps TTS playback in the foreground with an ongoing notification, driven
 * by action intents sent to onStartCommand. The show action builds the launch intent, the
 * notification and its RemoteViews, starts an asynchronous cover load and posts at once. The
 * update action rebuilds or patches that state and re-posts it, and the clear action removes it
 * and stops the service. Notification buttons fire broadcasts rather than calling the service, so
 * a separate receiver must handle play and exit. Devices on Android N or later without the custom
 * style get a MediaStyle notification, others a custom layout.
 */
package com.torbedor.iReader.read.Tts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.thirdplatform.push.NotificationChannels;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;

// 全局TTS服务
public class TTSService extends Service
{
    /**
     * Fixed id, so every startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 7001001;
    /**
     * Set only in showTTSNotification; while it is null, updateTTSNotification does nothing.
     */
    private PendingIntent contentIntent;
    /**
     * Custom-layout view that keeps title, message, button icons and cover between calls.
     */
    private RemoteViews remoteViews;
    private Notification notification;
    private NotificationManager notificationManager;
    /**
     * Gate for startForeground in updateTTSNotification; lowered by the clear action so a cover
     * load that finishes late cannot re-post, and raised again by each show action.
     */
    private boolean isNotificationShown = true;

    @Override
    @Nullable
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service cannot be bound; clients drive it only through start
        // intents.
        return null;
    }

    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.tts.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.tts.updatenotification";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.tts.clearnotification";
    public static final String KEY_PARAM_TITLE = "title";
    public static final String KEY_PARAM_MESSAGE = "message";
    public static final String KEY_PARAM_COVERPATH = "coverpath";
    public static final String KEY_PARAM_COVERURL = "coverurl";
    public static final String KEY_PARAM_STATUS = "status";
    /**
     * Status extra meaning speech is playing, so the button offers Pause; STATUS_PAUSE offers
     * Play. A missing status extra reads as 0.
     */
    public static final int STATUS_PLAY = 2;
    public static final int STATUS_PAUSE = 3;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, possible when the system restarts a sticky service, is ignored.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_SHOW_NOTIFICATION.equals(action))
            {
                String msg;
                String title;
                String coverPath, coverUrl;
                int status = 0;
                // Re-enables posting in case an earlier clear action turned it off.
                isNotificationShown = true;
                title = intent.getStringExtra(KEY_PARAM_TITLE);
                msg = intent.getStringExtra(KEY_PARAM_MESSAGE);
                coverPath = intent.getStringExtra(KEY_PARAM_COVERPATH);
                coverUrl = intent.getStringExtra(KEY_PARAM_COVERURL);
                status = intent.getIntExtra(KEY_PARAM_STATUS, 0);
                showTTSNotification(msg, title, coverPath, coverUrl, status);
            }
            else if (ACTION_UPDATE_NOTIFICATION.equals(action))
            {
                String msg;
                String title;
                int status = 0;
                title = intent.getStringExtra(KEY_PARAM_TITLE);
                msg = intent.getStringExtra(KEY_PARAM_MESSAGE);
                status = intent.getIntExtra(KEY_PARAM_STATUS, 0);
                // Only title, message and status are read here; the cover is not reloaded.
                updateTTSNotification(msg, title, status);

            }
            else if (ACTION_CLEAR_NOTIFICATION.equals(action))
            {
                // The flag is lowered so later update calls, such as a pending cover callback,
                // skip startForeground.
                clearTTSNotification();
                isNotificationShown = false;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the foreground notification whichever way the service is torn down.
        stopForeground(true);
    }

    private void showTTSNotification(String msg, String title, String coverPath, String coverUrl, int status)
    {
        // Cover bitmap is requested at a 48-by-48 size obtained from Util.dipToPixel2.
        int width = Util.dipToPixel2(this, 48);
        int height = Util.dipToPixel2(this, 48);
        Intent tintent = new Intent(Intent.ACTION_MAIN);
        tintent.addCategory(Intent.CATEGORY_LAUNCHER);
        tintent.setClass(this, Activity_BookBrowser_TXT.class);
        // NEW_TASK is needed to start an activity from a service context.
        tintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        contentIntent = PendingIntent.getActivity(this, 0, tintent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (!AudioNotificationServiceBase.isCustomStyle() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Notification.Builder builder;
            builder = new Notification.Builder(this);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setSmallIcon(Util.getNotificationIconId());
            builder.setContentTitle(title);
            builder.setContentText(msg);

            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setContentIntent(contentIntent);
            // The broadcast action is the package name with the suffix appended directly, so
            // receivers must register the same concatenated string. The Pause action here is
            // provisional: the update call at the end of this method rebuilds it from status.
            Intent playIntent = new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play");
            PendingIntent PendingIntentPlay = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.pause, "Pause", PendingIntentPlay);
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            // Action index 0, the play/pause button, stays visible when the notification is
            // collapsed.
            builder.setStyle(mediaStyle.setShowActionsInCompactView(0));
            builder.setColor(Color.parseColor("#FFFFFF"));
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // Channel ids exist only from Android O, so the platform builder sets one only
                // there.
                builder.setChannelId(NotificationChannels.getChannelId(2));
            }
            
            notification = builder.build();
            // Created in this branch as well, so the cover callback still finds a non-null view to
            // write to.
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
        }
        else
        {
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
            Intent playIntent = new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play");
            // Play and exit PendingIntents share request code 0 but differ in action, so
            // FLAG_UPDATE_CURRENT keeps them as two separate intents.
            PendingIntent PendingIntentPlay = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, PendingIntentPlay);
            Intent exitIntent = new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
            PendingIntent PendingIntentExit = PendingIntent.getBroadcast(this, 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, PendingIntentExit);

            // NotificationCompat ignores setChannelId below Android O, so no version check is
            // needed here.
            notification = new NotificationCompat.Builder(this).setSmallIcon(Util.getNotificationIconId()).setContentTitle(title).setContentText(msg)
                    .setContent(remoteViews).setOngoing(true).setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .setChannelId(NotificationChannels.getChannelId(2))
                    .build();
            AudioNotificationServiceBase.initNotificationColor(remoteViews);
        }
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Cover loads asynchronously by URL, with coverPath passed alongside, at the 48-by-48
		// size. On success the bitmap goes into remoteViews and the notification is re-posted with
		// the same captured title, message and status. Errors are ignored, leaving the
		// notification without a cover.
		VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener()
		{
			@Override
			public void onResponse(ImageContainer response, boolean isImmediate)
			{
				// A recycled bitmap cannot be drawn or sent to the notification, so it is skipped.
				if (!BitmapUtil.isRecycle(response.mBitmap))
				{
					if (remoteViews != null)
					{
						remoteViews.setImageViewBitmap(R.id.img_notification_cover, response.mBitmap);
						updateTTSNotification(msg, title, status);
					}

				}
			}

			@Override
			public void onErrorResponse(ErrorVolley error)
			{
			}
		}, width, height);

		// Posts right away, so the notification appears before the cover arrives; this call is
		// also what first puts the service in the foreground.
		updateTTSNotification(msg, title, status);
    }

    public void updateTTSNotification(String msg, String title, int status)
    {
        // Precondition: showTTSNotification must have run first; an update action arriving earlier
        // finds both fields null and is dropped.
        if (notificationManager == null || contentIntent == null)
            return;

        // Same branch test as showTTSNotification, so the update matches the form built there.
        if (!AudioNotificationServiceBase.isCustomStyle() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Notification.Builder builder;
            builder = new Notification.Builder(this);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setSmallIcon(Util.getNotificationIconId());
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            builder.setContentIntent(contentIntent);
            Intent playIntent = new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play");
            PendingIntent PendingIntentPlay = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Example: status 2 gives a pause icon labelled Pause; 3, or the default 0, gives a
            // play icon labelled Play.
            builder.addAction(status == STATUS_PLAY ? R.drawable.pause : R.drawable.play, status == STATUS_PLAY ? "Pause" : "Play", PendingIntentPlay);
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            builder.setStyle(mediaStyle.setShowActionsInCompactView(0));
            builder.setColor(Color.parseColor("#FFFFFF"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                builder.setChannelId(NotificationChannels.getChannelId(2));
            }
            notification = builder.build();
        }
        else
        {
            // The custom layout is patched in place; the notification built in showTTSNotification
            // holds this remoteViews and is re-posted below.
            remoteViews.setTextViewText(R.id.tex_notification_titile, title);
            remoteViews.setTextViewText(R.id.tex_notification_msg, msg);
            // Statuses other than 2 and 3 leave the button icon as it was.
            if (status == STATUS_PLAY)
            {
                remoteViews.setImageViewBitmap(R.id.btn_notification_play, AudioNotificationServiceBase.getFitTintBitmap(R.drawable.img_tts_notification_pause));
            }
            else if (status == STATUS_PAUSE)
            {
                remoteViews.setImageViewBitmap(R.id.btn_notification_play, AudioNotificationServiceBase.getFitTintBitmap(R.drawable.img_tts_notification_play));
            }
        }
        // Both the immediate post and the cover callback reach here; the lock keeps their
        // startForeground calls from overlapping.
        synchronized (this)
        {
            try
            {
                // startForeground both posts the notification under NOTIFICATION_ID and keeps the
                // service in the foreground; exceptions are printed rather than crashing the
                // service.
                if (isNotificationShown)
                    startForeground(NOTIFICATION_ID, notification);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void clearTTSNotification()
    {
        try
        {
            // Drops foreground state and the notification together; failures are ignored so
            // stopSelf still runs.
            stopForeground(true);
        }
        catch (Exception e)
        {

        }
        stopSelf();

    }

}

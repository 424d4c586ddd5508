/*
 * Maps a notification type to a channel id, making sure the matching Android notification channel
 * exists before the id is returned. Each channel object is built on first request and kept in a
 * static field, so later requests return early. Below API level O no channel is created and only
 * the id is returned. Push channels use default importance; audio and progress channels use low
 * importance.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

public class NotificationChannels {

	public static final int TYPE_PUSH = 1;
	public static final int TYPE_AUDIO = 2;
	public static final int TYPE_PROGRESS = 3;

	private static final String CHANNEL_PUSH_ID = "1";
	private static final String CHANNEL_AUDIO_ID = "2";
	private static final String CHANNEL_PROGRESS_ID = "3";

	private static final String CHANNEL_NAME_PUSH = "活动通知";
	private static final String CHANNEL_NAME_AUDIO = "音频通知";
	private static final String CHANNEL_NAME_PROGRESS = "进度通知";

	/**
	 * Non-null once the channel object has been built; used only to skip creating it again.
	 */
	private static volatile NotificationChannel pushChannel = null;
	private static volatile NotificationChannel audioChannel = null;
	private static volatile NotificationChannel progressChannel = null;

	/**
	 * Any type other than TYPE_AUDIO or TYPE_PROGRESS falls into the default branch. For example,
	 * passing 0 returns "1" and makes sure the push channel exists.
	 */
	public static String getChannelId(final int channelType) {
		String channelId;
		switch (channelType) {
			case TYPE_AUDIO:
				channelId = CHANNEL_AUDIO_ID;
				createAudioChannel();
				break;

			case TYPE_PROGRESS:
				channelId = CHANNEL_PROGRESS_ID;
				createProgressChannel();
				break;

			default:
				channelId = CHANNEL_PUSH_ID;
				createPushChannel();
				break;
		}

		return channelId;
	}

	//重要程度：IMPORTANCE_DEFAULT
	@SuppressLint("WrongConstant")
	private static void createPushChannel() {
		// Notification channels exist only from Android O; on older versions the caller still gets
		// an id, and no channel is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		if (null != pushChannel) {
			return;
		}

		pushChannel = new NotificationChannel(CHANNEL_PUSH_ID, CHANNEL_NAME_PUSH, NotificationManager.IMPORTANCE_DEFAULT);

		// The system service is looked up through the application context, so callers don't need
		// to pass a context.
		NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (null == notificationManager) {
			return;
		}

		notificationManager.createNotificationChannel(pushChannel);
	}

	//重要程度：IMPORTANCE_LOW
	@SuppressLint("WrongConstant")
	private static void createAudioChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		if (null != audioChannel) {
			return;
		}

		// Low importance, unlike the push channel's default importance.
		audioChannel = new NotificationChannel(CHANNEL_AUDIO_ID, CHANNEL_NAME_AUDIO, NotificationManager.IMPORTANCE_LOW);
		NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (null == notificationManager) {
			return;
		}

		notificationManager.createNotificationChannel(audioChannel);
	}

	//重要程度：IMPORTANCE_LOW
	@SuppressLint("WrongConstant")
	private static void createProgressChannel() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		if (null != progressChannel) {
			return;
		}

		// Same pattern as the audio channel, with its own id, name and cache field.
		progressChannel = new NotificationChannel(CHANNEL_PROGRESS_ID, CHANNEL_NAME_PROGRESS, NotificationManager.IMPORTANCE_LOW);
		NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (null == notificationManager) {
			return;
		}

		notificationManager.createNotificationChannel(progressChannel);
	}
}

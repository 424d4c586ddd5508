/*
 * Turns push payloads into Android notifications, records push clicks, runs push-driven side
 * tasks, and obtains a client id for the push agent. showPush is the main entry point. It filters
 * a payload by time window, network type and numeric action, builds a launch Intent, drops repeats
 * through PushMessageFilter, and passes the payload to showByStyle. showByStyle picks the default,
 * one-style, small-picture or big-picture builder, and these builders fall back to one another
 * when images or style data are missing. The builders share shelfPushType and updateBooksMap,
 * which showByStyle sets first, and the static requestCode counter, which gives every
 * PendingIntent a fresh request code. doAction2Push, doAction8Push and doAction9Push handle
 * specific payload kinds, and setAlias and requestYunbaCid fetch and register the client id.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.xincao.midu.R;
import com.umeng.message.UTrack;
import com.umeng.message.entity.UMessage;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Slide.RedMessageCache;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.BadgeUtil;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookshelfJumper;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetUtil;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.push.BreakPayDialog;
import app.push.PushMessageFilter;
import monitor.MonitorManager;
import neterror.NetworkErrorUploader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户端PUSH模块管理类
 * 用于处理push通知展示 通知点击上报 私信数量刷新 书架更新提醒
 *
 */
public class PushManager {
	/**
	 * Lazily created singleton returned by getInstance; callers may also read it directly, and it
	 * is null until the first getInstance call.
	 */
	public static PushManager instance;
	/**
	 * Shelf push subtype of the payload now being shown, or -1 for none. Only 3 changes behaviour:
	 * the default and one-style builders then merge book updates into a single notification with
	 * id -1000.
	 */
	private int shelfPushType = -1;
	/**
	 * Outcome of the latest client-id step, written by setYunbaCidResult and by the error branches
	 * of requestYunbaCid.
	 */
	private boolean aliasResult = false;
	/**
	 * Starts at a random non-negative value and is post-incremented for each PendingIntent. Each
	 * notification therefore gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite
	 * the extras of an earlier notification that is still showing. Incrementing past
	 * Integer.MAX_VALUE wraps to a negative value without error.
	 */
	private static int requestCode = new Random().nextInt(Integer.MAX_VALUE);
	/**
	 * Filled together with yunbaUnSubscribeList by loadYunbaSubscribeInfo from PushHelper.
	 */
	private ArrayList<PushPayload> yunbaSubscribeList;
	private ArrayList<String> yunbaUnSubscribeList;
	/**
	 * Maps a push id to the shelf books that still need announcing. showByStyle puts an entry
	 * here, and the builder that shows the notification removes it, so each entry is consumed
	 * once.
	 */
	private Map<String, ArrayList<PushBookInfo>> updateBooksMap;
	/**
	 * HTTP request for the client id that is still running; a new requestYunbaCid call cancels it
	 * before starting its own.
	 */
	private HttpChannel aliasChannel;
	public NotificationManager mNotificationManager;

	/**
	 * Takes the notification service from the application context, so the singleton keeps no
	 * Activity alive.
	 */
	private PushManager() {
		/**
		 * 创建通知管理
		 */
		mNotificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Double-checked lazy creation: the lock is taken only while instance is still null, so later
	 * calls return without locking.
	 */
	public static PushManager getInstance() {
		if (instance == null) {
			synchronized (PushManager.class) {
				if (instance == null) {
					instance = new PushManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Reports a push click on two channels. First, if pushExtral parses as JSON, UTrack records
	 * the click for that message; malformed JSON is silently skipped. Then the push id and alias
	 * are posted to the click-notify URL. The listener ignores every event, so the request is
	 * fire-and-forget and its failures go unnoticed.
	 */
	public void notifyPushClicked(final String pushId, String pushExtral, final String alias) {
		if (pushExtral != null) {
			try {
				JSONObject jObj = new JSONObject(pushExtral);
				UMessage msg = new UMessage(jObj);
				UTrack.getInstance(APP.getAppContext()).trackMsgClick(msg);
			} catch (JSONException e) {

			}
		}
		HttpChannel channel = new HttpChannel();
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest channel, int event, Object message) {
				switch (event) {
				default:
					break;
				}
			}
		});
		// The form body is built by plain concatenation; a null alias or pushId becomes the text
		// "null" in the body.
		String data = "pf=" + MultiPushAgent.getInstance().getPushPF() + "&pkg=" + APP.getPackageName() + "&alias="
				+ alias + "&push_id=" + pushId + "&pk=client_push_umeng";

		// Adds the common URL parameters first and then pins the pk parameter onto the resulting
		// query.
		String requestURL = Util.pinUrlParam(URL.appendURLParam(URL.URL_NOTIFY_PUSH_CLICK), "pk=client_push_umeng");
		try {
			// Java requires every platform to support UTF-8, so the encoding exception cannot
			// occur here in practice.
			channel.getUrlString(requestURL, data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}

	}

	public void pushRequest2S(String appid, String cid, int pf, String userName) {

	}

	/**
	 * Used for action-6 pushes. PushHelper derives a URL from the payload data, and an empty URL
	 * ends the call. The response string is parsed into a new PushItem and sent back through
	 * showPush, so the fetched item goes through every filter again. If the fetched item is itself
	 * action 6, another random delay and fetch follow.
	 */
	private void fetchAndShowPush(final Context context, final PushItem pushItem) {
		String url = PushHelper.parserFromServer(pushItem.mPushData);
		if (!TextUtils.isEmpty(url)) {
			HttpChannel httpChannel = new HttpChannel();
			httpChannel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest httpRequest, int event, Object data) {
					switch (event) {
					case HttpConstants.EVENT_ON_ERROR:
						LOG.E("dalongTest", "error: getSafeData2Server");
						break;
					case HttpConstants.EVENT_ON_FINISH_STRING:
						String result = (String) data;
						PushItem item = PushHelper.parserData(result, null, false);
						if (item != null) {
							showPush(context, item);
						}
					}
				}
			});
			// Adds the common parameters before the request is sent; this runs only after the
			// empty-URL check.
			url = URL.appendURLParam(url);
			httpChannel.getUrlString(url);
		}
	}

	/**
	 * Shows a push only while PushHelper.isSilentTime() returns true; otherwise the whole method
	 * does nothing. Inside that window it filters by network mode, turns the numeric action into a
	 * launch Intent or a delayed fetch, builds a dedupe key, and shows the notification through
	 * showByStyle. It then may set an app icon badge, depending on whether the app's main process
	 * is running and an Activity is in front.
	 */
	public void showPush(final Context context, final PushItem pushItem) {
		// 判断slient时间
		if (PushHelper.isSilentTime()) {
			// 判断当前网络是否符合网络模式
			int pushNet = pushItem.mPushNet;
			// Current network type, compared below against the network mode the push asks for.
			int currentNet = Device.getNetType(context);
			// mPushNet 2 suppresses the push on Wi-Fi, and 1 suppresses it on anything but Wi-Fi;
			// any other value allows every network. For example, pushNet 1 on a mobile connection
			// returns here and nothing is shown.
			if ((pushNet == 2 && currentNet == HttpConstants.NET_TYPE_WIFI) || (pushNet == 1 && currentNet != HttpConstants.NET_TYPE_WIFI)) {
				return;
			}
			int action = 0;
			// A null or non-numeric action makes Integer.valueOf throw, and the push is dropped
			// without any notification.
			try {
				action = Integer.valueOf(pushItem.mPushAction);
			} catch (Exception e) {
				return;
			}

			Intent intent = null;
			switch (action) {
			// 外部链接
			case 1:
				// Action 1 opens the link taken from the payload in whatever app handles
				// ACTION_VIEW for it.
				String url = PushHelper.parserLinKOutSide(pushItem.mPushData);
				Uri uri = Uri.parse(url);
				intent = new Intent(Intent.ACTION_VIEW, uri);
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 8:
				// Actions 2, 3, 4, 5 and 8 relaunch WelcomeActivity with the raw payload in
				// extras, so the app routes the push after start. CLEAR_TOP removes activities
				// that sit above an existing instance of it.
				intent = new Intent(context, WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle bundle = new Bundle();
				bundle.putString("action", pushItem.mPushAction);
				bundle.putString("data", pushItem.mPushData);
				bundle.putString("pushId", pushItem.mPushID);
				bundle.putString("pushExtral", pushItem.mPushExtralStr);
				bundle.putString("pushType", "anis");
				bundle.putBoolean("fromPush", true);
				intent.putExtras(bundle);
				Uri uriMark = Uri.parse("three://push/getui");
				intent.setData(uriMark);
				break;
			case 6:
				// 随机延迟后调取URL 获得具体PUSH内容
				int millis = new Random().nextInt(300000);
				// The no-argument Handler binds to the calling thread's Looper, so this branch
				// needs a thread that has one; on a thread without a Looper the constructor
				// throws.
				final Handler handler = new Handler();
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						fetchAndShowPush(context, pushItem);
						handler.removeCallbacks(this);
					}
				};
				handler.postDelayed(runnable, millis);
				break;
			}
			// Action 6 finishes later through fetchAndShowPush, and unknown actions leave intent
			// null, so neither path may continue to the display code below.
			if (action == 6 || intent == null) {
				return;
			}

			try {
				// The dedupe key starts as the push id. For payload type 6 the book id and chapter
				// id are appended, so one push id covering several chapters counts as several
				// messages. For example, id "12", book "345" and chapter "7" give the key
				// "123457".
				String pushID = pushItem.mPushID;

				if (!TextUtils.isEmpty(pushItem.mPushData)) {
					JSONObject jObj = new JSONObject(pushItem.mPushData);
					if (jObj.optInt("type") == 6) {
						// getJSONObject throws when "data" is missing; the outer catch then logs
						// the error and nothing is shown.
						JSONObject jobj = jObj.getJSONObject("data");
						pushID += jobj.optString("book_id");
						pushID += jobj.optString("chapter_id");
					}
				}

				// The notification is built only when PushMessageFilter.add returns true for this
				// key.
				boolean isCache = PushMessageFilter.add(pushID);
				if (isCache) {
					LOG.E("dalongTest", "to showNotificationByStyle");
					showByStyle(context, pushItem, intent);
					try {
						boolean showSystemNotification = false;
						boolean myprocess = false;
						// Walks the running processes for one named exactly like the package, and
						// notes whether that process is this one.
						int currentPid = android.os.Process.myPid();
						ActivityManager mActivityManager = (ActivityManager) IreaderApplication.getInstance()
								.getSystemService(Context.ACTIVITY_SERVICE);
						if (mActivityManager != null) {
							for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
								if (appProcess.processName
										.equals(IreaderApplication.getInstance().getPackageName())) {
									showSystemNotification = true;
									if (appProcess.pid == currentPid) {
										myprocess = true;
									}
								}
							}
						}

						// A badge is allowed when no main-named process is found. It is also
						// allowed when this process is the main one and no Activity is current.
						// When the main process runs as some other process, no badge is set.
						boolean isCanBadge = false;
						if (showSystemNotification) {
							if (myprocess) {
								if (APP.getCurrActivity() == null) {
									isCanBadge = true;
								}
							}
						} else {
							isCanBadge = true;
						}
						if (isCanBadge) {
							if (TextUtils.isEmpty(pushItem.mPushData)) {

							} else {
								JSONObject jObj = new JSONObject(pushItem.mPushData);
								int showBadge = jObj.optInt("show_badge", 0);
								if (showBadge == 1) {
									// The new badge is the stored app_badge_count plus one; for
									// example, a stored 2 shows 3. This method does not write the
									// stored count back.
									int readTimeNotShow = SPHelper.getInstance().getInt("app_badge_count",
											0);
									int badgeNumber = readTimeNotShow + 1;
									BadgeUtil.setBadgeCount(context, badgeNumber);
								}
							}
						}
					} catch (Throwable e) {

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses style, id and action, and drops the push if any of them fails to parse. For action 3
	 * whose shelf info has type 3, it keeps only the pushed books already in the local database.
	 * It stores them in updateBooksMap under the push id, and returns without showing anything
	 * when none remain. It then routes to a builder by style, but only while
	 * PushHelper.isShowPushNumMax() returns true.
	 */
	private void showByStyle(final Context context, final PushItem item, final Intent intent) {
		// Resets the shared subtype on every call, so a type 3 left by an earlier push cannot
		// change how this one is built.
		shelfPushType = -1;
		int style = 0;
		int pushID = 0;
		try {
			style = Integer.valueOf(item.mPushStyleData.mPushStyle);
			pushID = Integer.valueOf(item.mPushID);
			if (Integer.valueOf(item.mPushAction) == 3) {
				PushStartShelfInfo pushStartShelfInfo = BookshelfJumper.onParserStartShelf(item.mPushData);
				if (pushStartShelfInfo != null) {
					shelfPushType = Integer.valueOf(pushStartShelfInfo.mType);
					if (shelfPushType == 3) {
						ArrayList<PushBookInfo> pushBookInfos = pushStartShelfInfo.mPushBookInfos;
						if (updateBooksMap == null) {
							updateBooksMap = new HashMap<String, ArrayList<PushBookInfo>>();
						}

						// When the shelf info has no book list, nothing is stored, and the
						// builders later find no entry and show nothing.
						if (pushBookInfos != null && pushBookInfos.size() > 0) {
							ArrayList<PushBookInfo> saveInfos = new ArrayList<PushBookInfo>();
							for (PushBookInfo info : pushBookInfos) {
								BookItem bookItem = DBAdapter.getInstance().queryBookID(info.mBookID);
								if (bookItem != null) {
									saveInfos.add(info);
								}
							}
							if (saveInfos.size() == 0) {
								return;
							}
							updateBooksMap.put(item.mPushID, saveInfos);
						}
					}
				}
			}
		} catch (Exception e) {
			return;
		}
		if (PushHelper.isShowPushNumMax()) {
			// 根据style数据来获得图片，然后展示
			switch (style) {
			// Style 4 and unknown styles use the default builder. Style 5 uses the custom-style
			// path, after downloading the icon when an icon URL is present.
			case 4:
				LOG.E("dalongTest", "PushItem.STYLE_ONE");
				showNotificationDefault(context, item, intent, pushID);
				break;
			case 5:
				LOG.E("dalongTest", "PushItem.STYLE_TWO");
				String iconUrl = item.mPushIconURL;
				if (TextUtils.isEmpty(iconUrl)) {
					showPushWithStyle(context, item, intent, null);
				} else {
					HashSet<String> urls = new HashSet<String>();
					urls.add(iconUrl);
					// Downloads the icon asynchronously. A null map means the download failed, and
					// the push is then shown without an icon. Exceptions from decoding or building
					// are printed and swallowed, so nothing is shown in that case.
					UrlFileCache.getUrlFiles(context, new UrlFileCache.OnFilesFinishListener() {
						@Override
						public void onFinish(Map<String, String> allFilePaths) {
							try {
								if (allFilePaths == null) {
									showPushWithStyle(context, item, intent, null);
								} else {
									String path = allFilePaths.get(item.mPushIconURL);
									Bitmap logoBitmap = BitmapUtil.decode(path, new BitmapFactory.Options());
									showPushWithStyle(context, item, intent, logoBitmap);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, urls);
				}
				break;
			default:
				LOG.E("dalongTest", "default");
				// 只可以展示默认的样式
				showNotificationDefault(context, item, intent, pushID);
				break;
			}
		} else {

			LOG.E("dalongTest", "isShowPushNumMax");
		}
	}

	/**
	 * Chooses the layout from the first style entry's type. A missing style list or type 0 gives
	 * the one-style layout. Types 1 and 3 give a small picture after that image is downloaded.
	 * Types 2 and 4 give a big picture, with the optional second entry as the collapsed view. If
	 * the downloads return a null map, or the builder throws, nothing is shown, and unknown types
	 * also show nothing.
	 */
	private void showPushWithStyle(final Context context, final PushItem item, final Intent i,
			final Bitmap logoBitmap) {
		if (item.mPushStyleData == null || item.mPushStyleData.mStyles == null
				|| item.mPushStyleData.mStyles.size() <= 0) {
			showOneStyleNotification(context, item, i, logoBitmap);
			return;
		}

		final PushStyle.PushStyleInfo info = item.mPushStyleData.mStyles.get(0);
		switch (info.mType) {
		case 0:
			showOneStyleNotification(context, item, i, logoBitmap);
			break;
		case 1:
		case 3:
			String url = info.mImgageUrl;
			HashSet<String> urls = new HashSet<String>();
			urls.add(url);
			UrlFileCache.getUrlFiles(context, new UrlFileCache.OnFilesFinishListener() {
				@Override
				public void onFinish(Map<String, String> allFilePaths) {
					if (allFilePaths != null) {
						try {
							showSmallPicNotification(context, item, info, allFilePaths.get(url), i, logoBitmap);
						} catch (Exception e) {
						}
					}
				}
			}, urls);
			break;
		case 2:
		case 4:
			// The second style entry, when present, supplies the collapsed view's image and
			// button; it stays null for a one-entry list.
			PushStyle.PushStyleInfo info2 = null;
			if (item.mPushStyleData.mStyles.size() > 1) {
				info2 = item.mPushStyleData.mStyles.get(1);
			}
			final String bigUrl = info.mImgageUrl;
			final String smallUrl = info2 == null ? null : info2.mImgageUrl;
			HashSet<String> urls2 = new HashSet<String>();
			urls2.add(bigUrl);
			urls2.add(smallUrl);
			UrlFileCache.getUrlFiles(context, new UrlFileCache.OnFilesFinishListener() {
				@Override
				public void onFinish(Map<String, String> allFilePaths) {
					if (allFilePaths != null) {
						try {
							showBigPicNotification(context, item, allFilePaths.get(bigUrl),
									allFilePaths.get(smallUrl), i, logoBitmap);
						} catch (Exception e) {
						}
					}
				}
			}, urls2);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a notification from the push_style_one custom layout, and drops the push if its id is
	 * not numeric. For a shelf-update push, it instead merges the book list from updateBooksMap
	 * with the summary kept in SPHelperTemp, and posts the result under the fixed id -1000.
	 */
	private void showOneStyleNotification(Context context, PushItem item, Intent i, Bitmap logoBitmap) {
		int pushID = 0;
		try {
			pushID = Integer.valueOf(item.mPushID);
		} catch (Exception e) {
			return;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder b = new NotificationCompat.Builder(context);
		String title = item.mPushTitle;
		String content = item.mPushContent;
		if (shelfPushType == 3) {
			// Consumes the entry saved by showByStyle; if it is missing or empty, nothing is
			// posted.
			ArrayList<PushBookInfo> pushBookInfos = updateBooksMap.remove(item.mPushID);
			if (pushBookInfos == null || pushBookInfos.size() == 0) {
				return;
			}

			// Every shelf-update notification shares id -1000, so each new one replaces the
			// previous one instead of stacking.
			pushID = -1000;
			Intent delete = new Intent();
			delete.setAction("com.torbedor.iReader.push.remove");
			// Sends the com.torbedor.iReader.push.remove broadcast when the user dismisses the
			// notification.
			PendingIntent deIntent = PendingIntent.getBroadcast(context, 0, delete, 0);
			b.setDeleteIntent(deIntent);

			// The saved text and count accumulate across shelf-update pushes: new lines go before
			// the saved text, and the count adds the new book total. For example, saved "A已更新至10"
			// with count 1, plus new books B and C, gives content "B…,C…,A已更新至10" and title
			// "3本书有更新".
			String saveContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
			int saveTimes = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
			StringBuilder sb = new StringBuilder();
			for (PushBookInfo info : pushBookInfos) {
				sb.append(info.mBookName + "已更新至");
				sb.append(info.mUpdateInfo);
				sb.append(",");
			}
			if (sb.length() > 0) {
				// Drops the trailing comma added after the last book.
				sb.deleteCharAt(sb.length() - 1);
			}

			if (!TextUtils.isEmpty(saveContent)) {
				content = sb.toString() + "," + saveContent;
				saveTimes = saveTimes + pushBookInfos.size();
				title = saveTimes + "本书有更新";
				LOG.E("dalongTest", "content:" + content);
				LOG.E("dalongTest", "oldNum:" + saveTimes);
				SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
				SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", saveTimes);
			} else {
				content = sb.toString();
				saveTimes = pushBookInfos.size();
				title = saveTimes + "本书有更新";
				SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
				SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", saveTimes);
			}

		}

		RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
		customView.setTextViewText(R.id.tvTitlePush, title);
		customView.setTextViewText(R.id.tvContentPush, content);
		customView.setTextViewText(R.id.tvTimePush, PushHelper.pushChangeTime(System.currentTimeMillis()));
		if (logoBitmap != null) {
			customView.setImageViewBitmap(R.id.ivIcon, logoBitmap);
		} else {
			// Without a downloaded logo, the app icon resource is shown instead.
			customView.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
		}

		// The channel id is required on Android O and later, where notifications without a channel
		// are not shown.
		Notification notification = b.setSmallIcon(Util.getNotificationIconId()).setContentTitle(title)
				.setContentText(content).setContentIntent(pendingIntent).setTicker(title).setAutoCancel(true)
				.setWhen(System.currentTimeMillis()).setDefaults(Notification.DEFAULT_SOUND).setContent(customView)
				.setChannelId(NotificationChannels.getChannelId(1)).build();
		mNotificationManager.notify(pushID, notification);
	}

	/**
	 * Needs the first style entry and API level 16 or higher, the first level with expanded
	 * notification views; otherwise it falls back to the small-picture builder. If the big image
	 * fails to decode, it also falls back. Otherwise it builds the expanded layout with optional
	 * left and right buttons, builds a collapsed layout chosen by the second style entry, attaches
	 * both, and posts under the numeric push id.
	 */
	private void showBigPicNotification(Context context, PushItem pushItem, String bigPicPath, String smallPicPath,
			Intent intent, Bitmap logoBitmap) {

		if (context == null || pushItem == null || intent == null) {
			return;
		}
		int pushID = 0;
		try {
			pushID = Integer.valueOf(pushItem.mPushID);
		} catch (NumberFormatException e) {
			return;
		}
		String title = pushItem.mPushTitle;
		String content = pushItem.mPushContent;

		PushStyle.PushStyleInfo bigPicStyleInfo = null;
		PushStyle.PushStyleInfo smallPicStyleInfo = null;
		if (pushItem.mPushStyleData != null && pushItem.mPushStyleData.mStyles != null && pushItem.mPushStyleData.mStyles.size() > 0) {
			bigPicStyleInfo = pushItem.mPushStyleData.mStyles.get(0);
		}
		if (pushItem.mPushStyleData != null && pushItem.mPushStyleData.mStyles != null && pushItem.mPushStyleData.mStyles.size() > 1) {
			smallPicStyleInfo = pushItem.mPushStyleData.mStyles.get(1);
		}
		if (bigPicStyleInfo != null && Build.VERSION.SDK_INT >= 16) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bigPic = BitmapUtil.decode(bigPicPath, options);
			// The same Options instance is reused for both decodes.
			Bitmap smallPic = BitmapUtil.decode(smallPicPath, options);
			if(BitmapUtil.isRecycle(bigPic)){
				//如果bigPic加载失败，走小图展示
				showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, logoBitmap);
			}else{
				RemoteViews bigPicRemoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_bigpic);
				bigPicRemoteViews.setImageViewBitmap(R.id.iv_bigpic_bg, bigPic);
				String leftText = bigPicStyleInfo.mLeftButtonText;
	
				// A button appears only when its text is non-empty; the shared button row becomes
				// visible if either button does. Each button gets its own PendingIntent, tagged
				// with a distinct bid.
				if (!TextUtils.isEmpty(leftText)) {
					bigPicRemoteViews.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
					bigPicRemoteViews.setInt(R.id.tv_action_left, "setVisibility", View.VISIBLE);
					PendingIntent leftIntent = createPendingIntent(context, pushItem, bigPicStyleInfo.mLeftButtonSkipUrl, "push_button_02");
					bigPicRemoteViews.setTextViewText(R.id.tv_action_left, leftText);
					bigPicRemoteViews.setOnClickPendingIntent(R.id.tv_action_left, leftIntent);
				}
				String rightText = bigPicStyleInfo.mRightButtonText;
				if (!TextUtils.isEmpty(rightText)) {
					bigPicRemoteViews.setInt(R.id.ll_bippic_btn, "setVisibility", View.VISIBLE);
					bigPicRemoteViews.setInt(R.id.tv_action_right, "setVisibility", View.VISIBLE);
					bigPicRemoteViews.setTextViewText(R.id.tv_action_right, rightText);
	
					PendingIntent rightIntent = createPendingIntent(context, pushItem, bigPicStyleInfo.mRightButtonSkipUrl, "push_button_03");
	
					bigPicRemoteViews.setOnClickPendingIntent(R.id.tv_action_right, rightIntent);
				}
				RemoteViews smallPicRemoteViews = null;
				//收起时的小图布局，根据第二个样式的类型选择对应布局文件
				if (smallPicStyleInfo != null) {
					// The collapsed layout depends on the second style's type. Type 3 with a
					// decoded small image uses the layout with an action button; every other case
					// uses the plain small-picture layout with a time label.
					switch (smallPicStyleInfo.mType) {
					case 1:
						smallPicRemoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
						smallPicRemoteViews.setTextViewText(R.id.tv_time, PushHelper.pushChangeTime(System.currentTimeMillis()));
						break;
					case 3:
						//如果smallPic加载失败，使用不带按钮的布局
						if(!BitmapUtil.isRecycle(smallPic)){
							smallPicRemoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
							smallPicRemoteViews.setTextViewText(R.id.btn_action, smallPicStyleInfo.mRightButtonText);
							PendingIntent smallIntent = createPendingIntent(context, pushItem, smallPicStyleInfo.mRightButtonSkipUrl, "push_button_01");
							smallPicRemoteViews.setOnClickPendingIntent(R.id.btn_action, smallIntent);
						}else{
							smallPicRemoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
							smallPicRemoteViews.setTextViewText(R.id.tv_time, PushHelper.pushChangeTime(System.currentTimeMillis()));
						}
						break;
					default:
						smallPicRemoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
						smallPicRemoteViews.setTextViewText(R.id.tv_time, PushHelper.pushChangeTime(System.currentTimeMillis()));
						break;
					}
				} else {
					smallPicRemoteViews = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
					smallPicRemoteViews.setTextViewText(R.id.tv_time, PushHelper.pushChangeTime(System.currentTimeMillis()));
				}
				//小图样式配色
				if (pushItem.mPushStyleData.hasStyleColor()) {
					try {
						smallPicRemoteViews.setTextColor(R.id.tv_title, pushItem.mPushStyleData.getTitleColor());
						smallPicRemoteViews.setTextColor(R.id.tv_content, pushItem.mPushStyleData.getContentColor());
						// The background color is applied only when there is no small image to
						// fill that view.
						if(BitmapUtil.isRecycle(smallPic)){
							smallPicRemoteViews.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushItem.mPushStyleData.getBackgroundColor());
						}
						smallPicRemoteViews.setTextColor(R.id.tv_time, pushItem.mPushStyleData.getContentColor());
						smallPicRemoteViews.setTextViewText(R.id.tv_time, PushHelper.pushChangeTime(System.currentTimeMillis()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
				if(!BitmapUtil.isRecycle(smallPic)){
					smallPicRemoteViews.setImageViewBitmap(R.id.iv_smallpic_bg, smallPic);
				}
				smallPicRemoteViews.setTextViewText(R.id.tv_title, title);
				smallPicRemoteViews.setTextViewText(R.id.tv_content, content);
				if (!BitmapUtil.isRecycle(logoBitmap)) {
					smallPicRemoteViews.setImageViewBitmap(R.id.iv_icon, logoBitmap);
				} else {
					smallPicRemoteViews.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
				}
	
				NotificationCompat.Builder b = new NotificationCompat.Builder(context);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				b.setContentTitle(title).setContentText(content).setSmallIcon(Util.getNotificationIconId()).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
						.setContentIntent(pendingIntent).setChannelId(NotificationChannels.getChannelId(1));
				Notification notif = b.build();
				notif.contentView = smallPicRemoteViews;
				// 通过反射设置展开后的大图布局
				try {
					// The expanded view is attached by setting the bigContentView field through
					// reflection. Any failure, such as a missing field or denied access, posts the
					// small-picture version instead.
					Field field = Notification.class.getDeclaredField("bigContentView");
					field.setAccessible(true);
					field.set(notif, bigPicRemoteViews);
				} catch (Exception e) {
					// 反射出问题就展示小图
					showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, logoBitmap);
					return;
				}
				// Sound is added only when PushHelper.slientTime() returns true.
				if (PushHelper.slientTime()) {
					notif.defaults |= Notification.DEFAULT_SOUND;
				}
				//bitmap加载失败则走小图样式
				if(BitmapUtil.isRecycle(bigPic)){
					showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, logoBitmap);
				}else{
					mNotificationManager.notify(pushID, notif);
				}
			}
		} else {
			// 兼容4.1以下或无样式的情况 走小图样式
			showSmallPicNotification(context, pushItem, smallPicStyleInfo, smallPicPath, intent, logoBitmap);
		}
	}

	/**
	 * Uses a custom small-picture layout only when a style entry exists, its image decodes, and
	 * its type is 1 or 3. Type 3 adds an action button with its own PendingIntent. Any other type,
	 * a missing entry, or a failed decode falls back to showOneStyleNotification with the same
	 * logo and intent.
	 */
	private void showSmallPicNotification(Context context, PushItem pushItem, PushStyle.PushStyleInfo smallPicStyleInfo,
			String smallPicPath, Intent intent, Bitmap logoBitmap) {
		if (context == null || pushItem == null || intent == null) {
			return;
		}
		int pushID = 0;
		try {
			pushID = Integer.valueOf(pushItem.mPushID);
		} catch (NumberFormatException e) {
			return;
		}
		String title = pushItem.mPushTitle;
		String content = pushItem.mPushContent;

		Bitmap smallPic = BitmapUtil.decode(smallPicPath, new BitmapFactory.Options());
		if (smallPicStyleInfo != null && (!BitmapUtil.isRecycle(smallPic))) {
			RemoteViews customView = null;
			switch (smallPicStyleInfo.mType) {
			case 1:
				customView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic);
				customView.setTextViewText(R.id.tv_time, PushHelper.pushChangeTime(System.currentTimeMillis()));
				break;
			case 3:
				customView = new RemoteViews(context.getPackageName(), R.layout.push_style_smallpic_with_btn);
				customView.setTextViewText(R.id.btn_action, smallPicStyleInfo.mRightButtonText);
				PendingIntent smallIntent = createPendingIntent(context, pushItem, smallPicStyleInfo.mRightButtonSkipUrl, "push_button_01");
				customView.setOnClickPendingIntent(R.id.btn_action, smallIntent);
				break;
			default:
				showOneStyleNotification(context, pushItem, intent, logoBitmap);
				return;
			}
			//小图样式配色
			if (pushItem.mPushStyleData.hasStyleColor()) {
				try {
					customView.setTextColor(R.id.tv_title, pushItem.mPushStyleData.getTitleColor());
					customView.setTextColor(R.id.tv_content, pushItem.mPushStyleData.getContentColor());
					if(BitmapUtil.isRecycle(smallPic)){
						customView.setInt(R.id.iv_smallpic_bg, "setBackgroundColor", pushItem.mPushStyleData.getBackgroundColor());
					}
					customView.setTextColor(R.id.tv_time, pushItem.mPushStyleData.getContentColor());
					customView.setTextViewText(R.id.tv_time, PushHelper.pushChangeTime(System.currentTimeMillis()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// smallPic decoded successfully on this path, so it always fills the image view here.
			customView.setImageViewBitmap(R.id.iv_smallpic_bg, smallPic);
			customView.setTextViewText(R.id.tv_title, title);
			customView.setTextViewText(R.id.tv_content, content);
			if (!BitmapUtil.isRecycle(logoBitmap)) {
				customView.setImageViewBitmap(R.id.iv_icon, logoBitmap);
			} else {
				customView.setImageViewResource(R.id.iv_icon, R.mipmap.icon);
			}

			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder b = new NotificationCompat.Builder(context);
			b.setContent(customView).setContentTitle(title).setContentText(content)
					.setSmallIcon(Util.getNotificationIconId()).setAutoCancel(true).setContentIntent(pendingIntent)
					.setChannelId(NotificationChannels.getChannelId(1));
			Notification notif = b.build();
			if (PushHelper.slientTime()) {
				notif.defaults |= Notification.DEFAULT_SOUND;
			}
			mNotificationManager.notify(pushID, notif);
		} else {
			showOneStyleNotification(context, pushItem, intent, logoBitmap);
		}
	}

	/**
	 * Builds a launch intent for an in-notification button, shaped like an action-2 push whose
	 * data is {"url": url}, with bid marking which button was tapped. org.json's put with a null
	 * value removes the key, so a null url yields data "{}". Each call consumes a new requestCode.
	 */
	private PendingIntent createPendingIntent(Context context, PushItem item, String url, String bid) {
		Intent intent = new Intent(context, WelcomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putString("action", String.valueOf(2));
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("url", url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bundle.putString("data", jobj.toString());
		bundle.putString("pushId", item.mPushID);
		bundle.putString("pushExtral", item.mPushExtralStr);
		bundle.putString("pushType", "anis");
		bundle.putBoolean("fromPush", true);
		bundle.putString("bid", bid);
		intent.putExtras(bundle);
		Uri uriMark = Uri.parse("three://push/getui");
		intent.setData(uriMark);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	// 可能获得一系列书籍信息，循环处理
	public void addBookDownload(PushStartShelfInfo info) {
		if (info == null || info.mPushBookInfos == null) {
			return;
		}

		boolean flag = false;
		if (info.mAuto == 1) {
			flag = true;
		} else if (info.mAuto == 0) {
			// 静默下载，仅在网络类型为3时自动下载
			if (Device.getNetType() == HttpConstants.NET_TYPE_WIFI) {
				flag = true;
			} else {
				flag = false;
			}
		}

		for (PushBookInfo item : info.mPushBookInfos) {
			// Books are matched by their file path, not their id, so a book stored under another
			// path is treated as absent.
			BookItem bookItem = DBAdapter.getInstance().queryBook(item.getFileBookPath());
			if (bookItem == null) {
				if (FILE.isExist(item.getFileBookPath())) {
					addLocalToShelf(item);
				} else {
					HashMap<String, Object> PUSH_CONFIG_ALL = new HashMap<String, Object>();
					PUSH_CONFIG_ALL.put("getDRMAuth", Boolean.valueOf(false));
					PUSH_CONFIG_ALL.put("bookVersion", 0);
					PUSH_CONFIG_ALL.put("resourceName", item.mResourceName);
					PUSH_CONFIG_ALL.put("resourceId", item.mResourceId);
					PUSH_CONFIG_ALL.put("resourceType", item.mResourceType);
					PUSH_CONFIG_ALL.put("resourceVersion", item.mResourceVersion);
					// The download flag computed above is passed to every task.
					EbookDownloadManager.getInstance().startTask(item.mBookID, item.getFileBookPath(),
							0, item.mDownloadURL, flag,
							PUSH_CONFIG_ALL);
				}

			}
		}
		Message msg = new Message();
		msg.what = 3004;
		APP.sendMessage(msg);
	}

	// 本地数据的添加到书架
	public void addLocalToShelf(PushBookInfo item) {
		if (item != null) {
			try {
				BookItem book = new BookItem();
				String fileName = item.getFileBookPath();
				book.mFile = fileName;
				book.mName = FILE.getNameNoPostfix(fileName);
				book.mCoverPath = PATH.getCoverPathName(fileName);
				book.mBookID = item.mBookID;
				book.mDownStatus = 0;
				book.mDownTotalSize = 0;
				book.mReadTime = System.currentTimeMillis();
				book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
				book.mType = 9;
				DBAdapter.getInstance().insertBook(book);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 清除本地别名并重新设置别名
	 */
	public void updateUser() {
		LOG.E("dalongTest", "updateUser myLooper:" + Looper.myLooper() + " getMainLooper:" + Looper.getMainLooper() + " " + Thread.currentThread().getName());
		PushHelper.clearLocalPushAlias();
		MultiPushAgent.getInstance().setCidSuccess(false);
		setAlias();
	}

	private void loadYunbaSubscribeInfo() {
		yunbaSubscribeList = PushHelper.getYunbaSubscribeInfo();
		yunbaUnSubscribeList = PushHelper.getYunbaUnSubscribeInfo();
	}
	
	public void showNotificationDefault(Context context, PushItem item, Intent i, int pushID) {
		if (shelfPushType == 3) {
			ArrayList<PushBookInfo> pushBookInfos = updateBooksMap.remove(item.mPushID);
			if (pushBookInfos == null || pushBookInfos.size() == 0) {
				return;
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder b = new NotificationCompat.Builder(context);
			b.setSmallIcon(Util.getNotificationIconId()).setWhen(System.currentTimeMillis()).setAutoCancel(true);

			String title = item.mPushTitle;
			String content = item.mPushContent;

			Intent delete = new Intent("com.torbedor.iReader.push.remove");
			PendingIntent deIntent = PendingIntent.getBroadcast(context, 0, delete, 0);
			b.setDeleteIntent(deIntent);

			String saveContent = SPHelperTemp.getInstance().getString("PUSH_BU_REMOVE_PF", "");
			int saveTimes = SPHelperTemp.getInstance().getInt("PUSH_BU_NUM_PF", 0);
			StringBuilder sb = new StringBuilder();
			for (PushBookInfo info : pushBookInfos) {
				sb.append(info.mBookName + "已更新至");
				sb.append(info.mUpdateInfo);
				sb.append(",");
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}

			if (!TextUtils.isEmpty(saveContent)) {
				content = sb.toString() + "," + saveContent;
				saveTimes = saveTimes + pushBookInfos.size();
				title = saveTimes + "本书有更新";
				LOG.E("dalongTest", "content:" + content);
				LOG.E("dalongTest", "oldNum:" + saveTimes);
				SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
				SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", saveTimes);
			} else {
				content = sb.toString();
				saveTimes = pushBookInfos.size();
				title = saveTimes + "本书有更新";
				SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", content);
				SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", saveTimes);
			}
			b.setTicker(title);
			if (PushHelper.slientTime()) {
				b.setDefaults(Notification.DEFAULT_SOUND);
			}
			RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.push_style_one);
			customView.setTextViewText(R.id.tvTitlePush, title);
			customView.setTextViewText(R.id.tvContentPush, content);
			customView.setTextViewText(R.id.tvTimePush, PushHelper.pushChangeTime(System.currentTimeMillis()));
			customView.setImageViewResource(R.id.ivIcon, R.mipmap.icon);
			b.setContent(customView);
			b.setContentIntent(pendingIntent);
			b.setChannelId(NotificationChannels.getChannelId(1));
			Notification result = b.build();
			mNotificationManager.notify(-1000, result);
		} else {
			PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode++, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			String title = item.mPushTitle;
			String content = item.mPushContent;
			int sound = PushHelper.slientTime() ? Notification.DEFAULT_SOUND : 0;
			Notification result = new NotificationCompat.Builder(context).setSmallIcon(Util.getNotificationIconId())
					.setContentTitle(title).setContentText(content).setContentIntent(pendingIntent).setTicker(title)
					.setAutoCancel(true).setWhen(System.currentTimeMillis()).setDefaults(sound)
					.setChannelId(NotificationChannels.getChannelId(1))
					.build();
			mNotificationManager.notify(pushID, result);
		}
	}

	public void cancelNotification(int pushid) {
		try {
			if (mNotificationManager != null) {
				mNotificationManager.cancel(pushid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when external storage is present and the backup directory exists. A cached client
	 * id is handed straight to MultiPushAgent; if none is cached, one is requested from the
	 * server.
	 */
	public void setAlias() {
		if (StorageUtil.hasSdcard(false)) {
			File f = new File(PATH.getBackupDir());
			if (f.exists()) {
				String aliasStr = PushHelper.getYunbaCid();
				LOG.E("ALIAS","cid :"+aliasStr);
				if (TextUtils.isEmpty(aliasStr)) {
					requestYunbaCid();
				} else {
					MultiPushAgent.getInstance().setCid(APP.getAppContext(), aliasStr);
				}
			}
		}
	}

	/**
	 * Records the agent's outcome. On failure it logs a yunba_alias_fail event carrying the cached
	 * id followed by the failure tip.
	 */
	public void setYunbaCidResult(boolean result, String failureTip) {
		LOG.E("dalongTest", "set alias result:" + result);
		aliasResult = result;
		if (!result) {
			BEvent.event("yunba_alias_fail", PushHelper.getYunbaCid() + failureTip);
		}
	}

	/**
	 * Cancels any request still running, so only the latest response can save a client id. A
	 * response with code 0 and a non-empty body saves that body as the id and passes it to
	 * MultiPushAgent. Errors and unknown events set aliasResult to false. A finished response with
	 * another code leaves aliasResult unchanged.
	 */
	private void requestYunbaCid() {
		if(aliasChannel != null){
			aliasChannel.cancel();
			aliasChannel = null;
		}
		HttpChannel channel = new HttpChannel();
		this.aliasChannel = channel;
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest httpRequest, int eventCode, Object message) {
				switch (eventCode) {
				case HttpConstants.EVENT_ON_ERROR:
					aliasResult = false;
					break;
				case HttpConstants.EVENT_ON_FINISH_STRING:
					try {
						String code = (String) message;
						if (!TextUtils.isEmpty(code)) {
							JSONObject job = new JSONObject(code);
							int resultCode = job.optInt("code");
							String body = job.optString("body");
							if (resultCode == 0 && !TextUtils.isEmpty(body)) {
								PushHelper.saveYunbaCid(body);
								MultiPushAgent.getInstance().setCid(APP.getAppContext(), body);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					aliasResult = false;
					break;
				}

			}
		});
		String requestURL = URL.appendURLParam(URL.URL_UUID_YUNBA);
		channel.getUrlString(requestURL);
	}

	// action 2 类型的push
	public void doAction2Push(Context context, PushItem pushItem) {
		if (pushItem != null) {
			String strData = pushItem.mPushData;
			if (!TextUtils.isEmpty(strData)) {
				try {
					JSONObject jObj = new JSONObject(strData);
					int type = jObj.optInt("type");
					if (type == 0) {
						showPush(context, pushItem);
					}
				} catch (JSONException e) {
					LOG.E("PushManager", "PushManager:doAction2Push exception");
				}

			}
		}
	}

	// action 8 类型的push
	public void doAction8Push(Context context, PushItem pushItem) {
		if (pushItem != null) {
			String strData = pushItem.mPushData;
			if (!TextUtils.isEmpty(strData)) {
				try {
					JSONObject jObj = new JSONObject(strData);
					int type = jObj.optInt("type");
					JSONObject jobj = jObj.getJSONObject("data");
					if (type == 1) {
						String desc = jobj.optString("desc");
						// The toast appears only if an Activity is current and not stopped; an
						// Activity of any other class counts as not stopped.
						boolean mIsStoped = false;
						Activity activity = APP.getCurrActivity();
						if (activity != null) {
							if (activity instanceof ActivityBase) {
								mIsStoped = ((ActivityBase) activity).isStoped();
							} else if (activity instanceof WelcomeActivity) {
								mIsStoped = ((WelcomeActivity) activity).isStoped();
							}
							if (!mIsStoped) {
								APP.showToast(desc);
							}
						}
					} else if (type == 2) {
						// Adds the pushed count to the stored count and saves the sum; for
						// example, 3 stored plus num 2 saves 5. Receivers are told to refresh only
						// when the sum is positive.
						int num = jobj.optInt("num");
						num = num + MsgCenterManager.getInstance().getMsgNum();
						MsgCenterManager.getInstance().saveMsgNum(num);
						if (num > 0) {
							PushBroadcastReceiver.notifyRepullMsgNum(context, num);
						}
					} else if (type == 3) {
						// getInt throws when source_type is missing, which ends processing of this
						// payload.
						int sourceType = jobj.getInt("source_type");
						if (sourceType == 0) {
							int num = jobj.optInt("num");
							num = num + MsgCenterManager.getInstance().getMsgNum();
							MsgCenterManager.getInstance().saveMsgNum(num);
							if (num > 0) {
								PushBroadcastReceiver.notifyRepullMsgNum(context, num);
							}
						} else if (sourceType == 1) {
							String notifyURL = null;
							String moduleType = null;
							JSONObject source = jobj.optJSONObject("source");
							if (source != null) {
								notifyURL = source.optString("notify_url");
								moduleType = source.optString("module_type");
							}
							
							// A non-empty sub_type is added to the red-message cache and saved
							// right away, before the refresh broadcast goes out.
							if (source != null) {
								String iAttr = source.optString("sub_type");
								if (!TextUtils.isEmpty(iAttr)) {
									RedMessageCache.getInstance().addRedMessage(iAttr);
									RedMessageCache.getInstance().save();//主动触发写操作
								}
							}
							PushBroadcastReceiver.notifyRepullMsgNum(context, notifyURL, moduleType);
						}
					} else if (type == 4) {
						String desc = jobj.optString("desc");
						String url = jobj.optString("url");
						String popTitle = jobj.optString("popTitle");
						// Shows the push as a notification, or stores the text, link and title for
						// a dialog, depending on BreakPayDialog.isShowNotification().
						if (BreakPayDialog.isShowNotification()) {
							showPush(context, pushItem);
						} else {
							BreakPayDialog.saveDialogInfo(desc, url, popTitle);
						}
					} else if (type == 6) {
						int newChapterCount = jobj.optInt("chapterCount");
						int bookId = jobj.optInt("book_id");
						BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
						// Stores the larger of the pushed and the known chapter count, so an older
						// push cannot lower it; for example, a stored 20 and a pushed 18 keep 20.
						int barChapterCount = BookSpHelper.getInstance().getInt("bookKey" + bookId, 0);
						//记录该书已知的最大章节数
						BookSpHelper.getInstance().setInt("bookKey" + bookId,
								Math.max(newChapterCount, barChapterCount));
						// The notification is shown only for a book already in the local database,
						// but the chapter count is recorded either way.
						if (bookItem != null) {
							showPush(context, pushItem);
						}
					}
					
				} catch (JSONException e) {
					LOG.E("PushManager", "PushManager:doAction8Push() exception");
				}

			}
		}

	}

	// action 9 类型的push 监控任务
	public void doAction9Push(Context context, PushItem pushItem) {
		if (pushItem != null) {
			String strData = pushItem.mPushData;
			if (!TextUtils.isEmpty(strData)) {
				try {
					JSONObject itemObj = new JSONObject(strData);
					int itemType = itemObj.optInt("type");
					JSONObject dataObj = itemObj.getJSONObject("data");
					if (itemType == 1) {
						int monitorFlag = dataObj.optInt("monitor_flag", 0);
						boolean checkFs = false;
						/**
						 *  monitor_flag 最低位表示是否检查文件系统
						 */
						if ((monitorFlag & 1) == 1) {
							checkFs = true;
						}
						// 调起监控任务
						MonitorManager.uploadMonitor(checkFs);
					} else if (itemType == 2) {
						String id = dataObj.optString("id"); //任务id
						final boolean isUploadBody = dataObj.optBoolean("upload_body"); //是否上报请求内容
						// getString throws when upload_url is missing, so the whole type 2 payload
						// is skipped by the catch below.
						final String uploadUrl = dataObj.getString("upload_url"); //上报内容url
						final boolean withPing = dataObj.optBoolean("with_ping"); //是否ping
						JSONArray urls = dataObj.optJSONArray("urls"); //url集合
						if (urls != null) {
							for (int i = 0; i < urls.length(); i++) {
								String url = urls.optString(i);
								if (!TextUtils.isEmpty(url)) {
									// The save path is the cache directory joined directly with
									// the URL text. A path that resolves outside that directory,
									// for example through "../", is skipped.
									final String fileSavePath = PATH.getCacheDir() + url;
									if (!isInsideDir(PATH.getCacheDir(), fileSavePath)) {
										continue;
									}
									
									// 执行http请求
									final HttpChannel httpChannel = new HttpChannel();
									// Each probe gets its own channel, so the stats read in the
									// callback belong to that one request.
									httpChannel.isIgnoreHttpsConf(true);
									httpChannel.setMaxRetryCount(0);  //不进行重试
									httpChannel.setOnHttpEventListener(new HttpEventListener() {
										
										@Override
										public void onHttpEvent(BaseHttpRequest httpRequest, int eventCode, Object message) {
											switch (eventCode) {
											case HttpConstants.EVENT_ON_ERROR: //http请求异常 并上报
												// A failed request still reports its stats, with
												// body upload forced off.
												uploadNetworkStats(id, withPing, httpChannel, false, null);
												break;
											case HttpConstants.EVENT_ON_FINISH_FILE:  //http 请求正常，获取统计数据 并上报
												uploadNetworkStats(id, withPing, httpChannel, isUploadBody, uploadUrl);
												if (isUploadBody) {
													HttpChannel uploadChannel = new HttpChannel();
													uploadChannel.getUrlFilePost(uploadUrl,null, fileSavePath, true);
												}
												break;
											default:
												break;
											}
										}
									});
									httpChannel.getUrlFile(URL.appendURLParam(url), fileSavePath);
								}
							}
						}

					}

				} catch (JSONException e) {

				}
			}

		}

	}
	
	
	/**
	 * Compares canonical paths, which resolve "..", ".", and symbolic links. A separator is
	 * appended to the base, so "/cache2/x" does not count as inside "/cache". A path equal to the
	 * base itself returns false, and any IOException returns false.
	 */
	private static boolean isInsideDir(String baseDir, String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Builds a JSON report from the channel's timing and error data, adds local network details,
	 * and adds a single-ping result when asked. When a body upload happened, it also records the
	 * destination URL. If a put fails partway, the error is printed and the partial object is
	 * still uploaded under the ireader.client.force_test tag.
	 */
	private void uploadNetworkStats(String id, boolean withPing, HttpChannel httpChannel, boolean isUploadBody, String uploadUrl) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id", id);
			jsonObject.put("protocol", httpChannel.mHttpChannelTag.mProtocol);
			jsonObject.put("host", httpChannel.mHost);
			jsonObject.put("path", httpChannel.mUrlPath);
			jsonObject.put("connect_latency", httpChannel.mHttpChannelTag.mConnectLatency);
			jsonObject.put("tls_latency", httpChannel.mHttpChannelTag.mTlsLatency);
			jsonObject.put("request_latency", httpChannel.mHttpChannelTag.mRequestLatency);
			jsonObject.put("response_latency", httpChannel.mHttpChannelTag.mResponseLatency);
			jsonObject.put("total_latency", httpChannel.mHttpChannelTag.mTotalLatency);
			jsonObject.put("err_name", httpChannel.mHttpChannelTag.mErrorName);
			jsonObject.put("err_detail", httpChannel.mHttpChannelTag.mErrorDetail);
			jsonObject.put("socket_reused", httpChannel.mHttpChannelTag.mConnectIsReuse);
			
			NetworkErrorUploader uploader = NetworkErrorUploader.getInstance();
			uploader.recordLocalNetEnvironmentInfo(jsonObject);
			
			if (withPing) {
				StringBuffer sb = new StringBuffer();
				// Pings the resolved host address once and appends the output to sb; that text
				// becomes the "ping" value.
				NetUtil.ping(httpChannel.mHttpChannelTag.mHostIp, 1, sb);
				jsonObject.put("ping", sb.toString());
			}
			
			if (isUploadBody) {
				jsonObject.put("uploaded_to", uploadUrl);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NetworkErrorUploader.getInstance().upload(jsonObject, "ireader.client.force_test");
	}
}

/*
 * Runs text-to-speech reading of the open book through a plugin that is loaded at run time.
 * startTTSPlayer loads the plugin class, and initTTSPlugin creates it as an ITtsPlay and attaches
 * its listeners. When onInitComplete reports success, it applies mode, speed and voice from the
 * read config, starts core and playback, requests audio focus and shows the notification. Text is
 * supplied on demand: the plugin asks for more, the controller pulls positioned segments from core
 * and pushes them back, and each content change highlights the current segment. Broadcasts, audio
 * focus callbacks and a per-minute tick driven by speech progress all steer play, pause and stop.
 * stopTTSPlayer clears ttsPlay, and almost every public method checks that field before acting.
 */
package com.torbedor.iReader.read.Tts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.IPlug;
import com.torbedor.iReader.Plug.Tts.ErrorCode;
import com.torbedor.iReader.Plug.Tts.ITtsPlay;
import com.torbedor.iReader.Plug.Tts.ITtsPlayListener;
import com.torbedor.iReader.Plug.Tts.ITtsPlayProgressListener;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSContent;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PlatForm;
import com.torbedor.iReader.plugin.PluginCallback;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.media.NoticeBarController;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the audio focus listener so that this controller can be passed to requestAudioFocus
 * once playback starts.
 */
public class TTSController implements AudioManager.OnAudioFocusChangeListener {

	private com.torbedor.iReader.read.Book.AbstractBook book;

	private TTSCallback ttsListener;

	/**
	 * The loaded plugin player. Null means no reading session exists. It is assigned in
	 * initTTSPlugin and cleared under this object's lock in stopTTSPlayer.
	 */
	private ITtsPlay ttsPlay;
	/**
	 * When true, a Pause status change opens the TTS menu. The network-error branch clears it
	 * around its own pause so that the automatic pause does not open the menu.
	 */
	private boolean showTTSMenu = true;
	/**
	 * Set while a setter pushes a value into the plugin, so a Play status raised by that call does
	 * not hide the menu.
	 */
	private boolean internalOperation = false;
	/**
	 * Marks a pause caused by transient focus loss, so that regaining focus resumes only those
	 * pauses and never a pause the user chose.
	 */
	private boolean pausedByFocus = false;
	private core core;

	/**
	 * Uptime of the last user activity. onPlayTimeTick compares it with REST_REMIND_INTERVAL to
	 * decide when to pause for a rest reminder.
	 */
	private long lastActiveTime = SystemClock.uptimeMillis();

	/**
	 * Number of segments requested per core.getTTSContent call. Only onGoto's backward load asks
	 * for fewer, a single segment.
	 */
	private static final int TTS_LOAD_COUNT = 100;
	/**
	 * 60 * 60 * 2000 = 7,200,000 ms, which is two hours of uptime without user activity.
	 */
	private static final int REST_REMIND_INTERVAL = 60 * 60 * 2000;
	private static final int ONE_MINUTE = 1000 * 60;
	/**
	 * Minutes left on the exit timer. It is -1 until setTTSExitTimeout runs and becomes 0 after
	 * stopTTSPlayer.
	 */
	private int ttsTimeRemain = -1;

	private AudioManager audioManager;
	private ComponentName mediaButtonComponent;
	private PlatForm platform;
	private Context context;
	private BroadcastReceiver ttsReceiver;
	/**
	 * Capability bit mask reported by onInitComplete. The setters check 1 for volume, 2 for voice,
	 * 4 for speed and 8 for mode, and getSupplier checks 0x10.
	 */
	private int ttsCapabilities;
	/**
	 * Counts onContentChange calls. Every 20th call triggers a book save.
	 */
	private long contentChangeCount;
	private String[] localVoiceIds;
	private String[] localVoiceNames;
	private String[] onlineVoiceIds;
	private String[] onlineVoiceNames;
	private int exitTimeoutMinutes;
	/**
	 * Milliseconds counted toward the exit timer. Time is only counted in whole steps of at least
	 * one minute, measured between progress callbacks.
	 */
	private long playedDuration;
	/**
	 * Start of the current minute measurement. A value of 0 means the next progress callback
	 * starts a new measurement, so time spent paused is not counted.
	 */
	private long lastTickTime;

	/**
	 * With a null ctx, audioManager, mediaButtonComponent and the broadcast receiver all stay
	 * unset.
	 */
	public TTSController(Context ctx, core core, com.torbedor.iReader.read.Book.AbstractBook book) {
		this.core = core;
		this.book = book;
		context = ctx;
		if (ctx != null) {
			audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			mediaButtonComponent = new ComponentName(ctx.getPackageName(), MediaButtonReceiver.class.getName());
			registerTTSReceiver(ctx);
		}

	}

	/**
	 * 启动语音插件功能
	 */
	public void startTTSPlayer() {
		// Loading only happens when no player exists, so calling this during an active session
		// does nothing.
		if (ttsPlay == null) {
			PluginLoader loader = new PluginLoader("plugin_tts");
			if (platform == null) {
				platform = new PlatForm("plugin_tts");
			}
			// If loading succeeds, the player is initialized. If the plugin is unsupported or
			// fails to load, an event is logged and the download is started. If it is not
			// installed, the code either downloads it or asks the user first.
			loader.loadMainClass(platform, new PluginCallback() {
				@Override
				public void onSuccess(Class<?> cls) {
					// A true result only means setup has begun. Whether it actually succeeded is
					// reported later through onInitComplete.
					if (!initTTSPlugin(platform, cls)) {
						APP.showToast(R.string.tts_tip_init_tts_fail);
					}
				}

				@Override
				public void onPluginNotSupport() {
					ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
					hashmap.put("pos", String.valueOf(1));
					hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
					BEvent.event("bkmu1301", hashmap);
					downloadTTSPlugin();
				}

				@Override
				public void onPlugingNotInstalled() {
					String ttsSubKey = "plugin_tts";
					String savePath = FileDownloadConfig.getDownloadFullPath(ttsSubKey);
					FileDownload task = FileDownloadManager.getInstance().getTask(savePath);
					// If a download task already exists for the plugin's save path, the download
					// flow runs directly instead of showing the install dialog.
					if (task != null) {
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("pos", String.valueOf(1));
						hashMap.put("bid", String.valueOf(book.getBookItem().mBookID));
						BEvent.event("bkmu1301", hashMap);
						downloadTTSPlugin();
					} else
						alertTTSInstall();
				}

				@Override
				public void onPluginLoadFinish() {
					APP.hideProgressDialog();
				}

				@Override
				public void onPluginIsLoading() {
					APP.showProgressDialog(getString(R.string.tts_plg_init_progress));
				}

				@Override
				public void onPluginFailed() {
					ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
					hashmap.put("pos", String.valueOf(1));
					hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
					BEvent.event("bkmu1301", hashmap);
					downloadTTSPlugin();
				}
			});
		}
	}

	/**
	 * 检测语音插件是否安装弹出提示框
	 */
	public void alertTTSInstall() {
		String title = getString(R.string.install_tts_plugin);
		String strfmt = getString(R.string.tts_dlg_notinstall_message);
		APP.showDialog_custom(title, strfmt, R.array.alert_btn_tip_install_tts, new IDefaultFooterListener() {

			@Override
			public void onEvent(int which, Object msg) {
				int index = which;
				// Only the footer button reported as 11 starts the download. Any other button just
				// closes the dialog.
				if (index == 11) {
					// 安装语音插件
					ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
					hashmap.put("pos", String.valueOf(1));
					hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
					BEvent.event("bkmu1301", hashmap);
					downloadTTSPlugin();
				}
			}
		}, true, null);
	}

	/**
	 * 语音插件需要更新弹出提示框
	 */
	public void alertTTSUpdate() {
		String title = getString(R.string.tts_dlg_restmind_title);
		String strfmt = getString(R.string.tts_dlg_has_update_message);
		APP.showDialog_custom(title, strfmt, R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {

			@Override
			public void onEvent(int which, Object msg) {
				int index = which;
				// Index 11 downloads the update and index 1 does nothing. Any other index goes on
				// to start the player with the plugin already installed.
				if (index == 11) {
					// 更新语音插件
					ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
					hashmap.put("pos", String.valueOf(1));
					hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
					BEvent.event("bkmu1301", hashmap);
					downloadTTSPlugin();
				} else if (index != 1) {
					startTTSPlayer();
				}
			}
		}, true, null);
	}

	/**
	 * 语音插件需要强制更新弹出提示框
	 */
	public void alertTTSForceUpdate() {
		String title = getString(R.string.update_tip);
		String strfmt = getString(R.string.tts_dlg_force_update_message);
		APP.showDialog_custom(title, strfmt, R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {

			@Override
			public void onEvent(int which, Object msg) {
				int index = which;
				// Only index 11 acts. Unlike alertTTSUpdate, no other choice starts the player.
				if (index == 11) {
					// 下载语音插件
					downloadTTSPlugin();
				}
			}
		}, true, null);
	}

	/**
	 * 获取语音当前播放状态
	 * 
	 * @return TTSStatus 语音当前状态
	 */
	public TTSStatus getTTSStatus() {
		return ttsPlay == null ? null : ttsPlay.getStatus();
	}

	/**
	 * Returns -1 before any timer is set and 0 after a session stops.
	 */
	public int getTTSTimeout() {
		return ttsTimeRemain;
	}

	public String[] getLocalVoiceIds() {
		return localVoiceIds;
	}

	public String[] getOnlineVoiceIds() {
		return onlineVoiceIds;
	}

	public String[] getLocalVoiceNames() {
		return localVoiceNames;
	}

	public String[] getOnlineVoiceNames() {
		return onlineVoiceNames;
	}

	public int getSupplier() {
		// Returns 0 unless a player exists and capability bit 0x10 is set.
		return ttsPlay != null && (ttsCapabilities & 0x10) == 16 ? ttsPlay
				.getSupplier() : 0;
	}

	public boolean isTTSVaild() {
		return ttsPlay != null;
	}

	public boolean isTTSStatus(TTSStatus status) {
		return ttsPlay != null && status == ttsPlay.getStatus();
	}

	public boolean isTTSStatus() {
		// True for both Play and Pause, meaning a reading session is active whether or not it is
		// currently speaking.
		return ttsPlay != null && (ttsPlay.getStatus() == TTSStatus.Play || ttsPlay.getStatus() == TTSStatus.Pause);
	}

	public void setCore(core core) {
		this.core = core;
	}

	/**
	 * Ignored while no player is loaded, so the flag keeps its last value across sessions.
	 */
	public void setShowTTSMenu(boolean value) {
		if (ttsPlay != null) {
			showTTSMenu = value;
		}
	}

	public void setPlayByChange(boolean value) {
		if (ttsPlay != null) {
			internalOperation = value;
		}
	}

	public void setTTSListener(TTSCallback listener) {
		this.ttsListener = listener;
	}

	/**
	 * 语音开始播放
	 */
	public void play() {
		if (ttsPlay != null)
			ttsPlay.play();
	}

	/**
	 * 语音暂停播放
	 */
	public void pause() {
		// Resetting the tick start here means the paused interval is not later added to
		// playedDuration.
		lastTickTime = 0;
		if (ttsPlay != null)
			ttsPlay.pause();
	}

	/**
	 * 下一句
	 */
	public void nextSentence() {
		if (ttsPlay != null) {
			ttsPlay.nextSentence();
		}
	}

	/**
	 * 上一句
	 */
	public void prevSentence() {
		if (ttsPlay != null) {
			ttsPlay.preSentence();
		}
	}

	/**
	 * 语音恢复播放
	 */
	public void resume() {
		if (ttsPlay != null) {
			ttsPlay.resume();
		}
	}

	public void cancel(boolean notify) {
		if (ttsPlay != null) {
			ttsPlay.cancel(notify);
		}
	}

	/**
	 * 停止播放语音，关闭语音
	 */
	public void stop(BID.TTSStopBy by, boolean stopCore) {
		// stopCore also tells core to end its TTS mode. That part runs even when no player is
		// loaded.
		if (ttsPlay != null) {
			stopTTSPlayer(BID.TTSStopBy.notRecord);
		}
		if (core != null && stopCore) {
			core.stopTTS();
		}
	}

	/**
	 * 重置倒计时的时间，或者说用户操作了
	 */
	public void resetTTSTime() {
		// Only counts as activity while a player exists. It postpones the two-hour rest reminder.
		if (ttsPlay != null) {
			lastActiveTime = SystemClock.uptimeMillis();
		}
	}

	/**
	 * Cancels the current speech and reloads text starting at position msg.str1 in the direction
	 * given by situation. Null or empty segments are skipped. If none remain, playback stays
	 * cancelled.
	 */
	public void onGoto(JNIMessageStrs msg, int situation, int num) {
		if (ttsPlay == null || core == null) {
			return;
		}
		ttsPlay.cancel(true);
		int loadCount = TTS_LOAD_COUNT;
		// Loading backwards asks core for one segment. Every other direction asks for 100.
		if (situation == LoadDirction.pre.ordinal()) {
			loadCount = 1;
		}
		JNIPositionContent[] contents = core.getTTSContent(msg.str1, situation,
				loadCount);
		if (contents != null) {
			List<TTSContent> TTScontents = new ArrayList<TTSContent>();
			for (int i = 0; i < contents.length; i++) {
				if (contents[i] == null || TextUtils.isEmpty(contents[i].content)) {
					// 该页已经为空或者整本书已经全部读完
					continue;
				}
				TTSRange pos = new TTSRange(contents[i].posStart,
						contents[i].posEnd);
				// 构建文本内容
				TTSContent content = new TTSContent(pos, contents[i].content);
				TTScontents.add(content);
			}
			if (!TTScontents.isEmpty()) {
				ttsPlay.pushContent(TTScontents);
				ttsPlay.play();
			}
		}
	}

	/**
	 * 设置语音模式
	 * 
	 * @param mode
	 *            0:离线 1:在线
	 */
	public void setTTSMode(int mode) {
		// Requires capability bit 8. Mode 0 turns the plugin's online flag off, and any other
		// value turns it on.
		if (ttsPlay != null && (ttsCapabilities & 8) == 8) {
			internalOperation = true;
			ttsPlay.setTTSMode(mode == 0 ? false : true);
			internalOperation = false;
		}
	}

	/**
	 * 设置音量
	 */
	public void setTTSVolume(int value) {
		// Requires capability bit 1. internalOperation stays set only for the duration of the
		// plugin call.
		if (ttsPlay != null && (ttsCapabilities & 1) == 1) {
			internalOperation = true;
			ttsPlay.setVolume(value);
			internalOperation = false;
		}
	}

	/**
	 * 设置语速
	 */
	public void setTTSSpeed(int value) {
		// Requires capability bit 4. The value is passed to the plugin unchanged.
		if (ttsPlay != null && (ttsCapabilities & 4) == 4) {
			internalOperation = true;
			ttsPlay.setSpeed(value);
			internalOperation = false;
		}
	}

	/**
	 * 设置发言人
	 */
	public void setTTSVoice(String voice) {
		// Requires capability bit 2. Any Throwable from the plugin is printed and swallowed, so
		// internalOperation is still cleared afterwards.
		if (ttsPlay != null && (ttsCapabilities & 2) == 2) {
			internalOperation = true;
			try {
				ttsPlay.setVoice(voice);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			internalOperation = false;
		}
	}

	/**
	 * 设置语音退出的超时时间(单位:分钟)
	 */
	public void setTTSExitTimeout(int value) {
		// Restarts the countdown from scratch. A value of 0 or less means no countdown, because
		// onSpeakProgress only recomputes ttsTimeRemain when exitTimeoutMinutes is positive.
		exitTimeoutMinutes = value;
		ttsTimeRemain = value;
		playedDuration = 0;
		lastTickTime = 0;
	}

	/**
	 * 显示通知栏
	 */
	private void showTTSNotification() {
		// The cover URL stays empty unless the book has a nonzero ID. For example, ID 123 gives
		// URL_COVER_DOWNLOAD followed by "123", with the common URL parameters appended.
		String coverUrl = "";
		String message = core.getChapterNameCur();
		String bookName = book.getBookItem().mName;
		String coverPath = book.getBookItem().mCoverPath;
		TTSStatus status = TTSStatus.Uninit;
		if (book != null) {
			BookItem bItem = book.getBookItem();
			if (bItem != null && bItem.mBookID != 0) {
				coverUrl = URL.URL_COVER_DOWNLOAD + bItem.mBookID;
				coverUrl = URL.appendURLParam(coverUrl);
			}
		}
		if (ttsPlay != null) {
			status = ttsPlay.getStatus();
		}
		// TTSService draws the notification. The action string chooses between show, update and
		// clear, and the status is sent as its enum ordinal.
		Intent it = new Intent(context, TTSService.class);
		it.setAction("com.torbedor.ireader.tts.shownotification");
		it.putExtra("title", bookName);
		it.putExtra("message", message);
		it.putExtra("coverpath", coverPath);
		it.putExtra("coverurl", coverUrl);
		it.putExtra("status", status.ordinal());
		context.startService(it);
	}

	/**
	 * 更新通知栏
	 */
	public void updateTTSNotification() {
		// Sends the same fields as showTTSNotification but without cover data. A failure to start
		// the service is logged, not thrown.
		String message = core.getChapterNameCur();
		String bookName = book.getBookItem().mName;
		TTSStatus status = TTSStatus.Uninit;
		if (ttsPlay != null) {
			status = ttsPlay.getStatus();
		}
		Intent it = new Intent(context, TTSService.class);
		it.setAction("com.torbedor.ireader.tts.updatenotification");
		it.putExtra("title", bookName);
		it.putExtra("message", message);
		it.putExtra("status", status.ordinal());
		try {
			context.startService(it);
		} catch (Throwable e1) {
			LOG.e(e1);
		}
	}

	/**
	 * 注册广播
	 */
	private void registerTTSReceiver(Context ctx) {
		// Any previously registered receiver is removed first, so repeated registration does not
		// leave two receivers reacting to the same broadcast.
		uninitTTSBroadcastReceiver();
		ttsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				boolean isChange = false;
				int set = 0;
				int tag = 0;
				// The play action toggles between Play and Pause. The tag is 1 for the media
				// button and 0 for the package-prefixed play action. Any other status is ignored.
				if (ttsPlay != null && ((APP.getPackageName() + "com.torbedor.iReader.tts.play").equals(action)
						|| "com.torbedor.iReader.mediabutton.playmedia".equals(action))) {
					TTSStatus sta = ttsPlay.getStatus();
					if (sta == TTSStatus.Play) {
						// Calls the controller's pause rather than the plugin's, so the tick
						// measurement is reset too.
						pause();
						isChange = true;
						set = 0;
						tag = "com.torbedor.iReader.mediabutton.playmedia".equals(action) ? 1 : 0;
					} else if (sta == TTSStatus.Pause) {
						ttsPlay.resume();
						isChange = true;
						set = 1;
						tag = "com.torbedor.iReader.mediabutton.playmedia".equals(action) ? 1 : 0;
					}
				} else if (ttsPlay != null && (APP.getPackageName() + "com.torbedor.iReader.tts.exit").equals(action)) {
					stop(BID.TTSStopBy.statusbar, true);
					isChange = true;
					set = 4;
				} else if (ttsPlay != null && "com.torbedor.iReader.mediabutton.unpluged".equals(action)) {
					if (ttsPlay.getStatus() == TTSStatus.Play) {
						ttsPlay.pause();
						isChange = true;
						set = 0;
						tag = 2;
					}
				} else if (ttsPlay != null && "com.torbedor.iReader.mediabutton.nextmedia".equals(action)) {
					ttsPlay.nextSentence();
					isChange = true;
					set = 2;
					tag = 1;
				} else if (ttsPlay != null && "com.torbedor.iReader.mediabutton.prevmedia".equals(action)) {
					ttsPlay.preSentence();
					isChange = true;
					set = 3;
					tag = 1;
				} else if (ttsPlay != null && "com.torbedor.iReader.net.change".equals(action)) {
					ConfigMgr config = ConfigMgr.getInstance();
					final Config_Read cfg = config.getReadConfig();
					intent.getIntExtra("lastType", -2);
					int cur = intent.getIntExtra("newType", -2);
					if (cfg.mTTSMode == 1) {
						if (cur == -1) {
							// 出现网络错误
							LOG.E("LOG", "NETTYPE TO INVALID");
							// 暂停播放
							setShowTTSMenu(false);
							ttsPlay.pause();
							setShowTTSMenu(true);
							isChange = true;
							set = 0;
							tag = 3;
							if (ttsListener != null) {
								ttsListener.onChangeTTSMode(0);
							}
							setTTSMode(0);
							setTTSVoice(cfg.mTTSVoiceL);
							hideTTSMenu();
							APP.showToast("自动切换到离线朗读");
						} else if (cur != 3) {
							LOG.E("LOG", "NETTYPE WIFI TO 2G/3G");
							// 2/3G
							ttsPlay.pause();
							isChange = true;
							set = 0;
							tag = 3;
							String title = getString(R.string.play_tts);
							String strfmt = getString(R.string.tts_dlg_offline_message);
							APP.showDialog_custom(title, strfmt, R.array.alert_btn_tip_offline_tts, new IDefaultFooterListener() {

								@Override
								public void onEvent(int which, Object msg) {
									// Index 11 switches to offline mode with the stored local
									// voice. Any other choice resumes online reading.
									if (which == 11) {
										// 离线朗读
										if (ttsListener != null) {
											ttsListener.onChangeTTSMode(0);
										}
										setTTSMode(0);
										setTTSVoice(cfg.mTTSVoiceL);
										hideTTSMenu();
									} else {
										// 开始朗读
										resume();
									}
								}
							}, false, null);
						}
					}
				}
				// Each handled action logs one behavior event carrying its tag and set codes.
				if (isChange) {
					ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
					hashmap.put("tg", String.valueOf(tag));
					hashmap.put("set", String.valueOf(set));
					BEvent.event("bkmu130401", hashmap);
				}
			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("com.torbedor.iReader.net.change");
		// The play and exit actions are prefixed with the package name. The media button and
		// network actions are not.
		iFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.play");
		iFilter.addAction(APP.getPackageName() + "com.torbedor.iReader.tts.exit");
		iFilter.addAction("com.torbedor.iReader.mediabutton.unpluged");
		iFilter.addAction("com.torbedor.iReader.mediabutton.nextmedia");
		iFilter.addAction("com.torbedor.iReader.mediabutton.prevmedia");
		iFilter.addAction("com.torbedor.iReader.mediabutton.playmedia");
		try {
			ctx.registerReceiver(ttsReceiver, iFilter);
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	/**
	 * 注销广播
	 */
	public void uninitTTSBroadcastReceiver() {
		// Any exception, such as one for a receiver that was never registered, is swallowed. This
		// lets registerTTSReceiver call this method unconditionally.
		try {
			context.unregisterReceiver(ttsReceiver);
			ttsReceiver = null;
		} catch (Exception ex) {
			;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback
			if (isTTSStatus(TTSStatus.Pause) && pausedByFocus) {
				pausedByFocus = false;
				ttsPlay.resume();
			}
			break;
		// A permanent loss of focus ends the whole session, including core's TTS mode.
		case AudioManager.AUDIOFOCUS_LOSS:
			if (ttsPlay != null) {
				stop(BID.TTSStopBy.audioFoucs, true);
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (isTTSStatus(TTSStatus.Play)) {
				pausedByFocus = true;
				pause();
			}
			break;
		// A duckable loss is handled the same way as a transient one: playback pauses instead of
		// being lowered in volume.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (isTTSStatus(TTSStatus.Play)) {
				pausedByFocus = true;
				pause();
			}
			break;
		}
	}

	public void clearTTSNotification() {
		Intent it = new Intent(context, TTSService.class);
		it.setAction("com.torbedor.ireader.tts.clearnotification");
		context.startService(it);
	}

	/**
	 * 初始化语音插件
	 * 
	 * @param platfrom
	 *            插件平台
	 * 
	 * @return ture 表示初始化成功 false 表示初始化失败
	 */
	private boolean initTTSPlugin(PlatForm platfrom, Class<?> cls) {
		// Setup order: create the instance, give it the platform (which needs an app context),
		// attach the progress listener, then call init with the status listener. Returns true as
		// soon as init has been called.
		if (cls == null) {
			return false;
		}
		try {
			ttsPlay = (ITtsPlay) cls.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
			return false;
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
			return false;
		}
		IPlug plug = (IPlug) ttsPlay;
		if (platfrom.getAPPContext() == null) {
			return false;
		} else {
			plug.setPlatform(platfrom);
		}
		ttsPlay.setPlayProgressListener(new ITtsPlayProgressListener() {

			@Override
			public void onSpeakProgress(TTSContent content, float percentage) {
				// 大段数据的朗读进度，如果 需要确保该百分比与文章内容的对应关系，请在
				// 返回TTS内容的时候，同时返回对应的文章的位置关系
				if (content != null) {
					// Handles a segment that runs past the page end. While progress is within
					// [acrossProgressS, acrossProgressE), or first reaches acrossProgressE, the
					// highlight is redrawn with the false flag. For a 50-character segment whose
					// page tail is character 19, that window is 0.40 to 0.42.
					TTSRange pos = (TTSRange) content.mPos;
					if (pos != null && pos.acrossPage) {
						LOG.E("LOG", "SpeakProgress:" + percentage + "," + pos.acrossProgressS + "," + pos.acrossProgressE + ",hasAcrossPage" + pos.hasAcrossPage);
						if (((percentage >= pos.acrossProgressS && percentage < pos.acrossProgressE)
								|| (percentage >= pos.acrossProgressE && !pos.hasAcrossPage))) {
							// 表明，上一次的文本以写在页首了，可以重新放置在下一页
							LOG.E("LOG", "goto--------");
							pos.hasAcrossPage = true;

							core.clrTTSMark();
							core.addTTSMark(pos.positionStart, pos.positionEnd, false);
						}
					}

					// The first callback after a reset records the start time. Once at least
					// 60,000 ms have passed, that time is added to the played total, and the
					// remaining minutes are recomputed: a 30-minute timer with 125,000 ms played
					// leaves 30 - 2 = 28.
					if (lastTickTime <= 0) {
						lastTickTime = SystemClock.uptimeMillis();
					} else {
						long temp = SystemClock.uptimeMillis() - lastTickTime;
						if (temp >= ONE_MINUTE) {
							lastTickTime = SystemClock.uptimeMillis();
							if (exitTimeoutMinutes > 0) {
								playedDuration += temp;
								ttsTimeRemain = exitTimeoutMinutes - (int) (playedDuration / ONE_MINUTE);
							}
							// The tick is posted to the application's handler so that stopping
							// playback and showing dialogs happen on that thread rather than in
							// the plugin's callback.
							IreaderApplication.getInstance().getHandler().post(new Runnable() {

								@Override
								public void run() {
									onPlayTimeTick();
								}
							});
						}
					}
				}
			}
		});
		ttsPlay.init(new ITtsPlayListener() {

			@Override
			public void onStatusChange(TTSStatus status) {
				// A Pause opens the menu only when showTTSMenu is set. A Play hides it unless a
				// setter caused the change. Every status change also reaches the listener and
				// refreshes the notification.
				if (status == TTSStatus.Pause && showTTSMenu) {
					showTTSMenuView();
				} else if (status == TTSStatus.Play && !internalOperation) {
					hideTTSMenu();
				}

				if (ttsListener != null) {
					ttsListener.onStateChange(status);
				}
				updateTTSNotification();
			}

			@Override
			public void onNeedMoreContent(final LoadDirction dirction, final TTSContent content) {
				// A null content means reading starts from core's current position in the
				// next_here direction. Otherwise, loading backwards starts at the segment's start
				// and loading forwards at its end. If nothing usable comes back, speech is
				// cancelled, which ends reading at the end of the book.
				IreaderApplication.getInstance().getHandler().post(new Runnable() {

					@Override
					public void run() {
						if (core != null && ttsPlay != null) {
							LoadDirction dir;
							if (content == null) {
								dir = LoadDirction.next_here;
							} else {
								dir = dirction;
							}
							String begin;
							if (content == null) {
								begin = core.getPosition();
							} else if (dir == LoadDirction.pre) {
								begin = ((TTSRange) content.mPos).positionStart;
							} else {
								begin = ((TTSRange) content.mPos).positionEnd;
							}
							JNIPositionContent[] contents = core
									.getTTSContent(
											begin,
											dir
													.ordinal(),
											TTS_LOAD_COUNT);

							if (contents != null
									&& contents.length > 0) {
								List<TTSContent> TTScontents = new ArrayList<TTSContent>();
								for (int i = 0; i < contents.length; i++) {
									if (contents[i] == null
											|| TextUtils.isEmpty(contents[i].content)) {
										// 该页已经为空或者整本书已经全部读完
										continue;
									}
									LOG.E(
											"MD_DEBUG",
											"Position:["
													+ contents[i].posStart
													+ ","
													+ contents[i].posEnd
													+ "]");
									TTSRange pos = new TTSRange(
											contents[i].posStart,
											contents[i].posEnd);
									// 构建文本内容
									TTSContent content = new TTSContent(
											pos, contents[i].content);
									TTScontents.add(content);
								}
								if (!TTScontents.isEmpty()) {
									ttsPlay
											.pushContent(TTScontents);
								} else {
									ttsPlay.cancel(true);
								}
							} else {
								ttsPlay.cancel(true);
							}
						}
					}
				});
			}

			@Override
			public void onError(ErrorCode code) {
				// The toast shows the raw enum name of the error code.
				APP.showToast("error:" + code.name());
			}

			@Override
			public void onContentComplete(TTSContent content) {
			}

			@Override
			public void onContentChange(TTSContent content) {
				if (content != null) {
					if (core != null) {
						TTSRange pos = (TTSRange) content.mPos;
						// A charAt of 0 or more means the segment crosses the page end. With 40
						// characters and charAt 9, the window becomes 10/40 = 0.25 to 11/40 =
						// 0.275, which onSpeakProgress later checks.
						int charAt = core.getPageTailCharIndexInPosition(pos.positionStart, pos.positionEnd);
						int len = content.mContent == null ? 0 : content.mContent
								.length();
						if (charAt >= 0 && len > 0) {
							pos.acrossPage = true;
							pos.acrossProgressS = (float) (charAt + 1) / len;
							pos.acrossProgressE = (float) (charAt + 2) / len;
							LOG.E("LOG", "Content:" + content.mContent);
							LOG.E("LOG", "PageTail:" + pos.acrossProgressS + "," + pos.acrossProgressE);
						}

						// Highlights the whole segment with the true flag. onSpeakProgress redraws
						// it with false when speech crosses the page.
						core.clrTTSMark();
						core.addTTSMark(pos.positionStart, pos.positionEnd, true);
						// 更新本地书籍阅读记录
						contentChangeCount++;
						// Saves reading progress on every 20th segment, posted to the application
						// handler.
						if (contentChangeCount % 20 == 0 && book != null) {
							IreaderApplication.getInstance().getHandler()
									.post(new Runnable() {
										@Override
										public void run() {
											book.save(0, 0);
										}
									});
						}
					}
				}
			}

			@Override
			public void onInitComplete(boolean success, int caps, String[] localIds, String[] localNames, String[] onlineIds, String[] onlineNames) {
				// On success, the capabilities and voice lists are stored before the posted setup
				// runs, because its setters depend on those bits. Failure stops the player. The
				// progress dialog is hidden in both cases.
				if (success) {
					ttsCapabilities = caps;
					localVoiceIds = localIds;
					localVoiceNames = localNames;
					onlineVoiceIds = onlineIds;
					onlineVoiceNames = onlineNames;
					IreaderApplication.getInstance().getHandler().post(
							new Runnable() {
								public void run() {
									// The player may have been stopped before this runnable runs.
									// In that case only the failure toast is shown.
									if (ttsPlay == null) {
										APP.showToast(R.string.tts_tip_init_tts_fail);
										APP.hideProgressDialog();
									} else {
										if (ttsListener != null) {
											ttsListener.onEnterTTS();
										}
										TaskMgr.getInstance()
												.addFeatureTask(10);
										ConfigMgr config = ConfigMgr.getInstance();
										final Config_Read cfg = config.getReadConfig();
										final int nettype = Device.getNetType();
										String voice;
										String voiceName;
										// A local voice ID equal to this literal marker is
										// replaced by the first available local voice, and both
										// the ID and the name are saved through the config's
										// change methods.
										if (cfg.mTTSVoiceL != null
												&& "##_##_##".equals(cfg.mTTSVoiceL)) {
											if (getLocalVoiceIds() != null
													&& getLocalVoiceIds().length > 0) {
												cfg.mTTSVoiceL = localVoiceIds[0];
												cfg.changeTTSVoiceLocalTo(cfg.mTTSVoiceL);
												cfg.mTTSNameL = localVoiceNames[0];
												cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
											}
										}
										if (cfg.mTTSVoiceO != null
												&& "##_##_##".equals(cfg.mTTSVoiceO)) {
											if (getOnlineVoiceIds() != null
													&& getOnlineVoiceIds().length > 0) {
												cfg.mTTSVoiceO = onlineVoiceIds[0];
												cfg.changeTTSVoiceOnlineTo(cfg.mTTSVoiceO);
												cfg.mTTSNameO = onlineVoiceNames[0];
												cfg.changeTTSVoiceNameOnlineTo(cfg.mTTSNameO);
											}
										}
										NoticeBarController.getInstance()
												.cancel();
										// If the config says online but there is no network, the
										// session starts in offline mode with the local voice, and
										// the listener is told about the mode change first.
										if (cfg.mTTSMode == 1 && nettype == HttpConstants.NET_TYPE_INVALID) {
											if (ttsListener != null) {
												ttsListener.onChangeTTSMode(0);
											}
											// Core enters TTS mode before the settings are applied
											// and playback starts. Volume is always set to 100.
											core.startTTS();
											setTTSMode(0);
											setTTSSpeed(cfg.mTTSSpeed);
											setTTSVoice(cfg.mTTSVoiceL);
											setTTSVolume(100);
											ttsPlay.play();

											ArrayMap<String, String> hashmapRead = new ArrayMap<String, String>();
											hashmapRead.put("tg", String.valueOf(0));
											hashmapRead.put("bid", String.valueOf(book.getBookItem().mBookID));
											hashmapRead.put("set", String.valueOf(0));
											BEvent.event("bkmu13", hashmapRead);

											lastActiveTime = SystemClock.uptimeMillis();
											try {
												// Exceptions from media button registration are
												// ignored. Audio focus is requested for the music
												// stream so that onAudioFocusChange is called when
												// focus changes.
												audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
											} catch (Exception e) {
												;
											}
											audioManager
													.requestAudioFocus(
															TTSController.this,
															AudioManager.STREAM_MUSIC,
															AudioManager.AUDIOFOCUS_GAIN);
											showTTSNotification();
											// Fills in a missing local voice name by finding the
											// stored ID in localVoiceIds and copying the name at
											// the same index. This relies on the ID and name
											// arrays being parallel.
											if (TextUtils.isEmpty(cfg.mTTSNameL)) {
												String[] ids = localVoiceIds;
												for (int i = 0; i < ids.length; i++) {
													if (ids[i].equals(cfg.mTTSVoiceL)) {
														cfg.mTTSNameL = localVoiceNames[i];
														cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
														ArrayMap<String, String> hashmapMode = new ArrayMap<String, String>();
														hashmapMode.put("val", cfg.mTTSNameL);
														BEvent.event("bkmu13020101", hashmapMode);
														break;
													}
												}
											} else {
												ArrayMap<String, String> hashmapMode = new ArrayMap<String, String>();
												hashmapMode.put("val", cfg.mTTSNameL);
												BEvent.event("bkmu13020101", hashmapMode);
											}
										} else {
											// Mode 0 uses the local voice. Any other mode uses the
											// online voice.
											if (cfg.mTTSMode == 0) {
												voice = cfg.mTTSVoiceL;
												voiceName = cfg.mTTSNameL;
											} else {
												voice = cfg.mTTSVoiceO;
												voiceName = cfg.mTTSNameO;
											}
											core.startTTS();
											setTTSMode(cfg.mTTSMode);
											setTTSSpeed(cfg.mTTSSpeed);
											setTTSVoice(voice);
											setTTSVolume(100);
											ttsPlay.play();

											ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
											hashmap.put("tg", String.valueOf(cfg.mTTSMode));
											// The set field is 1 on Wi-Fi and 2 on any other
											// network type.
											hashmap.put("set", String.valueOf((nettype == HttpConstants.NET_TYPE_WIFI) ? 1 : 2));
											hashmap.put("val", String.valueOf(cfg.mTTSSpeed));
											hashmap.put("pos", String.valueOf(1));
											hashmap.put("bid", String.valueOf(book.getBookItem().mBookID));
											BEvent.event("bkmu13", hashmap);

											lastActiveTime = SystemClock.uptimeMillis();
											try {
												audioManager
														.registerMediaButtonEventReceiver(mediaButtonComponent);
											} catch (Exception e) {
												;
											}
											audioManager
													.requestAudioFocus(
															TTSController.this,
															AudioManager.STREAM_MUSIC,
															AudioManager.AUDIOFOCUS_GAIN);
											showTTSNotification();
											// Same name lookup as the offline branch, using the
											// array for the current mode. The event key also
											// depends on the mode.
											if (TextUtils.isEmpty(voiceName)) {
												String[] ids = cfg.mTTSMode == 0 ? localVoiceIds : onlineVoiceIds;
												for (int i = 0; i < ids.length; i++) {
													if (ids[i].equals(voice)) {
														ArrayMap<String, String> hashmapMode = new ArrayMap<String, String>();
														if (cfg.mTTSMode == 0) {
															cfg.mTTSNameL = localVoiceNames[i];
															cfg.changeTTSVoiceNameLocalTo(cfg.mTTSNameL);
															hashmapMode.put("val", cfg.mTTSNameL);
															BEvent.event("bkmu13020101", hashmapMode);
														} else {
															cfg.mTTSNameO = onlineVoiceNames[i];
															cfg.changeTTSVoiceNameOnlineTo(cfg.mTTSNameO);
															hashmapMode.put("val", cfg.mTTSNameO);
															BEvent.event("bkmu130202", hashmapMode);
														}
														break;
													}
												}
											} else {
												ArrayMap<String, String> hashmapMode = new ArrayMap<String, String>();
												hashmapMode.put("val", voiceName);
												BEvent
														.event(
																cfg.mTTSMode == 0 ? "bkmu13020101" : "bkmu130202",
																hashmapMode);
											}
										}
									}
								}
							});
				} else {
					// If plugin initialization failed, the session is torn down. No stop reason is
					// logged.
					stopTTSPlayer(BID.TTSStopBy.notRecord);
					APP.showToast(R.string.tts_tip_init_tts_fail);
				}
				APP.hideProgressDialog();
			}
		});
		return true;
	}

	/**
	 * 停止播放语音
	 */
	private void stopTTSPlayer(BID.TTSStopBy type) {
		// Stops the plugin and clears the player, then resets the timer to 0, notifies the
		// listener, hides the menu, clears the notification and unregisters the media button
		// receiver.
		if (ttsPlay != null) {
			ttsPlay.stop();
			synchronized (this) {
				ttsPlay = null;
			}
			ttsTimeRemain = 0;
			exitTimeoutMinutes = 0;
			playedDuration = 0;
			lastTickTime = 0;
			if (ttsListener != null) {
				ttsListener.onExitTTS();
			}
			hideTTSMenu();
			APP.showToast(R.string.tts_tip_exit);
			clearTTSNotification();

			if (audioManager != null) {
				try {
					audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			// Logs the stop reason's ordinal unless the caller passed notRecord.
			if (type != BID.TTSStopBy.notRecord) {
				ArrayMap<String, String> hashmap = new ArrayMap<String, String>();
				hashmap.put("set", String.valueOf(type.ordinal()));
				BEvent.event("bkmu1306", hashmap);
			}
		}
	}

	/**
	 * 插件执行播放时间计时，每分钟调用一次
	 */
	private void onPlayTimeTick() {
		// Stops the session only when it is playing, a timer is set and no minutes remain.
		// Otherwise it reports the remaining minutes, which can be -1 when no timer was set.
		if (isTTSStatus(TTSStatus.Play) && exitTimeoutMinutes > 0 && ttsTimeRemain <= 0) {
			stop(BID.TTSStopBy.timeout, true);
		} else {
			if (ttsListener != null) {
				ttsListener.onTTSTimeRemain(ttsTimeRemain);
			}

			// 长时间无操作时暂停并提示休息
			if (isTTSStatus(TTSStatus.Play) && SystemClock.uptimeMillis() - lastActiveTime > REST_REMIND_INTERVAL) {
				ttsPlay.pause();
				String title = getString(R.string.tanks_tip);
				String strfmt = getString(R.string.tts_dlg_restmind_message);
				APP.showDialog_custom(title, strfmt, R.array.alert_btn_tip_exit_tts, new IDefaultFooterListener() {
					@Override
					public void onEvent(int which, Object msg) {
						int index = which;
						// Index 1 leaves playback paused. Index 11 resumes and restarts the
						// activity clock. Any other index stops the session with the dialog as the
						// reason.
						if (index != 1) {
							if ((index == 11) && ttsPlay != null) {
								lastActiveTime = SystemClock.uptimeMillis();
								ttsPlay.resume();
							} else {
								// 关闭语音
								stop(BID.TTSStopBy.dlg, true);
							}
						}
					}
				}, false, null);
			}
		}
	}

	/**
	 * 获取字符资源
	 */
	private String getString(int strId) {
		return APP.getString(strId);
	}

	/**
	 * 隐藏语音菜单
	 */
	private void hideTTSMenu() {
		if (ttsListener != null) {
			ttsListener.onHideTTSMenu();
		}
	}

	/**
	 * 显示语音菜单
	 */
	private void showTTSMenuView() {
		if (ttsListener != null) {
			ttsListener.onShowTTSMenu();
		}
	}

	/**
	 * 下载语音插件
	 */
	private void downloadTTSPlugin() {
		String ttsSubKey = "plugin_tts";
		String savePath = FileDownloadConfig.getDownloadFullPath(ttsSubKey);
		// The plugin's save path is passed to Plugin.startPlugin as a one-element array.
		String[] urls = new String[] { savePath };
		Plugin.startPlugin(APP.getCurrActivity(), urls);
	}
}

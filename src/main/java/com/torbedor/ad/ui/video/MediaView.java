/*
 * Plays a video from a URI on this SurfaceView through a single MediaPlayer, and offers that
 * player to a MediaController through the MediaPlayerControl interface. A player opens only when
 * both a URI (setVideoURI or setVideoPath) and a surface (surfaceCreated) exist, so whichever of
 * the two arrives second triggers openVideo. surfaceDestroyed releases the player. Preparation is
 * asynchronous: start and seekTo calls made before onPrepared are stored in startWhenPrepared and
 * seekWhenPrepared, and the prepared listener replays them. The isPrepared flag and the null check
 * on the player guard every call into it, and each player callback updates this view's state
 * before forwarding to the listener set from outside.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import java.io.IOException;

public class MediaView extends SurfaceView implements MediaController.MediaPlayerControl {
	private int videoWidth;// 视频的宽
	private int videoHeight;// 视频的高
	private int surfaceWidth;// Surface的宽
	private int surfaceHeight;// Surface的高
	private String logTag = "MediaView";// 日志标签
	private Uri videoUri;// 播放视频的地址
	private SurfaceHolder surfaceHolder = null;// SurfaceHolder对象
	private MediaPlayer mediaPlayer = null;// 核心部分MediaPlayer对象
	private MediaController mediaController;// 附带的简单的控制器facade
	private MediaPlayer.OnCompletionListener externalCompletionListener;
	private MediaPlayer.OnPreparedListener externalPreparedListener;
	private MediaPlayer.OnErrorListener externalErrorListener;
	private MediaPlayer.OnInfoListener externalInfoListener;
	/**
	 * Set only by onPrepared and cleared for each new player in openVideo; while false, calls into
	 * the player are skipped or deferred.
	 */
	private boolean isPrepared;// 是否已准备好播放的标志
	/**
	 * Position in milliseconds to apply once prepared. A value of 0 means none pending, so a
	 * deferred seek to exactly 0 is not kept.
	 */
	private int seekWhenPrepared;// seek
	/**
	 * Set when start() is called before the player is ready; onPrepared consumes it and clears it.
	 */
	private boolean startWhenPrepared;// 准备好开始播放
	/**
	 * Holds -1 while no prepared player exists; getDuration fills it lazily.
	 */
	private int cachedDuration;// 时长 缓存
	/**
	 * Last percent reported by the buffering listener; reset to 0 for each opened player.
	 */
	private int bufferPercentage;// 关于处于buffering情况
	private Context context;// 上下文
	private ShowHideListener showHideListener = null;

	/*********************** 构造涵数 *************************/
	public MediaView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public MediaView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * Writes the size into the existing layout params, so the view must already have params, for
	 * example by having been added to a parent.
	 */
	public void setVideoScale(int width, int height) {
		ViewGroup.LayoutParams lp = this.getLayoutParams();
		lp.height = height;
		lp.width = width;
		this.setLayoutParams(lp);
	}

	/**
	 * Only one listener is held and a new one replaces the old; it hears onShow on window attach
	 * and onHide on detach.
	 */
	public void setVideoShowHideListener(ShowHideListener showHideListener) {
		this.showHideListener = showHideListener;
	}

	public static interface ShowHideListener {
		void onShow();

		void onHide();
	}

	@Override
	protected void onAttachedToWindow() {
		if (showHideListener != null) {
			showHideListener.onShow();
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (showHideListener != null) {
			showHideListener.onHide();
		}
		super.onDetachedFromWindow();
	}

	public MediaView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		initView();
	}

	/*********************** end *************************/
	// 关于测量的方法，较大的一边作为宽，较小的一边作为高
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each side starts from the video size, or from the parent's spec through getDefaultSize,
		// which takes the spec size for AT_MOST and EXACTLY. The larger side becomes the measured
		// width and the smaller the height. For example, 720 wide by 1280 tall measures as 1280 by
		// 720, so the view is always landscape-shaped.
		int videoWidth = getDefaultSize(this.videoWidth, widthMeasureSpec);
		int videoHeight = getDefaultSize(this.videoHeight, heightMeasureSpec);
		int maxSize = videoWidth > videoHeight ? videoWidth : videoHeight;
		int minSize = videoWidth >= videoHeight ? videoHeight : videoWidth;
		setMeasuredDimension(maxSize, minSize);
	}

	// 根据MeasureSpec计算调整后的尺寸
	public int resolveAdjustedSize(int desiredSize, int measureSpec) {
		// AT_MOST caps the desired size at the spec, so a desired 800 with a spec of 600 gives
		// 600. EXACTLY takes the spec, and UNSPECIFIED keeps the desired size.
		int result = desiredSize;
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		switch (specMode) {
		default:
			break;
		case MeasureSpec.AT_MOST:
			result = Math.min(desiredSize, specSize);
			break;
		case MeasureSpec.UNSPECIFIED:
			result = desiredSize;
			break;
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result;
	}

	// 初始化这个MediaView
	private void initView() {
		this.videoWidth = 0;
		this.videoHeight = 0;
		// The surface callback is what opens and releases the player, so it must be registered
		// before any surface exists.
		getHolder().addCallback(this.surfaceCallback);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Focus is taken so that onKeyDown receives the media and headset keys.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	// 设置视频地址的方法
	public void setVideoPath(String path) {
		setVideoURI(Uri.parse(path));
	}

	/**
	 * Clears any pending start or seek left from an earlier video. Without a surface, openVideo
	 * returns at once and surfaceCreated opens the video later.
	 */
	public void setVideoURI(Uri uri) {
		this.videoUri = uri;
		this.startWhenPrepared = false;
		this.seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	// 停止播放的方法
	public void stopPlayback() {
		// After release, control calls do nothing because the player is null; start only records
		// startWhenPrepared until a new player opens.
		if (this.mediaPlayer != null) {
			this.mediaPlayer.stop();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	// 关键方法 打开视频并异步准备
	private void openVideo() {
		// Both a URI and a surface are required. This runs from setVideoURI and from
		// surfaceCreated, so it succeeds once the second of the two arrives.
		if ((this.videoUri == null) || (this.surfaceHolder == null))
			return;

		// Broadcasts a pause command to the platform music service so background music does not
		// play over the video.
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		context.sendBroadcast(intent);
		// The previous player is reset and released before a new one is made, so only one player
		// exists at a time.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setLooping(false);// 默认不循环
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
			// The outside info listener is bound here rather than forwarded, so it must be set
			// before the video opens to reach this player.
			mediaPlayer.setOnInfoListener(externalInfoListener);
			// Per-player reset: false blocks player calls until onPrepared, and a duration cache
			// of -1 forces a fresh read.
			isPrepared = false;
			cachedDuration = -1;
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			bufferPercentage = 0;
			mediaPlayer.setDataSource(this.context, this.videoUri);
			mediaPlayer.setDisplay(this.surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			// Returns immediately; preparedListener does the rest when preparation finishes.
			mediaPlayer.prepareAsync();
			// At this point isPrepared is false, so the controller is attached disabled;
			// onPrepared enables it.
			attachMediaController();
		} catch (IOException ex) {
			Log.w(this.logTag, "Unable to open content: " + this.videoUri,
					ex);
		} catch (IllegalArgumentException ex) {
			Log.w(this.logTag, "Unable to open content: " + this.videoUri,
					ex);
		}
	}

	/**
	 * Hides the previous controller before replacing it; attaching waits until a player exists.
	 */
	public void setMediaController(MediaController controller) {
		if (this.mediaController != null)
			this.mediaController.hide();
		this.mediaController = controller;
		attachMediaController();
	}

	private void attachMediaController()
	{
		if ((this.mediaPlayer == null) || (this.mediaController == null)) {
			return;
		}
		this.mediaController.setMediaPlayer(this);
		// The controller anchors to the parent view when there is one, otherwise to this view.
		View anchorView = (getParent() instanceof View) ? (View) getParent()
				: this;
		this.mediaController.setAnchorView(anchorView);
		MediaController controller = this.mediaController;
		boolean prepared = this.isPrepared;
		controller.setEnabled(prepared);
	}

	// 设置外部监听的方法
	public void setOnPreparedListener(
			MediaPlayer.OnPreparedListener listener) {
		this.externalPreparedListener = listener;
	}

	// 设置外部监听的方法
	public void setOnCompletionListener(
			MediaPlayer.OnCompletionListener listener) {
		this.externalCompletionListener = listener;
	}

	// 设置外部监听的方法
	public void setOnErrorListener(
			MediaPlayer.OnErrorListener listener) {
		this.externalErrorListener = listener;
	}

	// 设置外部监听的方法
	public void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener listener) {
		// Replaces the internal buffering listener field itself. A player opened afterwards
		// reports to the given listener, and bufferPercentage stops being updated.
		this.bufferingUpdateListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
		externalInfoListener = onInfoListener;

	}

	// 重要监听
	// 视频尺寸改变
	MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp,
				int width, int height) {
			// Reads the size from the player rather than from the arguments. A zero size leaves
			// the surface size untouched.
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			if ((videoWidth != 0) && (videoHeight != 0))
				getHolder().setFixedSize(videoWidth, videoHeight);
		}
	};
	// 准备好
	MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The prepared flag is set first, so the outside listener can already call start,
			// seekTo and the getters on this view.
			isPrepared = true;
			if (externalPreparedListener != null)
				externalPreparedListener.onPrepared(mediaPlayer);
			if (mediaController != null)
				mediaController.setEnabled(true);
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			// With a known video size, the surface is fixed to it and the pending seek and start
			// are applied. When a start happens, the controller is shown with its default timeout.
			if ((videoWidth != 0) && (videoHeight != 0)) {
				getHolder().setFixedSize(videoWidth, videoHeight);
				if (seekWhenPrepared != 0) {
					mediaPlayer.seekTo(seekWhenPrepared);
					seekWhenPrepared = 0;
				}
				if (startWhenPrepared) {
					mediaPlayer.start();
					startWhenPrepared = false;
					if (mediaController != null) {
						mediaController.show();
						return;
					}
				} else {
					// Without a pending start, the controller stays hidden while playing, while at
					// position 0 or earlier, or when there is no controller. seekWhenPrepared was
					// already zeroed above, so its test here always holds. Otherwise show(0) keeps
					// the controller up until it is hidden.
					if (isPlaying() || (seekWhenPrepared == 0)
							&& (getCurrentPosition() <= 0)
							|| (mediaController == null))
						return;
					mediaController.show(0);
					return;
				}
			}
			// When the video size is zero, the pending seek and start still run, but the surface
			// and the controller are left alone.
			if (seekWhenPrepared != 0) {
				mediaPlayer.seekTo(seekWhenPrepared);
				seekWhenPrepared = 0;
			}
			if (startWhenPrepared) {
				mediaPlayer.start();
				startWhenPrepared = false;
			}
		}
	};
	// 完成
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Passes the view's current player, not the callback argument, to the outside
			// listener.
			if (mediaController != null)
				mediaController.hide();
			if (externalCompletionListener != null)
				externalCompletionListener.onCompletion(mediaPlayer);
		}
	};
	// 错误
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int frameworkError,
				int implError) {
			// Always returns true, so the player treats the error as handled and does not go on to
			// call the completion listener.
			Log.d(logTag, "Error: " + frameworkError + "," + implError);
			if (mediaController != null) {
				mediaController.hide();
			}

			if ((externalErrorListener != null) && externalErrorListener.onError(mediaPlayer, frameworkError, implError));

			return true;
		}
	};
	// 缓冲
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp,
				int percent) {
			bufferPercentage = percent;
		}
	};
	// SurfaceHolder的Callback
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder,
				int format, int width, int height) {
			// The surface size is recorded every time. The pending seek and the controller show
			// run only when a prepared player's video size equals the new surface size, for
			// example after setFixedSize has taken effect.
			surfaceWidth = width;
			surfaceHeight = height;
			if ((mediaPlayer == null) || (!isPrepared)
					|| (videoWidth != width) || (videoHeight != height))
				return;
			if (seekWhenPrepared != 0) {
				mediaPlayer.seekTo(seekWhenPrepared);
				seekWhenPrepared = 0;
			}
			if (mediaController != null)
				mediaController.show();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The holder must be stored before openVideo so that it passes the null check.
			surfaceHolder = holder;
			openVideo();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clearing the holder makes openVideo wait for the next surfaceCreated, which reopens
			// the video from its start unless a seek position was stored in between.
			surfaceHolder = null;
			if (mediaController != null)
				mediaController.hide();
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	};

	// 触屏事件处理的方法
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false even after toggling, so this view does not consume the touch event.
		if ((isPrepared) && (mediaPlayer != null) && (mediaController != null))
			toggleMediaController();
		return false;
	}

	public boolean onTrackballEvent(MotionEvent event) {
		if ((isPrepared) && (mediaPlayer != null) && (mediaController != null))
			toggleMediaController();
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume, menu and call keys are left to the system. Other keys act only when there
		// is a prepared player and a controller.
		boolean isHandledKey = (keyCode != KeyEvent.KEYCODE_BACK)
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_UP)
				&& (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)
				&& (keyCode != KeyEvent.KEYCODE_MENU)
				&& (keyCode != KeyEvent.KEYCODE_CALL)
				&& (keyCode != KeyEvent.KEYCODE_ENDCALL);
		if ((isPrepared) && (isHandledKey) && (mediaPlayer != null) && (mediaController != null)) {
			// Headset hook and play/pause toggle playback: pausing shows the controller, resuming
			// hides it, and the key is consumed.
			boolean isPlayPauseKey = (keyCode == KeyEvent.KEYCODE_HEADSETHOOK)
					|| (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			if (isPlayPauseKey) {
				if (mediaPlayer.isPlaying()) {
					pause();
					mediaController.show();
				} else {
					start();
					mediaController.hide();
				}
				return true;
			}
			// Stop pauses only while playing. Every other key, including stop when already paused,
			// toggles the controller and still passes on to the superclass.
			if ((keyCode == KeyEvent.KEYCODE_MEDIA_STOP) && (mediaPlayer.isPlaying())) {
				pause();
				mediaController.show();
			} else {
				toggleMediaController();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 触屏或按下控制键时开关MediaController的方法
	private void toggleMediaController() {
		if (mediaController.isShowing())
			mediaController.hide();
		else
			mediaController.show();
	}

	// 开始播放的方法
	public void start() {
		// Without a prepared player, the request is remembered and carried out by onPrepared.
		if ((mediaPlayer != null) && (isPrepared)) {
			mediaPlayer.start();
			startWhenPrepared = false;
		} else {
			startWhenPrepared = true;
		}
	}

	// 暂停播放的方法
	public void pause() {
		// Also cancels a start that was waiting for preparation.
		if ((mediaPlayer != null) && (isPrepared) && (mediaPlayer.isPlaying()))
			mediaPlayer.pause();
		startWhenPrepared = false;
	}

	// 获得当前视频时长的方法
	public int getDuration() {
		// Returns -1 until prepared. The first prepared call reads the player and caches the
		// value; a non-positive result is read again on the next call.
		int duration;
		if ((mediaPlayer == null) || (!isPrepared)) {
			duration = this.cachedDuration = -1;
		}
		else if (this.cachedDuration > 0) {
			duration = this.cachedDuration;
		}
		else {
			duration = this.cachedDuration = mediaPlayer.getDuration();
		}
		return duration;
	}

	// 获得当前播放进度
	public int getCurrentPosition() {
		// Returns 0 while nothing is prepared.
		int position = 0;
		if ((mediaPlayer != null) && (isPrepared))
			position = mediaPlayer.getCurrentPosition();
		return position;
	}

	/**
	 * Before preparation, the position is kept and applied in onPrepared or surfaceChanged; a
	 * later call overwrites it.
	 */
	public void seekTo(int msec) {
		if ((mediaPlayer != null) && (isPrepared))
			mediaPlayer.seekTo(msec);
		else {
			this.seekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		boolean playing = (this.mediaPlayer != null) && (this.isPrepared);
		if ((playing) && (this.mediaPlayer.isPlaying())) {
			playing = true;
		} else {
			playing = false;
		}
		return playing;
	}

	/**
	 * True only for a prepared player that is not playing, which includes one that was never
	 * started and one that has finished.
	 */
	public boolean isPauseing() {
		boolean pausing;
		if ((this.mediaPlayer != null) && (this.isPrepared) && (!this.mediaPlayer.isPlaying())) {
			pausing = true;
		} else {
			pausing = false;
		}
		return pausing;
	}

	// 缓冲百分比
	public int getBufferPercentage() {
		int percentage;
		if (this.mediaPlayer != null) {
			percentage = this.bufferPercentage;
		} else {
			percentage = 0;
		}
		return percentage;
	}

	// 能否暂停
	public boolean canPause() {
		// MediaController reads this and both seek methods below to decide which of its controls
		// to enable; all three report false.
		return false;
	}

	// 能否往回拖
	public boolean canSeekBackward() {
		return false;
	}

	// 能否往前送
	public boolean canSeekForward() {
		return false;
	}

	public int getAudioSessionId() {
		return 0;
	}

	/**
	 * Starts, or queues a start, only once a surface exists; without a surface nothing is
	 * recorded.
	 */
	public void surfaceReadyPlay() {
		if (this.surfaceHolder != null) {
			this.start();
		}
	}

	/**
	 * Stores a start position without the prepared check that seekTo does. setVideoURI clears it,
	 * so call this after that.
	 */
	public void setSeekWhenPrepared(int seekWhenPrepared) {
		this.seekWhenPrepared = seekWhenPrepared;
	}
}

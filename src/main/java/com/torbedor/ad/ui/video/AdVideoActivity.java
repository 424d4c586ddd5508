/*
 * Plays a video ad full screen from a local file path passed in the launching intent, streaming it
 * through a local HTTP server backed by a caching proxy. onCreate builds the layouts, starts that
 * server, then checks the network type: -1 shows a toast and closes, a type other than 3 asks the
 * user first, and type 3 starts playback at once. startFromIntent builds the local URL, and
 * playVideo creates the media view on first use; its listeners show or hide the loading popup
 * while buffering and close the activity on completion or error. A full-screen controller popup,
 * also created on first use, shows progress and pause/resume, and the shared handler runs the
 * progress refresh and the three-second auto-hide.
 */
package com.torbedor.ad.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.ad.CustomDialog;
import app.ad.ToastUtil;

import ad.AdStorage;
import ad.DeviceUtils;

import com.torbedor.net.NetWork;

import localserver.LocalServer;

import app.videocache.VideoCacheProxy;

import java.lang.reflect.Method;

public class AdVideoActivity extends Activity {
    /**
     * Intent extra keys; startFromIntent turns the VideoUrl value into a local-server URL and
     * plays it.
     */
    public static final String INTENT_EXTRAS_VIDEO_AD = "VideoAD";
    public static final String INTENT_EXTRAS_VIDEO_URL = "VideoUrl"; // 以得到的视频文件地址
    private static final int AUTO_HIDE_DELAY = 3 * 1000;
    private static final int BUTTON_EXIT = 0;
    private static final int BUTTON_CONTINUE = 1;
    /**
     * Set by finishWithResult only when playback completes, so the caller can tell a finished
     * video from any other exit, which leaves the default result.
     */
    public static final int VIDEO_RESULT_CODE_COMPLETE = 131073;

    private static final int BUTTON_CONFIRM = 0;
    private static final int BUTTON_CANCEL = 1;

    /**
     * Ids are handed to CustomDialog together with the matching text arrays, and the click
     * listeners switch on these values, so each id must stay at the same index as its label.
     */
    private static final int[] exitButtonIds = { BUTTON_EXIT, BUTTON_CONTINUE };
    private static final int[] confirmButtonIds = { BUTTON_CONFIRM, BUTTON_CANCEL };

    /**
     * Simplified-Chinese defaults; applyLocaleStrings may replace them before any toast or dialog
     * reads them.
     */
    private String[] exitButtonTexts = { "退出", "继续" };
    private String exitMessage = "你确定要退出吗?";

    private String[] confirmButtonTexts = { "确定", "取消" };
    private String mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
    private String networkErrorMessage = "当前网络不给力，请稍后重试";

    /**
     * Created while the activity is constructed on the main thread, so every task posted here runs
     * on the UI thread.
     */
    private Handler handler = new Handler();
    private MediaView mediaView;
    private VideoControler controller;
    private PopupWindow controllerPopup;
    private RelativeLayout contentLayout;
    private FrameLayout rootLayout;
    private LoadingView loadingView;
    private PopupWindow loadingPopup;
    private boolean canPlay;
    private boolean videoStarted;
    /**
     * Highest buffering percentage reported so far; it only ever grows.
     */
    private int bufferedPercent;
    private VideoCacheProxy requestTask;
    private String pendingUrl;

    /**
     * Closes the controller popup. It is posted with a delay for auto-hide and removed whenever
     * the controller should stay open; any exception from dismiss is ignored.
     */
    private Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (AdVideoActivity.this.controllerPopup != null && AdVideoActivity.this.controllerPopup.isShowing())  {
                    AdVideoActivity.this.controllerPopup.dismiss();
                }
            } catch (Throwable e) {
            }
        }
    };

    /**
     * Refreshes the controller clock. Example: duration 30000 ms and position 12000 ms leave 18000
     * ms, so setTime(12000, 30000) runs; once the position reaches the duration, the display is
     * left as it was.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (controller != null && controllerPopup != null) {
                int durationTime = mediaView.getDuration();
                int curTime = mediaView.getCurrentPosition();
                int last = durationTime - curTime;
                if (last > 0) {
                    controller.setTime(curTime, durationTime);
                }
            }
            // Reschedules itself every 200 ms only while the popup is visible, so showController
            // must post it again each time the popup opens.
            if (controllerPopup != null && controllerPopup.isShowing()) {
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Handles the exit-confirmation dialog. Exit stops playback and closes. Continue dismisses the
     * dialog and resumes only if the view reports a paused state, then updates the controller's
     * pause/start status to match.
     */
    private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case BUTTON_EXIT:
                stopPlayback(); // 断掉联接
                finish();
                break;
            case BUTTON_CONTINUE:
                dialog.dismiss();
                if (mediaView != null && mediaView.isPauseing()) {
                    mediaView.start();
                    DeviceUtils.setNavVisibility(AdVideoActivity.this);
                    if (controller != null) {
                        controller.setVideoPauseStartStatus(2);
                    }
                }
                break;
            }
        };
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Strings are localised before anything else, so a toast or dialog shown later in onCreate
        // uses the device language.
        applyLocaleStrings();
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AdStorage.init(this);
        contentLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        contentLayout.setLayoutParams(params);

        rootLayout = new FrameLayout(this);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.addView(contentLayout);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);
        // The caching proxy takes its network type from DeviceUtils and is handed to the shared
        // LocalServer, which the URLs built in startFromIntent point at.
        if (requestTask == null) {
            requestTask = new VideoCacheProxy(new NetWork() {
                @Override
                public int getNetWorkType() {
                    return DeviceUtils.getNetworkType(AdVideoActivity.this.getApplicationContext());
                }
            });
            LocalServer.getInstance().start(requestTask, 0);
        }

        if (!videoStarted) {
            // Network gate: -1 closes at once with a toast and no dialog; any type other than 3
            // shows the mobile-network dialog; type 3 starts playback immediately.
            if (DeviceUtils.getNetworkType(this) == -1) {
                ToastUtil.Toast(networkErrorMessage,this);
                finish(); // 不显示dialog，直接finish
            } else if (DeviceUtils.getNetworkType(this) != 3) {
                CustomDialog dialog = new CustomDialog(this);
                dialog.setMessage(mobileNetworkMessage);
                dialog.setButtons(confirmButtonIds, confirmButtonTexts);
                dialog.setCanceledOnTouchOutside(false);
                // The dialog can't be dismissed by touching outside, so cancelling it (for example
                // with back) closes the activity.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

                // The dialog is dismissed first in both cases; confirm starts playback and cancel
                // closes the activity.
                dialog.setOnDialogClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                        case BUTTON_CONFIRM:
                            startFromIntent();
                            break;
                        case BUTTON_CANCEL:
                            finish();
                            break;
                        }
                    }
                });

                dialog.show();

            } else {
                startFromIntent();
            }
        }
    }

    /**
     * Playback starts right away, while navigation visibility and the loading popup are applied
     * 100 ms later on the handler. The path is URL-encoded and appended as "<server
     * address>/app?path=<encoded>". If the extra is missing or empty, nothing is played.
     */
    private void startFromIntent() {
        // delay 0.1s
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceUtils.setNavVisibility(AdVideoActivity.this);
                showLoading();
            }
        }, 100);

        Uri uri = null;
        Intent intent = getIntent();
        if (intent != null) {
            String localUrl = intent.getStringExtra(INTENT_EXTRAS_VIDEO_URL);
            intent.getStringExtra(INTENT_EXTRAS_VIDEO_AD);
            if (!TextUtils.isEmpty(localUrl)) {
                String url = LocalServer.getInstance().getHttpAddr() + "/app?path=" + DeviceUtils.urlEncode(localUrl);
                uri = Uri.parse(url);
                playVideo(uri);
            }
        }
    }

    /**
     * Menu toggles the controller, search is swallowed, and back opens the exit confirmation.
     * Every other key returns false so the system handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            if (controllerPopup != null && controllerPopup.isShowing()) {
                controllerPopup.dismiss();
            } else {
                showController(true);
            }
            break;
        case KeyEvent.KEYCODE_SEARCH:
            break;
        case KeyEvent.KEYCODE_BACK:
            confirmExit();
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    /**
     * Every key-up event is reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * When returning to a paused video, the controller is shown without auto-hide so the paused
     * state stays on screen.
     */
    @Override
    protected void onResume() {
        applyLocaleStrings();
        DeviceUtils.setNavVisibility(this);
        if (mediaView != null) {
            if (mediaView.isPauseing()) {
                showController(false);
            }
        }
        super.onResume();
    }

    /**
     * Picks strings by substring match on the language string from DeviceUtils. zh_cn is tested
     * before zh_hk/zh_tw and then en. An empty or unmatched language keeps the current values.
     */
    private void applyLocaleStrings() {
        String localeLanguage = DeviceUtils.getLocaleLanguage(this);
        if (!TextUtils.isEmpty(localeLanguage)) {
            if (localeLanguage.contains("zh_cn"))  {
                networkErrorMessage = "当前网络不给力，请稍后重试";
                exitButtonTexts = new String[] { "退出", "继续" };
                exitMessage = "你确定要退出吗?";
                confirmButtonTexts = new String[] { "确定", "取消" };
                mobileNetworkMessage = "当前正在使用移动网络，是否继续播放";
            } else if (localeLanguage.contains("zh_hk") || localeLanguage.contains("zh_tw")) {
                networkErrorMessage = "當前網路不給力，請稍後重試";
                exitButtonTexts = new String[] { "退出", "繼續" };
                exitMessage = "妳確定要退出嗎?";
                confirmButtonTexts = new String[] { "確定", "取消" };
                mobileNetworkMessage = "當前正在使用移動網路，是否繼續播放";
            } else if (localeLanguage.contains("en")) {
                networkErrorMessage = "Network can not connect, please try again later";
                exitButtonTexts = new String[] { "Exit", "Continue" };
                exitMessage = "Are you sure you want to exit?";
                confirmButtonTexts = new String[] { "Confirm", "Cancel" };
                mobileNetworkMessage = "Mobile network, whether to continue to play";
            }
        }
    }

    /**
     * Pauses playback, marks the controller paused and hides it, then records the current position
     * with setSeekWhenPrepared.
     */
    @Override
    protected void onPause() {
        if (mediaView != null) {
            mediaView.pause();
            if (controller != null) {
                controller.setVideoPauseStartStatus(1);
            }
            if (controllerPopup != null && controllerPopup.isShowing()) {
                controllerPopup.dismiss();
            }
            mediaView.setSeekWhenPrepared(mediaView.getCurrentPosition());// 存储当前播放的进度
        }
        super.onPause();
    }

    /**
     * Sets both flags, creates the media view on the first call, and sets the URI and starts
     * playback before adding the view full size and centred in contentLayout.
     */
    private void playVideo(Uri uri) {
        canPlay = true;
        videoStarted = true;

        if (mediaView == null) {
            createMediaView();
        }
        mediaView.setVideoURI(uri);
        mediaView.start();
        mediaView.requestFocus();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        contentLayout.addView(mediaView, params);
    }

    /**
     * Does nothing unless the media view is on screen; otherwise it stops playback and hides the
     * controller.
     */
    private void stopPlayback() {
        if (mediaView != null && mediaView.isShown()) {
            mediaView.stopPlayback();
            if (controllerPopup != null && controllerPopup.isShowing()) {
                controllerPopup.dismiss();
            }
        }
    }

    private void finishWithResult() {
        setResult(VIDEO_RESULT_CODE_COMPLETE);
        finish();
    }

    /**
     * The loading view is created once, and its animation is started on rootLayout. Because the
     * animation's applyTransformation writes the loading view's progress and invalidates it, the
     * spinner turns while rootLayout animates. The popup is a 40 dp square centred over the
     * content, and exceptions are ignored.
     */
    private void showLoading() {
        try {
            if (loadingView == null) {
                loadingView = new LoadingView(this);
                rootLayout.startAnimation(loadingView.getAnim());
            }
            if (loadingPopup == null) {
                loadingPopup = new PopupWindow(loadingView, DeviceUtils.dipToPixel(this, 40), DeviceUtils.dipToPixel(this, 40));
            }
            loadingPopup.showAtLocation(contentLayout, Gravity.CENTER, 0, 0);
        } catch (Throwable e) {
        }
    }

    private void hideLoading() {
        try {
            if (loadingPopup != null && loadingPopup.isShowing()) {
                loadingPopup.dismiss();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Creates the controller on first use, restarts the progress refresh, and shows the popup at
     * the bottom. With autoHide the hide task is rescheduled three seconds out; without it, any
     * pending hide is cancelled so the controller stays open.
     */
    private void showController(boolean autoHide) {
        try {
            if (mediaView != null) {
                createController();
                if (controller != null) {
                    handler.post(progressUpdater);
                    controllerPopup.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);
                    if (autoHide) {
                        handler.removeCallbacks(hideControllerTask);
                        handler.postDelayed(hideControllerTask, AUTO_HIDE_DELAY);
                    }
                    else {
                        handler.removeCallbacks(hideControllerTask);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Cancels any delayed hide and posts an immediate one, so the dismissal still goes through the
     * handler.
     */
    private void hideControllerNow() {
        handler.removeCallbacks(hideControllerTask);
        handler.post(hideControllerTask);
    }

    /**
     * Runs once, while the media view exists. It wires the back view to stop and close, a tap on
     * the controller to dismiss it, and the pause/start callback, then sizes the popup to the
     * screen.
     */
    private void createController() {
        if (controller == null && mediaView != null) {
            controller = new VideoControler(this);
            if (controller.getBackView() != null) {
                controller.getBackView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stopPlayback(); // 断掉联接
                        finish();
                    }
                });
            }
            controller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controllerPopup != null && controllerPopup.isShowing()) {
                        controllerPopup.dismiss();
                    }
                }
            });
            controller.setPauseStartCallBack(new VideoControler.PauseStartListener() {
                @Override
                public void videoPauseStart(int type) {
                    // Type 1 pauses and leaves the controller open, since the hide task was just
                    // removed. Any other type resumes playback, restores navigation visibility and
                    // re-arms the three-second auto-hide.
                    handler.removeCallbacks(hideControllerTask);
                    if (type == 1) {
                        mediaView.pause();
                    } else {
                        mediaView.start();
                        DeviceUtils.setNavVisibility(AdVideoActivity.this);
                        handler.postDelayed(hideControllerTask, AUTO_HIDE_DELAY);
                    }
                }
            });

            int rawWidth = 0;
            int rawHeight = 0;
            // Display.getRealSize is called through reflection to get the full screen size without
            // system decorations subtracted; any failure leaves rawWidth at 0.
            try {
                // 得到当前屏幕的尺寸
                WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Method mt = Display.class.getMethod("getRealSize", Point.class);
                Point point = new Point();
                mt.setAccessible(true);
                mt.invoke(display, point);
                rawWidth = point.x;
                rawHeight = point.y;
            } catch (Exception e) {
            }

            // Falls back to the default display's width and height when the real size couldn't be
            // read.
            if (rawWidth == 0) {
                rawWidth = getWindowManager().getDefaultDisplay().getWidth();
                rawHeight = getWindowManager().getDefaultDisplay().getHeight();
            }
            controllerPopup = new PopupWindow(controller, rawWidth, rawHeight);
        }
    }

    private void createMediaView() {
        mediaView = new MediaView(this);
        // Puts the video surface above the window and makes its pixel format translucent.
        mediaView.setZOrderOnTop(true);
        mediaView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mediaView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start and end show or hide the loading popup through the handler on
                // the UI thread. Other info codes are ignored, and false is returned for all of
                // them.
                switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                        }
                    });
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideLoading();
                        }
                    });
                    break;
                }
                return false;
            }
        });

        mediaView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (percent > bufferedPercent) {
                    bufferedPercent = percent;
                }
            }
        });

        // Hides the loading popup on the UI thread and starts playback if it is not already
        // running.
        mediaView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (mediaView != null && !mediaView.isPlaying()) {
                            mediaView.start();
                        }
                    }
                });
            }
        });

        // A completed video closes the activity with VIDEO_RESULT_CODE_COMPLETE.
        mediaView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finishWithResult();
            }
        });

        // Any playback error clears canPlay, stops playback and closes without the completion
        // result.
        mediaView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                canPlay = false;
                stopPlayback();
                finish();
                return false;
            }
        });

        // A tap on the content toggles the controller; a controller opened this way auto-hides
        // after three seconds.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isControllerShowing()) {
                    hideControllerNow();
                } else {
                    showController(true);
                }
            }
        });
    }

    private boolean isControllerShowing() {
        return (controller != null && controllerPopup != null && controllerPopup.isShowing());
    }

    /**
     * If the video is on screen, it is paused and the exit dialog is shown, and the controller is
     * marked paused. Cancelling the dialog only restores navigation visibility and leaves the
     * video paused. If the video isn't shown, the activity closes at once.
     */
    private void confirmExit() {
        if (mediaView != null && mediaView.isShown()) {
            if (mediaView.isPlaying()) {
                mediaView.pause();
            }
            CustomDialog dialog = new CustomDialog(this);
            dialog.setMessage(exitMessage);
            dialog.setButtons(exitButtonIds, exitButtonTexts);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DeviceUtils.setNavVisibility(AdVideoActivity.this);
                }
            });
            dialog.setOnDialogClickListener(dialogClickListener);
            dialog.show();
            if (controller != null) {
                controller.setVideoPauseStartStatus(1);
            }
        } else {
            finish();
        }
    }
}

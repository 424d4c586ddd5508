/*
 * Runs a camera scanning screen. Once the preview surface changes and camera permission is
 * granted, it opens the shared CameraManager, starts a DecodeThread, and requests preview frames
 * and autofocus. Decode outcomes come back as messages on APP.getCurrHandler() and reach
 * onHandleMessage: a failure asks for another frame, and a success routes the text by barcode type
 * to an ISBN lookup, a server request, Wi-Fi book transfer, a link dialog or a result screen.
 * onResume restarts the preview, onPause pauses it, and surface destruction releases the camera.
 * The scanState, previewing, lightOff and surfaceReady fields are shared by these callbacks and
 * the viewfinder refresher.
 */
package com.torbedor.iReader.thirdplatform.barcode.ui;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.ScreenUtil;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;

import app.permission.PermissionUtils;

import app.serialepub.task.ReadOrderDispatcher;

import qrcode.BarcodeParser;
import qrcode.BarcodeBookItem;
import qrcode.CameraManager;
import qrcode.DecodeThread;
import qrcode.ErrorItem;
import qrcode.LinkItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：扫描识别界面
 */
public class CaptureActivity extends ActivityBase {

  /**
   * PREVIEW means frames are being requested and autofocus keeps cycling, SUCCESS follows a
   * handled decode, and DONE follows a pause or release. Only PREVIEW lets the 7001 autofocus loop
   * continue.
   */
  private enum ScanState {
    PREVIEW, SUCCESS, DONE
  }

  private SurfaceView previewView;
  private SurfaceHolder surfaceHolder;
  private Vector<BarcodeFormat> decodeFormats;
  private String characterSet;
  private ViewfinderView viewfinderView;
  /**
   * Set by SurfaceCallback and passed, together with previewing, to the viewfinder on every
   * redraw.
   */
  private boolean surfaceReady = false;
  private boolean previewing = false;
  private ImageView flashIcon;
  private LinearLayout flashLayout;
  private LinearLayout returnLayout;
  private TextView contentText;
  private TextView switchText;
  /**
   * True means the torch is off. The flash button flips it, and openCamera, pausePreview and
   * releaseCamera force it back to true.
   */
  private boolean lightOff = true;

  /**
   * Holds the current lookup request so that a newer request or the progress dialog's cancel can
   * stop it.
   */
  private HttpChannel httpChannel;
  private ScanState scanState;

  /**
   * Created only after the driver opens without error. While it is null, restartPreview and
   * MSG_FAILED make no frame or focus request.
   */
  private DecodeThread decodeThread;

  @Override
  protected void onHandleMessage(Message msg) {
    switch (msg.what) {
    // 7001 is the message code handed to requestAutoFocus. Asking again here keeps focus cycling
    // only while scanState is PREVIEW.
    case 7001:
      if (scanState == ScanState.PREVIEW) {
        CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
      }
      break;
    // 7011 redraws the flash button from lightOff. It is sent after lightOff changes in
    // openCamera, restartPreview and pausePreview.
    case 7011:
      updateFlashIcon(lightOff);
      break;
    case DecodeThread.MSG_SUCCEEDED:
      // Dropping queued MSG_SUCCEEDED messages and leaving PREVIEW means only the first decoded
      // result is handled.
      APP.removeMessage(DecodeThread.MSG_SUCCEEDED);
      scanState = ScanState.SUCCESS;
      // The bitmap argument to handleDecode is null, so only the decoded text and format are used.
      Result r = (Result) msg.obj;
      handleDecode(r, null);
      TaskMgr.getInstance().addFeatureTask(6);
      break;
    // Requesting the next preview frame for the decode thread makes decoding loop frame by frame
    // until one succeeds.
    case DecodeThread.MSG_FAILED:
      if (decodeThread != null) {
        scanState = ScanState.PREVIEW;
        CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandlerDecodeThread(), DecodeThread.MSG_DECODE);
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features are requested before setContentView, which the platform requires for
    // requestWindowFeature.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
        android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    super.onCreate(savedInstanceState);
    LOG.E("scanTest", "onCreate");
    setContentView(R.layout.barcode_capture_act);
    // When ScreenUtil.mIsDiffScreen is set, the top bar gets a 24 dip top margin.
    if (ScreenUtil.mIsDiffScreen) {
      View llTop = findViewById(R.id.ll_top);
      RelativeLayout.LayoutParams reLp = (RelativeLayout.LayoutParams) llTop.getLayoutParams();
      reLp.topMargin = Util.dipToPixel2(24);
    }
    // State is reset before initViews registers the surface callback, and that callback later
    // opens the camera with these values.
    resetState();
    initViews();
    bindListeners();
    BEvent.event("search02");
  }

  @Override
  protected boolean isEnableGuesture() {
    return false;
  }

  private void resetState() {
    previewing = false;
    // The null formats and character set are what openCamera passes to DecodeThread.
    decodeFormats = null;
    characterSet = null;
    lightOff = true;
  }

  private void initViews() {
    previewView = (SurfaceView) findViewById(R.id.preview_view);
    surfaceHolder = previewView.getHolder();
    surfaceHolder.addCallback(new SurfaceCallback());
    // Older platform versions need push buffers for a camera preview surface; newer ones set the
    // type automatically and ignore this call.
    surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    returnLayout = (LinearLayout) findViewById(R.id.llreturn);
    viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    flashIcon = (ImageView) findViewById(R.id.ivFlashLight);
    flashLayout = (LinearLayout) findViewById(R.id.rlFlashLight);
    contentText = (TextView) findViewById(R.id.tvBarContent);
    switchText = (TextView) findViewById(R.id.tvSwitch);
    flashLayout.setVisibility(View.INVISIBLE);
    // The frame rectangle positions the hint text and flash button. For example, with rect.top at
    // 300 px and 40 dip equal to 80 px, the text's top margin is 220 px and its left margin is
    // rect.left + 2. With no rectangle, both stay hidden.
    Rect rect = CameraManager.getInstance().getFrameRect();
    if (rect != null) {
      contentText.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentText.getLayoutParams();
      // If the view has no layout params, fresh RelativeLayout params are created so the margins
      // can still be set.
      if (params == null) {
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      }
      params.topMargin = rect.top - Util.dipToPixel(getApplicationContext(), 40);
      params.leftMargin = rect.left + 2;
      contentText.setLayoutParams(params);
      flashLayout.setVisibility(View.VISIBLE);
      RelativeLayout.LayoutParams flashParams = (RelativeLayout.LayoutParams) flashLayout.getLayoutParams();
      if (flashParams == null) {
        flashParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
      }
      flashParams.leftMargin = rect.left + 2;
      flashLayout.setLayoutParams(flashParams);
    } else {
      contentText.setVisibility(View.INVISIBLE);
      flashLayout.setVisibility(View.INVISIBLE);
    }
  }

  private void bindListeners() {
    returnLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
    flashLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The icon and the torch both get the new value, which keeps them in step.
        lightOff = !lightOff;
        updateFlashIcon(lightOff);
        setTorch(lightOff);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    LOG.E("scanTest", "onResume");
    // On the first resume decodeThread is still null, so no frame or focus request is made. The
    // camera opens later, in surfaceChanged.
    restartPreview();
    try {
      // Closes a permission dialog that is still showing once camera permission has been granted.
      if (PermissionUtils.isDialogShowing() && PermissionUtils.checkPermission(Manifest.permission.CAMERA)) {
        PermissionUtils.tryCloseNormalDialog();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    
  }

  @Override
  protected void onPause() {
    super.onPause();
    LOG.E("scanTest", "onPause");
    // Pausing leaves the driver open. Only surfaceDestroyed closes it, through releaseCamera.
    pausePreview();
  }

  @Override
  protected void onStop() {
    super.onStop();
    LOG.E("scanTest", "onStop");
    tryDismissDialog();
  }

  @Override
  public void finish() {
    super.finish();
    PluginUtil.activityRightInRightOut(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LOG.E("scanTest", "onDestroy");
  }

  /**
   * Any exception from opening the driver shows a toast and returns before the decode thread is
   * created, so scanning never starts.
   */
  private void openCamera(SurfaceHolder surfaceHolder) {
    try {
      CameraManager.getInstance().openDirver(surfaceHolder);
    } catch (IOException ioe) {
      APP.showToast(APP.getString(R.string.barcode_camera_error));
      return;
    } catch (Exception e) {
      APP.showToast(APP.getString(R.string.barcode_camera_error));
      return;
    }
    BEvent.event("sd0501");
    lightOff = true;
    previewing = true;
    // A new decode thread is created for each successful open. releaseCamera sends it MSG_QUIT and
    // joins it.
    decodeThread = new DecodeThread(decodeFormats, characterSet);
    decodeThread.start();
    if (APP.getCurrHandler() != null) {
      // Removing the runnable before posting it keeps only one refresher loop running, because the
      // refresher reposts itself.
      APP.getCurrHandler().removeCallbacks(viewfinderRefresher);
      APP.getCurrHandler().post(viewfinderRefresher);
      APP.getCurrHandler().removeMessages(7011);
      APP.getCurrHandler().sendEmptyMessage(7011);
    }
    // The preview starts before the first frame is requested. The torch is set from lightOff,
    // which was just reset to off.
    CameraManager.getInstance().startPreview();
    setTorch(lightOff);
    if (decodeThread != null) {
      scanState = ScanState.PREVIEW;
      CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandlerDecodeThread(), DecodeThread.MSG_DECODE);
      CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
    }
  }

  // 开启预览，重新扫描
  private void restartPreview() {
    // Used on resume, after a dialog closes, and after a lookup fails or is cancelled.
    previewing = true;
    if (APP.getCurrHandler() != null) {
      APP.getCurrHandler().removeCallbacks(viewfinderRefresher);
      APP.getCurrHandler().post(viewfinderRefresher);
      APP.getCurrHandler().removeMessages(7011);
      APP.getCurrHandler().sendEmptyMessage(7011);
    }
    CameraManager.getInstance().startPreview();
    // Returning to PREVIEW lets the 7001 autofocus loop continue and lets the next decode be
    // handled.
    scanState = ScanState.PREVIEW;
    if (decodeThread != null) {
      CameraManager.getInstance().requestPreviewFrame(decodeThread.getHandlerDecodeThread(),
          DecodeThread.MSG_DECODE);
      CameraManager.getInstance().requestAutoFocus(APP.getCurrHandler(), 7001);
    }
  }

  // 停止预览
  private void pausePreview() {
    try {
      // DONE makes the next 7001 message stop re-requesting autofocus.
      scanState = ScanState.DONE;
      lightOff = true;
      previewing = false;
      if (APP.getCurrHandler() != null) {
        APP.getCurrHandler().sendEmptyMessage(7011);
        // Queued decode outcomes are dropped, so no result is handled while paused.
        APP.getCurrHandler().removeMessages(DecodeThread.MSG_SUCCEEDED);
        APP.getCurrHandler().removeMessages(DecodeThread.MSG_FAILED);
        APP.getCurrHandler().sendEmptyMessage(7011);
      }
      setTorch(lightOff);
      CameraManager.getInstance().stopPreview();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Order matters: preview stops, then the decode thread is told to quit (MSG_QUIT) and joined on
   * this thread. Only after that are handler posts cleared and the driver closed, so no decode work
   * runs against a closed camera.
   */
  private void releaseCamera() {
    try {
      scanState = ScanState.DONE;
      lightOff = true;
      previewing = false;
      setTorch(lightOff);
      CameraManager.getInstance().stopPreview();
      if (decodeThread != null) {
        try {
          Message quit = Message.obtain(decodeThread.getHandlerDecodeThread(), DecodeThread.MSG_QUIT);
          quit.sendToTarget();
          // join blocks the calling thread until the decode thread exits. Its exceptions are
          // caught so the release still goes on to close the driver.
          decodeThread.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (APP.getCurrHandler() != null) {
        APP.getCurrHandler().removeMessages(DecodeThread.MSG_SUCCEEDED);
        APP.getCurrHandler().removeMessages(DecodeThread.MSG_FAILED);
        APP.getCurrHandler().removeCallbacks(viewfinderRefresher);
        APP.getCurrHandler().removeMessages(7011);
      }
      CameraManager.getInstance().closeDirver();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * With off true, the button shows the light-on icon and the open label, offering to turn the
   * light on. The reverse shows close.
   */
  private void updateFlashIcon(boolean off) {
    try {
      if (off) {
        flashIcon.setImageResource(R.drawable.barcode_light_on);
        switchText.setText(APP.getString(R.string.open));
        switchText.setTextColor(getResources().getColor(R.color.barcode_light_off_color));
      } else {
        flashIcon.setImageResource(R.drawable.barcode_light_off);
        switchText.setText(APP.getString(R.string.close));
        switchText.setTextColor(getResources().getColor(R.color.barcode_light_on_color));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Torch errors are caught and only printed, so a device without a working torch still previews
   * and scans.
   */
  private void setTorch(boolean off) {
    try {
      if (off) {
        CameraManager.getInstance().turnLightOff();
      } else {
        CameraManager.getInstance().turnLightOn();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Redraws the viewfinder, then reposts itself every 30 ms, which is about 33 redraws a second.
   * It stops when releaseCamera removes it or when no current handler exists.
   */
  private Runnable viewfinderRefresher = new Runnable() {
    @Override
    public void run() {
      // 刷新扫描界面
      viewfinderView.drawViewfinder(surfaceReady, previewing);
      if (APP.getCurrHandler() != null) {
        APP.getCurrHandler().postDelayed(this, 30L);
      }
    }
  };

  public int getContentPaddingTop() {
    return 0;
  }

  /**
   * 0 as a colour int is fully transparent.
   */
  protected int getStatusBarBgColor() {
    return 0;
  }

  /**
   * Ties the camera's lifetime to the surface: it opens in surfaceChanged after the permission
   * check and is released in surfaceDestroyed.
   */
  private class SurfaceCallback implements SurfaceHolder.Callback {

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      surfaceReady = true;
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
      surfaceReady = true;
      // The first runnable opens the camera once permission is granted. The go-to-settings and
      // cancel runnables each log a click event, with tg set to 1 or 0 and pos set to 5, close the
      // dialog and finish the screen.
      PermissionUtils.checkPermissionIfNotRequest(
              "5",
              Manifest.permission.CAMERA,
              APP.getString(R.string.zz_tip_msg_permission_request_camera),
              new Runnable() {
                @Override
                public void run() {
                  openCamera(holder);
                }
              },
              null,
              new Runnable() {
                @Override
                public void run() {
                  // 去设置
                  PermissionUtils.showInstalledAppDetails(APP.getCurrActivity(), APP.getPackageName());
                  HashMap<String, String> param = new HashMap<String, String>();
                  param.put("tg", "1");//“1”代表点击“去设置”
                  param.put("pos", "5");
                  BEvent.event("usPe_popup_click", param);
                  PermissionUtils.tryCloseNormalDialog();
                  finish();
                }
              },
              new Runnable() {
                @Override
                public void run() {
                //取消
                  HashMap<String, String> param = new HashMap<String, String>();
                  param.put("tg", "0");//“0”代表点击“取消”
                  param.put("pos", "5");
                  BEvent.event("usPe_popup_click", param);
                  PermissionUtils.tryCloseNormalDialog();
                  finish();
                }
              }
      );
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      surfaceReady = false;
      releaseCamera();
    }
  }

  /**
   * Handles the link confirmation dialog. A type 1 event with currObj true and a non-null URL
   * opens a browser. Every other case, or a browser that fails to open, restarts scanning. A
   * successful open leaves the preview paused.
   */
  private ListenerDialogEvent dialogListener = new ListenerDialogEvent() {
        @Override
    public void onEvent(int type, Object currObj, Object param, int arg) {
      if (type == 1) {
        // Type 1 events are assumed to carry a Boolean in currObj.
        boolean isButtonD = (Boolean) currObj;
        if (isButtonD) {
          if (param != null) {
            String urlStr = (String) param;
            boolean succ = APP.openURLByBrowser(urlStr);
            if (!succ) {
              String errorMsg = APP.getString(R.string.barcode_no_browser_open);
              APP.showToast(errorMsg);
              restartPreview();
            }
          } else {
            restartPreview();
          }
        } else {
          restartPreview();
        }
      } else {
        restartPreview();
      }
    }
  };

  /**
   * A 1D code is sent as an ISBN, so the text 123 becomes BARCODE_URL followed by &isbn=123. 2D
   * codes are split by content. A format that is neither does nothing, and scanState stays
   * SUCCESS.
   */
  public void handleDecode(Result result, Bitmap barcode) {
    BEvent.event("sd0502");
    String resultString = result.getText();
    BarcodeFormat barcodeFormat = result.getBarcodeFormat();
    if (BarcodeParser.is1DBarcode(barcodeFormat)) {
      String qrUrl = URL.BARCODE_URL + "&isbn=" + resultString;
      OnlineUrlLauncher.startOnlineURL(this, qrUrl, false);
    } else if (BarcodeParser.is2DBarcode(barcodeFormat)) {
      LOG.E("TAG", resultString);
      boolean isiReaderProtocol = BarcodeParser.isIreaderProtocol(resultString);
      if (isiReaderProtocol) { // iReader协议
        // indexOf greater than 0 needs the marker after the first character. A string that begins
        // with it takes the server request branch instead.
        if (resultString.indexOf("qr.EinkLogin") > 0) {
          OnlineUrlLauncher.startOnlineURL(this, resultString, false);
        } else {
          // The preview pauses before the network request. The progress dialog's cancel listener
          // and the error paths restart it.
          pausePreview();
          APP.showProgressDialog(APP.getString(R.string.barcode_processing), cancelListener, null);
          requestBarcodeInfo(resultString);
        }
      } else if (BarcodeParser.isWifiSendBook(resultString)) {// wifi书籍传输
        Bundle bundle = new Bundle();
        bundle.putBoolean("IS_FROM_WIFISENDBOOK", true);
        bundle.putString("WIFI_SERVER_URL", resultString);
        // Opens LocalBookFragment with a flag and the scanned server URL in the bundle.
        UrlRouter.startActivityOrFragmentForResult(true, CaptureActivity.this,
                UrlRouter.makePageUrl(LocalBookFragment.class.getSimpleName()),
                bundle, -1, true);
      } else {
        // HTTP links need confirmation in a dialog. Any other text is shown in ResultActivity. The
        // branches that do not pause leave scanState at SUCCESS until restartPreview runs again,
        // for example from onResume.
        if (BarcodeParser.isHttpProtocol(resultString)) {
          pausePreview();
          String msgContent = APP.getString(R.string.barcode_scan_link) + resultString
              + APP.getString(R.string.barcode_open);
          APP.showDialog(APP.getString(R.string.ask_tital), msgContent, R.array.alert_btn_d, dialogListener,
              resultString);
        } else {
          Intent intent = new Intent(CaptureActivity.this, ResultActivity.class);
          intent.putExtra("content", resultString);
          APP.startActivity(intent);
        }
      }
    }
  }

  /**
   * Cancelling the progress dialog aborts the request if one exists and resumes scanning.
   */
  private APP.ProgressDialogListener cancelListener = new APP.ProgressDialogListener() {

    @Override
    public void onCancel(Object param) {
      if (httpChannel != null) {
        httpChannel.cancel();
      }
      restartPreview();
    }
  };

  /**
   * Any earlier request is cancelled, so only one lookup is in flight. EVENT_ON_ERROR restarts
   * scanning with a network error toast. EVENT_ON_FINISH_STRING leaves the restart to
   * parseBarcodeResponse. Other events are ignored.
   */
  private void requestBarcodeInfo(String url) {
    if (httpChannel != null) {
      httpChannel.cancel();
    }
    httpChannel = new HttpChannel();
    httpChannel.setOnHttpEventListener(new HttpEventListener() {
      @Override
      public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj) {
        switch (eventType) {
        case HttpConstants.EVENT_ON_ERROR:
          APP.hideProgressDialog();
          restartPreview();
          APP.showToast(APP.getString(R.string.tip_net_error));
          break;

        case HttpConstants.EVENT_ON_FINISH_STRING:
          APP.hideProgressDialog();
          String result = (String) obj;
          // parseBarcodeResponse restarts the preview on its own failure paths, so this branch
          // only adds the toast.
          boolean scan = parseBarcodeResponse(result);
          if (!scan) {
            APP.showToast(APP.getString(R.string.barcode_get_error));
          }
          break;

        default:
          break;
        }
      }
    });
    // App parameters are appended to the scanned URL before the GET request.
    String requestURL = URL.appendURLParam(url);
    LOG.E("scanTest", "request qr url:" + requestURL);
    httpChannel.getUrlString(requestURL);
  }

  /**
   * Expects JSON with an Action string and a Data object. It returns false, after restarting the
   * preview, for an empty body, invalid JSON, a missing field, an empty book list or an unusable
   * link. An Action matching none of the three names returns true with the preview still paused.
   */
  private boolean parseBarcodeResponse(String result) {
    if (TextUtils.isEmpty(result)) {
      restartPreview();
      return false;
    }
    try {
      JSONObject jb = new JSONObject(result);
      String action = jb.optString("Action", "");
      JSONObject data = jb.optJSONObject("Data");
      if (TextUtils.isEmpty(action) || data == null) {
        restartPreview();
        return false;
      }
      if ("QRDownload".equalsIgnoreCase(action)) { // 二维码下载书籍
        ArrayList<BarcodeBookItem> barBookItems = BarcodeParser.parserBookInfo(data);
        if (barBookItems == null || barBookItems.size() <= 0) {
          restartPreview();
          return false;
        }
        // Only the first book's name is shown. With one item the text is title, the bracketed
        // name, barcode_zhe and barcode_add_bookshelf. With three items it is title, the name,
        // barcode_deng, 3 and barcode_add_bookshelf.
        String bookname = "《" + PATH.getBookNameNoQuotation(barBookItems.get(0).mBookName) + "》";
        String title = APP.getString(R.string.barcode_scan_data);
        String msg;
        if (barBookItems.size() == 1) {
          msg = title + bookname + APP.getString(R.string.barcode_zhe) + APP.getString(R.string.barcode_add_bookshelf);
        } else {
          msg = title + bookname + APP.getString(R.string.barcode_deng) + barBookItems.size()
              + APP.getString(R.string.barcode_add_bookshelf);
        }
        showBookDownloadDialog(barBookItems, msg);
      } else if ("QRLink".equalsIgnoreCase(action)) { // 打开链接
        LinkItem barLinkItem = BarcodeParser.parserLink(data);
        if (barLinkItem == null || TextUtils.isEmpty(barLinkItem.mLinkType)) {
          restartPreview();
          return false;
        }
        // The link type inside opens the URL in the app. Any other non-empty type opens an
        // external browser. Either way the preview stays paused.
        if (barLinkItem.mLinkType.equals("inside")) { // 应用内
          OnlineUrlLauncher.startOnlineURL(this, barLinkItem.mDownloadURl, false);
        } else { // 浏览器
          ApkInstaller.openBrower(getApplicationContext(), barLinkItem.mDownloadURl);
        }
      } else if ("QRError".equalsIgnoreCase(action)) {
        // The preview restarts before the error is parsed, so scanning resumes even when a null
        // item makes this return false and the caller shows the generic toast.
        restartPreview();
        ErrorItem barErrorItem = BarcodeParser.parserError(data);
        if (barErrorItem == null) {
          return false;
        }
        APP.showToast(barErrorItem.mErrorMsg);
      }
      return true;
    } catch (JSONException e) {
      e.printStackTrace();
    }
    restartPreview();
    return false;
  }

  private void showBookDownloadDialog(final ArrayList<BarcodeBookItem> barBookItems, String msg) {
    // Every dialog event restarts the preview first. Only a type 1 event with currObj true queues
    // the books, sets the result and finishes.
    APP.showDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_d, new ListenerDialogEvent() {
      @Override
      public void onEvent(int type, Object currObj, Object param, int arg) {
        restartPreview();
        if (type == 1) {
          boolean isButtonD = (Boolean) currObj;
          if (isButtonD) {
            for (int i = 0; i < barBookItems.size(); i++) {
              BarcodeBookItem barBookItem = barBookItems.get(i);
              // A book with type 1 and download type 5 is wrapped back into an Action and Data
              // object and handed to ReadOrderDispatcher, provided the plugin value parses to at
              // least 16020003. Every other book is downloaded directly.
              if (Integer.parseInt(PluginRely.getP3()) >= 16020003 && barBookItem.mBookType == 1
                  && barBookItem.mDownloadType == 5) { // 分发阅读订单
                JSONObject jsonData = new JSONObject();
                try {
                  jsonData.put("Action", "QRDownload");
                  jsonData.put("Data", barBookItem.jsonBook);
                  ReadOrderDispatcher.getInstance().dispatchReadOrder(jsonData);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              } else { // 直接下载
                // The target path is the book directory plus a filename made legal by Util.
                String bookPath = PATH.getBookDir() + Util.getLegalFileName(barBookItem.mFileName);
                // With no existing task, the old file, its cache file and its database record are
                // removed before a fresh download starts. An empty download URL skips the book
                // silently, with no toast.
                if (!EbookDownloadManager.getInstance().isHaveTask(bookPath)) { // 不存在下载任务
                  String downloadURL = barBookItem.mDownloadURL;
                  LOG.E("scanTest", "downloadURL:" + downloadURL);
                  if (!TextUtils.isEmpty(downloadURL)) {
                    FILE.delete(bookPath);
                    FILE.delete(PATH.getBookCachePathNamePostfix(bookPath));
                    DBAdapter.getInstance().deleteBook(bookPath);
                    int mBookID = barBookItem.mBookID;
                    downloadURL = URL.appendURLParam(downloadURL);
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    // The task options: no DRM authorisation, book version 0, and the item's
                    // resource name, id, type and version.
                    hashMap.put("getDRMAuth", false);
                    hashMap.put("bookVersion", 0);
                    hashMap.put("resourceName", barBookItem.mResourceName);
                    hashMap.put("resourceId", barBookItem.mResourceId);
                    hashMap.put("resourceType", barBookItem.mResourceType);
                    hashMap.put("resourceVersion", barBookItem.mResourceVersion);
                    EbookDownloadManager.getInstance().startTask(mBookID, bookPath, 0, "", downloadURL, hashMap);
                    String bookname = "《" + PATH.getBookNameNoQuotation(barBookItem.mBookName) + "》";
                    APP.showToast(bookname + APP.getString(R.string.add_bookshelf_succ));
                  }
                } else {
                  // An existing task is restarted only if it is not already running. The shelf
                  // toast is shown in both cases.
                  if (!EbookDownloadManager.getInstance().isTaskRun(bookPath)) {
                    EbookDownloadManager.getInstance().startTask(bookPath);
                  }
                  String bookname = "《" + PATH.getBookNameNoQuotation(barBookItem.mBookName) + "》";
                  APP.showToast(bookname + APP.getString(R.string.add_bookshelf_succ));
                }
              }
            }
            // Result code 10 tells the caller that books were queued. It is set only on the
            // confirm path.
            setResult(10);
            finish();
          }
        }
      }
    }, null);
  }

  /**
   * Resource lookups in this activity, such as the flash label colours, resolve through the
   * application's Resources object instead of the activity's own.
   */
  @Override
  public Resources getResources() {
    return IreaderApplication.getInstance().getResources();
  }


}

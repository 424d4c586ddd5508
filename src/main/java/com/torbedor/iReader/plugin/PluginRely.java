/*
 * Gives plugins one static entry point into the host app. Most methods forward to a host singleton
 * or helper: account, database, image loaders, HTTP channels, event logging, voice player and fee
 * dispatcher. Host types are turned into Bundles or plain values before they reach plugin
 * listeners; for example ChapterBean and ChapterAsset become Bundles. Static listener collections
 * for play state, sleep-timer ticks and voice fee results are shared by every caller. A static
 * block hooks the timer when the class loads, while the player and fee forwarders are registered
 * by addPlayStateCallback and addClubFeeCallback. HTTP helpers return an HttpChannelContainer so
 * callers can only cancel the request.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.PrefsStore;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.ExternalIntentHandler;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareOption;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShare;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppPrefs;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.item.BookHolder;
import com.torbedor.iReader.bookshelf.item.DownloadState;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.bookshelf.search.LocalBookSearcher;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.bookshelf.ui.BookshelfJumper;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.ZyImageTargetView;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.DownloadStatusListener;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.globalDialog.GlobalDialog;
import com.torbedor.iReader.local.filelocal.LocalFileManager;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.booklist.BookListAddCallback;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.online.ui.booklist.detail.BookListHelper;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.setting.ui.SettingLauncher;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.uploadicon.UploadIconHelper;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.ClockTimerManager;
import com.torbedor.iReader.voice.media.MediaPlayStateCallback;
import com.torbedor.iReader.voice.media.NoticeBarController;
import com.torbedor.iReader.voice.media.VoicePlayer;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpCacheAvailableListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.httpCache.HttpCacheManager;
import com.torbedor.net.httpCache.HttpCacheResponseType;
import com.torbedor.net.httpCache.UIHttpCacheEventListener;
import com.torbedor.net.HttpEventListener;

import action.ActionCallback;
import floatview.AudioPlayEntryUtils;
import app.serialepub.task.TaskManager;
import app.jsbridge.BookDownloadProtocol;
import app.jsbridge.JsBridge;
import app.jsbridge.VoteState;
import app.logupload.TopicConfig;
import app.popup.PopupQueue;
import qrcode.QRCodeUtil;
import statusbar.StatusBarHelper;
import app.voice.album.BookInsertHelper;
import voice.fee.ChapterAsset;
import voice.fee.FeeResultDispatcher;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginRely {

	/**
	 * Event codes matched against the eventType an HttpChannel reports; addToBookShelf switches on
	 * exactly these two values and ignores every other event.
	 */
	public static final int HTTP_EVENT_ON_ERROR = 0;
	public static final int HTTP_EVENT_ON_FINISH_STRING = 5;
	/**
	 * 0XFFFFFFFF does not fit a positive int, so this constant is -1, the same value as
	 * NET_TYPE_INVALID.
	 */
	public static final int HTTP_NET_TYPE_INVALID = 0XFFFFFFFF;

	/**
	 * The four GET_URL_ values are distinct single bits, so they can be combined with bitwise OR;
	 * for example GET_URL_USE_CACHE | GET_URL_SAVE_CACHE gives 9, and each bit can be tested back
	 * out with AND.
	 */
	public static final int GET_URL_USE_CACHE = 1;
	public static final int GET_URL_REQUEST = 2;
	public static final int GET_URL_CACHE_INVALID_REQUEST = 4;
	public static final int GET_URL_SAVE_CACHE = 8;

	public static final String URL_BASE_PHP = URL.URL_BASE_PHP; //server的路径
	public static final String URL_BASE_CPS = URL.URL_BASE_CPS;
	public static final String URL_CLOUD_MY_NOTEBOOK = URL.URL_CLOUD_MY_NOTEBOOK;
	@VersionCode(730)
	public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;
    @VersionCode(730)
    public static String URL_RESTORE = URL.URL_RESTORE;
	
	@VersionCode(663)
	public static final String URL_COVER_DOWNLOAD = URL.URL_COVER_DOWNLOAD;
	@VersionCode(620)
	public static final String URL_BOOK_ONLINE_DETAIL = URL.URL_BOOK_ONLINE_DETAIL;

	//书籍详情页
	@VersionCode(720)
	public static final String URL_BOOK_DETAIL = URL.URL_BOOK_DETAIL;
	
	
	/**
	 * Network type codes: the invalid marker is -1, and the named types run without gaps from 0 to
	 * 11, so a table indexed by type needs twelve slots.
	 */
	public static final int NET_TYPE_INVALID = 0XFFFFFFFF;
	public static final int NET_TYPE_CMWAP = 0;
	public static final int NET_TYPE_CMNET = 1;
	public static final int NET_TYPE_UNIWAP = 2;
	public static final int NET_TYPE_WIFI = 3;
	public static final int NET_TYPE_3G_CMWAP = 4;
	public static final int NET_TYPE_3G_CMNET = 5;
	public static final int NET_TYPE_4G_CMWAP = 6;
	public static final int NET_TYPE_4G_CMNET = 7;
	public static final int NET_TYPE_UNINET = 8;
	public static final int NET_TYPE_CTWAP = 9;
	public static final int NET_TYPE_CTNET = 10;
	public static final int NET_TYPE_CTLTE = 11;
	
	/**
	 * Jump source codes for the jumpSource argument of launchSearchPlugin; the one-argument
	 * launchSearchPlugin passes the literal 6, which equals PLATFORM_JUMP_SOURCE_GROUP.
	 */
	public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;
	public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;
	public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;
	public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;
	public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;
	public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;
	public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;
	
	public static final String ID_SCAN_SD05 = "sd05";
	
    public static final int CODE_REQUEST_START_FEE_INTENT = 0x1000;
    public static final int CODE_LOGIN_ACTIVITY = 0x7000;
    
	/***************************voice**************************/
	/**
	 * 顶部闹钟关闭
	 */
	public static final int MSG_CLOSETOP = 910027;
	
	/**在线ebk3书籍下载进度更新*/
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
	/**在线ebk3书籍下载完成*/
	public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;
    
	/**
	 * Package-private, so classes in this package can read it directly; plugins get it through
	 * getAppVersion.
	 */
	static final int appVersion=206;

	/**
	 * Plugins can read it only through getAPIVersion; being private and final, it cannot change at
	 * run time.
	 */
	@VersionCode(742)
	private static final int apiVersion = 7100500;

	@VersionCode(650)
	public static boolean mRefreshBookDetail;

	/**加入书架成功*/
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_SUCCESS = 920006;

    /**加入书架失败*/
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_FAIL = 920007;
    
	/**订阅书籍**/
    @VersionCode(720)
    public static final int SERVICE_FLAG_SUBSCRIBE = 1;
    /**听书**/
    @VersionCode(750)
    public static final int SERVICE_FLAG_VOICE = 2;

    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";

    /**book type**/
    @VersionCode(640)
	public static final int PLAYING = 3;//正在播放 mType
	/**
	 * TYPE_ALBUM and BOOKTYPE_VOICE2 share the value 27, and BOOKTYPE_VOICE is 26; the bare 26 and
	 * 27 literals in add2Bookshelf, order and loadChapterList are these same two types.
	 */
	@VersionCode(680)
	public static final int TYPE_ALBUM = 27;
	@VersionCode(640)
    public static final int BOOKTYPE_VOICE2 = 27;//播放类型– 新
	@VersionCode(710)
    public static final int BOOKTYPE_VOICE = 26;//播放类型– 旧
    
    
    /**
     * Plain ArrayList shared by every registration, and the forwarders iterate it directly. A
     * listener that calls removePlayStateCallback or addPlayStateCallback from inside a callback
     * changes the list mid-iteration, and the loop throws ConcurrentModificationException. Adding
     * one listener twice makes it receive every event twice.
     */
    private static ArrayList<OnPlayStateChangedListener> playStateListeners = new ArrayList<OnPlayStateChangedListener>();
	@VersionCode(640)
    private static Set<OnDownloadStateChangedListener> downloadStateListeners = new LinkedHashSet<OnDownloadStateChangedListener>();

	/**
	 * 把播放器的状态转发给插件注册的监听器
	 */
	@VersionCode(640)
	private static MediaPlayStateCallback playMediaCallback = new MediaPlayStateCallback() {

		// Each forwarding method converts the host ChapterBean with bean2Bundle once per listener,
		// so plugins only ever see Bundles; the bookName argument is dropped and never reaches
		// plugin code.
		@Override
		public void onPlayerStateChanged(ChapterBean tasker, String bookName, int newState) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.onPlayerStateChanged(tasker.bean2Bundle(), newState);
			}
		}

		// Same forwarding as the overload above, for callers that supply no book name.
		public void onPlayerStateChanged(ChapterBean tasker, int newState) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.onPlayerStateChanged(tasker.bean2Bundle(), newState);
			}
		}

		@Override
		public void onMediaError(int bookId, int chapterId, Exception ex) {
			// Error events carry plain ids and the exception, so no Bundle conversion is needed.
			for(OnPlayStateChangedListener item : playStateListeners){
				item.onMediaError(bookId, chapterId, ex);
			}
		}

		@Override
		public void onMediaParepared(ChapterBean tasker, int duration) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.onMediaParepared(tasker.bean2Bundle(), duration);
			}
		}

		@Override
		public void cancel(int bookId, int chapterId) {
			// cancel and loadPlayTasker pass the ids straight through without any conversion.
			for(OnPlayStateChangedListener item : playStateListeners){
				item.cancel(bookId, chapterId);
			}
		}

		@Override
		public void loadPlayTasker(int bookId, int chapterId) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.loadPlayTasker(bookId, chapterId);
			}
		}

		@Override
		public void loadPlayTaskerFinish(ChapterBean tasker, String bookName) {
			// Both loadPlayTaskerFinish variants end in the same Bundle-only call, so a plugin
			// cannot tell which one the player used.
			for(OnPlayStateChangedListener item : playStateListeners){
				item.loadPlayTaskerFinish(tasker.bean2Bundle());
			}
		}

		public void loadPlayTaskerFinish(ChapterBean tasker) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.loadPlayTaskerFinish(tasker.bean2Bundle());
			}
		}

		@Override
		public void loadFeeTasker(ChapterBean tasker) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.loadFeeTasker(tasker.bean2Bundle());
			}
		}

		@Override
		public void onBufferingProgressChanged(ChapterBean tasker, int percent) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.onBufferingProgressChanged(tasker.bean2Bundle(), percent);
			}
		}

		@Override
		public void onPlayPositionChanged(ChapterBean tasker, int percent) {
			for(OnPlayStateChangedListener item : playStateListeners){
				item.onPlayPositionChanged(tasker.bean2Bundle(), percent);
			}
		}
	};
    
    /**
     * Sleep-timer proxies registered by addClockTimerCallback; an ArrayList, so a proxy added
     * twice is kept twice and gets every tick twice.
     */
    @VersionCode(640)
    private static ArrayList<ProxyAlarmClockCallback> clockTimerCallbacks = new ArrayList<ProxyAlarmClockCallback>();
    static{
    	// Runs once when the class loads, so this single host timer callback exists before any
    	// plugin registers. While clockTimerCallbacks is empty, ticks and the finish event are
    	// dropped, and every later registration is served by this one hook.
    	ClockTimerManager.getInstance().addClockTimerCallback(new ClockTimerManager.ClockTimerCallback() {
			
			@Override
			public void clockTimer(long millisUntilFinished) {
				// millisUntilFinished is forwarded unchanged to every proxy, in registration
				// order.
				for(ProxyAlarmClockCallback item : clockTimerCallbacks){
					item.clockTimer(millisUntilFinished);
				}
			}
			
			@Override
			public void clockTimerFinish() {
				for(ProxyAlarmClockCallback item : clockTimerCallbacks){
					item.clockTimerFinish();
				}
			}
		});
    }
    
	/**
	 * A HashSet, so registering the same callback twice keeps one entry, and the order in which
	 * callbacks are called is unspecified, unlike the ordered play-state list.
	 */
	@VersionCode(640)
    private static Set<ProxyVoiceActionCallback> clubFeeCallbacks = new HashSet<ProxyVoiceActionCallback>();
    
    /**
     * Single host-side callback that addClubFeeCallback registers with FeeResultDispatcher. It
     * fans each fee result out to clubFeeCallbacks, turning the ChapterAsset into a Bundle with
     * ChapterAsset.bean2Bundle once per listener.
     */
    @VersionCode(640)
    public static ActionCallback<ChapterAsset> mClubFeeCallback = new ActionCallback<ChapterAsset>() {
          
          @Override
          public void onActionSuccess(ChapterAsset data) {
        	  for(ProxyVoiceActionCallback item : clubFeeCallbacks){
        		  item.onActionSuccess(ChapterAsset.bean2Bundle(data));
        	  }
          }
          
          @Override
          public void onActionFailed(ChapterAsset data) {
        	  for(ProxyVoiceActionCallback item : clubFeeCallbacks){
        		  item.onActionFailed(ChapterAsset.bean2Bundle(data));
        	  }
          }
          
          @Override
          public void onActionCancel(ChapterAsset data) {
        	  for(ProxyVoiceActionCallback item : clubFeeCallbacks){
        		  item.onActionCancel(ChapterAsset.bean2Bundle(data));
        	  }
          }
      };


    public static Context getAppContext(){
    	return APP.getAppContext();
    }
    
    public static void showToast(int nId){
    	APP.showToast(nId);
    }
    
    public static void showToast(String Message){
    	APP.showToast(Message);
    }
    
    public static void showProgressDialog(String msg){
    	APP.showProgressDialog(msg);
    }
    
    /**
     * A null listener falls back to the plain overload, so a plugin that does not care about
     * cancellation can pass null.
     */
    @VersionCode(650)
    public static void showProgressDialog(String msg, final IPluginOnDialogEventListener listener){
    	if(listener == null){
    		showProgressDialog(msg);
    	}else{
    		APP.showProgressDialog(msg, new APP.ProgressDialogListener() {
				
				@Override
				public void onCancel(Object d) {
					// The object the host dialog reports on cancel is passed through untouched.
					listener.onCancel(d);
				}
			});
    	}
    }
    
    public static void hideProgressDialog(){
      APP.hideProgressDialog();
    }
    
    public static void startCurrDownloadTask(){
    	FeeManager.getInstance().startCurrDownloadTask();
    }
    
    public static String getP3(){
    	return Device.getP3();
    }
    
    public static int getNetType(){
    	return Device.getNetType();
    }
    
    public static int getNetTypeImmediately(){
    	return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }
    
	public static String getUserSSID(){
		return Account.getInstance().getUserSSID();
	}
	
	public static String getUserName(){
		return Account.getInstance().getUserName();
	}
    
    public static String getSPHelpServerString(String key, String defValue){
    	return PrefsStore.getInstance().getString(key, defValue);
    }
    
    /**
     * Returns the stored file path of the database record with this bookID, or an empty string,
     * never null, when no record matches.
     */
    public static String getBookItemFile(int bookID){
    	BookItem bookItem = DBAdapter.getInstance().queryBookID(bookID);
    	if(bookItem == null){
    		return "";
    	}
    	else{
    		return bookItem.mFile;
    	}
    }
    
    public static void tryFixAccount(){
    	AccountLoginBase.tryFixAccount();
    }
    
    /**
     * A null fragment is ignored, so this can be called from teardown code without a check.
     */
    public static void onBackPress(BaseFragment fragment){
    	if(fragment != null){
    		fragment.finish();
    	}
    }
    
    public static boolean supportSetStatusBarMode(){
    	return StatusBarHelper.supportSetStatusBarMode();
    }
    
    public static int getStatusBarColor(){
    	return StatusBarHelper.getStatusBarCoverColor();
    }
    
    public static int getStatusBarColor(int dayColor){
    	return StatusBarHelper.getStatusBarCoverColor(dayColor);
    }
    
	public static int getStatusBarHeight() {
		return Util.getStatusBarHeight();
	}

	/**
	 * True only when the account has both an account and a token; the result is a boxed Boolean.
	 */
	public static Boolean isLoginSuccess() {
		return Account.getInstance().hasAccount() && Account.getInstance().hasToken();
	}
	
	public static void login(Activity activity){
		AccountLoginHelper.login(activity);
	}

	public static void login(Activity activity , Runnable runnable){
		AccountLoginHelper.login(activity, runnable);
	}
	/**
	 * 通用的登陆接口，需要登陆的接口可以调用 <li>
	 * 如果已经登陆，立即执行任务 <li>
	 * 如果没有登陆，先执行登陆，成功后执行任务 <li>
	 */
	public static void doAfterLogin(Activity activity,Runnable runable){
		AccountLoginHelper.doAfterLogin(activity, runable);
	}
    
    public static void event(String eventid, HashMap<String, String> hashMap){
    	BEvent.event(eventid, hashMap);
    }

    public static void event(String eventid){
    	BEvent.event(eventid);
    }

    @VersionCode(710)
    public static void eventUc(ArrayMap<String, String> map){
    	BEvent.eventUc(map);
    }

	public static void invokeJavascriptActionDoCommend(String param) {
		// A new JavascriptAction is created per call, so no command state carries from one call to
		// the next.
		JavascriptAction javascriptAction = new JavascriptAction();
		javascriptAction.do_command(param);
	}
	
	public static String getDownloadFullIconPathHashCode(String filename) {
		return FileDownloadConfig.getDownloadFullIconPathHashCode(filename);
	}

	public static String appendURLParam(String url) {
		return URL.appendURLParam(url);
	}
	
	/**
	 * 判断用户书单的书籍是否已经添加到自己的账号
	 * @param id
	 * @return
	 */
	public static Boolean isBooklistAdded(String id) {
		return PluginUtil.isBooklistAdded(id);
	}

	/**
	 * 设置书单详情页的Window动画
	 * @param window
	 */
	public static void setBookDetailWindowAnim(Window window) {
		PluginUtil.setBookDetailWindowAnim(window);
	}
	
	/**
	 * Applies the same flag to both the left-edge and right-edge swipe settings; use
	 * setEnableScrollToLeft or setEnableScrollToRight to change only one.
	 */
	public static void enableGesture(boolean enable){
		APP.setEnableScrollToLeft(enable);
		APP.setEnableScrollToRight(enable);
	}

	/**
	 * 设置手势是否可用
	 * @param fragment
	 * @param enable
	 */
	public static void setGuestureEnable(BaseFragment fragment,boolean enable){
		// The fragment's activity must be an ActivityBase, because the cast throws
		// ClassCastException otherwise. The same flag goes to both the activity and the fragment's
		// cover fragment manager.
		if(fragment != null){
			((ActivityBase)fragment.getActivity()).setGuestureEnable(enable);
			fragment.getCoverFragmentManager().setGuestEnable(enable);
		}
	}
	
	/**
	 * 防止快速点击
	 * @return
	 */
	public static boolean inQuickClick() {
		return Util.inQuickClick();
	}
	
	public static boolean inQuickClick(long time) {
		return Util.inQuickClick(time);
	}
	
	/**
	 * 获取夜间模式亮度
	 * @return
	 */
	public static float getNightPercentDim(){
		// A fixed 0.6 that reads no configuration, unlike getEnableNight below.
		return 0.6F;
	}
	
	/**
	 * 是否打开了夜间模式
	 * @return
	 */
	public static boolean getEnableNight() {
		return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
	}
	
	/**
	 * 打开硬件加速
	 * @param view
	 */
	public static void openHardwareAccelerated(View view){
		Util.OpenHardwareAccelerated(view);
	}

	/**
	 * 替换为web的fragment
	 * @param from
	 */
	public static void replaceWebFragment(BaseFragment from,String url){
		if(from != null){
			// The new WebFragment replaces the current one in the same cover fragment manager,
			// rather than being pushed on top as startFragment does.
			WebFragment fragment = WebFragment.newInstance(url);
			from.getCoverFragmentManager().replaceFragment(from,fragment);
		}
	}

	/**
	 * 启动一个fragment
	 * @param from
	 */
	public static void startFragment(BaseFragment from, BaseFragment to){
		// If either fragment is null this is a no-op, and no error is reported.
		if(from == null || to == null){
			return;
		}
		from.getCoverFragmentManager().startFragment(to);
	}

	/**
	 * 启动一个fragmentForResult
	 * @param from
	 */
	public static void startFragmentForResult(BaseFragment from, BaseFragment to, int requestCode){
		if(from == null || to == null){
			return;
		}
		from.getCoverFragmentManager().startFragmentForResult(to,requestCode);
	}

	/**
	 * 启动一个web的fragment
	 * @param from
	 */
	public static void startWebFragment(BaseFragment from,String url){
		if(from != null){
			// Builds no WebFragment here: the url goes through startActivityOrFragment with a null
			// bundle, so UrlRouter chooses what opens.
			startActivityOrFragment(from.getActivity(), url, null);
		}
	}

	/**
	 * 启动一个书单广场的fragment
	 * @param from
	 */
	public static void startBookListDetailFragment(BaseFragment from,String id){
		if(from != null){
			BookListDetailFragment fragment = BookListDetailFragment.newInstance(id);
			from.getCoverFragmentManager().startFragment(fragment);
		}
	}

	public static void showRemindDialog(IPluginCompoundChangeListener alertListener, final String msg, final View view, Context context, Object...args){
	}

	@VersionCode(610)
	public static void showAlertDialog(final IPluginDefaultFooterListener listener, View view, String title, Context context,
									   final Object... args){
		// The listener receives the varargs captured when the dialog was shown, not the obj the
		// dialog reports. A null listener still shows the dialog but drops its button events.
		AlertDialogController controller = new AlertDialogController();
		controller.setListenerResult(new IDefaultFooterListener() {
			@Override
			public void onEvent(int event, Object obj) {
				if(listener != null){
					listener.onEvent(event,args);
				}
			}
		});
		controller.showDialog(context,view,title);
	}
	
	
	@VersionCode(610)
	public static void showAlertDialog(final IPluginDefaultFooterListener listener, String msg, String title, Context context,
            final Object... args){
		AlertDialogController controller = new AlertDialogController();
		// Same wiring as the view overload above, but the dialog body is a text message.
		controller.setListenerResult(new IDefaultFooterListener() {
			@Override
			public void onEvent(int event, Object obj) {
				if(listener != null){
					listener.onEvent(event,args);
				}
			}
		});
		controller.showDialog(context,msg,title);
	}

    /**
     * 获取下载的DOWNLOAD_INFO参数  0–filePathName 1–是否Waiting/Error 2–Percentage
     * @param bundleInfo
     */
	public static Object[] getDownloadInfo(Serializable bundleInfo){
		// Returns null for anything that is not a DOWNLOAD_INFO, so callers must null-check before
		// indexing.
		Object[] arrayObject = null;
		if(DOWNLOAD_INFO.class.isInstance(bundleInfo)){
			DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO)bundleInfo;
			// Statuses -1, 4 and 0 mark the download as restartable. For example, downloadStatus 4
			// with mPercentage 35 yields {filePathName, true, 35}, while any other status puts
			// false in slot 1.
			boolean downloadCanRestart = (downloadInfo.downloadStatus == -1
					|| downloadInfo.downloadStatus == 4|| downloadInfo.downloadStatus == 0);
			arrayObject = new Object[]{ downloadInfo.filePathName, downloadCanRestart,downloadInfo.mPercentage};
		}
		return arrayObject;
	}

	/**
	 * 把书籍添加到书单中去(已废弃)
	 */
	public static void showAdd2BookListDialog(String bookName,String id[], IPluginAddBook2BookListListener listener){
	}

	/**
	 * 把书籍添加到书单中去
	 */
	@VersionCode(610)
	public static void showAdd2BookListDialog(Context context,String bookName,String id[], final IPluginAddBook2BookListListener listener){
		// A null or empty book name shows nothing and never calls the listener, so a caller
		// waiting on onSuccess or onError gets no reply.
		if(!StringUtil.isEmptyNull(bookName)) {
			APP.showAdd2BookListDialog(context, false, bookName, id,
					new BookListAddCallback() {
						@Override
						public void onSuccess(int booklistId) {
							if(listener != null){
								listener.onSuccess(booklistId);
							}
						}

						@Override
						public void onError() {
							if(listener != null){
								listener.onError();
							}
						}
					});
		}
	}

	/**
	 * 返回栈顶的fragment
	 * @return  null-没有  否则就是fragment
	 */
	public static BaseFragment getTopFragment(BaseFragment fragment){
		// Returns null for a null fragment instead of throwing; otherwise asks that fragment's
		// cover manager for its top entry.
		return fragment == null ? null : fragment.getCoverFragmentManager().getTopFragment();
	}

	/**
	 * 如果fragment在数组中,那么返回下标.从0开始.
	 * @param fragment
	 * @return
	 */
	public static int indexOfFragment(BaseFragment fragment){
		// A null fragment gives -1; otherwise the index comes from the fragment's own cover
		// manager.
		return fragment == null ? -1 : fragment.getCoverFragmentManager().indexOfFragment(fragment);
	}

	/**
	 * 获取缓存的图片
	 * @param filename	要保存的文件名字
	 */
	public static Bitmap getCachedBitmap(String filename){
		return VolleyLoader.getInstance().getCachedBitmap(filename);
	}

	/**
	 * 获取缓存的图片
	 * @param filename
	 * @param maxwith
	 * @param maxheight
	 * @return
	 */
	public static Bitmap getCachedBitmap(String filename, int maxwith, int maxheight){
		return VolleyLoader.getInstance().getCachedBitmap(filename, maxwith, maxheight);
	}

	/**
	 * volley请求网络图片
	 * @param listener	volley请求返回事件
	 * @param requestUrl	请求url地址
	 * @param filename	要保存的文件名字
	 * @param paramObject	传递的参数
	 */
	public static void volleyGet(IPluginVolleyLoaderListener listener,String requestUrl,String filename, Object... paramObject){
		// Delegates with 0 for both size bounds; the paramObject varargs are handed back unchanged
		// in onSuccess or onFail.
		volleyGetWh(listener,requestUrl,filename,0,0, paramObject);
	}

	/**
	 * 分享
	 */
	public static void share(String title, String desc, String link, String thumbnail){
		// The share JSON is built by BookListHelper, and the share always starts from the current
		// activity, with setIsWxFriendSpecial(true) on the options.
		JSONObject shareObject = BookListHelper.createShareJson(title, desc, link, thumbnail, "exp","exp");
		ShareOption shareOption = new ShareOption();
		shareOption.setIsWxFriendSpecial(true);
		Share.getInstance().shareWeb(APP.getCurrActivity(), shareObject, shareOption);
	}

	/**
	 * 跳转到笔记列表
	 */
	public static void jumpIdea(ArrayMap<String, String> map){
		// Builds a NoteBook from string values: mUnique is copied even when absent, and every
		// other key only when present. Number keys are parsed, so "12" for mNotenums becomes 12,
		// while a non-numeric value throws NumberFormatException and no page opens. mEdit uses
		// Boolean.parseBoolean, which never throws.
		NoteBook note = new NoteBook();
        note.mUnique = map.get("mUnique");
        if (map.get("mBookName") != null)
          note.mBookName = map.get("mBookName");
        if (map.get("mNotenums") != null)
          note.mNotenums = Integer.parseInt(map.get("mNotenums"));
        if (map.get("mMarknums") != null)
          note.mMarknums = Integer.parseInt(map.get("mMarknums"));
        if (map.get("mScaleNotenums") != null)
          note.mScaleNotenums = Integer.parseInt(map.get("mScaleNotenums"));
        if (map.get("mTotalNoteNum") != null)
          note.mTotalNoteNum = Integer.parseInt(map.get("mTotalNoteNum"));
        if (map.get("mLastUpdateTime") != null)
          note.mLastUpdateTime = Long.parseLong(map.get("mLastUpdateTime"));
        if (map.get("mBookType") != null)
          note.mBookType = Integer.parseInt(map.get("mBookType"));
        if (map.get("mReadpostion") != null)
          note.mReadpostion = map.get("mReadpostion");
        if (map.get("mReadpercent") != null)
          note.mReadpercent = Float.parseFloat(map.get("mReadpercent"));
        if (map.get("mEdit") != null)
          note.mEdit = Boolean.parseBoolean(map.get("mEdit"));
        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", note);
		// Opens the note list page through the router with request code 5 and isPlugin false; the
		// slide-in transition is then applied to the same current activity.
		startActivityOrFragmentForResult(APP.getCurrActivity(),
				UrlRouter.makePageUrl("BookNoteListFragment"), bundle,5,false);
		Util.overridePendingTransition(APP.getCurrActivity(),R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startActivityOrFragment(Activity activity, String url, Bundle bundle){
		com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragment(activity, url, bundle);
	}

	/**
	 * 高斯模糊
	 * @param src
	 * @param sampleSize
	 * @param blurRatio
	 * @return
	 */
	public static Bitmap getBlurBitmap(Bitmap src,int sampleSize,int blurRatio){
		return ImageBlur.doBlur(src, sampleSize, blurRatio);
	}

	/**
	 * 设置AbsListView的滚动监听
	 * @param listView
	 */
	public static void setPauseOnScrollListener(AbsListView listView){
		// Passing null means no extra scroll listener is chained.
		APP.setPauseOnScrollListener(listView, null);
	}

	/**
	 * 设置AbsListView的滚动监听
	 * @param listView
	 * @param listener 自己传递进来的滚动监听
	 */
	public static void setPauseOnScrollListener(AbsListView listView,AbsListView.OnScrollListener listener){
		APP.setPauseOnScrollListener(listView, listener);
	}

	/**
	 * volley请求网络图片
	 * @param listener	volley请求返回事件
	 * @param requestUrl	请求url地址
	 * @param filename	要保存的文件名字
	 * @param maxwith	最大宽度
	 * @param maxheight	最大高度
	 * @param paramObject	传递的参数
	 */
	public static void volleyGetWh(final IPluginVolleyLoaderListener listener,String requestUrl, final String filename, int maxwith, int maxheight, final Object... paramObject){
		// With a null listener no request is made at all.
		if(listener != null){
			VolleyLoader.getInstance().get(requestUrl, filename, new ImageListener() {

				@Override
				public void onErrorResponse(ErrorVolley error) {
					// The cache-key check drops errors that belong to a different filename, so the
					// plugin hears only about its own request.
					if(error != null  && error.mCacheKey.equals(filename) ){
						listener.onFail(paramObject);
					}
				}

				@Override
				public void onResponse(ImageContainer response, boolean isImmediate) {
					// Success needs a bitmap that is present, not recycled, and whose cache key
					// matches filename; a recycled bitmap or a different key produces no callback
					// of either kind.
					if( response.mBitmap != null  && !response.mBitmap.isRecycled() && response.mCacheKey.equals(filename) ){
						listener.onSuccess(response.mBitmap,paramObject);
					}
				}
			}, maxwith, maxheight);
		}
	}

	/**
	 * volley请求网络图片
	 * @param listert	volley请求返回事件
	 * @param requestUrl	请求url地址
	 * @param filename	要保存的文件名字
	 * @param maxwith	最大宽度
	 * @param maxheight	最大高度
	 */
	public static void volleyGetWh(ImageListener listert,String requestUrl, String filename,int maxwith, int maxheight){
		// Defaults the bitmap config to ARGB_8888.
		volleyGetWh(listert, requestUrl, filename, maxwith, maxheight, Bitmap.Config.ARGB_8888);
	}

    /**
     * 拉取图片
     * @param listener
     * @param requestUrl
     * @param filename
     * @param maxwith
     * @param maxheight
     * @param config
     */
 	@VersionCode(660)
    public static void volleyGetWh(ImageListener listener,String requestUrl, String filename,int maxwith, int maxheight, Bitmap.Config config){
        // A null listener skips the request entirely.
        if(listener != null){
            VolleyLoader.getInstance().get(requestUrl, filename, listener, maxwith, maxheight,config);
        }
    }
    
    /**
     * 加载默认比例图片
     * @param listert
     * @param requestUrl
     * @param filename
     */
    @VersionCode(620)
    public static void volleyGetWh(ImageListener listert,String requestUrl, String filename){
    	// Passes 0 for both size bounds and, through the next overload, ARGB_8888 as the config.
    	volleyGetWh(listert, requestUrl, filename,0, 0);
    }
    /**根据资源文件id获取bitmap
     * @param id
     * @return
     */
    public static Bitmap volleyGet(Context context,int id){
    	return VolleyLoader.getInstance().get(context, id);
    }
	
    /**
     * 书籍是否正在下载
     * @param bookItemFile bookItem.mFile
     * @param msg 弹出的msg
     * @return
     */
    public static boolean isBookItemDownloading(String bookItemFile,String msg){
		// A null or empty path returns false at once. Otherwise the serial task manager is checked
		// before the ebook manager. Whichever holds the task resumes it if paused, the toast msg
		// is shown and true is returned. A path neither manager holds returns false with no toast.
		if(!StringUtil.isEmptyNull(bookItemFile)){
			if(TaskManager.getInstance().getDownloadManager().isHaveTask(bookItemFile)){
				if(TaskManager.getInstance().getDownloadManager().isTaskPause(bookItemFile)){
					// changeTaskStatus is called only for a paused task, so a running download is
					// left as it is.
					TaskManager.getInstance().getDownloadManager().changeTaskStatus(bookItemFile);
				}
			}else if(EbookDownloadManager.getInstance().isHaveTask(bookItemFile)){
				if(EbookDownloadManager.getInstance().isTaskPause(bookItemFile)){
					EbookDownloadManager.getInstance().changeTaskStatus(bookItemFile);
				}
			}else{
				return false;
			}
			APP.showToast(msg);
			return true;
		}
		return false;
    }
    
    /**
     * 设置小图标到书架图标
     * @param icon
     * @param activity
     * @param fragment
     */
    public static void setTitleIconToBookShelf(ImageView icon,Context activity,final BaseFragment fragment){
    	// fragment must be non-null, because its cover manager is read before any check.
    	int count = fragment.getCoverFragmentManager().getFragmentCount();
    	// The home icon shows when more than one fragment is stacked, or when exactly one is
    	// stacked outside ActivityBookShelf. For example, one fragment inside ActivityBookShelf
    	// hides it, while two fragments there show it.
    	if(count > 1 || (count == 1 && !(fragment.getActivity() instanceof ActivityBookShelf))){
    		icon.setVisibility(View.VISIBLE);
    		icon.setImageResource(R.drawable.online_home_selector);
    		icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Inside the bookshelf activity the click clears the cover stack back to its
					// top; elsewhere it closes the whole activity.
					if(fragment.getActivity() instanceof ActivityBookShelf){
						fragment.getCoverFragmentManager().clearTop();
					}else{
						fragment.getActivity().finish();
					}
				}
			});
    	}else{
    		icon.setVisibility(View.GONE);
    	}
    }
    
    /**
     * HttpChannel 请求
     * @param isUseCache - 是否使用缓存
     * @param requestUrl - 请求的地址 、如果isUseCache=true，requestUrl最好能固定，否则每次的缓存数据都不同
     * @param onHttpEvent - http 请求回调
     * @param onHttpCacheAvailable - 缓存是否可用回调，如果不需要进行缓存可用的判断可以传递null
     * @param requestParam - 请求参数
     */
    public static HttpChannelContainer getUrlString(boolean isUseCache, String requestUrl, final IPluginHttpListener onHttpEvent, final IPluginHttpCacheListener onHttpCacheAvailable, final Object ... requestParam){
    	// Returns null when onHttpEvent is null, without starting a request, so a caller that
    	// keeps the container for cancel must null-check it.
    	HttpChannelContainer httpChannel = null;
    	if(onHttpEvent != null){
			HttpChannel channel = new HttpChannel();
			channel.enableGZip();
			// Every channel event is forwarded with the caller's requestParam varargs appended, so
			// the plugin can match a response to its request without keeping its own state.
			channel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
					onHttpEvent.onHttpEvent(eventType, param, requestParam);
				}
			});
			channel.setOnHttpCacheAvailableListener(new HttpCacheAvailableListener() {
				@Override
				public boolean isCacheAvailable(String cachePath) {
					// The plugin's cache check runs only when a cache listener exists and
					// isUseCache is true; in every other case the cache is reported unusable.
					return onHttpCacheAvailable != null && isUseCache && onHttpCacheAvailable.isCacheAvailable(cachePath, requestParam);
				}
			});
			// isUseCache picks request type 11 over 10; the value is handed unchanged to
			// HttpChannel.getUrlString.
			int requestType = isUseCache ? 11 : 10;
			// appendURLParamNoSign adds the common parameters, without a signature, before the
			// request starts.
			channel.getUrlString(URL.appendURLParamNoSign(requestUrl), requestType, 1);
			httpChannel = new HttpChannelContainer(channel);
    	}
    	return httpChannel;
    }
    
    /**
     * 封装后的HttpChannel
     */
    public static class HttpChannelContainer{
    	/**
    	 * Set to null by cancel, so the container never keeps a cancelled channel.
    	 */
    	private HttpChannel channel;
    	
    	private HttpChannelContainer(HttpChannel channel){
    		this.channel = channel;
    	}
    	
    	/**
    	 * A second cancel finds channel null and does nothing.
    	 */
    	public void cancel(){
    		if(channel != null){
    			channel.cancel();
    			channel = null;
    		}
    	}
    }
    
    @VersionCode(620)
    public static void event(String eclass, ArrayMap<String, String> segmentation , boolean isDelay, EventConfig config){
    	// Passes null and false ahead of the caller's values to BEvent.event.
    	BEvent.event(null, false, eclass, segmentation, isDelay, config);
    }

    @VersionCode(640)
    public static void clickEvent(ArrayMap<String, String> segmentation, boolean isDelay, EventConfig config){
    	BEvent.clickEvent(segmentation, isDelay, config);
    }
	@VersionCode(730)
	public static void clickEvent(EventMapData data){
		Util.clickEvent(data);
	}
	@VersionCode(730)
	public static void showEvent(EventMapData data){
		Util.showEvent(data);
	}
    @VersionCode(640)
    public static void showEvent(ArrayMap<String, String> segmentation, boolean isDelay, EventConfig config){
    	BEvent.showEvent(segmentation, isDelay, config);
    }

    /**
     * 获取自定义类型事件的间隔时间
     */
    @VersionCode(620)
    public static long getCustomEventDelay(int secen){
    	// Only scene 2 has a configurable value, read from the uploadBookstoreDelay preference.
    	// Any other scene, or a stored value of 0 or less, falls back to 300000.
    	long duration = 0;
    	switch (secen) {
			case 2:
				//书城
				duration = SPHelper.getInstance().getLong("uploadBookstoreDelay", 0);
				break;
		default:
			break;
		}
    	// For example, scene 2 with a stored 60000 returns 60000, scene 2 with nothing stored
    	// returns 300000, and scene 5 always returns 300000.
    	return duration > 0 ? duration : 300000L;
    }

    @VersionCode(620)
    public static void event(String eclass, String segmentation, EventConfig config){
    	BEvent.event(eclass, segmentation, config);
    }

	@VersionCode(620)
    public static HttpChannelContainer getUrlString(int requestType, String requestUrl, final IPluginHttpListener onHttpEvent, final IPluginHttpCacheListener onHttpCacheAvailable, final Object ... requestParam){
    	HttpChannelContainer httpChannel = null;
    	if(onHttpEvent != null){
			// The url is built once and reused, so the logged string, the requested string and the
			// one handed back to the listener are identical.
			final String url = URL.appendURLParamNoSign(requestUrl);
			LOG.I("REQUEST_URL", url);
			HttpChannel channel = new HttpChannel();
			channel.enableGZip();
			channel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
					// Unlike the boolean overload, the listener's third argument here is the final
					// url, not requestParam.
					onHttpEvent.onHttpEvent(eventType, param, url);
				}
			});
			
			channel.setOnHttpCacheAvailableListener(new HttpCacheAvailableListener() {
				@Override
				public boolean isCacheAvailable(String cachePath) {
					// No isUseCache gate here: the cache listener is asked whenever it is
					// non-null, and requestType goes to the channel unchanged.
					return onHttpCacheAvailable != null && onHttpCacheAvailable.isCacheAvailable(cachePath, requestParam);
				}
			});
			
			channel.getUrlString(url, requestType, 1);
			httpChannel = new HttpChannelContainer(channel);
    	}
    	return httpChannel;
    }
	
	/**
	 * 根据scid获取渠道id
	 * @return
	 */
	@VersionCode(620)
	public static String getChannelId(){
		// Returns the same Device.CUSTOMER_ID as getPluginId.
		return Device.CUSTOMER_ID;
	}
    
	@VersionCode(620)
	public static String getBookstoreConfigPath(){
		// The directory of the pluginwebdiff_freeconfig plugin with BookstoreConfig appended; no
		// separator is added here.
		return  PluginUtil.getPlugDir("pluginwebdiff_freeconfig") + "BookstoreConfig";
	}

	@VersionCode(620)
	public static String getPluginId(){
		return Device.CUSTOMER_ID;
	}

	@VersionCode(660)
	public static int getSharedStatus() {
		return Share.getInstance().getSharedStatus();
	}
	@VersionCode(660)
	public static void setSharedStatus(int status) {
		Share.getInstance().setSharedStatus(status);
	}
	
	/**
     * HttpChannel 请求
     * @param isUseCache - 是否使用缓存
     * @param requestUrl - 请求的地址 、如果isUseCache=true，requestUrl最好能固定，否则每次的缓存数据都不同
     * @param onHttpEvent - http 请求回调
     * @param onHttpCacheAvailable - 缓存是否可用回调，如果不需要进行缓存可用的判断可以传递null
     * @param requestParam - 请求参数
     */
	public static HttpChannelContainer getUrlByteArray(boolean isUseCache, String requestUrl, final IPluginHttpListener onHttpEvent, final IPluginHttpCacheListener onHttpCacheAvailable, final Object ... requestParam){
		// Same flow as getUrlString(boolean, …), but the body is fetched with getUrlByteArray;
		// request type 11 or 10 is chosen the same way.
		HttpChannelContainer httpChannel = null;
    	if(onHttpEvent != null){
			HttpChannel channel = new HttpChannel();
			channel.enableGZip();
			channel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
					onHttpEvent.onHttpEvent(eventType, param, requestParam);
				}
			});
			
			channel.setOnHttpCacheAvailableListener(new HttpCacheAvailableListener() {
				@Override
				public boolean isCacheAvailable(String cachePath) {
					return onHttpCacheAvailable != null && isUseCache && onHttpCacheAvailable.isCacheAvailable(cachePath, requestParam);
				}
			});
			int requestType = isUseCache ? 11 : 10;
			channel.getUrlByteArray(URL.appendURLParamNoSign(requestUrl), requestType, 1);
			httpChannel = new HttpChannelContainer(channel);
    	}
    	return httpChannel;
	}
	
	/**
	 * 获取今日阅读时长
	 * @return
	 */
	public static long getTodayReadingTime(){
		return Util.getTodayReadingTime();
	}
	
	/**
	 * 获取手机阅读的所有时长
	 * @return
	 */
	public static long getLocalAllReadingTime(){
		return Util.getLocalAllReadingTime();
	}
	
	/**
	 * 加载夜间模式view
	 * @param activity
	 * @return
	 * shadowView or nightmodeview的索引位置是0、1
	 */
	@VersionCode(610)
	public static View[] getNightShadowView(Activity activity){
		// Scans only the direct children of the decor view and keeps the first NightShadowView
		// found; a null activity or no match leaves slot 0 null.
		View shadowView = null;
		View nightmodeView = null;
		if(activity != null){
			ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
			int childCount = decorView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = decorView.getChildAt(i);
				if (child instanceof NightShadowView){
					shadowView = child;
					break;
				}
			}
		}
		// Slot 1 is never assigned in this method, so it is always null.
		return new View[]{shadowView,nightmodeView};
	}
	
	/**
     * HttpChannel 请求
     * @param isUseCache - 是否使用缓存
     * @param requestUrl - 请求的地址 、如果isUseCache=true，requestUrl最好能固定，否则每次的缓存数据都不同
     * @param onHttpEvent - http 请求回调
     * @param onHttpCacheAvailable - 缓存是否可用回调，如果不需要进行缓存可用的判断可以传递null
     * @param postData - post之后上传的参数
     * @param requestParam - 请求参数
     */
    public static HttpChannelContainer postUrlString(boolean isUseCache, String requestUrl, final IPluginHttpListener onHttpEvent, final IPluginHttpCacheListener onHttpCacheAvailable, String postData, final Object ... requestParam) throws UnsupportedEncodingException{
    	// UnsupportedEncodingException can come only from the UTF-8 encoding of postData; a null
    	// onHttpEvent returns null before postData is touched.
    	HttpChannelContainer httpChannel = null;
    	if(onHttpEvent != null){
			HttpChannel channel = new HttpChannel();
			channel.enableGZip();
			channel.setOnHttpEventListener(new HttpEventListener() {
				@Override
				public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
					onHttpEvent.onHttpEvent(eventType, param, requestParam);
				}
			});
			channel.setOnHttpCacheAvailableListener(new HttpCacheAvailableListener() {
				@Override
				public boolean isCacheAvailable(String cachePath) {
					return onHttpCacheAvailable != null && isUseCache && onHttpCacheAvailable.isCacheAvailable(cachePath, requestParam);
				}
			});
			// Posting uses request type 2 when isUseCache is false, where the GET helpers use 10;
			// with caching the type is 11 in both.
			int requestType = isUseCache ? 11 : 2;
			// postData is sent as UTF-8 bytes to the same common-parameter url the GET helpers
			// build.
			channel.getUrlString(URL.appendURLParamNoSign(requestUrl), postData.getBytes("UTF-8"), requestType, 1);
			httpChannel = new HttpChannelContainer(channel);
    	}
    	return httpChannel;
    }

	/**
	 * 获取app version code
	 * @return
	 */
	public static int getAppVersion() {
		return appVersion;
	}

	/**
	 * 检测某一个App是否已经安装
	 * @param packageName package name
	 * @return true 表示已经安装
	 */
	public static boolean isPackageInstalled(String packageName) {
		return ApkInstaller.isInstalled(APP.getAppContext(), packageName);
	}

	/** 安装指定的apk
	 * @param fileurl   apk的全路径
	 * @return
	 */
	public static boolean installPackage(String fileurl){
		// Returns true whatever the installer does, so the result does not report success.
		ApkInstaller.install(APP.getAppContext(), fileurl);
		return true;
	}

	/**
	 * 发送信息
	 * @param what
	 * @param obj
	 */
	public static void sendMessage(int what,String obj){
		APP.sendMessage(what, obj);
	}

	/**
	 * 网络请求
	 * @param url
	 * @param cache
	 * @param httpEvent
	 */
	public static void startHttpGet(String url, boolean cache,
			final IHttpEvent httpEvent) {
		{
			// Requests strings through HttpCacheManager, with the app cache directory and the
			// caller's cache flag; httpEvent must be non-null, since the listener calls it without
			// a check.
			HttpCacheManager.getInstance().get(url, PATH.getCacheDir(),
					cache, true, HttpCacheResponseType.Strings,
					new UIHttpCacheEventListener() {

						@Override
						public void onUIHttpEvent(String path, String url,
								HttpCacheResponseType responseType, Object realData,
								From from) {
							// Any response type other than Strings is reported as error code 0
							// with the text "error"; a Strings response passes realData to
							// onHttpEventSuccess as is.
							if (responseType != HttpCacheResponseType.Strings) {
								httpEvent.onHttpEventError(0, "error");
							} else {
								httpEvent.onHttpEventSuccess(realData);
							}
						}
					});
		}
	}

	/**
	 * 网络请求
	 * @param url
	 * @param httpEvent
	 */
	@Deprecated
	public static void startHttpPost(String url ,IHttpEvent httpEvent) {
	}

	/**
	 * 获取插件文件目录
	 * @param pluginID
	 * @return
	 */
	public static String getPlugDir(String pluginID) {
		return PluginUtil.getPlugDir(pluginID);
	}
	
	public static String getPlugDir() {
		return PluginUtil.getPlugDir("");
	}
	
	public static String getPlugLibsDir(String pluginID) {
		// pluginID is not used: every id gets the same inside-plugin path.
		return PATH.getInsidePluginPath();
	}

	/**
	 * 搜索本地的所有书
	 * @return
	 */
	public static LocalSearchBookInfo[] searchLocalBook(String bookName) {
		// 刷新缓存
		LocalBookSearcher.getInstance().doTextWatch(bookName);
		// doTextWatch runs first with the same key, and then the matches are read back ordered by
		// key index.
		ArrayList<BookHolder> bookItems = LocalBookSearcher.getInstance().getBooksHoderAndOrderByKeyIndex(bookName);
		LocalSearchBookInfo[] bookinfos = null;
		// No matches, or a null list, returns null rather than an empty array.
		if(bookItems != null && bookItems.size() > 0) {
			bookinfos = new LocalSearchBookInfo[bookItems.size()];
			for(int i = 0; i < bookItems.size(); i++) {
				BookHolder item = bookItems.get(i);
				// A null holder is skipped, but its slot stays null, so the returned array can
				// contain null entries at matching indexes.
				if(item == null)
					continue;
				LocalSearchBookInfo bookInfo = new LocalSearchBookInfo();
				bookInfo.mID = item.mID;
				bookInfo.mBookName = item.mBookName;
				bookInfo.mBookPath = item.mBookPath;
				bookInfo.mCoverPath = item.mCoverPath;
				bookInfo.mType = item.mBookType;
				// When CartoonUtil.isDBCartoon(mDownTotalSize) is true, the type is reported as 28
				// in place of the stored type.
				if(CartoonUtil.isDBCartoon(item.mDownTotalSize))
					bookInfo.mType = 28;
				bookInfo.mBookId = item.mBookId;
				bookInfo.mBookAuth = item.mAuthor;
				// Status mapping: 0 becomes 4, 1 to 3 pass through unchanged, and any other value
				// also becomes 4. For example, a holder in status 2 reports mDownloadStatus 2, and
				// one in status 7 reports 4.
				switch (item.bookStatus.mStatus) {
				case 0:
					bookInfo.mDownloadStatus = 4;
					break;
				case 1:
					bookInfo.mDownloadStatus = 1;
					break;
				case 2:
					bookInfo.mDownloadStatus = 2;
					break;
				case 3:
					bookInfo.mDownloadStatus = 3;
					break;
				default:
					bookInfo.mDownloadStatus = 4;
				}
				bookInfo.mDownloadPercent = item.bookStatus.mPercent;
				bookinfos[i] = bookInfo;
			}
		}
		return bookinfos;
	}

	/**
	 * 获取书的封面
	 * @param bookInfo
	 * @return
	 */
	public static Drawable getLocalBookCover(LocalSearchBookInfo bookInfo) {
		// Builds a new cover on each call from name, path and the type's default cover. The last
		// flag is true when mBookId is 0, and the drawable is marked as not a folder book.
		BookCoverDrawable bookCoverDrawable = new BookCoverDrawable(APP.getAppContext(), bookInfo.mBookName,
				bookInfo.mBookPath, BitmapUtil.loadCover(bookInfo.mType), new DownloadState(
						0), false, false,
						(byte) 3, bookInfo.mType,bookInfo.mBookId == 0);
		bookCoverDrawable.setmIsFolderBook(false);
		return bookCoverDrawable;
	}
	
	public static void startCaptureActivity(Fragment fragment) {
		BookshelfJumper.onJumpScan(fragment);
	}

	public static void startCaptureActivity(Activity activity) {
		BookshelfJumper.onJumpScan(activity);
	}
	
	/**
	 *外置插件获取封面的drawable,需提供封面路径，默认封面资源，封面保存路径，
	 * @param defdrawableid	封面默认资源
	 * @param bookname	书名
	 * @param coverpath	封面本地路径
	 * @param coverurl	封面的url地址
	 * @return
	 */
	public static Drawable getCoverDrawable(final Context context,int defdrawableid,String bookname,String coverpath,final String coverurl){
		// With no local coverpath, the path is built from the MD5 of coverurl inside the cover
		// directory, with a .jpg suffix, so the same url always maps to the same file.
		if (TextUtils.isEmpty(coverpath)) {
			String coverName = MD5.getMD5(coverurl);
			coverpath = PATH.getCoverDir() + coverName + ".jpg";
		}
		final String fileapth = coverpath;
		// The default bitmap's size is passed as maxwith and maxheight for both the cache lookup
		// and the download; for example, a 120 by 160 default gives bounds of 120 and 160.
		Bitmap def = VolleyLoader.getInstance().get(context, defdrawableid,"pluginweb_freesearch");
		int maxwith = def.getWidth();//默认图片的宽度
		int maxheight = def.getHeight();//默认图片的高度
		Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(fileapth,maxwith, maxheight);

		final DrawableCover drawable = new DrawableCover(context,null, def,bitmap,-1);
		// Only a missing or recycled cached bitmap triggers a download; otherwise the drawable is
		// returned already holding the cover.
		if(BitmapUtil.isRecycle(bitmap)){
			VolleyLoader.getInstance().get(coverurl, fileapth, new ImageListener(){

				@Override
				public void onResponse(ImageContainer response,
						boolean isImmediate) {
					// The cache-key check lets only a response for this exact file path update the
					// drawable; errors leave the default image in place.
					if( !BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(fileapth)){
						drawable.setCover(response.mBitmap);
					}

				}

				@Override
				public void onErrorResponse(ErrorVolley error) {

				}}, maxwith, maxheight);
		}

		return drawable;
	}

	/**
	 * 外置插件获取封面的drawable
	 * @param defcoverid	在线默认封面图片
	 * @param bookname	书名
	 * @param coverpath	封面的本地路径
	 * @param coverurl	封面的url路径
	 * @param olddrawable	之前使用的drawable
	 * @param holdview	持有drawable的view对象
	 * @return
	 */
	public static Drawable getCoverDrawable(Context context,int defcoverid,String bookname,String coverpath,String coverurl,Drawable olddrawable,View holdview){
		// Same path derivation as the overload above.
		if (TextUtils.isEmpty(coverpath)) {
			String coverName = MD5.getMD5(coverurl);
			coverpath = PATH.getCoverDir() + coverName + ".jpg";
		}
		Bitmap def = VolleyLoader.getInstance().get(context, defcoverid,"pluginweb_freesearch");
		Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(coverpath);
		DrawableCover drawable;
		// When olddrawable is a DrawableCover it is reused, and only its default bitmap is reset;
		// otherwise a new one is built with no cover.
		if(olddrawable != null && olddrawable instanceof DrawableCover){
			drawable = (DrawableCover) olddrawable;
			drawable.resetDefaultBitmap(def);
		}else{
			drawable = new DrawableCover(context,null, def,null,-1);
		}
		// mCoverPath is set before the request starts. If this drawable is reused for another book
		// before the response arrives, the key comparison below fails and the late bitmap is
		// discarded.
		drawable.mCoverPath = coverpath;
		if(BitmapUtil.isRecycle(bitmap)){
			// resetAnim prepares holdview before the download, and setCoverAnim later applies the
			// bitmap through the same view.
			drawable.resetAnim(holdview);
			final DrawableCover cover = drawable;
			VolleyLoader.getInstance().get(coverurl, drawable.mCoverPath, new ImageListener(){

				@Override
				public void onResponse(ImageContainer response,
						boolean isImmediate) {
					if(!BitmapUtil.isRecycle(response.mBitmap) &&  response.mCacheKey.equals(cover.mCoverPath)){
						cover.setCoverAnim(response.mBitmap,holdview);
					}
				}

				@Override
				public void onErrorResponse(ErrorVolley error) {

				}});
		}else{
			// A cached bitmap is applied directly, with no animation call.
			drawable.setCover(bitmap);
		}
		return drawable;
	}

	/**
	 * 跳转连接
	 * @param url
	 * @param naviIndex
	 */
	public static void openWebView2Url(String url, int naviIndex, String callback){
			// naviIndex is not used here; only the url with common parameters and the callback
			// reach OnlineUrlLauncher.
			OnlineUrlLauncher.startURL(appendURLParam(url),callback);
	}

	/**
	 * 在新的webview界面打开url
	 * @param url
	 * @param naviIndex
	 * @param callback
	 */
	public static void openWebView2UrlInNewWeb(final String url, final int naviIndex, final String callback) {
		final String toUrl = appendURLParam(url);
		final Activity act = APP.getCurrActivity();

		// With no current activity nothing opens and no error is reported.
		if (act != null) {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Book status is cleared before ActivityWeb starts on the UI thread. The
					// callback travels as the rightStr extra, and the activity reports back under
					// request code 4099.
					APP.clearBookStatus();
					Intent intent = new Intent(act, ActivityWeb.class);
					intent.putExtra("url", toUrl);
					intent.putExtra("naviIndex", naviIndex);
					intent.putExtra("rightStr", callback);
					act.startActivityForResult(intent, 4099);
					Util.overridePendingTransition(act, R.anim.push_left_in, R.anim.push_left_out);
				}});
		}
	}
	/**
	 * 打开本地书
	 * @param bookinfo
	 */
	public static void openLocalBook(LocalSearchBookInfo bookinfo, ClearInvalidBookListener listener) {
		// Returns silently for null input.
		if(bookinfo == null)
			return ;
		// A record without a path is re-read from the database by mBookId with an empty scheme; if
		// that finds nothing, or the file is gone, nothing opens.
		if (TextUtils.isEmpty(bookinfo.mBookPath)) {
			bookinfo = PluginRely.getLocalBook(bookinfo.mBookId,"");
			if(bookinfo == null){
				return;
			}
		}
		Class<?> targetActClass;
		// Dispatch by type: CHM and HTML go to the HTML browser, PDF and Office need their
		// plugins, and every other type opens in the TXT browser.
		if (FileItem.isCHM(bookinfo.mType) || FileItem.isHTML(bookinfo.mType)) {
			targetActClass = Activity_BookBrowser_HTML.class;
		}else if (FileItem.isPDF(bookinfo.mType)) {
			// Without the PDF plugin the user is offered a download, and the book is not opened.
			if(!PluginManager.isInstall("pluginwebdiff_pdf")){
				LocalFileManager.getInstance().confirmToDownloadPDFPlugin(APP.getCurrActivity());
				return;
			}else if (SlideManager.getInstance().isPdfNeedUpdate()) {
				String updateFeatures = APP.getString(R.string.tip_confirm_update_pdf);
				final LocalSearchBookInfo finalBookInfo = bookinfo;
				APP.showDialog(APP.getString(R.string.update_tip),updateFeatures,R.array.alert_btn_d,new IDefaultFooterListener() {
					@Override
					public void onEvent(int which, Object msg) {
						if(which == IPluginDefaultFooterListener.EVENT_CANCEL){
							return;
						}
						else if(which == IPluginDefaultFooterListener.BUTTON_YES) {
							Plugin.startPluginPDF(APP.getCurrActivity());
							return;
						}
						
						/** 打开pdf */
						Class<?> targetActClass = null;	
						try {
							// The plugin must be loaded before ActivityPDF2 can be resolved by
							// name through the application class loader; any failure is printed
							// and the book stays closed.
							PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
							targetActClass = IreaderApplication.getInstance().getClassLoader().
									loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
							LocalFileManager.getInstance().openBookFix(APP.getCurrActivity(), finalBookInfo.mType,
									finalBookInfo.mBookPath, targetActClass);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				},null);
				return;
			}else{
				/** 打开pdf */
				try {
					// Same load-then-resolve order as in the dialog branch; a failure returns
					// before the book is opened.
					PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
					targetActClass = IreaderApplication.getInstance().getClassLoader().
						loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
				} catch (Throwable e) {
					e.printStackTrace();
					return;
				}
			}
		}else if (FileItem.isOffice(bookinfo.mType)) {
			// Office books never reach the shared opening step below: without the plugin the
			// office install flow starts, otherwise OfficeManager opens the path with the argument
			// 4.
			if(!PluginFactory.createPlugin("plugin_office").isInstall(0, false)){
				BookshelfJumper.tryOfficePlugin();
			}else{
				OfficeManager.openBook(bookinfo.mBookPath, 4);
			}
			
			return ;
        }else {
			targetActClass = Activity_BookBrowser_TXT.class;
		}
		// The soft keyboard on the current activity is hidden before the reader starts; any
		// failure there is printed, and opening goes on.
		if(APP.getCurrActivity() != null){
			try {
				InputMethodManager imm = (InputMethodManager) APP.getCurrActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(APP.getCurrActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		LocalFileManager.getInstance().openBookFix(APP.getCurrActivity(), bookinfo.mType,
				bookinfo.mBookPath, targetActClass);
	}

	/**
	 * 下载EBK3类型文件
	 * @param bookID
	 * @param filePathName
	 * @param fileSize
	 * @param downLoadurl
	 * @param isShowTip
	 */
	public static void downloadEbk3(int bookID, String filePathName, int fileSize, String downLoadurl,
			boolean isShowTip ,HashMap<String, Object> optionsMap){
		EbookDownloadManager.getInstance().startTask(bookID, filePathName, fileSize, downLoadurl, isShowTip,optionsMap);
	}
	/**
	 * 获取本地书籍
	 * @param bookId 
	 * @param scheme 
	 * @return
	 */
	public static LocalSearchBookInfo getLocalBook(int bookId, String scheme) {
		// Returns null when there is no database record and no scheme file, or when a record has
		// no download info and its file is missing.
		LocalSearchBookInfo bookinfo = new LocalSearchBookInfo();
		BookItem item = DBAdapter.getInstance().queryBookID(bookId);
		if(item == null){
			// Without a record, a non-empty scheme names a file under the book directory; if that
			// file exists, only its path and status 4 are filled in.
			if (!TextUtils.isEmpty(scheme)) {
				String file = PATH.getBookDir() + scheme;
			   if (FILE.isExist(file)) {
				bookinfo.mBookPath = file;
				bookinfo.mDownloadStatus = 4;
				return bookinfo;
			   }
			}
			return null;
		}
		bookinfo.mBookName = item.mName;
		bookinfo.mBookPath = item.mFile;
		bookinfo.mCoverPath = item.mCoverPath;
		bookinfo.mID = item.mID;
		bookinfo.mType = item.mType;
		bookinfo.mBookId = item.mBookID;
		// Cartoon records skip the download lookup and report status 4.
		if(CartoonUtil.isDBCartoon(item.mDownTotalSize))
			bookinfo.mDownloadStatus = 4;
		else{
			// A known download supplies both percent and raw status; without one, the file must
			// exist on disk to report status 4.
			DOWNLOAD_INFO info = EbookDownloadManager.getInstance().getDownloadInfo(item.mFile);
			if(info != null){
				bookinfo.mDownloadPercent = (float) info.mPercentage;
				bookinfo.mDownloadStatus = info.downloadStatus;
			}else{
				if(FILE.isExist(item.mFile) == false){
					return null;
				}
				bookinfo.mDownloadStatus = 4;
			}
		}
		return bookinfo;
	}
	
	/**
	 * 返回屏幕的显示宽度
	 * @return
	 */
	public static int getDisplayWidth(){
		return DeviceInfor.DisplayWidth();
	}
	
	/**
	 * 返回屏幕的显示高度
	 * @return
	 */
	public static int getDisplayHeight(){
		return DeviceInfor.DisplayHeight();
	}
	
	
	/**
	 * 设置下载广播监听器
	 * @param callback
	 */
	public static void setBookDownloadStatusChangedListener(
			DownloadStatusListener callback) {
		DownloadReceiver.getIntance().setIBookDownloadStatusCallback(callback);
	}

	/**event
	 * 打点
	 * @param secen 事件id
	 * @param value 事件附加数值
	 */
	public static void event(String secen, int value){
		BEvent.event(secen, value);
	}

	/**event
	 * 打点
	 * @param secen 事件id
	 * @param segmentation 事件附加信息
	 */
	public static void event(String secen, String segmentation){
		BEvent.event(secen, segmentation);
	}

	/**event
	 * 打点
	 * @param secen 事件id
	 * @param segmentation 事件附加信息
	 * @param type true-click类型的事件,false-show类型的事件
	 */
	public static void event(String secen, HashMap<String, String> segmentation,boolean type){
		// type true sends a click event and false a show event; both are delayed and use no
		// EventConfig.
		if(type){//click
			BEvent.clickEvent(segmentation, true, null);
		}else{//show
			BEvent.showEvent(segmentation, true, null);
		}
	}


	/**
	 * 旧打点协议
	 */
	@VersionCode(650)
	public static void oldEvent(String eventID, HashMap<String, String> segmentation, boolean isDelay){
		BEvent.event(eventID, segmentation, isDelay);
	}

	/**
	 * 最新打点协议
	 * @param secen 事件id
	 * @param segmentation 事件附加信息
	 */
	@Deprecated
	@VersionCode(640)
	public static void netEvent(String secen, ArrayMap<String, Object> segmentation){
		BEvent.eventObject(secen, segmentation);
	}

	/**
	 * 最新打点协议
	 */
	@VersionCode(720)
	public static void netEvent(HashMap<String, Object> segmentation,boolean isKept){
		// isKept selects the topic: true posts to CONFIG_TOPIC_CLICK, false to
		// CONFIG_TOPIC_SHOW_RT.
		if(isKept){//click
			BEvent.eventObjectNew(TopicConfig.CONFIG_TOPIC_CLICK, segmentation);
		}else {//show
			BEvent.eventObjectNew(TopicConfig.CONFIG_TOPIC_SHOW_RT, segmentation);
		}
	}

	
	/**
	 * 登录注册入口
	 * @param fragment 由那个fragment跳转的,可以为null
	 * @param rCode fragment的requestCode
	 */
	public static void login(Fragment fragment,int rCode){
		// Does nothing when there is no current activity.
		if(APP.getCurrActivity() != null){
			Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
	        intent.putExtra("LauncherBy", LauncherByType.SEARCH);
	        // With no fragment the result returns to the current activity under rCode; with a
	        // fragment, to that fragment. LoginActivity is always told it was launched by SEARCH.
	        if(fragment == null){
				APP.getCurrActivity().startActivityForResult(intent,rCode);
	        }else{
	        	fragment.startActivityForResult(intent, rCode);
	        }
	        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
		}
	}
	
	/**
	 * 获取数据库中本地书籍
	 * @param fuzzyStr
	 * @param publisherStr
	 * @param categoryNameStr
	 * @return
	 */
	public static ArrayList<BookExtraInfo> getLocalBookInfo(String fuzzyStr, String publisherStr, String categoryNameStr) {
		return DBAdapter.getInstance().getBookExtraInfos(fuzzyStr, publisherStr, categoryNameStr);
	}
	
	public static String getLocalBookSortInfosByFuzzyKey(String searchkey){
		return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(searchkey);
	}
	
	/**
	 * 是否调试
	 * @return
	 */
	public static boolean isDebug(){
		// Always false; no build or runtime setting is read.
		return false;
	}
	
	/**
	 * 获取p3号
	 * @return
	 */
	public static String getHostVersion(){
		// Returns the same value as getP3.
		return Device.getP3();
	}
	
	/**
	 * fastjson转换成对象
	 * @param text
	 * @return
	 */
	@Deprecated
	public static final <T> T parseObject(String text,Class<T> clazz) throws JSONCodeException,JSONException{
		// Both deprecated helpers call the JSON library's parser directly; jsonToObject and
		// jsonToArray below go through JsonUtil instead.
		return JSON.parseObject(text,clazz);
	}
	
	/**
	 * fastjson转换成对象集合
	 * @param text
	 * @return
	 */
	@Deprecated
	public static final <T> List<T> parseArray(String text,Class<T> clazz) throws JSONCodeException,JSONException{
		return JSON.parseArray(text, clazz);
	}

	public static final <T> T jsonToObject(String text,Class<T> clazz) throws JSONCodeException,JSONException{
		return JsonUtil.parseObject(text,clazz);
	}

	/**
	 * json转换成对象集合
	 * @param text
	 * @return
	 */
	public static final <T> List<T> jsonToArray(String text,Class<T> clazz) throws JSONCodeException,JSONException{
			return JsonUtil.parseArray(text, clazz);
	}
	
	/**
	 * 获取封面路径
	 * @return
	 */
	public static String getCoverDir(){
		return PATH.getCoverDir();
	}
	
	/**
	 * 获取缓存路径
	 * @return
	 */
	public static String getCacheDir(){
		return PATH.getCacheDir();
	}
	
	/**
	 * 获取配置参数
	 * @return
	 */
	public static String[] getUserPrefs(){
		return AppPrefs.sPrefs;
	}
	
	/**
	 * 取md5
	 * @param var
	 * @return
	 */
	public static String getMD5(String var){
		return MD5.getMD5(var);
	}
	
	/**
	 * 取md5
	 * @param var
	 * @return
	 */
	public static String getMD5(byte[] var){
		return MD5.getMD5(var);
	}
	
	/**
	 * 获取主题背景色
	 * @return
	 */
	@VersionCode(630)
	public static Drawable getThemeBackground(){
		return ThemeUtil.getThemeBackground();
	}
	
	@VersionCode(630)
	public static int getStatusBarCoverColor() {
		return StatusBarHelper.getStatusBarCoverColor();
	}

	/**
	 * 获取主题状态栏颜色
	 * @return
	 */
	@VersionCode(630)
	public static Drawable getStatusBarBackground(){
		return ThemeUtil.getStatusBarBackground();
	}
	
	/**
	 * 获取主题资源管理器的Drawable
	 * @return
	 */
	@VersionCode(630)
	public static Drawable getDrawable(int id){
		return ThemeManager.getInstance().getDrawable(id);
	}

	/**
	 * 获取主题资源的color
	 * @return
	 */
	@VersionCode(630)
	public static int getColor(int id){
		return ThemeManager.getInstance().getColor(id);
	}
	
	/**
	 * 获取尺寸
	 */
	public static int getDimen(int id){
		return ThemeManager.getInstance().getDimensionPixelSize(id);
	}

	/**
	 * 查询书是否已经添加到书架中
	 * @param type
	 * @param bid
	 * @return
	 */
	@VersionCode(640)
	public static boolean isExistInBookshelf(int type,int bid){
		// Argument order differs from this method's: the query takes bid first and type second.
		return DBAdapter.getInstance().queryBookIDIsExist(bid, type);
	}

	/**
	 * 查询书是否已经添加到书架中
	 * @param file
	 * @return
	 */
	@VersionCode(650)
	public static boolean isExistInBookshelf(String file){
		BookItem item = DBAdapter.getInstance().queryBook(file);
		return item == null ? false : true;
	}

	/**
	 * 查询书是否已经添加到书架中
	 * @param file
	 * @param bid
	 * @return
	 */
	@VersionCode(650)
	public static boolean isExistInBookshelf(String file,String bid){
		BookItem item = DBAdapter.getInstance().queryBook(file,bid);
		return item == null ? false : true;
	}

	/**
	 * 添加听书到书架
	 * @param map
	 * @return
	 */
	@VersionCode(640)
	public static boolean add2Bookshelf(HashMap<String,String> map){
		// Only voice types 26 and 27 are inserted. The type is parsed from the "type" key, and a
		// missing or non-numeric value is caught and printed. The method returns false on every
		// path, so its result cannot confirm an insert.
		if(map != null){
			try{
				int type = Integer.parseInt(map.get("type"));
				switch (type) {
					case 26:
					case 27:
						BookInsertHelper.insertBook(type,map);
						break;
					default:
						break;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * 异步请求单章定价
	 * @param type 书籍类型
	 * @param bookid 
	 * @param chapid 章节id
	 * @param isBatchFeeChapter
	 * @param callback
	 */
	@VersionCode(640)
	public static void order(int type,int bookid,int chapid,boolean isBatchFeeChapter,final OnOrderListener callback){
		// Wraps the single chapter in a list and orders it from "detail" with fromSubscribe false;
		// isBatchFeeChapter fills the autoBuy slot.
		ArrayList<Integer> chapids = new ArrayList<Integer>();
		chapids.add(chapid);
		order(type, bookid,"detail", chapids, false,isBatchFeeChapter, callback);
	}
	
	@VersionCode(640)
	public static void feeAsync(int bookid,int chapid,int flag,ProxyVoiceActionCallback listener){
		
	}

	/**
	 * 异步请求订购结果
	 * @param type
	 * @param bookid
	 * @param chapters  章节集
	 * @param fromWhere
	 * @param flag
	 * @param isBatchFeeChapter  是否是批量订购
	 * @param callback
	 */
	@VersionCode(710)
	public static void feeAsync(int type,int bookid,ArrayList<Integer> chapters,String fromWhere,int flag,boolean isBatchFeeChapter,int continue_next_chapter_id,ActionCallback<ChapterAsset> callback){
		// Passes every argument unchanged to FeeResultDispatcher.
		FeeResultDispatcher.getInstance().feeAsync(type, bookid,chapters, fromWhere, flag, isBatchFeeChapter,continue_next_chapter_id, callback);
	}
	
	@VersionCode(640)
	public interface OnOrderListener{
		void onSuccess(int type,int bookid);
		void onFail(int type,int bookid);
	}
	
	
	/**
	 * 异步请求订购结果
	 * @param type
	 * @param bookid
	 * @param from
	 * @param callback
	 */
	@VersionCode(710)
	public static void order(int type,int bookid,String from,ArrayList<Integer> chapterids,boolean fromSubscribe,boolean autoBuy,OnOrderListener callback){
		// Only voice types 26 and 27 are handled; any other type returns without calling the
		// callback.
		switch (type) {
		case 26:
		case 27:
			ActionCallback<ChapterAsset> mClubFeeCallback = new ActionCallback<ChapterAsset>() {
				@Override
				public void onActionSuccess(ChapterAsset data) {
					// OnBatchOrderListener is tested first because every batch listener is also an
					// OnOrderListener; swapping the checks would give batch listeners the id-only
					// form.
					if(callback instanceof OnBatchOrderListener){
						((OnBatchOrderListener)callback).onSuccess(bookid, ChapterAsset.bean2Bundle(data));
					}else if(callback instanceof OnOrderListener){
						callback.onSuccess(bookid, data.getFirstChapterId());
					}
				}

				@Override
				public void onActionFailed(ChapterAsset data) {
					// A failure whose message contains 网络 (network) shows a toast asking the user
					// to check the connection, before the callback is told.
					if(data != null && data.mError != null){
						String errMsg = data.mError.getLocalizedMessage();
						if(errMsg != null && errMsg.contains("网络")){
							PluginRely.showToast("请检查网络连接是否正常");
						}
					}
					if(callback instanceof OnBatchOrderListener){
						((OnBatchOrderListener)callback).onFail(bookid, ChapterAsset.bean2Bundle(data));
					}else if(callback instanceof OnOrderListener){
						callback.onFail(bookid, data.getFirstChapterId());
					}
				}

				@Override
				public void onActionCancel(ChapterAsset data) {
					// Cancellation is reported through onFail, so plugins see a cancel and a
					// failure the same way.
					if(callback instanceof OnBatchOrderListener){
						((OnBatchOrderListener)callback).onFail(bookid, ChapterAsset.bean2Bundle(data));
					}else if(callback instanceof OnOrderListener){
						callback.onFail(bookid, data.getFirstChapterId());
					}
				}

			};
			// Passes flag 0 and continue-chapter id 0; fromSubscribe sits where
			// PluginRely.feeAsync passes isBatchFeeChapter.
			FeeResultDispatcher.getInstance().feeAsync(type, bookid,chapterids, from, 0, fromSubscribe, 0,mClubFeeCallback);
			break;
		}
	}
	
	/**
	 * 批量订购结果回调接口
	 */
	@VersionCode(710)
	public interface OnBatchOrderListener extends OnOrderListener{
		void onSuccess(int type,Bundle bundle);
		void onFail(int type,Bundle bundle);
	}
	
	/**
	 * 设置播放速度
	 * @param speed
	 */
	@VersionCode(710)
	public static void setSpeed(float speed){
		// The speed reaches VoiceService as an intent extra under the speed action; getSpeed reads
		// the value back from VoicePlayer.
		Context context = IreaderApplication.getInstance();
		Intent playIntent1 = new Intent(context,VoiceService.class);
		playIntent1.putExtra("speed", speed);
		playIntent1.setAction("com.torbedor.ireader.voice.speed");
		context.startService(playIntent1);
	}
	
	/**
	 * 获取播放速度
	 */
	@VersionCode(710)
	public static float getSpeed(){
		return VoicePlayer.getInstance().getSpeed();
	}

	@VersionCode(710)
	public static void loadChapterList(final int type,final int id,int pagesize,int page,final OnChapterLoadListener listener,int cacheMode){
		// Only voice types 26 and 27 load; for any other type the listener is never called.
		switch (type) {
		case 26:
		case 27:
			BookInsertHelper.loadChapterList(type,id, pagesize, page, listener,cacheMode);
			break;
		}
	}

	@VersionCode(710)
	public interface OnChapterLoadListener{
		void onFinish(int type,int id,String json,List chapters);
		void onError(Exception cause);
	}

	/**
	 * 设置播放列表
	 * @param list
	 * @param name
	 */
	@VersionCode(710)
	public static void setPlaylist(List list,String name){
		// list must be an ArrayList of ChapterBean for the intent extra. A failed cast or service
		// start is printed, and VoicePlayer still gets the list directly.
		try{
			Context context = IreaderApplication.getInstance();
			Intent playIntent = new Intent(context,VoiceService.class);
			playIntent.putExtra("list", (ArrayList<ChapterBean>)list);
			playIntent.putExtra("name", name);
			playIntent.setAction("com.torbedor.ireader.voice.setplaylist");
			context.startService(playIntent);
		}catch(Exception e){
			e.printStackTrace();
		}
		VoicePlayer.getInstance().setPlaylist(list,name);	
	}
	
	@VersionCode(710)
	public static int getProgramCounts(int type,int id){
		return BookInsertHelper.getChapterCount(type, id);
	}

	@VersionCode(720)
	public static void setPlayerPauseDelay(int delay){
		VoicePlayer.getInstance().setPlayerPauseDelay(delay);
	}

	@VersionCode(710)
	public static void seekBy(int bookid,int chapid,int type,int progress){
		// seekBy carries the offset, and percent is -1; the bean is sent with the seekby action.
		ChapterBean bean = new ChapterBean();
		bean.mBookId = bookid;
		bean.mChapterId = chapid;
		bean.mType = type;
		bean.seekBy = progress;
		bean.percent = -1;
		Context context = IreaderApplication.getInstance();
		Intent playIntent = new Intent(context,VoiceService.class);
		playIntent.putExtra("task", bean);
		playIntent.setAction("com.torbedor.ireader.voice.seekby");
		context.startService(playIntent);

	}

	/**
	 * 停止播放，用于书籍详情页的暂停中心点击函数
	 */
	@VersionCode(640)
	public static void pauseBookClub() {
		FeeResultDispatcher.getInstance().onPause();
	}
	/**
	 * 继续播放，用于书籍详情页的播放中心点击函数
	 */
	@VersionCode(640)
	public static void resumeBookClub(int bid) {
		resumeBookClub(bid, -1,27,true);
	}
	/**
	 * 继续播放，用于书籍详情页的播放中心点击函数
	 */
	@VersionCode(720)
	public static void resumeBookClub(int bookId,int chapterId,int type,boolean updateUI) {
		FeeResultDispatcher.getInstance().onResume(bookId, chapterId, type, updateUI);
	}
	
	/**
	 * 添加播放监听器
	 * @param listener
	 */
	@VersionCode(640)
	public static void addPlayStateCallback(OnPlayStateChangedListener listener){
		// The shared forwarder is handed to VoicePlayer on every call, before the listener joins
		// playStateListeners; removing a listener does not unregister the forwarder.
		VoicePlayer.getInstance().addPlayStateCallback(playMediaCallback);
		playStateListeners.add(listener);
	}
	
	/**
	 * 移除播放器监听
	 * @param listener
	 */
	@VersionCode(640)
	public static void removePlayStateCallback(OnPlayStateChangedListener listener){
		playStateListeners.remove(listener);
	}
	
	/**
	 * 监听下载
	 * @param callback
	 */
	@VersionCode(640)
	public static void addDownloadStateCallback(OnDownloadStateChangedListener callback){
		// The plugin callback goes straight to BatchDownloaderManager; no local list is kept here.
		BatchDownloaderManager.instance().addDownloadObserver(callback);
	}
	
	/**
	 * 移除下载监听器
	 * @param callback
	 */
	@VersionCode(640)
	public static void removeDownloadStateCallback(OnDownloadStateChangedListener callback){
		BatchDownloaderManager.instance().removeDownloadObserver(callback);
	}
	

    @VersionCode(640)
	public interface OnDownloadStateChangedListener {
        void onCancelFee(int type,int chapid);
        void onLoadTasker(int type, int chapid);
        void onError(int type, int chapid, Exception e);
        void onWait(int type, int chapid);
		void onStart(int type, int chapid);
		void onProgressChanged(int type,int chapid,int percent);
		void onCompleted(int type,int chapid);
		void onStop(int type,int chapid);
	}

	@VersionCode(640)
	public interface OnPlayStateChangedListener {
        void onPlayerStateChanged(Bundle bundle, int playerState);
        void onMediaError(int type, int chapid, Exception e);
        void onMediaParepared(Bundle bundle, int duration);
        void cancel(int type, int chapid);
        void loadPlayTasker(int type, int chapid);
        void loadPlayTaskerFinish(Bundle bundle);
        void loadFeeTasker(Bundle bundle);
		void onBufferingProgressChanged(Bundle bundle, int percent);
		void onPlayPositionChanged(Bundle bundle, int position);
	}

	/**
	 * 获取当前播放的书籍和音频
	 * @return
	 */
	@VersionCode(640)
	public static int[] getCurrentPlayBookClub() {
		// Returns {0,0} when the player is not PLAYING, {bookId, chapterId, type} when playing
		// with a media player, and {0,0,0} when playing without one; callers must check the length
		// before reading index 2.
		VoicePlayer controller = VoicePlayer.getInstance();
		int playstate = controller.getPlayState();
		if(PLAYING != playstate)
			return new int[]{0,0};
		else
			return controller.mMediaPlayer != null ? new int[]{controller.mPlayTasker.mBookId,controller.mPlayTasker.mChapterId,controller.mPlayTasker.mType} : new int[]{0,0,0};
	}
	

	/**
	 * 获取当前播放的信息
	 * @return
	 */
	@VersionCode(640)
	public static Bundle getCurPlayTaskerClub(){
		ChapterBean tasker = VoicePlayer.getInstance().getCurPlayTasker();
		// Null when there is no current tasker.
		return tasker != null ? tasker.bean2Bundle() : null;
	}

	/**
	 * 播放控制
	 * @return
	 */
	@VersionCode(640)
	public static int getPlayStateClub(){
		return VoicePlayer.getInstance().getPlayState();
	}

	/**
	 * 显示加载框
	 */
	@VersionCode(640)
	public static void showProgressDialog(Activity activity,String pText){
		// ActivityBase instances show their own dialog; any other activity, including null, falls
		// back to the app-wide one.
		if(activity instanceof ActivityBase){
			((ActivityBase)activity).showProgressDialog(pText);
		}else{
			APP.showProgressDialog(pText);
		}
	}

	/**
	 * 隐藏加载框
	 */
	@VersionCode(640)
	public static void hideProgressDialog(Activity activity){
		// Mirrors showProgressDialog(Activity, String), so hide with the same activity that showed
		// the dialog.
		if(activity instanceof ActivityBase){
			((ActivityBase)activity).hideProgressDialog();
		}else{
			APP.hideProgressDialog();
		}
	}

	
	@VersionCode(640)
	public static void addClockTimerCallback(ProxyAlarmClockCallback callback){
		// Proxies added here are driven by the single timer hook installed in the static block.
		clockTimerCallbacks.add(callback);
	}
	
	@VersionCode(640)
	public static void removeClockTimerCallback(ProxyAlarmClockCallback callback){
		clockTimerCallbacks.remove(callback);
	}
	
	/**
	 * 代理闹钟callback
	 */
	@VersionCode(640)
	public interface ProxyAlarmClockCallback{
		/**
		 * 定时时间到...
		 */
		void clockTimerFinish();
		/**
		 * 闹钟倒计时
		 * @param millisUntilFinished -- 倒计时时间
		 */
		void clockTimer(long millisUntilFinished);
	}
	
	/**
	 * 播放音频
	 * @param bookid
	 * @param bookName
	 * @param chapid
	 * @param chapterName
	 * @param booktype
	 */
	@VersionCode(710)
	public static void play(int bookid,String bookName,int chapid,String chapterName,int booktype){
		// A call inside the quick-click window is dropped silently, so two fast taps start
		// playback once. This overload sets percent to -1 and tells the service not to show a
		// dialog.
		boolean inQuickClick = Util.inQuickClick();
		if(!inQuickClick){
			ChapterBean bean = new ChapterBean();
			bean.mBookId = bookid;
			bean.mBookName = bookName;
			bean.mChapterId = chapid;
			bean.mChapterName = chapterName;
			bean.mType = booktype;
			bean.percent = -1;
			Context context = IreaderApplication.getInstance();
			Intent playIntent = new Intent(context,VoiceService.class);
			playIntent.putExtra("task", bean);
			playIntent.putExtra("showDialog", false);
			playIntent.setAction("com.torbedor.ireader.voice.play");
			context.startService(playIntent);
		}
	}
	
	/**
	 * 播放音频
	 * @param bookid
	 * @param chapid
	 * @param checkNet
	 * @param percent
	 * @param type
	 * @param playFree
	 */
	@VersionCode(710)
	public static void play(int bookid,int chapid,boolean checkNet,float percent,int type,boolean playFree){
		// Same quick-click guard; here the caller controls checkNet, percent, type and playFree.
		boolean inQuickClick = Util.inQuickClick();
		if(!inQuickClick){
			ChapterBean bean = new ChapterBean();
			bean.mBookId = bookid;
			bean.mChapterId = chapid;
			bean.checkNet = checkNet;
			bean.percent = percent;
			bean.mType = type;
			bean.playFree = playFree;
			Context context = IreaderApplication.getInstance();
			Intent playIntent = new Intent(context,VoiceService.class);
			playIntent.putExtra("task", bean);
			playIntent.putExtra("showDialog", false);
			playIntent.setAction("com.torbedor.ireader.voice.play");
			context.startService(playIntent);
		}
	}
	
	/**
	 * 播放音频
	 * @param bid
	 * @param chapterId
	 * @param needrecode
	 * @param percent
	 */
	@VersionCode(640)
	public static void play(int bid, int chapterId,boolean needrecode,float percent){
		// Fixes the type to 27 and playFree to false.
		play(bid, chapterId, needrecode, percent, 27,false);
	}

	/**
	 * 播放免费的听书
	 * @param bid
	 * @param chapterId
	 * @param needrecode
	 * @param percent
	 */
	@VersionCode(660)
	public static void playFree(int bid, int chapterId,boolean needrecode,float percent){
		// Delegates with the same fixed type 27 and playFree false as the overload above.
		play(bid, chapterId, needrecode, percent, 27,false);
	}
	
	/**
	 * 暂停播放
	 */
	@VersionCode(640)
	public static void pause(){
		// pause and stop send only an action to VoiceService, with no extras.
		Context context = IreaderApplication.getInstance();
		Intent playIntent = new Intent(context,VoiceService.class);
		playIntent.setAction("com.torbedor.ireader.voice.pause");
		context.startService(playIntent);
	}
	
	/**
	 * 停止播放
	 */
	@VersionCode(640)
	public static void stop(){
		Context context = IreaderApplication.getInstance();
		Intent playIntent = new Intent(context,VoiceService.class);
		playIntent.setAction("com.torbedor.ireader.voice.stop");
		context.startService(playIntent);
	}
		
	/**
	 * 取消notify
	 */
	@VersionCode(640)
    public static void cancelNotificationClub() {
        NoticeBarController.getInstance().cancel();
    }

	/**
	 * 播放状态
	 * @return
	 */
	@VersionCode(640)
	public static int getPlayState(int id){
		return VoicePlayer.getInstance().getPlayState(id);
	}
	
	/**
	 * 播放状态
	 * @return
	 */
	@VersionCode(710)
	public static int getPlayState(int bookid,int id){
		return VoicePlayer.getInstance().getPlayState(bookid,id);
	}
	
	/**
	 * 定时时间到后是否继续播放
	 * @return
	 */
	@VersionCode(640)
    public static boolean isAlarmContinue() {
    	return ClockTimerManager.getInstance().isContinue();
    }

	/**
	 * 获取当前定时时间
	 * @return
	 */
	@VersionCode(640)
    public static long getClockingTime() {
    	return ClockTimerManager.getInstance().getClockingTime();
    }
	
	/**
	 * 设置定时时间
	 * @param time
	 */
	@VersionCode(640)
    public static void setClockingTime(long time) {
    	ClockTimerManager.getInstance().setClockingTime(time);
    }
	
	/**
	 * 启动闹钟
	 * @param time 毫秒
	 */
	@VersionCode(640)
	public static void startAlarmClock(long time){
		ClockTimerManager.getInstance().startClock(time);
	}

	/**
	 * 取消定时
	 */
	@VersionCode(640)
	public static void cancelAlarmClock(){
		ClockTimerManager.getInstance().cancelClock();
	}

	/**
	 * 设置状态
	 * @param flag true:开始播放音频
	 */
	@VersionCode(640)
	public static void setStartClockStatus(boolean flag){
		// Writes the flag field directly on the ClockTimerManager singleton.
		ClockTimerManager.getInstance().mStartClockStatus = flag;
	}
	
	/**
	 * 获取上次播放的信息
	 * @param id
	 * @return
	 */
	@VersionCode(640)
	public static Bundle getLastPlayTasker(int id){
		ChapterBean bean = VoicePlayer.getInstance().getLastPlayTasker(id);
		return bean != null ? bean.bean2Bundle() : null;
	}
	

	/**
	 * 下载百分比
	 * @return
	 */
	@VersionCode(640)
	public static float getDownloadPercent(int bid,int id){
		return BatchDownloaderManager.instance().getDownloadPercent(bid, id);
	}
	
	/**
	 * 下载状态
	 * @return
	 */
	@VersionCode(640)
	public static DownloadStatus getDownloadStatus(int bookid,int id){
		// Defaults the book type to 27.
		return getDownloadStatus(bookid, id, 27);
	}

	/**
	 * 下载状态
	 * @return
	 */
	@VersionCode(710)
	public static DownloadStatus getDownloadStatus(int bookid,int id,int booktype){
		return BatchDownloaderManager.instance().getDownloadStatus(bookid, id,booktype);
	}
	
	/**
	 * 获取数据库中的book
	 * @param bookid
	 */
	@VersionCode(640)
	public static String queryBookID(int bookid){
		BookItem book = DBAdapter.getInstance().queryBookID(bookid);
		// Null when there is no record; otherwise the record serialized with toJson.
		return book != null ? book.toJson() : null;
	}
	
	/**
	 * 更新到顶部
	 * @param json bookItem json
	 */
	@VersionCode(640)
	public static void updateBook2First(String json){
		// Parses the JSON into a BookItem and keeps the mClass of any existing record with the
		// same book id and type. It then updates the row and moves it first only under time sort;
		// any exception is printed and the update is abandoned.
		try {
			BookItem book = JsonUtil.parseObject(json, BookItem.class);
			BookItem item = DBAdapter.getInstance().queryBookID(book.mBookID,book.mType);
			if(item != null)
				book.mClass = item.mClass;
			DBAdapter.getInstance().updateBook(book);
			if(BookSHUtil.isTimeSort())
				 DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@VersionCode(650)
    public static void runOnUiThread(Runnable action){
		IreaderApplication.getInstance().runOnUiThread(action);
	}
	
	/**
	 * 设置是否支持左边界滑动退出
	 * @param enable
	 */
	@VersionCode(650)
	public static void setEnableScrollToLeft(boolean enable){
		APP.setEnableScrollToLeft(enable);
	}
	
	/**
	 * 设置是否支持右边界滑动退出
	 * @param enable
	 */
	@VersionCode(650)
	public static void setEnableScrollToRight(boolean enable){
		APP.setEnableScrollToRight(enable);
	}
	
	
	/**
	 * 对参数进行添加签名
	 * @param postData 需要签名的 map
	 */
	@VersionCode(650)
	public static void addUserSignParam(Map<String, String> postData){
		AccountLoginBase.addUserSignParam(postData);
	}

	/**
	 * 搜索
	 *
	 * @param activity
	 */
	@VersionCode(650)
	public static void launchSearchPlugin(Context activity){
		// Passes the literal 6 as the jump source.
		PluginFactory.launchSearchPlugin(activity, 6);
	}

	/**
	 * 搜索
	 *
	 * @param keyWord	搜索关键字
	 * @param jumpSource	来源
	 * @param context	上下文
	 *
	 */
	@VersionCode(650)
	public static void launchSearchPlugin(Context context, String keyWord, int jumpSource) {
		PluginFactory.launchSearchPlugin(context,keyWord,jumpSource);
	}
	/**
	 * 根据参数跳转到插件和Fragment
	 * @param to
	 */
	@VersionCode(650)
	public static boolean startActivityOrFragmentForResult(final Activity from, String to, final Bundle extra,final int requestCode,final boolean isPlugin) {
		return com.torbedor.iReader.plugin.dync.UrlRouter.startActivityOrFragmentForResult(from,to,extra,requestCode,isPlugin);
	}

	/**
	 * 增加听书订购回调
	 * @param callback
	 */
	@VersionCode(640)
	public static void addClubFeeCallback(ProxyVoiceActionCallback callback){
		// Registers the shared mClubFeeCallback with the dispatcher on each call, then adds the
		// plugin callback to the set.
		FeeResultDispatcher.getInstance().addClubFeeCallback(mClubFeeCallback);
		clubFeeCallbacks.add(callback);
	}
	
	/**
	 * 移除回调
	 */
	@VersionCode(640)
	public static void removeClubFeeCallback(ProxyVoiceActionCallback callback){
		// Removal affects only the set; the shared callback stays registered with the dispatcher.
		clubFeeCallbacks.remove(callback);
	}
	

	/**
	 * 听书批量订购回调接口
	 */
	@VersionCode(640)
	public interface ProxyVoiceActionCallback{
		/**
		 * action 执行成功
		 * @param data
		 */
		void onActionSuccess(Bundle data);
		
		/**
		 * actionFailed
		 * @param data
		 */
		void onActionFailed(Bundle data);
		
		/**
		 * action 被取消
		 * @param data
		 */
		void onActionCancel(Bundle data);
	}

	
	/**
	 * 显示系统对话框
	 * @param msg
	 * @param title
	 * @param callback
	 */
	@VersionCode(640)
	public static void showDialog(String msg, String title, IDefaultFooterListener callback,Object extra){
		APP.showDialog(msg, title, callback,extra);
	}

	@VersionCode(640)
	public static void startDownloadWithCheckNetworkClub(int albumId, int audioId){
	}

	@VersionCode(640)
	public static void stopDownloadClub(int albumId, int audioId){
	}

	@VersionCode(640)
	public static void deleteDownloadClub(int albumId, int audioId){
	}

	/**
	 * 获取专辑的节目数
	 * @param albumId
	 * @return
	 */
	@VersionCode(640)
	public static int getAudioCount(int albumId){
		// Counts chapters for type 27.
		return BookInsertHelper.getChapterCount(27, albumId);
	}

	 /**
	  * 设置头像
	  * 
	  * @param ac 所依附的activity ， 上传图片后返回结果
	  */
	@VersionCode(650)
	public static void uploadIcon(ActivityBase ac){
		// Reads the icon Uri as a path, scales that picture, then uploads the scaled file; the
		// final true is passed to uploadIcon unchanged.
		String filePath=UploadIconHelper.getIconUri().toString();
		String path = UploadIconHelper.scaleOriginPic(filePath);
		UploadIconHelper.uploadIcon(ac, path,true);
	}

	/**
	 * 是否需要绘制状态栏颜色
	 */
	@VersionCode(660)
	public static boolean needDrawStatusBarCover(){
		return StatusBarHelper.needDrawStatusBarCover();
	}
	
	/**
	 * 删除专辑
	 * @param bid
	 */
	@VersionCode(660)
	public static void deleteAlbum(int bid){
		// Uses the file manager for type 27; the overload below takes the type.
		VoiceDownloadManager.instance().createFileManager(27).deleteBook(String.valueOf(bid));
	}
	
	/**
	 * 删除专辑
	 * @param bid
	 */
	@VersionCode(710)
	public static void deleteAlbum(int bid,int booktype){
		VoiceDownloadManager.instance().createFileManager(booktype).deleteBook(String.valueOf(bid));
	}

	/**
	 * 分享语音卡片
	 */
	@VersionCode(660)
	public static void shareBookPic(String name, String auth, String content, String comment, String path,int type) {
		// Passes an empty string in the fifth position of shareBookCommentPic.
		ShareUtil.shareBookCommentPic(name,auth,content,comment,"",path,type);
	}
	
	/**
	 * 分享书籍
	 */
	@VersionCode(660)
	public static void shareBook(final Context activity,final String uri, final String id,final OnShareSuccessListener listener ){
		// When id is empty, getBookId tries to fill it from the uri's query.
		Share.getInstance().shareBook(activity,getBookId(id, uri),uri,listener);
	}
	
	/**
	 * 分享书籍
	 */
	@VersionCode(660)
	public static void shareBook(final String uri, final String id,final OnShareSuccessListener listener){
		// With no current activity nothing is shared, and the listener is not called.
		Activity activity = APP.getCurrActivity();
		if(activity != null){
			shareBook(activity, uri, id, listener);
		}
	}
	
	public static String getBookId(String id,String uri){
		// The query is read only when id is empty and uri begins with "http", trying bid, then
		// bookId, then bookid. For example, an empty id with a query holding bookId=42 and no bid
		// returns "42"; a non-empty id is returned unchanged.
		if(TextUtils.isEmpty(id) && !TextUtils.isEmpty(uri) && uri.startsWith("http")){
			Uri uri2 = Uri.parse(uri);
			if(uri2 != null){
				id =  uri2.getQueryParameter("bid");
			}
			if(TextUtils.isEmpty(id)){
				id =  uri2.getQueryParameter("bookId");
			}
			if(TextUtils.isEmpty(id)){
				id =  uri2.getQueryParameter("bookid");
			}
		}
		return id;
	}

	/**
	 * 书摘分享
	 * @param activity 
	 * @param temp 
	 * @param view
	 */
	@VersionCode(700)
	public static void shareDigestCard(Activity activity,final DigestData temp,View view){
		if(activity == null || temp == null)
			return ;
		UIShare ui = new UIShare(activity);
		ui.setShareData(view,ShareUtil.getDigstShareData(temp,view));
		ui.setOnShareListener(new UIShare.OnShareListener() {
			@Override
			public void onShare(int position) {
				// Each share choice and each cancel is logged as a click on the digest card, keyed
				// by the digest's mID; a share also records the channel name from getShareType.
				EventMapData data = new EventMapData();
				data.page_type = "digest_card";
				data.page_key = temp.mID;
				data.cli_res_type = "share";
				data.block_type = "window";
				data.block_name = "分享弹窗";
				ArrayMap<String,String> map = new ArrayMap<>();
				map.put("share_type",ShareUtil.getShareType(position));
				data.ext = map;
				Util.clickEvent(data);
			}

			@Override
			public void onCancel() {
				EventMapData data = new EventMapData();
				data.page_type = "digest_card";
				data.page_key = temp.mID;
				data.cli_res_type = "cancel_share";
				data.block_type = "window";
				data.block_name = "分享弹窗";
				Util.clickEvent(data);
			}
		});
		ui.show();
	}

	/**
	 * 获取听书俱乐部分享的url
	 * @param id  专辑id
	 */
	@VersionCode(660)
	public static String getShareClubUrl(String id){
		// The album id is appended to the share base before the common parameters are added.
		return URL.appendURLParam(URL.URL_SHARE_CLUB_DETAIL + id);
	}
	
	@VersionCode(660)
	public interface IDict{
		void initDict(Context context,String searchModel);
		String translateSupportBy();
		String generateBaikeSearchUrl(String key);
		/**
		 * @param selectedKey
		 * @param listener
		 */
		void translateWord(String selectedKey,TranslateWordListener listener);
	};
	
	/**
	 * 获取是否启动自动订阅
	 */
	@VersionCode(670)
	public static int getAutoOrderSign(int bookid){
		// 1 when auto order is on for the book, 0 otherwise.
		return FeeManager.isAutoOrder(bookid) ? 1 : 0;
	}
	
	/**
	 * 	//是否有投票行为
	 * @return
	 */
	@VersionCode(670)
	public static boolean hasVoteAction(){
		// Reads a static flag held by VoteState; resetVoteAction below sets it back to false.
		return VoteState.hasVoteAction;
	}
	

	/**
	 * 重置投票行为的标记为
	 */
	@VersionCode(670)
	public static void resetVoteAction(){
		VoteState.hasVoteAction = false;
	}
	
	/**
	 * 查询书是否已经添加到书架中
	 * @param bookId
	 * @return
	 */
	@VersionCode(680)
	public static boolean isExistInBookshelf(int bookId){
		return DBAdapter.getInstance().queryBookIDIsExist(bookId);
	}
	
	/**
	 * 添加到书架
	 * @param bookId
	 */
	@VersionCode(680)
	public static void addToBookShelf(final int bookId) {
		// The pending external book id is cleared first, whichever way the request ends.
		ExternalIntentHandler.sBookId = 0;
		final HttpChannel channel = new HttpChannel();
		// The book id is appended to the bookshelf download url, and the common parameters are
		// added when the request starts.
		String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
		channel.setOnHttpEventListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(BaseHttpRequest httpProcesser, int event, Object obj) {
				// Only error and finished-string events act; an error sends a failed add-to-shelf
				// message for the book.
				switch (event) {
					// An error reports failure for this book.
					case HTTP_EVENT_ON_ERROR:
						BookDownloadProtocol.sendAddToShelfMsg(bookId,false);
						break;
					case HTTP_EVENT_ON_FINISH_STRING:
						// A null body does nothing. Otherwise the "command" object is flagged
						// jsonClientAddToBookshelfOnly and handed to download2; any parse failure
						// is sent as a failed add.
						if(obj != null){
							try {
								String string = (String)obj;
								JSONObject json = new JSONObject(string);
								JSONObject cartoonData = json.getJSONObject("command");
								cartoonData.put("jsonClientAddToBookshelfOnly",true);
								JsBridge.mJSBookProtocol.download2(cartoonData, false, false, false);
							} catch (Exception e) {
								BookDownloadProtocol.sendAddToShelfMsg(bookId,false);
							}
						}
						break;
				}
			}
			
		});
		channel.getUrlString(appendURLParam(url));
	}

	/**
	 * 添加到书架
	 * @param bookId
	 * @param cmd - cmd json
	 */
	@VersionCode(680)
	public static void addToBookShelf(int bookId, String cmd){
		// An empty cmd falls back to the network request by bookId.
		ExternalIntentHandler.sBookId = 0;
		try {
			if(StringUtil.isEmptyNull(cmd)){
				addToBookShelf(bookId);
			} else {
				JSONObject obj = new JSONObject(cmd);
				JSONObject Data = obj.optJSONObject("Data");
				JSONObject downloadInfo = Data.optJSONObject("DownloadInfo");
				JSONObject bookCatalogInfo = Data.optJSONObject("bookCatalog");
				int Type = downloadInfo.getInt("Type");
				boolean needRequest = false;
				// A new request is needed for types 2 and 5 when the catalogue is missing or its
				// bookType is 1. For example, Type 2 with bookType 0 uses cmd directly, while Type
				// 5 without bookCatalog requests again.
				if(Type == 2 || Type == 5){
					if(bookCatalogInfo != null){
						int bookType = bookCatalogInfo.optInt("bookType");
						if(bookType == 1){
							needRequest = true;
						}
					} else {
						needRequest = true;
					}
				}
				if(needRequest){
					// A bookId of -1 is replaced by DownloadInfo's FileId before the request.
					if(-1 == bookId){
						bookId = downloadInfo.optInt("FileId");
					}
					addToBookShelf(bookId);
				} else {
					// Otherwise the whole cmd is flagged and passed to download2, with no request.
					obj.put("jsonClientAddToBookshelfOnly",true);
					JsBridge.mJSBookProtocol.download2(obj, false, false, false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed cmd JSON also falls back to a request by bookId.
			addToBookShelf(bookId);
		}
	}
	
	/**
	 * 更新小feature 入口状态
	 * @param type
	 * @param bookId
	 */
	@VersionCode(680)
	public static void updateAudioPlayEntry(int type, int bookId){
		AudioPlayEntryUtils.updateAudioPlayEntry(type,bookId);
	}

	/**
	 * 更新小feature 入口状态
	 */
	@VersionCode(680)
	public static void updateAudioPlayEntry(){
		AudioPlayEntryUtils.updateAudioPlayEntry();
	}

	/**
	 * 添加音量条入口
	 * @param view
	 */
	@VersionCode(680)
	public static void addViewAudioPlayEntry(PlayTrendsView view){
		AudioPlayEntryUtils.addView(view);
	}

	/**
	 * 移除
	 * @param view
	 */
	@VersionCode(680)
	public static void removeViewAudioPlayEntry(PlayTrendsView view){
		AudioPlayEntryUtils.removeView(view);
	}
	
	@VersionCode(680)
	public static void loadBookStoreWindow(BaseFragment fragment,String key){
	}
	
	/**
	 * 听书详情界面
	 * @param fragment
	 * @param id 专辑id
	 */
	@VersionCode(710)
	public static void launchVoiceDownloadPage(BaseFragment fragment,int id){
		if(fragment != null){
			// Opens the selections fragment with the album id, a fixed title and hasCompleted
			// false.
			SelectionsFragment vb =  new SelectionsFragment<>();
			Bundle bundle = new Bundle();
			bundle.putInt("id", id);
			bundle.putString("title","测试");
			bundle.putBoolean("hasCompleted",false);
			fragment.getCoverFragmentManager().startFragment(vb,bundle);
		}
	}
	
	/**
	 * 专辑列表
	 * @param bid
	 */
	@VersionCode(710)
	public static void loadBookInfo(int type,int bid,int start,OnLoadBookInfoListener callback){
		BookInsertHelper.loadBookInfo(type, bid, start, callback);
	}
	
	/**
	 * 书籍信息加载回调
	 */
	@VersionCode(710)
	public interface OnLoadBookInfoListener{
		void onFinish(int type,int id,String jsonbuybooks);
		void onError(Exception cause);
	}
	/***
	 * 批量检查节目下载完成情况
	 * @param bookId 专辑id
	 * @param taskId 节目id 列表集合
	 * @param type
	 */
	@VersionCode(710)
	public static List<Integer> checkListDownloaded(int bookId, List<Integer> taskId,int type){
		return VoiceDownloadManager.instance().createFileManager(type).checkListDownloaded(bookId, taskId);
	
	}
	
	/**
	 * 检查单节目下载完成情况
	 * @param albumId 专辑Id
	 * @param audioId  节目 Id
	 * @return
	 */
	@VersionCode(710)
	public static boolean checkIsDownloaded(int albumId, int audioId,int type){
		// Any exception from the file manager is printed and reported as not downloaded.
		boolean isDownload = false;
		try{
			isDownload = VoiceDownloadManager.instance().createFileManager(type).isDownloaded(albumId, audioId);
		}catch(Exception e){
			e.printStackTrace();
		}
		return isDownload;
	
	}
	
	

	/**
	 * 开始下载节目
	 * 
	 * @param bookId // 专辑id
	 * @param name //专辑名
	 * @param chapterId //章节id
	 * @param chaptername	//节目名
	 * @param type	//节目类型
	 */
	@VersionCode(710)
   public static void startDownload(int bookId, String name, int chapterId, String chaptername, int type) {
	  BatchDownloaderManager.instance().startDownloadWithCheckNetwork(bookId, name, chapterId, chaptername, type);
   }
	/**
	 * 判断账户是否绑定手机号
	 * @return
	 */
	@VersionCode(710)
	public static boolean checkAccountBindPhone(){
		return Account.getInstance().checkRealName();
	}

	/**
	 * 判读当前任务是否存在
	 * @param bid
	 * @param chapid
	 * @param type
	 * @return
	 */
	@VersionCode(710)
    public static boolean checkTaskExist(int bid, int chapid,int type) {
	    return BatchDownloaderManager.instance().isTaskExist(bid, chapid,type);
	}
	
	/**
	 * 判断是否是分屏模式
	 * @return
	 */
	@VersionCode(710)
	public static boolean isInMultiWindowMode(){
		return APP.isInMultiWindowMode;
	}

	/**
	 * 对参数进行添加签名
	 * @param param 不能传递null
	 */
	@VersionCode(720)
	public static void addSignParam(Map<String, String> param){
		AccountLoginBase.addSignParam(param);
	}

	/**
	 * 根据参数获取插件中的Fragment
	 * @param to
	 */
	@VersionCode(720)
	public static BaseFragment getPluginFragment(String to, Bundle bundle)  {
		return UrlRouter.getPluginFragment(to,bundle);
	}


	/**
	 * 分享订阅详情
	 */
	@VersionCode(720)
	public static void shareSubscribeDetail(Activity activity,JSONObject subscribe){
		if(activity == null || subscribe == null)
			return ;
		UIShare ui = new UIShare(activity);
		ui.setShareData(ShareUtil.getSubscribeShareData(subscribe));
		ui.show();
	}

	@VersionCode(720)
	public static void startService(int type,Context context,Bundle extras,String action){
		try {
			// A null context falls back to the current activity; with neither, nothing starts.
			if (context == null) {
				context = APP.getCurrActivity();
				if(context == null)
					return;
			}
			// Only SERVICE_FLAG_SUBSCRIBE and SERVICE_FLAG_VOICE start a service; other types do
			// nothing, and any throwable is swallowed without a log.
			switch (type) {
				case SERVICE_FLAG_SUBSCRIBE:
					Intent intent = new Intent(context, SubscribeService.class);
					intent.setAction(action);
					if (extras != null)
						intent.putExtras(extras);
					context.startService(intent);
					break;
				case SERVICE_FLAG_VOICE:
					Intent intentVoice = new Intent(context, VoiceService.class);
					intentVoice.setAction(action);
					if (extras != null)
						intentVoice.putExtras(extras);
					context.startService(intentVoice);
					break;
			}
		}catch (Throwable e){

		}
	}

	/**
	 * 更新本地feature 状态
	 * @param b
	 * @param extras
     */
	@VersionCode(720)
	public static void updateAudioPlayEntry(boolean b, Bundle extras) {
		AudioPlayEntryUtils.updateSubscribeAudioPlayEntry(b,extras);
	}

	/**
	 * 获取当前ConActivity
	 * @return
     */
	@VersionCode(720)
	public static Activity getCurrActivity() {
		return APP.getCurrActivity();
	}

	/**
	 * 滚动状态变化,空闲和滚动时各发一个消息
	 * @param view
	 * @param scrollState
     */
	@VersionCode(730)
	public static void onScrollStateChanged(View view, int scrollState) {
		// 0 is the idle scroll state: idle sends message 920011, and every other state sends
		// 920012.
		if(scrollState == 0){
			APP.sendEmptyMessage(920011);
		}else{
			APP.sendEmptyMessage(920012);
		}
	}

	/**
	 * 是否为静默推送时间，如果是，则暂不推送通知消息
	 */
	@VersionCode(730)
	public static boolean isSilentTime() {
		return PushHelper.isSilentTime();
	}

	/**
	 * 是否支持透明状态栏
	 * @param activity
     * @return
     */
	@VersionCode(730)
	public static boolean isTransparentStatusBarAble(Activity activity) {
		// Activities that are not ActivityBase, and null, report false.
		if(activity instanceof ActivityBase){
			return ((ActivityBase)activity).isTransparentStatusBarAble();
		}
		return false;
	}

	/**
	 * 获取packageName
	 * @return
     */
	@VersionCode(730)
	public static String getPackageName(){
		return APP.getPackageName();
	}

	/**
	 * 设置界面
	 * @param activity
     */
	@VersionCode(730)
	public static void startSetting(Activity activity){
		// The slide-in transition is applied after the settings screen starts.
		SettingLauncher.startMySetting(activity);
		Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * account中获取用户类型
	 * @return
     */
	@VersionCode(730)
	public static String getUserType() {
		return Account.getInstance().getUserType();
	}

	/**dialog
	 * @param msg
	 * @param title
	 * @param options 可以传递R.array.alert_btn_d
	 * @param callback
	 */
	@VersionCode(730)
	public static void showDialog(String msg, String title,int options, IDefaultFooterListener callback,Object extra){
		APP.showDialog(msg, title, options, callback, extra);
	}

	/***
	 *
	 * @param key
	 * @param value
	 */
	@VersionCode(730)
	public static void setSPBoolean(String key,boolean value){
		// These four SP helpers read and write through SPHelperTemp, not through the SPHelper used
		// by getCustomEventDelay or the PrefsStore behind getSPHelpServerString.
		SPHelperTemp.getInstance().setBoolean(key, value);
	}

	/***
	 *
	 * @param key
	 * @param value
	 */
	@VersionCode(730)
	public static void setSPString(String key,String value){
		SPHelperTemp.getInstance().setString(key, value);
	}

	/***
	 *
	 * @param key
	 * @param defaultValue
	 */
	@VersionCode(730)
	public static boolean getSPBoolean(String key,boolean defaultValue){
		return SPHelperTemp.getInstance().getBoolean(key,defaultValue);
	}

	/***
	 *
	 * @param key
	 * @param defaultValue
	 */
	@VersionCode(730)
	public static String getSPString(String key,String defaultValue){
		return SPHelperTemp.getInstance().getString(key, defaultValue);
	}
	/**
	 * html to spanned
	 * @param source
	 * @param mode
	 * @return
	 */
	@VersionCode(730)
	public static Spanned fromHtml(String source, int mode) {
		return ZyEditorHelper.fromHtml(source, mode);
	}

	/**
	 * html to spanned, 图片最大显示尺寸
	 * @param source
	 * @param parserMode
	 * @param maxImgSize
	 * @return
	 */
	public static Spanned fromHtml(String source, int parserMode,int maxImgSize) {
		return ZyEditorHelper.fromHtml(source, parserMode,maxImgSize);
	}


	/**
	 * 只处理表情
	 * html to spanned
	 * @param source
	 * @return
	 */
	@VersionCode(730)
	public static  String fromHtmlOnlyHandleEmot(String source) {
		// Parses with mode 3 and flattens the Spanned to a plain String.
		return ZyEditorHelper.fromHtml(source,3).toString();
	}

	/**
	 * 初始化Spanned的EmotDrawable Callback 回调，
	 * @param text
	 * @param view
	 */
	@VersionCode(730)
	public static void initEmotDrawableCallback(CharSequence text,View view){
		ZyEditorHelper.initEmotDrawableCallback(text, view);
	}

	/**
	 * 获取剪切板文本
	 * @param source
	 * @return
	 */
	@VersionCode(730)
	public static String getClipTextFromSpanned(CharSequence source) {
		return ZyEditorHelper.getClipTextFromSpanned(source);
	}

	/**
	 * 使用的activity为当前activity
	 */
	@VersionCode(730)
	public static void overridePendingTransition(){
		// Uses the current activity, passing it on even when null.
		Util.overridePendingTransition(getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}

	@VersionCode(730)
	public static void startActivity(Context context, String packageName){
		try{
			Intent i = new Intent();
			// packageName is used as the class name within the given context's package; a missing
			// class or a failed start is logged, not thrown.
			i.setClassName(context,packageName);
			context.startActivity(i);
		}catch(Throwable e){
			LOG.e(e);
		}
	}

	/**
	 * 设置底部到指定的进入动画
	 * @param window
	 */
	@VersionCode(740)
	public static void setBottomInWindowAnim(Window window) {
		PluginUtil.setBottomInWindowAnim(window);
	}

	/**
	 * 获取PluginAPIVersion版本
	 * @return
	 */
	@VersionCode(742)
	public static int getAPIVersion(){
		return apiVersion;
	}
	
	/**
	 * 是否可以左滑动
	 * @return
	 */
	@VersionCode(742)
	public static boolean getEnableScrollToLeft(){
		return APP.getEnableScrollToLeft();
	}
	
	/**
	 * 是否可以右滑动
	 * @return
	 */
	@VersionCode(742)
	public static boolean getEnableScrollToRigh(){
		return APP.getEnableScrollToRigh();
	}

	/**
	 * 添加限时免费数据
	 */
	@VersionCode(742)
	public static void addLimitFree(String bid,long second){
		FreeLimitManager.getInstance().add(bid, second);
	}

	@VersionCode(742)
	public static long getServerTimeOrPhoneTime(){
		return Util.getServerTimeOrPhoneTime();
	}

	@VersionCode(750)
	public static String getWorkDir(){
		return PATH.getWorkDir();
	}

	/**
	 * 是否正在展示窗口
	 * @return
     */
	@VersionCode(750)
	public static boolean isShowingBookshelfWindow(){
		return PopupQueue.getInstance().isShowWindow();
	}

	/**
	 * 是否展示过某个窗口
	 * @return
	 */
	@VersionCode(750)
	public static boolean hasBookshelfWindowShow(){
		return PopupQueue.getInstance().hasWindowShow();
	}

	/**
	 * 是否正在展示手机时间欺骗
	 * @return
	 */
	@VersionCode(750)
	public static boolean isShowingPhoneTimeDialog(){
		return GlobalDialog.isShowingDialog;
	}

	//第三方登录
	/**
	 * @param from 第三方登录入口
	 * @return
	 */
	@VersionCode(750)
	public static String platformKey(String from){
		return ThirdAuthorManager.platformKey(APP.getAppContext(),from);
	}

	@VersionCode(750)
	public static boolean isInBookShelf(){
		return MainTabConfig.isInBookShelf();
	}

	//appcode
	@VersionCode(750)
	public static String getPlatformOppoAPPCode(){
		return "20";
	}

	//getToken
	@VersionCode(750)
	public static String getOppoToken(){
		// Looks up the SDK class by reflection and calls its static getToken with the app context
		// and "20", the code the app-code getter above returns. Any failure, including a missing
		// class, returns an empty string.
		String token = "";
		try{
			Class<?> clz = Class.forName("com.oppo.usercenter.sdk.AccountAgent");
			Method getTokenMothod = clz.getDeclaredMethod("getToken", Context.class,String.class);
			token = (String)getTokenMothod.invoke(null, getAppContext(),"20");
		}catch(Throwable e){

		}
		return token;
	}

	/**
	 * 根据参数获取Fragment
	 * @param to
	 */
	@VersionCode(750)
	public static BaseFragment getFragment(String to, Bundle bundle)  {
		return UrlRouter.getFragment(to,bundle);
	}

	/**
	 * 使用的activity为当前activity
	 */
	@VersionCode(760)
	public static void overridePendingTransition(int enterAnim,int exitAnim){
		Util.overridePendingTransition(getCurrActivity(), enterAnim, exitAnim);
	}

	/**
	 * 二维码生成
	 */
	@VersionCode(770)
	public static Bitmap generateQRImage(String content, int widthPix, int heightPix) {
		return generateQRImage(content,widthPix,heightPix,android.graphics.Color.BLACK);
	}
	/**
	 * 二维码生成
	 */
	@VersionCode(770)
	public static Bitmap generateQRImage(String content, int widthPix, int heightPix,int logoColor) {
		return generateQRImage(content,widthPix,heightPix,logoColor,null);
	}
	/**
	 * 二维码生成
	 */
	@VersionCode(770)
	public static Bitmap generateQRImage(String content, int widthPix, int heightPix,int logoColor,Bitmap bitmap) {
		// Defaults to a white background. The output file sits in the cache directory, named by
		// the content's hashCode, or by the current time when content is empty. The same content
		// reuses the same name; for example, a hash of -123 gives a file named -123 there.
		return generateQRImage(content,widthPix,heightPix, Color.WHITE,logoColor,bitmap,PATH.getCacheDir() + (!TextUtils.isEmpty(content) ? content.hashCode() :  System.currentTimeMillis()));
	}

	/**
	 * 二维码生成
     * @param outfile 生成的图片保存路径
	 */
	@VersionCode(770)
	public static Bitmap generateQRImage(String content, int widthPix, int heightPix, int backgroundColor, int logoColor, Bitmap centerLogo,String outfile) {
		// Decodes the written file only when createQRImage reports success; otherwise returns
		// null.
		if(QRCodeUtil.createQRImage(content,widthPix,heightPix, backgroundColor, logoColor,  centerLogo,outfile)){
            return BitmapFactory.decodeFile(outfile);
        }
		return null;
	}

	/**
	 * 分享书籍
	 */
	@VersionCode(770)
	public static void shareBook(final Context activity, final String id, final String cid, final String bookType, final String pos, final OnShareSuccessListener listener){
		Share.getInstance().shareBook(activity,id,cid,bookType,pos,listener);
	}

	/**
	 * 分享
	 */
	@VersionCode(770)
	public static void share(Activity activity,View view,MessageReq messageReq,OnShareSuccessListener listener){
		UIShare ui = new UIShare(activity);
		ui.setShareData(view,messageReq,listener);
		ui.show();
	}

	@VersionCode(78000)
	public static UIShare share(Activity activity, View view, MessageReq messageReq, OnShareSuccessListener listener, UIShare.OnShareListener shareListener){
		// Unlike the overload above, returns the shown UIShare so the caller keeps a handle to it.
		UIShare ui = new UIShare(activity);
		ui.setShareData(view,messageReq,listener);
		ui.setOnShareListener(shareListener);
		ui.show();
		return ui;
	}

	/**
	 * 跳转到主页
	 * @param activity
	 * @param tabIndex
     */
	@VersionCode(770)
	public static void jumpToMainPage(Activity activity,int tabIndex){
		// Tab indexes outside 0 to NAVI_INDEX_NUM - 1 are ignored; a valid index opens
		// ActivityBookShelf with it as navPosition.
		if(tabIndex < 0 || tabIndex >= MainTabConfig.NAVI_INDEX_NUM)
			return ;
		Intent intent = new Intent(activity,ActivityBookShelf.class);
		intent.putExtra("navPosition",tabIndex);
		activity.startActivity(intent);
	}

	@VersionCode(79000)
	public static void loadImage(ZyImageTargetView targetView, String imgUrl, int maxwith, int maxheight, Bitmap.Config config){
		// The target-based loadImage overloads skip a null target; the listener overload has no
		// target to check.
		if( targetView != null ){
			ZyImageLoader.getInstance().get(targetView , imgUrl, maxwith, maxheight, config);
		}
	}

	@VersionCode(79000)
	public static void loadImage(ZyImageTargetView targetView, String imgUrl, int maxwith, int maxheight, int placeHolderResId, Drawable placeHolderDrawable, Bitmap.Config config){
		if( targetView != null ) {
			ZyImageLoader.getInstance().get(targetView, imgUrl, maxwith, maxheight, placeHolderResId, placeHolderDrawable, config);
		}
	}

	@VersionCode(79000)
	public static void loadImage(ImageView targetView, String imgUrl, int maxwith, int maxheight, int placeHolderResId, Drawable placeHolderDrawable, Bitmap.Config config){
		if( targetView != null ) {
			ZyImageLoader.getInstance().get(targetView, imgUrl, maxwith, maxheight, placeHolderResId, placeHolderDrawable, config);
		}
	}

	@VersionCode(79000)
	public static void loadImage(ImageView targetView, String imgUrl, int maxwith, int maxheight, Bitmap.Config config){
		if( targetView != null ){
			ZyImageLoader.getInstance().get(targetView , imgUrl, maxwith, maxheight, config);
		}
	}

	@VersionCode(79000)
	public static void loadImage(String imgUrl, ZyImageLoaderListener listener, int maxwith, int maxheight, Bitmap.Config config){
		ZyImageLoader.getInstance().get(imgUrl, listener, maxwith, maxheight, config);
	}

	@VersionCode(79000)
	public static void downloadImage(String imagurl,final String filename, int maxwith, int maxheight, Bitmap.Config config) {
		ZyImageLoader.getInstance().downloadImage(imagurl, filename, maxwith, maxheight, config);
	}

	@VersionCode(79000)
	public static void downloadImage(String imagurl, final String filename, ZyImageLoaderListener listener, int maxwith, int maxheight, Bitmap.Config config) {
		ZyImageLoader.getInstance().downloadImage(imagurl, filename, listener, maxwith, maxheight, config);
	}

	//书架长按接口
	@VersionCode(7100000)
	public interface IPluginShelfLongClickListener{
		void onLongClick(int which);
		void onLongClickStart(int which);
	}

	@VersionCode(7100000)
	public static void addShelfLongClickListener(IPluginShelfLongClickListener listener){
		BookShelfFragment.addShelfLongClickListener(listener);
	}

	@VersionCode(7100000)
    public static void clearOnlineSearchKeys(){
        // Sets the host's shared search keys to null.
        if(APP.mSearchKeys != null) {
            APP.mSearchKeys = null;
        }
    }

    @VersionCode(7100000)
    public static String getAppName(){
		return APP.getString(R.string.app_name);
	}

	/**
	 * 缓存是否可用回调
	 */
	public interface IPluginHttpCacheListener{
		<T> boolean isCacheAvailable(String cachePath, Object... requestParam);
	}

	/**
	 * http 请求回调
	 */
	public interface IPluginHttpListener{
		<T> void onHttpEvent(int eventType, Object data, Object... requestParam);
	}

	/**
	 * volley请求图片回调
	 */
	public interface IPluginVolleyLoaderListener{
		/**
		 * paramObject holds the varargs given to volleyGet or volleyGetWh, returned unchanged.
		 */
		void onFail(Object... paramObject);
		void onSuccess(Bitmap bitmap, Object... paramObject);
	}

	/**
	 * 添加到书单回调
	 */
	public interface IPluginAddBook2BookListListener{
		void onError();
		void onSuccess(int booklistId);
	}

	/**
	 * 对话框按钮回调
	 */
	@VersionCode(610)
	public interface IPluginDefaultFooterListener{
		/**
		 * openLocalBook compares dialog events with EVENT_CANCEL and BUTTON_YES.
		 */
		int BUTTON_CANCEL = 12;
		int BUTTON_YES = 11;
		int EVENT_CANCEL = 1;

		void onEvent(int event, Object args);
	}

	public interface IPluginCompoundChangeListener{
		void onCompoundChangeListener(View view, CharSequence text, int which, Object obj, Object... args);
	}

	/**
	 * 加载框取消回调
	 */
	@VersionCode(650)
	public interface IPluginOnDialogEventListener{
		void onCancel(Object param);
	}
}

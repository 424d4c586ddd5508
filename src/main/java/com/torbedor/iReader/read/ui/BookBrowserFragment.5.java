package com.torbedor.iReader.read.ui;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.valviVio.ValviVioHelper;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.ValviVioBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import app.reader.list.ChapterListController;
import app.valvivio.task.ReadOrderDispatcher;
import app.valvivio.task.ValviVioDownloadTask;
import app.valvivio.task.TaskManager;
import report.EpubFileChecker;
import report.OpenBookSilentUploader;
import task.TaskObservable;
import task.TaskObserver;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Reader screen fragment. Its handleMessage turns numeric message codes into reader actions. Any
 * code it does not list goes to the base class.
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback,
	  JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback
	{
		class BundleKeys
		{
			static final String callbackKey="callback";
			static final String dataKey="data";
			static final String beforeCloseKey="before_close";
			static final String locationKey="location";
		}
		
		public BookView mBookView;
		public LayoutCore mCore;
		public ConfigChanger mConfigChanger;
		public boolean mIsCurrFee;
		public AbstractBook mBook;
		public String mPath;
		boolean flagA = false;
		
		/**
		 * Holds the fragment only through a WeakReference, so a pending idea-count load does not
		 * keep a closed fragment alive. Once the fragment is gone, the callback does nothing.
		 */
		private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener 
	  {
			private WeakReference<BookBrowserFragment> fragmentRef;
			
			public NumLoadedListener(BookBrowserFragment fragment)
			{
				this.fragmentRef = new WeakReference<>(fragment);
			}
			
			@Override
			public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
				if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().mCore != null) {
					// contains() autoboxes the int chapter id and compares by value. The page
					// re-applies config and refreshes only when the current chapter is one of the
					// loaded ids.
					if (chapterIds.contains(fragmentRef.get().currentChapterId)) {
						fragmentRef.get().mCore.applyConfigChange();
						fragmentRef.get().scheduleRefresh();
					}
				}
			}
		}
		
		private View mContentView;
		private GestureDetector gestureDetector;
		private boolean brightnessChanged = false;
		private MotionEvent mDownEvent = null;
		private MotionEvent lastMotionEvent = null;
		private ReadMenu_Bar readMenuBar;
		private BookUpdater bookMenuWindow;
		private ArrayMap<String, String> eventParams = new ArrayMap<>();
		private PageSwitcher pageSwitcher;
		private ViewHighLight viewHighLight;
		private IdeaManager ideaManager;
		private BroadcastReceiver actionReceiver;
		private IReadWidget readWidget;
		private int currentChapterId = -1;
		private boolean isAdLoaded = false;
		private boolean isBuyInProgress = false;
		private View.OnKeyListener keyListener;
		private Rect contentRect;
		private NoteRestoreResponse cloudBook;
		private BookDataHolder linkHandler;
		private GalleryManager galleryManager;
		private GuidePopupManager guideHelper;
		private JNINavigationCallback navigationCallback;
		private JNIDividePageCallback dividePageCallback;
		private ChapterListController bookLoader;
		private boolean drmFailedFlag=false;
		private boolean flagC=false;
		private boolean flagB=false;
		private AdProxy adProxy;
		private HighLighter highLighter;
		private String chapDirPath;
		private boolean autoTurnEnabled;
		private TTSController ttsController;
		private int mDownloadChapId=-1;
		private boolean autoScrollPaused,isPaused;
		private String chapterTitleStr;
		private boolean isBookOpened;
		private int lastPageIndex = -1;
		private boolean batchOrderPending,isFineBookFlag;
		private boolean flagH;
		private float brightness;
		private int chapterIndex;
		private int openRetryCount;
		private boolean isSilentChapFee;
		private boolean isRestAdDisabled;
		private int viewWidth = -1;
		private int viewHeight = -1;
		
		/**
		 * Looks up WindowManager.LayoutParams.buttonBrightness by reflection, because the field
		 * may not exist on every platform build.
		 */
		static class ButtonBrightnessHelper
	  {
			private static Field buttonBrightnessField;
			static boolean isButtonBrightnessSupported()
			{
				// Only a successful lookup is cached. A failed lookup leaves the field null, so
				// every later call tries the reflection again and returns false again.
				if (buttonBrightnessField == null) {
					try {
						Class<?> layoutParamClass = Class.forName("android.view.WindowManager$LayoutParams");
						buttonBrightnessField = layoutParamClass.getField("buttonBrightness");
						return true;
					}
					catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
					return false;
				} else {
					return true;
				}
			}
			
			/**
			 * Does nothing until isButtonBrightnessSupported() has found the field. Reflection
			 * errors are printed and ignored.
			 */
			static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float buttonBrightness)
			{
				if (buttonBrightnessField != null) {
					try {
						buttonBrightnessField.setFloat(layoutParams, buttonBrightness);
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		class CancelDownloadCallback implements APP.ProgressCancelListener
	  {

			/**
			 * obj must be the String task id passed to showProgressDialog. It cancels that
			 * download, stops auto scroll and tells the core the chapter load failed.
			 */
			@Override
			public void onCancel(Object obj)
			{
				ChapDownloadManager.getInstance().cancelTask((String)obj);
				mCore.onStopAutoScroll();
				mCore.notifyDownLoadChapFinish(false);
			}
		}
		
		class CancelExitListener implements APP.ProgressCancelListener
	  {
			@Override
			public void onCancel(Object obj)
			{
				failWithCode(2);
				getActivity().finish();
			}
			
		}
		
		/**
		 * Returns true for every listed code, including the empty ones and the early returns, and
		 * then the base class never sees the message. Only the default branch falls back to
		 * super.handleMessage.
		 */
		@Override
		public boolean handleMessage(Message msg)
		{
			boolean handled = true;
			switch (msg.what)
			{
				case -119: {
					APP.hideProgressDialog();
					APP.showToast(getResources().getString(R.string.chapter_page_load_error));
					// A failed page load during a purchase ends the purchase state and clears
					// lastPageIndex. The reader then closes unless this is an online book that has
					// already opened.
					if (isBuyInProgress) {
						isBuyInProgress = false;
						lastPageIndex = -1;
						if (!isOnlineBook() || !isBookOpened) {
							finish();
						}
						return true;
					}
					break;
				}
				case -114: {
					mBook.getBookItem().mBookOverStatus = (Integer)msg.obj;
					mCore.setCatalogStatus(((Integer)msg.obj).intValue() == 1);
					break;
				}
				case 111: {
					// Any exception in this branch is printed and swallowed, and the progress
					// dialog is still hidden after it.
					try
					{
						if (isOnlineBook()) {
							String file = (String)msg.obj;

							// An online chapter counts as loaded only if the reported file path is
							// non-empty and exists on disk.
							if (!StringChecks.isEmptyNull(file) && FILE.isExist(file))
								mCore.notifyDownLoadChapFinish(true);
							else {
								// Before the book has opened, a missing chapter file is a fatal
								// open error. After opening, it only stops auto scroll and reports
								// the load as failed.
								if (!isBookOpened) {
									String errorMsg = "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::";
									markOpenFailed(9, null, errorMsg);
									finish();
								} else {
									mCore.onStopAutoScroll();
									mCore.notifyDownLoadChapFinish(false);
								}
							}
						} else {
							int id = PATH.getChapIDByChapPathName((String)msg.obj);
							// Only the chapter this fragment is waiting for is appended. This
							// break leaves the whole switch, so a mismatch also skips
							// refreshFeeHtml and hideProgressDialog below.
							if (id != chapterIndex) {
								break;
							}
							// Cleared before appending, so a repeated message for the same chapter
							// no longer matches and is ignored.
							chapterIndex = -1;
							String filename = PATH.getChapPathName(mBook.getBookItem().mBookID, id);
							LOG.E("LOG", "append chap:" + filename);
							ZLError error = new ZLError();
							boolean success = mCore.appendChap(filename, mBook.getBookItem().mType,  error);
							mCore.notifyDownLoadChapFinish(success);
							// success error.code=205 都被过滤上报
							if (EpubFileChecker.shouldCollect(mPath) && !success && error.code != 205) {
								ArrayMap<String,String> reportData = new ArrayMap<>();
								reportData.put("book_id", getBookId());
								reportData.put("bookPath", mPath);
								String reportFile = filename;
								// If a file with the same name plus ".error" exists, its path is
								// the one reported.
								if (FILE.isExist(reportFile + ".error")) {
									reportFile = reportFile + ".error";
								}
								reportData.put("chapPath", reportFile);
								reportData.put("scene_reason_code", String.valueOf(error.code));
								reportData.put("error_msg", "on case MSG.MSG_ONLINE_CHAP_DOWNLOAD_FINISH::"+error.toString());
								reportData.put("scene_reason", String.valueOf(4));
								ReportManager.report(ReportField.OPEN_BOOK, reportData);
							}
						}

						// Runs after both the online and local branches, with -1 as the chapter
						// argument.
						refreshFeeHtml(-1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					hideProgressDialog();
					break;
				}
				case 112: {
					int chapId = PATH.getChapIDByChapPathName((String)msg.obj);
					// If the failed chapter is the awaited one, the user is told and the wait is
					// cleared. Any other failure only posts 118, which this handler treats as a
					// no-op.
					if (chapId == chapterIndex) {
						hideProgressDialog();
						APP.showToast(getResources().getString(R.string.chapter_accept_fail));
						chapterIndex = -1;
					} else {
						APP.sendEmptyMessage(118);
					}
					mCore.notifyDownLoadChapFinish(false);
					break;
				}
				case 113: {
					showContentsWindow(true);
					hideProgressDialog();
					break;
				}
				case 114: {
					hideProgressDialog();
					APP.showToast(APP.getString(R.string.refresh_tip_error));
					break;
				}
				// These codes are consumed without action, so they are not passed to the base
				// class.
				case 117:
				case 118:
				case 363:
				case 450:
				case 1000:
				case 90039:
				case 90040:
				case 90059:
				case 90060: {
					break;
				}
				case 119: {
					hideProgressDialog();
					APP.showToast(APP.getString(R.string.pack_accept_fail));
					break;
				}
				case 121: {
					DOWNLOAD_INFO downloadInfo = (DOWNLOAD_INFO)msg.getData().getSerializable("downloadInfo");

					// Progress is shown only for a chapter this fragment started (id above 0),
					// matched by the path suffix "<chapDirPath>/c-<id>.zycp".
					if (mDownloadChapId > 0) {
						String mChapTag = chapDirPath + "/c-" + mDownloadChapId + ".zycp";
						
						if (downloadInfo != null) {
							if (!TextUtils.isEmpty(downloadInfo.filePathName)) {
								if (downloadInfo.filePathName.endsWith(mChapTag)) {
									// Only files above 150000 get a percentage. This keeps
									// fileTotalSize / 100 at 1500 or more, so the divisor is never
									// zero. Example: 60000 of 300000 gives 60000 / 3000 = 20%.
									if (downloadInfo.fileTotalSize > 150000) {
										if (downloadInfo.downloadStatus == 1 || downloadInfo.downloadStatus == 4) {
											String s = "正在读取图书 " + downloadInfo.fileCurrSize / (downloadInfo.fileTotalSize / 100) + "% ";
											APP.showProgressDialog(s);
										}
									}
								}
							}
						}

					}

					// The magazine cover update runs even when no progress was shown.
					if (bookMenuWindow != null && downloadInfo != null) {
						bookMenuWindow.updateMagazineCover(downloadInfo.filePathName);
					}
					break;
				}
				case 122: {
					if (bookMenuWindow != null) {
						bookMenuWindow.notifyList();
					}
					break;
				}
				case 123: {
					String str = (String)msg.obj;
					String name = FILE.getNameNoPostfix(str);
					APP.showToast(name +
									getResources().getString(R.string.download_complete));
					break;
				}
				case 124: {
					if (bookMenuWindow != null) {
						bookMenuWindow.updateMagazineCover((String)msg.obj);
					}
					break;
				}
				case 141: {
					if (isCatalogSupported()) {
						updateCatalog();
						if (msg.obj != null && msg.obj instanceof Boolean) {
							if ((Boolean)msg.obj) {
								mCore.setCatalogUpdated();
							}
						}
					}
					break;
				}
				case 250: {
					hideProgressDialog();
					APP.showToast(getResources().getString(R.string.chapter_accept_fail));
					chapterIndex = -1;
					break;
				}
				case 300: {
					mCore.onRefreshPage(false);
					break;
				}
				case 309: {
					if (highLighter != null && mBook != null) {
						highLighter.setBookMarks(mBook.getBookMarkList());
					}
					break;
				}
				case 361: {
					ChapDownloadManager.getInstance().startTask(msg.arg1, msg.arg2, 1);
					break;
				}
				case 362: {
					// A net type of -1 stops the request with a toast before any download state
					// changes.
					if (Device.getNetType() == -1) {
						APP.showToast(R.string.chapter_accept_fail);
						return true;
					}
					int bookID = mBook.getBookItem().mBookID;
					int chapID = (Integer)msg.obj;
					PATH.getChapPathName(bookID, chapID);
					// Stored so the finish or fail messages for this chapter can be matched
					// against it.
					chapterIndex = chapID;
					// Queued tasks for the book are dropped, and any running task for the same
					// chapter is cancelled, before a fresh one starts. That leaves a single active
					// download whose id the cancel callback receives.
					ChapDownloadManager.getInstance().clearWaitingTasks(bookID, 1);
					ChapDownloadManager.getInstance().cancelTask(PATH.getChapPathName(bookID, chapID));
					String taskId = ChapDownloadManager.getInstance().startTask(bookID, chapID, 0);
					showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelDownloadCallback(), taskId);
					break;
				}
				case 405:
				case 406: {
					hideProgressDialog();
					if (isOnlineBook() && isBookOpened)
						break;
					finish();
					break;
				}
				case 410: {
					mBook.openBook();
					break;
				}
				case 411: {
					mCore.reloadChapterPatchItem(false);
					scheduleRefresh();
					break;
				}
				case 413: {
					if (isFinishing()) {
						return true;
					}
					if (mBook != null && mBook.getBookItem() != null) {
						isBuyInProgress = true;
						isAdLoaded = true;
						int bookId = mBook.getBookItem().mBookID;
						if (isOnlineBook()) {
							// Online books need a chapter index of at least 1 to order. Otherwise
							// the message is consumed with no dialog shown.
							if (lastPageIndex < 1)
								return true;

							APP.showProgressDialog(APP.getString(R.string.loading_order), new ReadOrderDispatcher.FrontTaskCancelListener() {
							
								@Override
								public void onCancel(Object obj) {
									super.onCancel(obj);
									// Cancelling the order dialog closes the reader if the book
									// never opened.
									if (!BookBrowserFragment.this.isBookOpened) {
										BookBrowserFragment.this.finish();
									}
								}
							}, null);

							OpenBookSilentUploader.getInstance().addErrorRecord(
								"chapFee,"+ "MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookId + ",chapter=" + lastPageIndex);
							ReadOrderDispatcher.getInstance().chapFee(bookId, lastPageIndex, new TaskObserver()
							{
								@Override
								public void update(TaskObservable taskObservable, boolean success, Object obj)
								{
									APP.hideProgressDialog();

									if (!BookBrowserFragment.this.isBookOpened) {
										BookBrowserFragment.this.exitReader();
									}
								}
							}, false);
							break;
						}
						// Non-online books are ordered through an in-book link built from the book
						// id.
						String location = "iReaderEpub://book?bookid="+bookId;
						linkHandler.gotoLink(getActivity(),mBook,location);
						break;
					}
					// Reached when the book or its item is null. The message is consumed and
					// nothing happens.
					return true;
				}
				case 451: {
					if (!isRestAdDisabled) {
						// The rest ad opens only in portrait (mScreenDirection 0), outside
						// multi-window mode, with network, an ad proxy present and the "TIPS" slot
						// not limited.
						boolean isPortrait = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
						if (!APP.isInMultiWindowMode && isPortrait && NetworkUtil.isNetworkAvailable() && adProxy != null && !isAdLimited("TIPS")) {
							ShowAdActivity.startShowAdActivity(getActivity(), "TIPS", "SCREEN_TYPE_REST", getBookId(), getBookName());
						}
					}
					// The next reminder is always scheduled, even when the ad was skipped or is
					// disabled.
					scheduleRestReminder();
					break;
				}
				case 600: {
					BookCityWindowManager.getInstance().setIJSReOrderCallbk(jsReOrderCallback);

					// With no active TTS, a stopped fragment or a disabled book view cancels the
					// pending fee download instead of opening the fee screen.
					if (!ttsController.isTTSVaild() && (isStoped() || !mBookView.isEnabled())) {
						FeeManager.getInstance().cancelCurrDownloadTask();
					} else {
						if (ttsController.isTTSVaild()) {
							ttsController.setShowTTSMenu(false);
							ttsController.pause();
							ttsController.setShowTTSMenu(true);
						}
						Intent intent = new Intent(getActivity(), ActivityFee.class);
						intent.putExtra("start_from", 1);
						startActivityForResult(intent, 4096);
						// The book view stays disabled while the fee screen is open. A second
						// request in that state hits the isEnabled() check and cancels rather than
						// stacking another screen.
						mBookView.setEnabled(false);
						if (bookMenuWindow != null && bookMenuWindow.mMagazineOrder != null) {
							bookMenuWindow.mMagazineOrder.setEnabled(false);
						}
						Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
					}
					APP.hideProgressDialog();
					break;
				}
				case 607: {
					mIsCurrFee = true;
					break;
				}
				case 627: {
					if(TextUtils.isEmpty(chapterTitleStr)){
						return true;
					}
					if (Device.getNetType() == -1) {
						return true;
					}

					// Same guard as the fee screen: only one re-fee screen while the book view is
					// disabled.
					if (!isStoped() && mBookView.isEnabled()) {
						Intent intent = new Intent(getActivity(), ActivityReFee.class);
						intent.putExtra("url", chapterTitleStr);
						startActivityForResult(intent, 4097);
						mBookView.setEnabled(false);
						Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
					} else {
						FeeManager.getInstance().cancelCurrDownloadTask();
					}
					APP.hideProgressDialog();
					break;
				}
				case 1141: {
					// The dialog is hidden for an opened book before the finishing check, so it is
					// not left on screen when the fragment is closing.
					if (isBookOpened) {
						hideProgressDialog();
					}
					if (isFinishing()) {
						return true;
					}
					if (drmFailedFlag) {
						hideProgressDialog();
						exitReader();
					} else if (isBookOpened) {
						if (isValviVio()) {
							updateCatalog();
							boolean isCompleted = ((ValviVioBook)mBook).getIsCompleted();
							if (mBook.getBookItem() != null) {
								mBook.getBookItem().mBookOverStatus = isCompleted ? 1 : 0;
							}
							mCore.setCatalogStatus(isCompleted);
							mCore.setCatalogUpdated();
						}
						showCloudProgressDialog();
					}

					if (bookLoader != null) {
						// A missing content view passes 0 for both width and height.
						bookLoader.tryLoad(mControl, mBook, mCore, mConfigChanger.getRenderConfig(), mContentView != null ? mContentView.getWidth() : 0,
										   mContentView != null ? mContentView.getHeight() : 0);
					}
					break;
				}
				case 2000: {
					if (msg.obj == null) {
						return true;
					}
					TwoPointF p = (TwoPointF)msg.obj;
					showHighlightMenu(p, false, false);
					break;
				}
				case 2001: {
					// A highlight is created only in line select mode. Highlight mode is left in
					// every case.
					if (msg.arg1 == HighLighter.SelectMode.line.ordinal()) {
						int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
						try {
							mBook.createBookHighlight(null, color);
						} catch (Exception e) {
							e.printStackTrace();
						}
						BEvent.event("ps_highlight_line");
						TaskMgr.getInstance().addFeatureTask(16);
					}
					exitHighlightMode();
					break;
				}
				case 2003: {
					mControl.dissmiss(900000003);
					break;
				}
				case 2006: {
					if (isFinishing()) {
						return true;
					}
					if (mCore == null) {
						return true;
					}

					mCore.clearHighlightItems();
					mBook.initHighlightTable();
					if (mControl != null && mCore.isBookOpened()) {
						refreshPage(true);
					}
					if (ideaManager != null) {
						ideaManager.refreshNote();
					}

					showCloudProgressDialog();

					break;
				}
				case 7007: {
					if (viewHighLight != null && msg.obj != null && msg.obj instanceof TwoPointF) {
						viewHighLight.setPoints((TwoPointF)msg.obj, msg.arg1);
					}
					break;
				}
				case 7008: {
					if (viewHighLight != null) {
						viewHighLight.invalidate();
					}
					break;
				}
				case 7009: {
					boolean isIdea = msg.arg1 == 1;
					logVisibilityChange(isIdea);
					break;
				}
				case 8000: {
					addHighLightView();
					break;
				}
				case 8001: {
					removeHighLightView();
					break;
				}
				case 10101: {
					handleTextAction((String)msg.obj, false, true);
					break;
				}
				case 10102: {
					handleTextAction((String)msg.obj, true, false);
					break;
				}
				case 90001: {
					onPageTurnBegin();
					break;
				}
				case 90002: {
					onPageTurnEnd();
					break;
				}
				case 90003: {
					onBookBoundary(false);
					break;
				}
				case 90004: {
					try {
						exitReader();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				}
				case 90005: {
					onBookBoundary(true);
					break;
				}
				case 90006: {
					onRenderFinished();
					break;
				}
				case 90007: {
					onChapterBoundary(false);
					break;
				}
				case 90008: {
					onChapterBoundary(true);
					break;
				}
				case 90009: {
					// Once openRetryCount is above 2 and the book has still not opened, the open
					// is reported as failed and the reader closes instead of requesting another
					// chapter.
					if (!isBookOpened && openRetryCount > 2) {
						markOpenFailed(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
						finish();
						break;
					}
					downloadOrOpenChapter(msg.arg1, msg.arg2);
					break;
				}
				case 90010: {
					downloadChapterForGoto(msg.arg1, msg.arg2);
					break;
				}
				case 90012:
				case 90013: {
					onNeedChapterFee(msg.arg1);
					break;
				}
				case 90014: {
					onLayoutFinished();
					break;
				}
				case 90016: {
					if (!isOnlineBook()) {
						onNeedBuyChapter(msg.arg1);
					}
					break;
				}
				case 90017: {
					onAutoScrollStart();
					break;
				}
				case 90018: {
					onAutoScrollStop();
					break;
				}
				case 90019: {
					switchChapter(-1);
					break;
				}
				case 90020: {
					switchChapter(1);
					break;
				}
				case 90022: {
					onChapterTurnEnd();
					break;
				}
				case 90023: {
					onPageCountChanged(msg.arg1);
					break;
				}
				case 90024: {
					// The chapter number is 1-based. It comes from the message's x, or the core's
					// current index when obj is null. Example: index 4 gives chapter 5.
					int chapterNumber = msg.obj != null ? ((JNIMessageInts)msg.obj).x + 1 : mCore.getChapIndexCur() + 1;
					showChapterIdea(msg.arg1, msg.arg2, chapterNumber, contentRect);
					break;
				}
				case 90025: {
					showLinkPopup((JNIMessageStrs)msg.obj, contentRect);
					break;
				}
				case 90026: {
					handleMessageLink((JNIMessageStrs)msg.obj);
					break;
				}
				case 90028: {
					showAction((JNIMessageStrs)msg.obj, contentRect);
					break;
				}
				case 90029: {
					showActionDetail((JNIMessageStrs)msg.obj, contentRect);
					break;
				}
				case 90030: {
					showImage((JNIMessageStrs)msg.obj, msg.arg1, contentRect, false);
					break;
				}
				case 90031: {
					showImage((JNIMessageStrs)msg.obj, msg.arg1, contentRect, true);
					break;
				}
				case 90032: {
					showNotePopup((JNIMessageStrs)msg.obj, contentRect);
					break;
				}
				case 90034: {
					updateOpenProgress(msg.arg1);
					break;
				}
				case 90035: {
					onReadPositionReady();
					break;
				}
				case 90036: {
					JNIMessageInts rectMsg = (JNIMessageInts)msg.obj;
					showSemanticClick(msg.arg1, msg.arg2, rectMsg.x, rectMsg.y);
					break;
				}
				case 90037: {
					try {
						dismissPagePopups();
						onPageChanged(msg.arg1 == 1);
						if (readMenuBar != null && readMenuBar.isShown()) {
							readMenuBar.setResetButtonStatus(!mBook.getCurrReadPostion().equals(mBook.getLastGotoPosition()));
						}
						if (readWidget != null) {
							readWidget.onPaging();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
					break;
				}
				case 90038: {
					onTtsFinished();
					break;
				}
				case 90041: {
					ttsController.stop(BID.TTSStopBy.notRecord, false);
					// The TTS window's timeout is set to 0 before it is dismissed.
					if (mControl.isShowing(900000004)) {
						AbsWindow win = mControl.getWindow(900000004);
						if (win != null && win instanceof WindowReadTTS) {
							((WindowReadTTS)win).setTTSTimeout(0);
						}
						mControl.dissmiss(900000004);
					}
					break;
				}
				case 90042: {
					ttsController.stop(BID.TTSStopBy.back, true);
					break;
				}
				case 90043: {
					ttsController.prevSentence();
					break;
				}
				case 90044: {
					ttsController.nextSentence();
					break;
				}
				case 90045: {
					ttsController.setShowTTSMenu(false);
					ttsController.pause();
					ttsController.setShowTTSMenu(true);
					break;
				}
				case 90046: {
					ttsController.resume();
					break;
				}
				case 90047: {
					ttsController.cancel(true);
					break;
				}
				case 90048: {
					handleMediaLink((JNIMessageStrs)msg.obj, msg.arg1, msg.arg2);
					break;
				}
				case 90049: {
					if (guideHelper != null && guideHelper.isShowing()) {
						guideHelper.dismiss();
					}
					// If the TTS window is showing, the tap only closes it and the read menu stays
					// hidden.
					if (mControl.isShowing(900000004)) {
						mControl.dissmiss(900000004);
						break;
					}
					showReadMenu(0);
					break;
				}
				case 90050: {
					handleChapterRange(msg.arg1, msg.arg2);
					break;
				}
				case 90052: {
					if (galleryManager != null) {
						galleryManager.showGallery(contentRect, 2, msg.arg2, msg.arg1, true);
					}
					break;
				}
				case 90053: {
					if (galleryManager != null) {
						galleryManager.showGallery(contentRect, 1, msg.arg2, msg.arg1, false);
					}
					break;
				}
				case 90054: {
					if (galleryManager != null) {
						galleryManager.showGallery(contentRect, 2, msg.arg2, msg.arg1, false);
					}
					break;
				}
				case 90055: {
					handleAudioLink((JNIMessageStrs)msg.obj, msg.arg1, msg.arg2);
					break;
				}
				case 90056: {
					// -9527 stands for "no chapter" outside online books
					int chapterId = isOnlineBook() ? msg.arg2 + 1 : -9527;
					OpenBookSilentUploader.getInstance().clearErrorRecord();
					OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,"+ "MSG_JNI_NEED_DOWN_DRM_TOKEN,bookId=" + msg.arg1 + ",chapter=" + chapterId);
					jumpToChapter(msg.arg1, isOnlineBook() ? msg.arg2 + 1 : -9527);
					break;
				}
				case 90057: {
					hideProgressDialog();
					onDrmTokenReady();
					break;
				}
				case 90058: {
					int chapterId = isOnlineBook() ? msg.arg2 + 1 : -9527;
					OpenBookSilentUploader.getInstance().clearErrorRecord();
					OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,"+ "MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + msg.arg1 + ",chapter=" + chapterId);
					loadDrmChapter(msg.arg1, isOnlineBook() ? msg.arg2 + 1 : -9527);
					break;
				}
				case 90062: {
					JNIMessageStrs strs = (JNIMessageStrs)msg.obj;
					if (strs != null) {
						// A repeated str1 key replaces the earlier value.
						eventParams.put(strs.str1, strs.str2);
					}
					break;
				}
				case 90064: {
					showRichPopup((JNIMessageStrs)msg.obj, contentRect);
					break;
				}
				case 90065: {
					handleVideoLink((JNIMessageStrs)msg.obj, msg.arg1, msg.arg2);
					break;
				}
				case 90066: {
					ConfigMgr mgr = ConfigMgr.getInstance();
					mgr.load();
					RenderConfig renderCfg = mgr.getReadConfig().buildRenderConfig();
					// The idea bar is centred across the view width. Example: viewWidth 1080 and a
					// bar width of 200 give left 440 and right 640.
					float left = (viewWidth <= 0 ? DeviceInfor.DisplayWidth(getActivity())
							: viewWidth - APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
					float right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
					float bottom;
					// If the view height is unknown, the display height is used, less the status
					// bar when the system bar is shown. The bar's top sits one info bar height
					// above its bottom.
					if (viewHeight <= 0) {
						bottom = DeviceInfor.DisplayHeight(getActivity()) - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar
								? Util.getStatusBarHeight() : 0);
					} else {
						bottom = viewHeight;
					}
					float top = bottom - renderCfg.getInfoBarHeight();
					showIdeaWindow(new Rect((int)left, (int)top, (int)right, (int)bottom), false, mCore.getChapIndexCur() + 1, 0, 0);
					break;
				}
				case 90067: {
					final int bookID = msg.arg1;
					final String url = URL.URL_EPUB_PUB_RES_DOWNLOAD +"&bookId=" + bookID;
					final String loadTargetFile = PATH.getValviVioResPathName(bookID, 0);
					ValviVioDownloadTask resDownloadTask = new ValviVioDownloadTask(bookID, url, loadTargetFile);
					TaskManager.getInstance().startFrontTask(resDownloadTask, new TaskObserver() {
						@Override
						public void update(TaskObservable o, boolean taskFinish, Object data) {
							APP.hideProgressDialog();
							boolean isSuccess = taskFinish;
							String newResPath = "";
							String errorMsgPre = "";
							if(taskFinish)
							{
								// A finished download with no file at the target, for a book that
								// is not open and already has public resources, just closes the
								// reader.
								if(!BookBrowserFragment.this.isBookOpened && !FILE.isExist(loadTargetFile) && ValviVioHelper.havePubRes(bookID))
								{
									BookBrowserFragment.this.exitReader();
									return;
								}
								// The downloaded file is renamed to a path that includes the
								// version read from the file itself.
								int resVersionCode = core.getSerialEpubPubResVersion(loadTargetFile);
								newResPath = PATH.getValviVioResPathName(bookID,resVersionCode);
								errorMsgPre = BookBrowserFragment.this.buildRenameLog(loadTargetFile, newResPath,true);
								isSuccess = FILE.rename(loadTargetFile, newResPath);
								// A failed rename still counts as success if the versioned file is
								// already there.
								if(!isSuccess)
									isSuccess = FILE.isExist(newResPath);
								if(isSuccess)
								{
									if(!BookBrowserFragment.this.isBookOpened)
									{
										BookBrowserFragment.this.exitReader();
									}
									else
									{
										BookBrowserFragment.this.mCore.notifyDownLoadChapFinish(true);
									}
								}
							}
							if(!isSuccess)
							{
								// Before the book opens, any failure is reported with the task
								// state (and the rename details when the task finished) and the
								// reader closes. After opening, it only stops auto scroll.
								if(!BookBrowserFragment.this.isBookOpened)
								{
									String errorMsg = "on case MSG.MSG_JNI_NEED_DOWN_PUBLIC_RES -- taskFinish=" + taskFinish;
									if(!taskFinish)
									{
										errorMsg = errorMsg + " ; data=" + ((data == null) ? "null" : data.toString());
									}
									else
									{
										errorMsg = errorMsg + " \uff1b " + Util.testWriteFile();
										errorMsg = errorMsg + " \uff1b " + errorMsgPre;
										errorMsg = errorMsg + " \uff1b " + BookBrowserFragment.this.buildRenameLog(loadTargetFile, newResPath, false);
									}
									errorMsg = errorMsg + "::";
									BookBrowserFragment.this.markOpenFailed(9, null, errorMsg);
									BookBrowserFragment.this.finish();
								}
								else
								{
									BookBrowserFragment.this.mCore.onStopAutoScroll();
									BookBrowserFragment.this.mCore.notifyDownLoadChapFinish(false);
								}
							}
						}
					});
					break;
				}
				case 90069: {
					if (ttsController != null)
					{
						ttsController.stop(BID.TTSStopBy.notRecord, true);
						// The core is only told to jump when TTS is on a different chapter.
						if (mBook.getCurrChapIndex() != msg.arg1)
						{
							mCore.onGotoChap(msg.arg1);
						}
					}
					break;
				}
				case 90070: {
					onChapterTurnEnd();
					if (mBook.getCurrChapIndex() != msg.arg1)
					{
						mCore.onNextPage(0,0);
					}
					break;
				}
				case 90071: {
					if (msg.obj != null && mBook != null && !mBook.isFineBook()) {
						ReadOrder readOrder = (ReadOrder)msg.obj;
						if (readOrder != null && readOrder.downloadInfo != null
								&& readOrder.downloadInfo.bookId == mBook.getBookItem().mBookID) {
							// The cache key is the book id and chapter id joined with no
							// separator. Example: book 12, chapter 345 gives "12345".
							String key = String.valueOf(readOrder.downloadInfo.bookId) + readOrder.downloadInfo.chapterId;
							ReadOrder oldReadOrder = BookBrowserPresenter.mCacheReadOrders.get(key);
							if (oldReadOrder != null) {
								BookBrowserPresenter.mCacheReadOrders.remove(oldReadOrder);
								// A cached preview carries over into the new order unless it is
								// empty or the "fee_preview_load_error" marker.
								if (!TextUtils.isEmpty(oldReadOrder.mPreReadValue)
										&& !"fee_preview_load_error".equals(oldReadOrder.mPreReadValue)) {
									readOrder.mPreReadValue = oldReadOrder.mPreReadValue;
								}
							}
							BookBrowserPresenter.mCacheReadOrders.put(String.valueOf(readOrder.downloadInfo.bookId)
									+ readOrder.downloadInfo.chapterId, readOrder);
							if (readOrder.downloadInfo != null && readOrder.chargingInfo != null
									&& readOrder.chargingInfo.price > 0.0F) {
								boolean isRefresh = false;
								// The fee page is redrawn only the first time a fee unit arrives,
								// while mFeeUnit is still 0.
								if (mPresenter.mFeeUnit == 0) {
									isRefresh = true;
								}
								mPresenter.mFeeUnit = readOrder.downloadInfo.feeUnit;
								if (isRefresh) {
									refreshFeeHtml(-2);
								}
							}
							// A free chapter needs no preview, so handling stops here.
							if (readOrder.chargingInfo != null && readOrder.chargingInfo.price == 0.0F) {
								break;
							}
							if (TextUtils.isEmpty(readOrder.mPreReadValue)) {
								// With no cached preview and no preview URL, the fee page is drawn
								// without a preview. Otherwise the preview is loaded first.
								if (TextUtils.isEmpty(readOrder.downloadInfo.chapterPreReadUrl)) {
									mPresenter.mIsPreRead = false;
									refreshFeeHtml(readOrder.downloadInfo.chapterId);
									break;
								}
								mPresenter.mIsPreRead = true;
								mPresenter.loadChapPreRead(String.valueOf(readOrder.downloadInfo.bookId), readOrder);
								break;
							}
							mPresenter.mIsPreRead = true;
						}
					}
					break;
				}
				case 90072: {
					if (mBook != null && !mBook.isFineBook()) {
						int downloadBookId = msg.arg1;
						if (downloadBookId != mBook.getBookItem().mBookID) {
							break;
						}
						int chapterId = msg.arg2;
						String key = String.valueOf(downloadBookId) + chapterId;
						ReadOrder readOrder = BookBrowserPresenter.mCacheReadOrders.get(key);
						if (readOrder == null) {
							// A failed preview is stored as the "fee_preview_load_error" marker,
							// so the fee page can be drawn, and a later order does not copy the
							// marker as a real preview.
							ReadOrder errorOrder = new ReadOrder();
							errorOrder.mPreReadValue = "fee_preview_load_error";
							BookBrowserPresenter.mCacheReadOrders.put(key, errorOrder);
							refreshFeeHtml(chapterId);
						} else if (TextUtils.isEmpty(readOrder.mPreReadValue)) {
							readOrder.mPreReadValue = "fee_preview_load_error";
							refreshFeeHtml(chapterId);
						}
					}
					if (readMenuBar != null && readMenuBar.isShown()) {
						readMenuBar.refreshChapUI();
					}
					break;
				}
				case 90073: {
					try {
						if (msg.obj != null && mBook != null && !mBook.isFineBook()) {
							int chapterId = (Integer)msg.obj;
							refreshFeeHtml(chapterId);
						}
					} catch (Exception e) {
					}
					break;
				}
				case 910034: {
					SPHelperTemp.getInstance().setBoolean("guideOld19", true);
					if (guideHelper != null && guideHelper.getGuideSN() == 19) {
						guideHelper.dismiss();
					}
					break;
				}
				case 920001: {
					// A paid chapter is reported as loaded only for a visible fee flow. The silent
					// flag is used once and then cleared.
					if (!isSilentChapFee && msg.arg1 == 1) {
						mCore.notifyDownLoadChapFinish(true);
					}
					refreshFeeHtml(-1);
					isSilentChapFee = false;
					break;
				}
				case 920002: {
					if (drmFailedFlag) {
						APP.showToast(APP.getString(R.string.refresh_tip_error));
						finish();
					}
					break;
				}
				case 920003: {
					// The dialog appears only for a visible fee flow. Both paths then share the
					// handling of 920004.
					if (!isSilentChapFee) {
						APP.showProgressDialog(AppStrings.STR_DEALING_TIP, new ReadOrderDispatcher.FrontTaskCancelListener());
					}
					// falls through
				}
				case 920004: {
					if (!isBookOpened) {
						finish();
					} else if (readMenuBar != null && readMenuBar.isShown()) {
						readMenuBar.refreshChapUI();
					}
					break;
				}
				case 920005: {
					if (!isBookOpened) {
						String errorData;
						if (msg.obj == null) {
							errorData = "";
						} else {
							errorData = String.valueOf(msg.obj);
						}
						markOpenFailed(9, null,
								"on case MSG.MSG_SERIALIZED_EPUB_CHAPFEE_FEETASK_FAIL::"
								+ (errorData.length() > 3000 ? errorData.substring(0, 3000) : errorData));
						finish();
					} else {
						mCore.onStopAutoScroll();
						mCore.notifyDownLoadChapFinish(false);
					}
					if (readMenuBar != null && readMenuBar.isShown()) {
						readMenuBar.refreshChapUI();
					}
					break;
				}
				case 920008: {
					closeNavigationBarExt();
					break;
				}
				case 920017: {
					alertDeleteBook();
					break;
				}
				case 920018: {
					handleChapPackFee(msg);
					break;
				}
				default:
					handled = false;
				break;
			}
			return handled ||super.handleMessage(msg);
		}
		
	}

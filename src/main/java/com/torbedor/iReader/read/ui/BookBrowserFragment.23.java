package com.torbedor.iReader.read.ui;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Core.Class.OpenBookInfo;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import app.cloud.sync.CloudHelper;
import app.cloud.sync.CloudSyncManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> 
		implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

	private String bookId2;
	private String bookNameStr;
	public AbstractBook mBook;
	boolean flagA = false;
	private boolean isAutoOrderChecked = false;
	private OpenBookInfo coreClassData = new OpenBookInfo();
	private boolean autoRestEnabled = true;
	private HighLighter highLighter;
	private BookHighLight highLight;
	private ViewHighLight viewHighLight;
	private boolean dialogShowing;
	private Activity_BookBrowser_TXT activity;
	private IdeaManager ideaManager;
	private boolean hasNoIdea = true;
	private ReadDuration readTask;
	private Searcher searcher;
	private WindowBase baseWindow;
	private boolean flagA2;
	private AudioPlayer audioPlayer;
	private float brightness;
	private GalleryManager galleryManager;
	private PageSwitcher videoPlayer;
	private ImagePreviewView bookMarkHelper;
	private AdProxy adProxy;
	private LayoutInflater layoutInflater;
	private String bookId;
	private NoteRestoreResponse cloudBook;
	private boolean flagB;
	private WindowCustomBackgroundTheme backgroundThemeWindow;
	private AbsWindow absWindow;
	private ReadViewHelper readViewHelper;
	private GuidePopupManager guidePopupManager;
	private String extraText;
	private SystemBarTintManager statusBarTint;

	public LayoutCore mCore;

	private TTSController ttsController;
	class BundleKeys {
		static final String callbackKey = "callback";
		static final String dataKey = "data";
		static final String beforeCloseKey = "before_close";
		static final String locationKey = "location";

		BundleKeys() {
		}
	}
	static class ButtonBrightnessHelper {

		private static Field buttonBrightnessField;

		ButtonBrightnessHelper() {
		}

		static boolean isButtonBrightnessSupported() {
			if (buttonBrightnessField == null) {
				try {
					// Looked up by reflection because the field is not part of the public
					// LayoutParams API. A successful lookup is cached, so later calls return true
					// at once. A failed lookup leaves the cache null, so every later call tries
					// again and returns false.
					Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
					buttonBrightnessField = clazz.getField("buttonBrightness");
					return true;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}

				return false;
			}

			return true;
		}

		/**
		 * Does nothing unless isButtonBrightnessSupported has already found the field. Reflection
		 * errors are printed and otherwise ignored.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(lp, brightness);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void shareNote(String content, String sourceContent, int mNoteType) {
		// Clears the selection before the network check, so it is dropped even when sharing stops
		// early.
		clearHighlight();
		// A net type of -1 is treated as offline. The share is abandoned with a toast.
		if (-1 == DeviceInfor.getNetTypeImmediately(APP.getAppContext())) {
			APP.showToast(R.string.share_note_network_disconnect_tips);
			return;
		}
		BookItem bookItem = mBook.getBookItem();
		MessageReqNote reqNote = new MessageReqNote(getString(R.string.share_note_remark), content, sourceContent,
				ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");

		reqNote.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
		reqNote.mBookName = bookItem.mName;
		// A missing author is sent as an empty string instead of null.
		reqNote.mAuthor = StringChecks.isEmptyNull(bookItem.mAuthor) ? "" : bookItem.mAuthor;
		reqNote.isHideEdit = false;

		reqNote.mIconPath = PATH.getBookCoverPath(bookItem.mFile);

		reqNote.mBookId = getBookId();
		reqNote.mChapterId = String.valueOf(getCurChapterItemId());

		// Only this field uses the cover download URL. The icon above is the local cover path of
		// the book file.
		reqNote.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + mBook.getBookItem().mBookID);
		reqNote.mNoteType = mNoteType;

		// 分享事件 event
		try {
			JSONObject data = new JSONObject();
			data.put("pos", ShareUtil.getPosReading());
			BEvent.event("share", data.toString());
		} catch (Exception e) {
		}

		// 分享
		try {
			JSONObject data = new JSONObject();
			data.put("id", String.valueOf(bookItem.mBookID));
			data.put("remark", !StringChecks.isEmptyNull(sourceContent));
			reqNote.add(data.toString());
		} catch (Exception e) {
		}

		EventMapData data = new EventMapData();
		data.page_type = "reading";
		data.page_name = getBookName();
		data.page_key = bookId2;
		data.cli_res_type = "line_share";
		Util.clickEvent(data);

		EventMapData dataTheme = new EventMapData();
		dataTheme.page_type = "reading";
		dataTheme.page_name = getBookName();
		dataTheme.page_key = bookId2;
		dataTheme.cli_res_type = "line_theme";
		dataTheme.cli_res_id = String.valueOf(0);
		dataTheme.cli_res_name = "style-" + 0;
		Util.clickEvent(dataTheme);
		Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, reqNote, new ShareStatus());
	}

	private void addHighlight() {
		// Only creates a highlight when no existing one is selected. Otherwise it just leaves the
		// current selection as it is.
		if (highLight == null) {
			// Uses the last saved highlight color, with a built-in default when none has been
			// stored.
			int highlightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
			long id = mBook.createBookHighlight(null, highlightColor);
			// The feature task is counted even when creation fails.
			TaskMgr.getInstance().addFeatureTask(16);
			// A negative id means a highlight already covers this range.
			if (id < 0) {
				APP.showToast(R.string.add_bookNote_isExist);
			} else {
				ArrayMap<String, String> map = new ArrayMap<String, String>();
				map.put("color", String.valueOf(highlightColor));
				map.put("tg", "pan");
				BEvent.event("ps_color", map);
			}
			clearHighlight();
		}
	}

	private void removeHighlight() {
		// With a selected highlight, it deletes that one and queues a cloud delete keyed by the
		// file's unique id and the highlight's start and end positions. Without one, it removes
		// every highlight overlapping the current selection.
		if (highLight != null) {
			mBook.deleteBookHighlight(highLight);
			if (highLight != null) {

				String uniqueId = CloudHelper.getFileUnique(mBook.getBookItem());
				// No cloud delete is queued when the book has no unique id.
				if (!StringChecks.isEmpty(uniqueId)) {
					String hLightUni = CloudHelper.getHighLight_Uni(uniqueId, highLight.positionS, highLight.positionE);
					ArrayList<String> hLightUnis = new ArrayList<String>();
					hLightUnis.add(hLightUni);
					CloudSyncManager.getInstance().tryDeleteCloud(2, uniqueId, hLightUnis);
				}

				highLight = null;
			}
		} else {
			mBook.deleteBookHighlightOverlap();
		}
		clearHighlight();
	}

	public String getBookId() {
		// Falls back to "0", "" and 0 respectively when no book or book item is loaded.
		return mBook != null && mBook.getBookItem() != null ? String.valueOf(mBook.getBookItem().mBookID) : "0";
	}

	public String getBookName() {
		return mBook != null && mBook.getBookItem() != null ? mBook.getBookItem().mName : "";
	}

	private int getBookIdValue() {
		return mBook != null && mBook.getBookItem() != null ? mBook.getBookItem().mBookID : 0;
	}

	private void applyBackgroundColor(int selectColor) {
		saveHighlightColor(selectColor, true);
	}

	private void applyHighlightColorEvent(int selectColor, boolean postColorEvent) {
		saveHighlightColor(selectColor, postColorEvent);
	}

	private void saveHighlightColor(int selectColor, boolean postColorEvent) {
		// Persisted first, so later highlights pick up this color even if the steps below do not
		// run.
		SPHelper.getInstance().setInt("HighlightColor", selectColor);
		if (highLighter != null) {
			highLighter.setSelectColor(selectColor);
		}

		// An existing highlight is recolored in the store, the layout core, the page and the
		// linked note. Without one, a new highlight is created on the current selection.
		if (highLight != null) {
			// 修改划线颜色
			mBook.editBookHighlightColor(highLight, selectColor);
			mCore.editHighlightItem(highLight.id, highLight.getType(), highLight.getType());
			mCore.onRefreshPage(false);
			ideaManager.updateNote(highLight);
			clearHighlight();
		} else {
			long id = mBook.createBookHighlight(null, selectColor);
			if (id < 0) {
				APP.showToast(R.string.add_bookNote_isExist);
			}
			clearHighlight();
		}
		// The analytics event and feature task fire only when the caller asks for them.
		if (postColorEvent) {
			ArrayMap<String, String> map = new ArrayMap<String, String>();
			map.put("color", String.valueOf(selectColor));
			BEvent.event("ps_color", map);
			TaskMgr.getInstance().addFeatureTask(16);
		}
	}

	private void setCoreResPath(String dlSoPath, boolean dlFontFileExit, boolean encrypt) {

	}

	private void showErrorReportDialog() {
		// Keys 0 to 5 are the list positions passed to reportError as the error kind.
		Map<Integer, String> stringMap = new ArrayMap<Integer, String>();
		stringMap.put(0, APP.getString(R.string.book_error_font));
		stringMap.put(1, APP.getString(R.string.book_error_content));
		stringMap.put(2, APP.getString(R.string.book_error_chapSort));
		stringMap.put(3, APP.getString(R.string.book_error_ad));
		stringMap.put(4, APP.getString(R.string.book_error_contentTitle));
		stringMap.put(5, APP.getString(R.string.book_error_other));
		mListDialogHelper = new ListDialogHelper(getActivity(), stringMap);
		OnZYItemClickListener listener = new OnZYItemClickListener() {

			@Override
			public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int inx, long id) {
				mListDialogHelper.updateView(inx);
				// Reports the selected highlight's summary when there is one, otherwise the core's
				// current selection text.
				if (highLight != null) {
					reportError(inx, highLight.summary);
				} else {
					reportError(inx, mCore.getHighlightContent(-1, 0));
				}
			}
		};
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				clearHighlight();
				//关闭虚拟按键栏
				closeNavigationBarExt();
			}
		};
		AlertDialog build = mListDialogHelper.buildDialogSys(getActivity(), listener, onDismissListener);
		build.show();
	}

	private boolean checkSdcardAndFinish() {
		// A null book counts as not internal, so the sdcard check still runs.
		boolean isInternalBook = mBook != null && PATH.isInternalBook(mBook.getBookItem().mFile);
		if (!isInternalBook && Util.toastSdcard()) {
			finish();
			return true;
		}
		return false;
	}

	private boolean isSearchShowing() {
		return bookMarkHelper != null && bookMarkHelper.isShow();
	}

	private void applySystemBarMode() {
		// Leaves the bars alone while the menu is showing.
		boolean hasMenu = mControl.hasShowMenu();
		if (!hasMenu) {
			if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
				// 需要隐藏状态栏
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				statusBarTint = SystemBarUtil.getSystemBar(getActivity(), true);
			} else {
				// 不需要隐藏状态栏
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				SystemBarUtil.setSystemBarNoFull(getActivity());
			}
		}
	}

	private boolean isImmersiveMode() {
		return ConfigMgr.getInstance().getReadConfig().isImmersive();
	}

	private void restoreScreenTimeout() {
		try {
			// Settings.System.getInt throws when the setting is absent. Any failure is only
			// printed.
			activity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			activity.restScreenOn();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void clearPendingState() {
	}

	private void scheduleRestReminder() {
		if (!flagA2) {
			// Removes any pending reminder first, so at most one message 451 is queued.
			getHandler().removeMessages(451);

			if (adProxy != null) {
				Bundle params = new Bundle();
				// The ad module may supply a rest time in minutes. It replaces the config value
				// only if it is at least MIN_INTERVAL_CREATE in ms. For example, 30 gives
				// 1,800,000 ms.
				params.putString("transact_command", "get_rest_time");
				Bundle result = adProxy.transact(params, null);
				if (result != null) {
					int time = result.getInt("rest_time", -1);
					if (time * 60 * 1000 >= ShowAdActivity.MIN_INTERVAL_CREATE) {
						ConfigMgr.getInstance().getReadConfig().mRestMindTime = time;
					}
				}
			}

			long minutes = ConfigMgr.getInstance().getReadConfig().mRestMindTime;
			// No reminder while TTS is active or when the interval is 0 or less. The long math
			// turns 45 minutes into 2,700,000 ms.
			if (minutes > 0 && !ttsController.isTTSVaild()) {
				getHandler().sendEmptyMessageDelayed(451, minutes * 60 * 1000);
			}
		}
	}

	private void cancelRestReminder() {
		getHandler().removeMessages(451);
	}

	private void stopVideoPlayer() {
		if (videoPlayer != null && videoPlayer.isPlay()) {
			videoPlayer.stopVideo();
		}
		// The reference is dropped even when nothing was playing.
		videoPlayer = null;
	}

	private void resetVideoSize() {
		if (videoPlayer != null && videoPlayer.isPlay()) {
			videoPlayer.resetViewSize();
		}
	}

	private void stopAudioPlayer() {

		if (audioPlayer != null) {
			audioPlayer.stopAudio();
		}
		audioPlayer = null;
	}

	private void showLostFontsDialog(String[] arrLostFonts) {
		// Shown only when no search, video or audio overlay is active.
		if ((arrLostFonts != null) && (bookMarkHelper == null) && (videoPlayer == null) && (audioPlayer == null)) {
			// 今日是否已显示
			int record = SPHelperTemp.getInstance().getInt("showLostFonts", 0);
			// The stored value is the date last shown, which limits the prompt to once per day.
			if (!Util.isToday(record)) {
				// 判断是否真的有字体丢失
				boolean isGoodjob = false;
				// Only prompts if at least one reported font name is non-empty.
				for (int i = 0; i < arrLostFonts.length; i++) {
					if (!TextUtils.isEmpty(arrLostFonts[i])) {
						isGoodjob = true;
						break;
					}
				}
				boolean hasShowWindow = mControl.hasShowWindow();
				if (isGoodjob && (!hasShowWindow)) {
					// Records the date before showing, so a failed show still counts for today.
					SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate()); // 每天只显示一次
					WindowGravity win = new WindowGravity(getActivity().getApplicationContext());
					LayoutInflater service = LayoutInflater.from(getActivity().getApplicationContext());
					View v = service.inflate(R.layout.read_fonts_download, null);
					win.setBodyView(v);
					win.setBodyGravity(Gravity.BOTTOM);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mControl.dissmiss(900000004);
							// The font plugin starts 300 ms after the window is dismissed.
							getHandler().postDelayed(new Runnable() {
								@Override
								public void run() {
									Plugin.startFont(getActivity(), null, 18);
								}
							}, 300);
						}
					});
					win.setButtomBackground(R.drawable.bg_bar_buttom);
					mControl.show(900000004, win);
				}
				return;
			}
		}
	}
	private void showSearchWindow() {
		if (searcher != null) {
			final WindowReadSearch win = new WindowReadSearch(getActivity(), searcher);
			win.isImmersive = isImmersiveMode();
			win.mIsScreenPortrait = activity != null && APP.isScreenPortrait;
			ListenerWindowStatus listener = new ListenerWindowStatus() {
				// The reading timer is paused while search is open.
				@Override
				public void onOpened(int id) {
					// 搜索打开，暂停阅读计时
					readTask.pause();
				}

				@Override
				public void onClosed(int id) {
					// 搜索关闭，恢复阅读计时
					if (id == win.getId()) {
						try {
							if (searcher != null) {
								searcher.exit();
							}
							win.hideInput();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					SystemBarUtil.closeNavigationBar(getActivity());
					readTask.start();
				}
			};
			win.setListenerWindowStatus(listener);
			mControl.show(800000000, win);
			// Padding is applied after show, using the navigation bar height only in immersive
			// mode.
			win.setContentPadding(win.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
			win.loadSearchRecord();
			win.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					win.hideInput();
					SystemBarUtil.closeNavigationBar(getActivity());
					if (searcher != null) {
						searcher.exit();
					}

					// The searcher is exited and the window dismissed before jumping, even when
					// the tapped item is null.
					mControl.dissmiss(win.getId());

					SearchItem item = (SearchItem) win.mSearchBaseAdapter.getItem(position);
					if (item != null) {
						searcher.setSelectPosition(position);
						mCore.enterSearchHighlight(searcher.getSearchKeywords());
						mBook.onGotoPosition(item.mSearchPositionS);
						showSearchQuickWindow();
					}
				}
			});
		}
	}
}

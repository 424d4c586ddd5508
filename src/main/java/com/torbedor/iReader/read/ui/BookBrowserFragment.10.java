package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginInfo;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.SeekChangeListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import java.lang.reflect.Field;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements

		JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader,
		GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

class BundleKeys {
	static final String callbackKey = "callback";
	static final String dataKey = "data";
	static final String beforeCloseKey = "before_close";
	static final String locationKey = "location";
}

private boolean readFlag;
private boolean mIsPaused;
boolean pendingFlag = false;

private boolean autoTurnEnabled;
private boolean isPaused;
private boolean layoutFlag;
private boolean isVisible;
    
   

/**
 * Flips the night-mode state held in autoTurnEnabled, inside runWithMaskFade. The highlighter,
 * config and menu bar are updated before brightness is re-applied from the config.
 */
private void toggleNightMode() {
	runWithMaskFade(new Runnable() {
		@Override
		public void run() {
			autoTurnEnabled = !autoTurnEnabled;
			if (highLighter != null) {
				highLighter.setNightMode(autoTurnEnabled);
			}
			mConfigChanger.enableNightMode(autoTurnEnabled, mBook.isFineBook());

			if (readMenuBar != null) {
				readMenuBar.refreshWhenNightChanged();
			}
			
			activity.setBrightnessToConfig();
			
			ArrayMap<String, String> maps = new ArrayMap<>();
			maps.put("tg", (autoTurnEnabled ? "1" : "0"));
			BEvent.event("bkmu0701", maps);

			Map<String, String> params = new ArrayMap<>();
			params.put("bar", "mutil");
			params.put("page_type", "reading");
			params.put("cli_res_type", "switch_day_and_night");
			// Read back from the config after enableNightMode, so the reported mode is the new
			// one.
			if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
				params.put("mode", "night_mode");
			} else {
				params.put("mode", "day_mode");
			}
			params.put("book_type", mBookTypeString);
			BEvent.clickEvent(params, true, null);
			refreshFeeHtml(-2);
		}
	});
}

/**
 * Wires the reading-type window: page effect buttons, feature buttons (TTS, auto scroll, screen,
 * eye protection, full-screen flip, settings) and a long press on eye protection.
 */
private void setupReadFontWindow(final WindowReadFont windowReadFont) {
	WindowReadType win = windowReadFont.getWindowReadType();
	win.isImmersive = isImmersiveMode();
	win.setListenerWindowStatus(new ListenerWindowStatus() {
		@Override
		public void onOpened(int id) {
		}

		@Override
		public void onClosed(int id) {
			// The navigation bar is hidden again each time this window closes.
			SystemBarUtil.closeNavigationBar(getActivity());
		}
	});
	win.setOnReadTypeClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Id 3 is the scroll effect: it alone switches the read mode to Scroll below.
			int id = (Integer) v.getTag();
			boolean isMTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
			boolean customScreenH = false;
			Configuration mConfiguration = getResources()
					.getConfiguration(); // 获取设置的配置信息

			if (mConfiguration != null) {
				customScreenH = mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE;
			}

			// In landscape with two pages only id 1 is allowed; every other choice is refused
			// here.
			if (id != 1 && customScreenH
					&& isMTwoPage) {
				APP.showToast(APP
						.getString(R.string.hs_two_page_not_scroll_page));
				return;
			}

			if (id == 3
					&& mBook.isFinalVerticalLayout()) {
				APP.showToast(APP
						.getString(R.string.vertical_layout_not_import_Flipreading));
				return;
			}
			if (id == 3
					&& mCore.isHtmlFeePageCur()) {
				APP.showToast(
						APP.getString(R.string.book_pre_read_scroll_page));
				return;
			}
			if (id == 3
					&& mBook.isFineBook()) {
				APP.showToast( APP
						.getString(R.string.book_not_scroll_page));
				return;
			}
			// Reached only when no check refused the id, so a refused button never becomes the
			// selected one.
			win.setPageItemSelector(v);
			ArrayMap<String, String> params = new ArrayMap<>();
			params.put("set", String.valueOf(id));
			BEvent.event("mu050804",params);
			// The effect id is stored, then the read mode, then passed to the core before the turn
			// effect reloads and a refresh is scheduled.
			mConfigChanger.turnBookEffectTo(id);

			if (id == 3) {
				mConfigChanger.readModeTo(Config_Read.ReadMode.Scroll);
			} else {
				mConfigChanger.readModeTo(Config_Read.ReadMode.Read);
			}
			mCore.setConfigEffectMode(id);
			mCore.reloadTurnEffect();
			
			scheduleRefresh();
		}
	});
	win.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			if ("TTS".equals(tag)) {
				startTts();
			} else if ("AUTO".equals(tag)) {
				// On a fee page the window stays open; otherwise it is closed first, so it is also
				// closed when the two-page or vertical checks refuse auto scroll.
				if (mCore.isHtmlFeePageCur()) {
					
					APP.showToast(R.string.book_pre_read_auto_scroll);
				} else {
					windowReadFont.closeWithoutAnimation();
					if(mCore.isTwoPage()){
						APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
						return ;
					}
					if (mBook.isFinalVerticalLayout()) {
						APP.showToast(APP
								.getString(R.string.vertical_layout_not_import_autoreading));
						return;
					}
					// A failure in building the stats event is swallowed so auto scroll still
					// starts.
					try {
						ArrayMap<String, String> maps = new ArrayMap<>();
						maps.put("val",String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
						BEvent.event("auto_flip", maps);
					}catch (Exception e){
						
					}
					TaskMgr.getInstance().addFeatureTask(11);
					remindAutoScroll();
					mCore.onTryStartAutoScroll();
				}
			} else if ("SCREEN".equals(tag)) {
				windowReadFont.closeWithoutAnimation();
				toggleScreenDirection();
			} else if ("PROTECT_EYES".equals(tag)) {
				ArrayMap<String, String> maps = new ArrayMap<>();
				maps.put("tg", (!ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0"));
				BEvent.event("ep_cartoon",maps);
				Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance()
						.getReadConfig().mProtectEyes);
				// The icon follows the config value read after the toggle call, not the value sent
				// to it.
				if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
					win.setEyeProctectBg(R.drawable.menu_eyes_icon2);
					Util.setContentDesc(v, "eye_protect/on");
				} else {
					win.setEyeProctectBg(R.drawable.menu_eyes_icon1);
					Util.setContentDesc(v, "eye_protect/off");
				}
			} else if ("FULL_SCREEN_FLIP".equals(tag)) {
				// 全屏翻页设置
				boolean isfullScreenFlip = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
				if (isfullScreenFlip) {
					win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
					Util.setContentDesc(v, "full_screen_paging/on");
				} else {
					win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
					Util.setContentDesc(v, "full_screen_paging/off");
				}
				ArrayMap<String, String> maps = new ArrayMap<>();
				maps.put("tg", (isfullScreenFlip ? "1" : "0"));
				BEvent.event("mu050813", maps);
				mConfigChanger.enableFullScreenNextPage(isfullScreenFlip);
			} else if ("SETTING".equals(tag)) {
				BEvent.event("moreSetup");
				windowReadFont.close();
				openReaderSetting();
			}

		}
	});

	win.setOnViewLongClickListener(new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			String tag = (String) v.getTag();

			// Only the eye-protection long press is consumed; returning false leaves other long
			// presses to normal handling.
			boolean ishandle = false;
			if ("PROTECT_EYES".equals(tag)) {
				mControl.dissmiss(windowReadFont.getId());
				BEvent.event("mu050801");
				Intent intent = new Intent(getActivity(),ActivitySettingProtectEyes.class);
				getActivity().startActivity(intent);
				Util.overridePendingTransition(getActivity(),R.anim.push_left_in, R.anim.push_left_out);
				ishandle = true;
			}
			return ishandle;
		}
	});
}

private void setupScreenAdjust(WindowReadType win) {
	boolean isScreenH = activity.isScreenPortrait();
	win.setAdjustScreenStatus(isScreenH, R.drawable.menu_screen_icon_h,
			isScreenH ? APP
					.getString(R.string.dialog_menu_read_screen_H)
					: APP.getString(R.string.dialog_menu_read_screen_V));
	win.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
}

/**
 * Checks run in order: fee page, book forbids TTS, installed plugin below 2.0 (forced update),
 * then an optional update prompt. Only when all pass does playback start.
 */
private void startTts() {
	if (mCore.isHtmlFeePageCur()) {
		
		APP.showToast(R.string.book_pre_read_tts);
		return;
	}
	if (mBook != null && !mBook.canTextToSpeach()) {
		APP.showToast(R.string.book_forbiden_tts);
		return;
	}
	FileDownload fileDownload = null;
	String url = FileDownloadConfig
			.getDownloadFullPath("plugin_tts");
	fileDownload = FileDownloadManager.getInstance().getTask(url);
	// Defaults to 0, so any newest version above 0 counts as new when nothing was stored yet.
	float oldTTSVer = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0);
	PluginInfo info = new PluginInfo("plugin_tts");
	if (info.isInstall(0,false) && info.getCurrVersion()<2.0){
		ttsController.alertTTSForceUpdate();
		return;
	}
	double ver = PluginUtil
			.getPluginNewestVersion("plugin_tts");
	// The prompt needs a download task for the plugin URL. Storing ver below makes oldTTSVer < ver
	// false next time, so each newest version prompts at most once.
	if (fileDownload != null && oldTTSVer < ver) {
		if (info.hasUpdate(ver)){
			SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) ver);
			ttsController.alertTTSUpdate();
			return;
		}
	}
	ttsController.startTTSPlayer();
}

private void setupReadMenuBar(final ReadMenu_Bar win) {
	boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
	win.initWindowReadProgress(mCore, showPositionByPage, 0, mCore.isTwoPage()?2:1);
	// Captured once when the bar is set up. Every seek and chapter jump stores this same position,
	// so Reset returns to where reading stood when the menu was built.
	final String showTimePosition = mCore.getPosition();
	win.setListenerChangeSeek(new SeekChangeListener() {
		@Override
		public void onChangeSeek(View view, float percent) {
			mBook.setLastGotoPosition(showTimePosition);
			if (showPositionByPage) {
				mBook.onGotoPage((int) percent);
			} else {
				// The seek value is scaled by 10000, e.g. 2500 goes to 0.25.
				mBook.onGotoPercent(percent / 10000);
			}
			
			BEvent.event("bkmu1002");	
		}
	});
	win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
		
		@Override
		public void onClick(int cur, int increase, boolean reachMax, boolean reachMin) {
			
			 
			mBook.setLastGotoPosition(showTimePosition);
					
			// For type 10 reaching the maximum moves to the next chapter; for other types it turns
			// one page. Reaching either end is handled before the step value.
			if (mBook.getBookItem().mType != 10) {
				if (reachMin) {
					mBook.onPrevPage(0, 0);
				} else if (reachMax) {
					mBook.onNextPage(0, 0);
				} else {
					if (showPositionByPage) {
						mBook.onGotoPage(cur + increase);

					} else {
						if (increase > 0) {
							mBook.onNextPage(0, 0);
						} else if (increase < 0) {
							mBook.onPrevPage(0, 0);
						}
					}
				}
			} else {
				if (reachMax) {
					mBook.onNextChap();
				} else if (reachMin) {
					mBook.onPrevPage(0, 0);
				} else {
					if (showPositionByPage) {
						mBook.onGotoPage(cur + increase);
					} else {
						if (increase > 0) {
							mBook.onNextPage(0, 0);
						} else if (increase < 0) {
							mBook.onPrevPage(0, 0);
						}
					}
				}
			}
		}
	});
	win.setPreNextClickListener(new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			String tagCommond = (String) v.getTag();
			// Tags are compared ignoring case. Reset jumps only when a last position is stored.
			if (tagCommond.equalsIgnoreCase("Reset")) {
				String resetPostion = mBook.getLastGotoPosition();
				if (resetPostion != null) {
					mBook.onGotoPosition(resetPostion);
				}
				showIdeaEntrance(win);
			} else if (tagCommond.equalsIgnoreCase("Pre")) {
				{
					ArrayMap<String, String> maps = new ArrayMap<>();
					maps.put("tg", String.valueOf(0));
					maps.put("cid", String.valueOf(mBook.getBookItem().mBookID));
					BEvent.event("bkmu1001", maps);
				}
				mBook.setLastGotoPosition(showTimePosition);
				if (mBook.hasPrevChap()) {
					mBook.onPrevChap();
				}else {
					APP.showToast(R.string.read_pre_Chap_frist);
				}
				showIdeaEntrance(win);
			} else if (tagCommond.equalsIgnoreCase("Next")) {
				{
					ArrayMap<String, String> maps = new ArrayMap<>();
					maps.put("tg", String.valueOf(1));
					maps.put("cid", String.valueOf(mBook.getBookItem().mBookID));
					BEvent.event("bkmu1001", maps);
				}
				
				mBook.setLastGotoPosition(showTimePosition);
				// Set before the jump, also when there is no next chapter.
				FeeManager.getInstance().setPk("CLI_bkmu1001","ReadMenu");
				if (mBook.hasNextChap()) {
					mBook.onNextChap();
				}else {
					APP.showToast(R.string.read_next_Chap_last);
				}
				showIdeaEntrance(win);
			}
		}
	});
	// The divide progress is reported only when positions are shown by page; otherwise the
	// callback is cleared.
	if (showPositionByPage) {
		dividePageCallback = new JNIDividePageCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd() {
				// 99 is sent both when dividing ends and on navigation success.
				win.onChangeDivideStatus(99);
			}
			
			@Override
			public void onChange(int percent) {
				win.onChangeDivideStatus(percent);
			}
		};
	} else {
		dividePageCallback = null;
	}
	
	navigationCallback = new JNINavigationCallback() {
		@Override
		public void onNavigationSuccess() {
			win.onChangeDivideStatus(99);
		}
	};
}


/**
 * Reaches WindowManager.LayoutParams.buttonBrightness through reflection and caches the Field in a
 * static.
 */
static class ButtonBrightnessHelper {

    private static Field buttonBrightnessField;

    static boolean isButtonBrightnessSupported() {
        boolean supported = true;
        // After a successful lookup later calls skip it and return true. After a failed one the
        // field stays null, so the lookup is retried on every call.
        if (buttonBrightnessField == null) {
            try {
                buttonBrightnessField = Class
                        .forName("android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                supported = false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                supported = false;
            }
        }
        return supported;
    }

    static void setButtonBrightness(WindowManager.LayoutParams lp, float screenBtnBrightness) {
        // Does nothing unless an earlier isButtonBrightnessSupported call found the field. Errors
        // are printed and swallowed.
        if (buttonBrightnessField != null) {
            try {
                buttonBrightnessField.setFloat(lp, screenBtnBrightness);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }
}
public  String     mBookTypeString = "";
private AbsWindow     currentWindow;
private ReadMenu_Bar readMenuBar;
public  AbstractBook  mBook;
public  ConfigChanger mConfigChanger;
private PageSwitcher  pageSwitcher;
private Activity_BookBrowser_TXT activity;

public LayoutCore mCore;
private HighLighter highLighter;
private TTSController ttsController;
private Searcher searcher;
private JNINavigationCallback navigationCallback;
private JNIDividePageCallback dividePageCallback;
}

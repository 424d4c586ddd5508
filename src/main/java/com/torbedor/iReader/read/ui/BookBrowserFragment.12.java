package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.ListenerReadTTS;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.voice.entity.Relation;
import floatview.RelationManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {
    private TTSController ttsController;
    private PageSwitcher pageSwitcher;
    private Relation relation;
    private Activity_BookBrowser_TXT activity;
    private AbsWindow autoScrollWindow;
    private AbsWindow ttsWindow;
    private AbsWindow extraWindow;
    private boolean stateFlag;
    public AbstractBook mBook;
    public ConfigChanger mConfigChanger;
    public LayoutCore mCore;
    private String bookId;
    private boolean mIsPaused;
    private boolean statusFlag;
    private boolean switchFlag;
    private boolean brightnessChanged = false;
    boolean markFlag = false;

    private void setupBrightnessWindow(WindowReadBright win) {
        win.isImmersive = isImmersiveMode();
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowIndex) {
            }

            @Override
            public void onClosed(int windowIndex) {
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
            }
        });
        boolean isEnableAutoBright;
        int brightness;

        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            isEnableAutoBright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            // Brightness is stored as a fraction and shown on a 0–100 scale, so 0.45 becomes 45.
            // The cast truncates, so 0.456 also shows as 45. onChangeBright divides by 100 to
            // convert back.
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            isEnableAutoBright = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        win.init(100, 10, brightness, 1, isEnableAutoBright);
        // The night flag comes from the theme name prefix. The read style is recorded only outside
        // night mode.
        boolean ifNight = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(ifNight);
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }
        win.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean isSys) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    mConfigChanger.enableNeightAutoBrightness(isSys);
                } else {
                    mConfigChanger.enableAutoBrightness(isSys);
                }
                if (isSys) {
                    activity.setBrightnessToSystem();
                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                    hashMap.put("tg", "1");
                    BEvent.event("bkmu0703", hashMap);
                } else {
                    activity.setBrightnessToConfig();
                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                    hashMap.put("tg", "0");
                    BEvent.event("bkmu0703", hashMap);
                }
            }

            @Override
            public void onSwitchNight(boolean isNight) {
                mConfigChanger.enableNightMode(isNight, mBook.isFineBook());
                ArrayMap<String, String> hashMap = new ArrayMap<>();
                hashMap.put("tg", isNight ? "1" : "0");
                BEvent.event("bkmu0701", hashMap);
            }

            @Override
            public void onChangeBright(float val) {
                // Dragging the slider always turns off auto brightness for the current day or
                // night mode. The switch is then synced with the saved flag.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    mConfigChanger.neightBrightnessTo(val / 100);
                    mConfigChanger.enableNeightAutoBrightness(false);
                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight);
                } else {
                    mConfigChanger.brightnessTo(val / 100);
                    mConfigChanger.enableAutoBrightness(false);
                    win.onChangeSysSwitch(ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness);
                }
                win.setEnableSysBright(false);
                brightnessChanged = true;
                ArrayMap<String, String> hashMap = new ArrayMap<>();
                hashMap.put("val", String.valueOf(val));
                BEvent.event("bkmu0702", hashMap);
                activity.setBrightnessToConfig();
            }
        });
        win.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, String> hashMap = new ArrayMap<>();
                // The event records the state after the toggle, which is why the value is inverted
                // before the call.
                hashMap.put("tg", !ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "1" : "0");
                hashMap.put("pos", "2");
                BEvent.event("mu05080101", hashMap);
                Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                // The icon is chosen from mProtectEyes as read after the toggle call.
                if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon2, "#888bb900");
                } else {
                    win.setEyeProctectBg(R.drawable.menu_eyes_icon1, "#666666");
                }
            }

        });
        win.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mControl.dissmiss(win.getId());
                Intent intent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                APP.startActivity(intent);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                // Returning false means the long press is not consumed, so the view may still
                // deliver a click on release.
                return false;
            }
        });
    }

    private void startAutoScroll() {
        // Auto scroll is suspended while this window is open. onClosed resumes it only when the
        // window being closed is this one.
        mCore.onSuspendAutoScroll();
        autoScrollWindow = new WindowAutoScroll(getActivity().getApplicationContext());
        WindowAutoScroll win = (WindowAutoScroll) autoScrollWindow;
        // The slider runs opposite to the stored speed: its position is 101 minus the speed, so a
        // stored speed of 30 shows as 71. changeSpeed undoes this with the same 101 - step, so
        // step 71 turns back into speed 30.
        win.init(100, 1, 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);
        win.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeSpeed(int step, int selector) {
                int speed = 101 - step;
                mConfigChanger.autoScrollSpeedTo(speed);
                mCore.setConfigScrollSpeed(speed);
                // Only selector values 1 and -1 are logged. Logging is skipped when the book or
                // its item is null.
                if ((selector == 1 || selector == -1) && mBook != null && mBook.getBookItem() != null)
                    BehaviorLogger.readPageClickEvent("reading", mBook.getBookItem().mName, mBook.getBookItem().mBookID + "", selector == 1 ? "add" : "reduce", selector == 1 ? "加速" : "减速", "window", "自动翻页弹窗", null);
            }

            @Override
            public void changeScrollStatus(boolean isRun) {
                mCore.onStopAutoScroll();
                win.close();
                // These are analytics only. Any exception is swallowed so that stopping and
                // closing the window are not affected.
                try {
                    BEvent.event("bkmu0802");
                    ArrayMap<String, String> hashMapTg = new ArrayMap<>();
                    hashMapTg.put("tg", String.valueOf(0));
                    hashMapTg.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                    BEvent.event("bkmu08", hashMapTg);
                } catch (Exception e) {
                }
            }
        });

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowIndex) {
            }

            @Override
            public void onClosed(int windowIndex) {
                if (win.getId() == windowIndex) {
                    mCore.onResumeAutoScroll();
                }
                // The reference is cleared on every close, even when another window id was
                // reported, so a new window can be created next time.
                autoScrollWindow = null;
            }
        });
        final SharedPreferences ini = APP.getAppContext().getSharedPreferences("ReadSetting", APP.getPreferenceMode());
        win.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toggles the stored mode: 0 becomes 1 and any other value becomes 0. The
                // event logs "2" for mode 0 and "1" for mode 1.
                int scrollMode = (ini.getInt("AutoScrollMode", 0) == 0) ? 1 : 0;
                ArrayMap<String, String> hashMapSet = new ArrayMap<>();
                hashMapSet.put("set", scrollMode == 0 ? "2" : "1");
                BEvent.event("autoflipMode", hashMapSet);
                // The mode is saved first, then passed to the core, and then reloadScrollEffect
                // applies it. The label is updated before the window is dismissed.
                mConfigChanger.autoScrollEffectTo(scrollMode);
                mCore.setConfigScrollMode(scrollMode);
                mCore.reloadScrollEffect();
                win.setAotoScrollText(scrollMode);
                mControl.dissmiss(win.getId());
            }
        });
        mControl.show(900000001, win);
        // The label is set from the saved preference after the window is shown, with a default of
        // 0 when nothing is saved.
        win.setAotoScrollText(ini.getInt("AutoScrollMode", 0));
    }

    private void showTTSWindow(int isGuide) {
        final ArrayMap<String, String> hashmap = new ArrayMap<>();
        hashmap.put("tg", String.valueOf(isGuide));
        BEvent.event("bkmu1302", hashmap);
        // While playback is running, the menu flag is cleared only for the pause call and set back
        // to true right after. The closing handler resumes playback when this window's id matches.
        if (ttsController.isTTSStatus(TTSStatus.Play)) {
            ttsController.setShowTTSMenu(false);
            ttsController.pause();
            ttsController.setShowTTSMenu(true);
        }
        ConfigMgr configMgr = ConfigMgr.getInstance();
        final Config_Read config = configMgr.getReadConfig();
        // Any nonzero mTTSMode counts as mode 1.
        int mode = config.mTTSMode == 0 ? 0 : 1;
        // 1. tts window
        final WindowReadTTS tts = new WindowReadTTS(getActivity().getApplicationContext());
        ttsWindow = tts;
        // Used when the fragment is paused.
        if (mIsPaused)
            tts.showRelationTing();
        tts.setListener(new ListenerReadTTS() {

            @Override
            public void onEnterTing() {
                // The relation jump gets the page's maximum chapter index plus one. TTS is stopped
                // without recording only when the jump reports success.
                if (RelationManager.getInstance().jumpRelation(relation, 1, mCore.getPageMaxChapterIndex() + 1)) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                }
                // 900000004 is the id under which the TTS window is shown below.
                mControl.dissmiss(900000004);
                ArrayMap<String, String> hashMap = new ArrayMap<>();
                hashMap.put("bid", bookId + "");
                BEvent.event("read_to_ting", hashMap);
            }

            @Override
            public void onExitTTS() {
                ttsController.stop(BID.TTSStopBy.menu, true);
                // The close is posted to the handler, so it runs after this listener callback has
                // returned instead of inside it.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        tts.close();
                    }
                });
            }

            @Override
            public void onChangeVoice(int mode, String voiceId, String voiceName) {
                // A mode other than 0 or 1 updates no saved voice. It still sets the controller
                // voice and is logged under the online event name.
                if (mode == 0) {
                    mConfigChanger.ttsVoiceLocalTo(voiceId);
                    ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameLocalTo(voiceName);
                } else {
                    if (mode == 1) {
                        mConfigChanger.ttsVoiceOnlineTo(voiceId);
                        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceNameOnlineTo(voiceName);
                    }
                }
                ttsController.setTTSVoice(voiceId);
                ArrayMap<String, String> hashmapMode = new ArrayMap<>();
                hashmapMode.put("val", voiceName);
                BEvent.event(mode == 0 ? "bkmu13020101" : "bkmu130202", hashmapMode);
            }

            @Override
            public void onChangeSpeed(int value) {
                mConfigChanger.ttsSpeedTo(value);
                ttsController.setTTSSpeed(value);
            }

            @Override
            public boolean onChangeMode(int value, String tip) {
                // Online mode 1 is refused when the net type is -1. The method shows a toast and
                // returns false to report that the mode was not applied.
                if (value == 1 && Device.getNetType() == -1) {
                    APP.showToast(R.string.tts_tip_auto_switch_local);
                    return false;
                } else {
                    mConfigChanger.ttsModeTo(value);
                    ttsController.setTTSMode(value);
                    return true;
                }
            }

            @Override
            public void onChangeExitTimeout() {
                WindowReadTTSTimeOut win = new WindowReadTTSTimeOut(getActivity());
                win.init(ttsController.getTTSTimeout());
                win.setListener(new ListenerTTSTimeout() {

                    @Override
                    public void onChangeTTSTimeout(int value) {
                        // The play-by-change flag is set only around the resume call after a new
                        // timeout is chosen.
                        ttsController.setTTSExitTimeout(value);
                        ttsController.setPlayByChange(true);
                        ttsController.resume();
                        ttsController.setPlayByChange(false);
                        tts.setTTSTimeout(value);
                    }
                });
                mControl.show(900000002, win);
            }
        });

        tts.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int windowIndex) {
            }

            @Override
            public void onClosed(int windowIndex) {
                if (tts.getId() == windowIndex) {
                    ttsController.resume();
                }
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
                ttsWindow = null;
            }
        });
        tts.init(config.mTTSSpeed, ttsController.getTTSTimeout(),
                ttsController.getLocalVoiceIds(), ttsController.getLocalVoiceNames(), ttsController.getOnlineVoiceIds(), ttsController.getOnlineVoiceNames(),
                ttsController.getSupplier());
        mControl.show(900000004, tts);
        tts.setTTSCheckText(mode, config.mTTSVoiceL, config.mTTSVoiceO);
        // This is exposure logging only. If mBook or its book item is null, the Throwable is
        // caught so the window stays open.
        try {
            ArrayMap<String, String> map = null;
            map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", mBook.getBookItem().mName);
            map.put("page_key", bookId);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "tts弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable e) {
        }
    }

    /**
     * This holds the fragment through a WeakReference so the listener does not keep a finished
     * fragment alive. Once the fragment has been collected, callbacks do nothing.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }


        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
            if (fragmentRef == null || fragmentRef.get() == null) {
                return;
            }
            // A refresh happens only when the loaded chapter list contains the current chapter.
            // chapterIds must be non-null.
            if (fragmentRef.get().mCore != null && chapterIds.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().mCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class BundleKeys {
        final static String callbackKey = "callback";
        final static String dataKey = "data";
        final static String beforeCloseKey = "before_close";
        final static String locationKey = "location";

        BundleKeys() {
        }
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
        }

        /**
         * The reflected field is cached only after a successful lookup, so a failed lookup is
         * tried again on every call.
         */
        static boolean isButtonBrightnessSupported() {
            if (buttonBrightnessField == null) {
                try {
                    Class<?> localClass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = localClass.getField("buttonBrightness");
                } catch (ClassNotFoundException localClassNotFoundException) {
                    localClassNotFoundException.printStackTrace();
                    return false;
                } catch (NoSuchFieldException localNoSuchFieldException) {
                    localNoSuchFieldException.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * This does nothing until isButtonBrightnessSupported has found the field. Reflection
         * errors are printed and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layout, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layout, value);
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}

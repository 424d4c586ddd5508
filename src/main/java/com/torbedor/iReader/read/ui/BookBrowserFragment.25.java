package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.cloud3.vo.RestoreCallback;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.valviVio.ValviVioHelper;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.NativePlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.ValviVioBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.DismissCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import app.cloud.sync.CloudSyncManager;
import app.valvivio.task.TaskManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback
{
    public AbstractBook mBook;
    public LayoutCore  mCore;
    private              int           mFontSizeLevel      = 1;
    private int       currentChapterId       = -1;
    private int       curChapIndex           = -1;
    private ReadMenu_Bar readMenuBar;
    private TTSController ttsController;
    private BookUpdater   bookMenuWindow;
    private AbsWindow bottomWindow;     //阅读页底部栏控制
    private boolean   bottomAdjustEnabled;
    private ReadDuration readTask;//阅读时长任务
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener
    {

        /**
         * A weak reference keeps a pending idea-count load from holding the fragment alive after
         * it is closed.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment)
        {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        /**
         * This only refreshes when the loaded chapter ids include the chapter being read. A
         * collected fragment or a released core is skipped.
         */
        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapIdArray)
        {
            if (null != fragmentRef && null != fragmentRef.get() && null != fragmentRef.get().mCore
                    && chapIdArray.contains(fragmentRef.get().currentChapterId))
            {
                fragmentRef.get().mCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class JsKeys
    {
        static final String CALLBACK     = "callback";
        static final String DATA         = "data";
        static final String BEFORE_CLOSE = "before_close";
        static final String LOCATION     = "location";
    }

    class KeyEventListener implements View.OnKeyListener
    {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
        {
            // While a window is open, volume keys return false, which leaves them unhandled. All
            // other keys go to the layout core.
            if (mControl.hasShowWindow())
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                    default:
                        break;
                }
            }

            int keyEventCode = Util.getJNIKeyEventCode(keyEvent);
            int keyEventAction = Util.getJNIKeyEventAction(keyEvent);

            return mCore.onKey(keyEventCode, keyEventAction);
        }
    }

    private CommonWindow cityWindow;
    private WindowWebView cityWebView;
    private int gotoChapterIndex;
    private NoteRestoreResponse cloudBook;

    private boolean cloudPending;

    private ReadPageHelper readPageHelper;
    private ViewHighLight viewHighLight;
    private FrameLayout frameLayout;
    private Activity_BookBrowser_TXT activity;
    private boolean firstLoad;
    private boolean settled;

    /**
     * Asks the cloud for this book's saved notes and reading position. The first entry of a
     * non-empty result is kept in cloudBook and later offered by showCloudProgressDialog.
     */
    private void restoreFromCloud()
    {
        CloudSyncManager.getInstance().tryCloudRestore(mCore, mBook.getBookItem().mID, new RestoreCallback()
        {
            @Override public void onError(int error)
            {
            }

            @Override public void onFinish(ArrayList list)
            {
                // This is posted before the result is checked, so bookmarks are reloaded and the
                // page redrawn even when the list is null or empty.
                getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (highLighter != null && mBook != null)
                        {
                            highLighter.setBookMarks(mBook.getBookMarkList());
                            mCore.onRefreshPage(false);
                        }
                    }
                });
                int size = list == null ? 0 : list.size();

                if (mCore == null || mBook == null || size <= 0)
                {
                    return;
                }
                cloudBook = (NoteRestoreResponse) list.get(0);
                // Re-arms the prompt. showCloudProgressDialog sets this flag again as soon as it
                // evaluates a result, so each restored result is considered at most once.
                cloudPending = false;
                if (getHandler() != null)
                {
                    getHandler().sendEmptyMessage(MSG_SYNC_TOAST);
                }
            }
        });
    }

    /**
     * Offers to jump to the cloud reading position. It returns silently when there is no result,
     * when an online book's catalog is not loaded yet, when the cloud position is temporary or
     * empty, when it is on the current page, when comparePosition returns zero or more, during TTS
     * playback, or when another window or view is showing.
     */
    private void showCloudProgressDialog()
    {
        if (mCore == null || cloudBook == null || cloudPending || (isOnlineBook() && !catalogLoaded))
        {
            return;
        }

        // This is set before the remaining checks, so a result rejected here is not offered again
        // until onFinish delivers a new one.
        cloudPending = true;
        if (mCore.isTempChapterPosition(cloudBook.mReadpostion) || StringUtil.isEmpty(cloudBook.mReadpostion) || StringUtil.isEmpty(mCore.getPosition()))
        {
            return;
        }

        if (mCore.isPositionInCurPage(cloudBook.mReadpostion))
        {
            return;
        }

        int compare = core.comparePosition(mCore.getPosition(), cloudBook.mReadpostion);

        if (compare >= 0 || (ttsController != null && ttsController.getTTSStatus() == TTSStatus.Play))
        {
            return;
        }

        if (isFinishing())
        {
            return;
        }

        View vv = (View) frameLayout.getParent();
        View v = getActivity().getWindow().getDecorView();
        int count;
        if (v != null && v instanceof ViewGroup)
        {
            count = ((ViewGroup) v).getChildCount();
        }
        if (vv != null && vv instanceof ViewGroup)
        {
            count = ((ViewGroup) vv).getChildCount();
        } else
        {
            count = 1;
        }
        if (count > 1)
        {
            return;
        }
        if (mControl != null && mControl.hasShowWindow())
        {
            return;
        }
        if (cloudBook == null)
        {
            return;
        }


        String formatStr = getString(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.string.cloud_load_book_sys_night : R.string.cloud_load_book_sys);
        String dateStr = null;
        if (Util.compareToday(cloudBook.mLastUpdateDate, System.currentTimeMillis()))
        {
            dateStr = getString(R.string.today);
        } else
        {
            dateStr = Util.getyyyy_MM_dd(cloudBook.mLastUpdateDate);
        }

        if (StringUtil.isEmpty(cloudBook.mReadpostion))
        {
            return;
        }
        String chapName = mCore.getChapterNameByPosition(cloudBook.mReadpostion);
        LOG.I("LOG", "rsp.mReadpostion:" + cloudBook.mReadpostion + " chapName:" + chapName);
        if (StringUtil.isEmpty(chapName))
        {
            chapName = APP.getString(R.string.chap_name_none);
        }

        final Spanned sp = Html.fromHtml(String.format(formatStr, dateStr,//
                Util.getHH_mm(cloudBook.mLastUpdateDate),//
                StringUtil.isEmpty(cloudBook.mDeviceName) ? getString(R.string.device_none) : cloudBook.mDeviceName,
                chapName));

        activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int which, Object obj)
            {
                // Button 1 leaves everything as it is. Button 11 jumps to the cloud position
                // first. Every value other than 1 then clears the highlight, closes the window and
                // drops the cloud result.
                if (which != 1)
                {
                    if (which == 11 && mCore != null && cloudBook != null)
                    {
                        mCore.onGotoPosition(cloudBook.mReadpostion);
                    }

                    clearHighlight();

                    if (mControl != null)
                    {
                        mControl.dissmiss(900000003);
                    }
                    cloudBook = null;
                }
            }
        });
        CharSequence chSeq = new SpannableStringBuilder(sp);
        View v1 = DefaultView.getDefaultContent("", chSeq);
        activity.getAlertDialogController().showDialog(getActivity(), v1, APP.getString(R.string.syc_read_progress), false, false);
    }

    class CancelDownloadCallback implements APP.ProgressDialogListener
    {
        @Override
        public void onCancel(Object obj)
        {
            ChapDownloadManager.getInstance().cancelTask((String) obj);
            mCore.onStopAutoScroll();
            mCore.notifyDownLoadChapFinish(false);
        }
    }

    static class ButtonBrightnessHelper
    {
        /**
         * The field is looked up by reflection and cached after the first success. A failed lookup
         * leaves it null, so it is retried on the next call.
         */
        private static Field buttonBrightnessField;

        /* 系统版本是否支持 */
        static boolean isButtonBrightnessSupported()
        {
            if (buttonBrightnessField == null)
            {
                try
                {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
                } catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * This does nothing until isButtonBrightnessSupported has found the field. Reflection
         * errors are logged and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness)
        {
            if (buttonBrightnessField == null)
                return;

            try
            {
                buttonBrightnessField.setFloat(lp, brightness);
            } catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            } catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
    }


    private boolean catalogLoaded;
    private static final int MSG_SYNC_TOAST            = 2006;

    private HighLighter highLighter;
    private DictPlugin dictPlugin;
    private NativePlugin dictPlugin2;
    private GuidePopupManager guideHelper;

    private int autoScrollState;
    private boolean autoTurnEnabled;

    private float brightness;
    private CountDownTimer countDownTimer;
    private IdeaManager ideaManager;
    private long highLightId;
    private boolean isFeePageSwitch = true;

    /**
     * 关闭窗口并显示杂志窗口
     */
    private void dismissWindowAndShowMagazine(int ID_Window)
    {
        mControl.dissmiss(ID_Window);
        if (bookMenuWindow != null)
        {
            bookMenuWindow.showMagazineWindow();
        }
    }

    private void showGuide(String position)
    {
        if (GuideStateHelper.needShowGuide("guideOld19", 1001))
        {
            if (guideHelper == null)
            {
                guideHelper = new GuidePopupManager();
            }
            guideHelper.postShow(getActivity(), frameLayout, "guideOld19");
        }
    }

    /**
     * 阅读时,退出前判断是否有离线缓存任务在执行
     */
    private boolean confirmExitWithDownloads()
    {
        BookItem bookItem = mBook == null ? null : mBook.getBookItem();
        String fileName = bookItem == null ? String.valueOf(this.hashCode()) : bookItem.mFile;
        String taskKey = ValviVioHelper.getPackDownloadPurchasedTaskKey(bookItem == null ? "0" : bookItem.mBookID + "");
        boolean hasTask;
        if (isOnlineBook())
        {
            hasTask = TaskManager.getInstance().hasTask(taskKey);
        } else
        {
            hasTask = Ebk3DownloadManager.getInstance().hasTask(fileName);
        }
        if (hasTask)
        {
            APP.showDialog(getString(R.string.exit_reading), APP.getString(R.string.chap_download_cache_tip), R.array.chap_cache_download, new IDefaultFooterListener()
            {
                @Override
                public void onEvent(int which, Object obj)
                {
                    if (which != 1)
                    {
                        String fileName2 = fileName;
                        // Only button 12 cancels the task and exits. Other non-1 buttons close the
                        // dialog and keep reading.
                        if (which == 12)
                        {

                            if (isOnlineBook())
                            {
                                TaskManager.getInstance().cancelTask(taskKey);
                            } else
                            {
                                Ebk3DownloadManager.getInstance().cancelTask(fileName2);
                            }
                            exitReader2();
                        }
                    }
                }
            }, null);
            return true;
        }

        return false;
    }

    /**
     * 创建网页窗口
     */
    public void creatWindow(String url)
    {
        cityWindow = new CommonWindow(getActivity());
        cityWindow.setSize(3);
        cityWindow.setAnimationListener(animationCallback);
        cityWindow.setIClickCloseIconListener(new DismissCallback()
        {
            @Override
            public void doDimiss()
            {
                BookCityWindowManager.getInstance().dismissWindow(4, cityWindow);
            }
        });
        cityWebView = cityWindow.getWebView();
        cityWebView.setmIWbViewProgListener(progressCallback);
        cityWebView.loadUrl(url);
        BookCityWindowManager.getInstance().setIJSBkrdMazineCallBack(jsMagazineCallback);
        FrameLayout.LayoutParams layoutParameter = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The window is added hidden, and BookCityWindowManager is what makes it visible.
        cityWindow.setVisibility(View.GONE);
        getActivity().addContentView(cityWindow, layoutParameter);
        BookCityWindowManager.getInstance().showWindow(4, cityWindow);
    }

    private void removeWebWindow()
    {
        if (cityWindow != null && cityWindow.getParent() != null)
        {
            ViewGroup oldParent = (ViewGroup) cityWindow.getParent();
            oldParent.removeView(cityWindow);
        }
        // Clearing the JS callback stops magazine callbacks from reaching a window that has been
        // removed.
        cityWindow = null;
        cityWebView = null;
        BookCityWindowManager.getInstance().setIJSBkrdMazineCallBack(null);
    }

    /**
     * 打开讨论区窗口
     */
    private void openOnlineBbs()
    {
        // The page opens after a 250 ms delay. The chapter index sent in the event is 1-based.
        getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                map.put("bid", String.valueOf(mBook.getBookItem().mBookID));
                map.put("cid", String.valueOf(mCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", map);
                int cid = getCurChapterItemId();
                // cid can be -1 when the current catalog item is not a chapter.
                String bookDetailUrl = URL.URL_BOOK_BBS + mBook.getBookItem().mBookID + "&cid=" + cid + "&pk=client_readMenu";
                OnlineUrlLauncher.startOnlineURL(getActivity(), bookDetailUrl, false, false);
            }
        }, 250);
    }

    /**
     * Returns the current catalog item's id plus one, so id 0 gives 1. Returns -1 when the current
     * item is not a ChapterItem.
     */
    public int getCurChapterItemId()
    {
        Object object = mCore.getCatalogItemCur();
        if (object != null && object instanceof ChapterItem)
        {
            ChapterItem item = (ChapterItem) object;
            return item.getId() + 1;
        }

        return -1;
    }

    
    public String getCurChapterName()
    {
        Object object = mCore.getCatalogItemCur();
        if (object != null && object instanceof ChapterItem)
        {
            ChapterItem item = (ChapterItem) object;
            return item.getName();
        }

        return "";
    }


    @Override
    public String onLoadInformationIdeaCountEvent(int chapStart, float percentStart, int chapEnd, float percentEnd)
    {
        // When the range spans chapters, it is cut at the end of the start chapter. For example,
        // chapStart 2 at 0.4 to chapEnd 3 counts chapter 3 (index plus one) from 0.4 to 1. Any
        // exception yields "0".
        if (chapStart != chapEnd)
        {
            percentEnd = 1;
        }


        int IdeaCount = 0;
        try
        {
            IdeaCount = ideaManager.getPercentIdeaNum(chapStart + 1, percentStart, percentEnd);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return String.valueOf(IdeaCount);
    }

    private boolean isNoteModeOff()
    {
        return false;
    }

    @Override
    public void onNightChanged()
    {
    }

    @Override public void startActivityForResult(Intent intent, int requestCode)
    {
        // The flag is true only in landscape. It is passed to every started activity.
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivityForResult(intent, requestCode);
        readTask.event(false);
    }

    @Override public void startActivity(Intent intent)
    {
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivity(intent);
    }

    /**
     * Shows the auto-scroll tip at most three times per update version. With version 50, stored
     * counts 50, 51 and 52 each show it once, and 53 stops it. A stored value below the version
     * never shows it. A non-numeric version makes parseInt throw NumberFormatException.
     */
    public void remindAutoScroll()
    {
        int num = Integer.parseInt(Device.APP_UPDATE_VERSION);
        int num2 = SPHelperTemp.getInstance().getInt("AutoScrollNum", num);
        if (num2 >= num && num2 < num + 3)
        {
            SPHelperTemp.getInstance().setInt("AutoScrollNum", ++num2);
            APP.showToast(R.string.tip_auto_scroll);
        }
    }

    public void resetSystemBar()
    {
        // This applies only on API level 18, and only when the system bar is configured hidden.
        if (Build.VERSION.SDK_INT == 18)
        {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
            {
                activity.showSystemStatusBar();
            }
        }
    }

    /**
     * A null book or book item counts as not online.
     */
    private boolean isOnlineBook()
    {
        return mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mType == 24;
    }

    /**
     * plugin_dict2 is preferred. plugin_dict is created and checked only when dict2 is not
     * installed, so dictPlugin2 stays null otherwise.
     */
    private void initDictPlugins()
    {
        dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2PluginInstalled())
        {
            dictPlugin.initDict();
        } else
        {
            dictPlugin2 = (NativePlugin) PluginFactory.createPlugin("plugin_dict");
            if (isDictPluginInstalled())
            {
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
            }
        }
    }

    private boolean isDictPluginInstalled()
    {
        return dictPlugin2 != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && dictPlugin2.isInstall(0.0, false);
    }

    private boolean isDict2PluginInstalled()
    {
        return dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dictPlugin.isInstall(0.0, false);
    }

    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapIndex)
    {
        JNIHtmlItem item = null;
        if (isFeePageSwitch || mBook.getCurrChapIndex() == chapIndex)
        {
            if (isOnlineBook() && !mBook.isFineBook())
            {
                ValviVioBook book = (ValviVioBook) mBook;
                if (book.needDownloadChap(chapIndex))
                {
                    if (!FeeManager.isAutoOrder(mBook.getBookItem().mBookID)
                            && ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3)
                    {
                        item = mPresenter.getFeeHtml(String.valueOf(mBook.getBookItem().mBookID), chapIndex);
                    }
                }
            }
        }
        return item;

    }
}

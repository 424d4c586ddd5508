package com.torbedor.iReader.read.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cloud3.vo.CloudBookInfo;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.OpenBookInfo;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.MagazineJsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.bookCityWindow.ReorderJsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WebViewEventListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowAnimationCallback;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.ViewGroup;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.core.ebk3.EbookDownloadManager;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.OnlineBookManager;
import com.torbedor.iReader.read.Book.ChapAdvBook;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.CoreStateManager;
import com.torbedor.iReader.read.Tts.TTSController;
import com.torbedor.iReader.task.ReadDuration;
import com.torbedor.iReader.tools.StringChecks;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import app.color.BookUtils;
import app.serialepub.task.ReadOrderDispatcher;
import report.OpenBookSilentUploader;
import org.json.JSONArray;
import android.view.KeyEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.AppStrings;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.window.WindowMenu_Bar;
import app.serialepub.task.TaskManager;
import android.os.Message;
import app.chaptervote.ChapterVoteUtil;
import app.cloud.sync.CloudSyncManager;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.bookshelf.item.ShelfBookItem;
import com.torbedor.iReader.core.serialEpub.SerialEpubHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import app.serialepub.task.DrmTokenTask;
import app.idea.db.ServerIdeaNumTable;
import app.idea.db.ServerIdeaTable;
import report.EpubFileChecker;
import com.vellelor.iReader.ui.activity.ShowAdActivity;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.serialEpub.bean.ReadOrder;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.read.Book.SerialEpubBook;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import app.reader.list.ChapterListController;
import app.serialepub.task.SerialEpubDownloadTask;
import task.TaskObservable;
import task.TaskObserver;
import android.opengl.GLSurfaceView;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.ViewConfiguration;
import com.torbedor.iReader.account.ui.ReadTimeUploader;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.tools.ScreenUtil;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.read.Tts.TTSCallback;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.Entrance.OnlineUrlLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorLogger;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.thirdplatform.push.PushHelper;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.window.IWindowMenu;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerMenuBar;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import java.util.List;
import java.util.Map;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import app.cloud.sync.CloudHelper;
import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.cartoon.CartoonBook;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.setting.ui.ActivityMySetting;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import floatview.RelationManager;
import java.util.UUID;
import android.content.res.Configuration;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.ui.extension.view.listener.SeekChangeListener;
import com.torbedor.iReader.ui.window.WindowReadType;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Config.ThemeSummary;
import com.torbedor.iReader.ui.extension.view.listener.StyleItemListener;
import com.torbedor.iReader.ui.window.ListenerFont;
import android.content.SharedPreferences;
import com.torbedor.iReader.ui.extension.view.listener.ListenerReadTTS;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadBright;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import app.reader.list.BookMarkAdapter;
import app.reader.list.ChapterListAdapter;
import app.reader.list.ItemEventListener;
import app.reader.list.NoteListAdapter;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.read.Config.BgThemeConfig;
import com.torbedor.iReader.read.Config.Config_UserStore;
import com.torbedor.iReader.read.Config.ReadLayout;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.idea.IdeaCache;
import com.torbedor.iReader.idea.BaseIdeaLoader;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.ui.extension.view.PinchImageView;
import com.torbedor.iReader.threadpool.ThreadPool;
import android.graphics.PointF;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.drm.DrmTimeStampListener;
import com.torbedor.iReader.core.serialEpub.bean.DrmResultInfo;
import android.annotation.TargetApi;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.ui.window.WindowReadHighlight;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.torbedor.iReader.read.HighLine.TaggingLayout;
import com.torbedor.iReader.read.HighLine.TaggingView;
import com.torbedor.iReader.read.HighLine.TaggingViewExtended;
import com.torbedor.iReader.ui.window.WindowSite;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.IdeaViewUtil;
import com.torbedor.iReader.ui.view.widget.IdeaListView;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.math.BigDecimal;
import android.widget.HeaderViewListAdapter;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.Book.BaseLocalBook;
import com.torbedor.iReader.tools.BitmapUtil;
import android.graphics.drawable.AnimationDrawable;
import android.text.ClipboardManager;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import android.content.DialogInterface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.AdapterView;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import app.gift.GiftEventTracker;
import ad.video.VideoAdManager;
import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.cloud3.vo.RestoreCallback;
import com.torbedor.iReader.plugin.NativePlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.ui.view.bookCityWindow.DismissCallback;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import mine.MineUrls;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import app.chapterpageadv.ChapterAdvLoader;
import com.torbedor.iReader.core.serialEpub.bean.ChapPackFeeInfo;
import app.serialepub.task.BaseTask;
import app.serialepub.task.ChapPackDownloadTask;
import java.io.FilenameFilter;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.uploadicon.AvatarFrameManager;
import com.torbedor.iReader.account.AccountLoginBase;
import android.content.res.Resources;

/**
 * Reader fragment for one opened book. It receives chapter-patch, event and token callbacks from
 * the layout core and EPUB font-switch notices, and owns the ad views, TTS controller and
 * reading-duration trackers for that book.
 *
 * Reader screen fragment. Its handleMessage turns numeric message codes into reader actions. Any
 * code it does not list goes to the base class.
 *
 * Reading screen that receives link, media and chapter-load events from the layout core and routes
 * them to presenters, players and the chapter downloader. Routing reads mBook and its book item,
 * so most handlers return early or skip work when these are null.
 *
 * Reader fragment that receives chapter-patch, event, token and EPUB-font-switch callbacks, and
 * drives the layout core and the highlight menu.
 *
 * <p><b>Package:</b>
 * com.torbedor.iReader.read.ui </p>
 * <p><b>Description:</b> 书籍浏览器 </p>
 */
public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
		JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader,
		GlobalObserver.EpubFontSwitchObserver, ZyBookBrowser, BookBrowserCallback {

    /**
     * Holds the fragment only weakly, so a pending idea-count load does not keep a closed reader
     * alive. Once the fragment is collected, results are dropped.
     */
    private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public NumLoadedListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapters) {
            if (fragmentRef != null && fragmentRef.get() != null) {
                if (fragmentRef.get().mCore != null) {
                    // Layout is redone only when the current chapter is among those whose counts
                    // arrived. Loads for other chapters change nothing on screen.
                    if (chapters.contains(fragmentRef.get().mCurChapterId)) {
                        fragmentRef.get().mCore.applyConfigChange();
                        fragmentRef.get().scheduleRefresh();
                    }
                }
            }
        }
    }

    /**
     * These strings are bundle keys, and a bundle written with one spelling is only read back by
     * the same spelling.
     */
    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

	public interface IdeaListCallback {
		public void loadMoreAgain();

		public void updateListViewUI(ListView listview,
									 ArrayList<IdeaItem> ideaData);
	}

    /** Sets WindowManager.LayoutParams.buttonBrightness through reflection where the field exists. */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * After a successful lookup the field is cached and later calls return true without
         * reflection. A failed lookup leaves it null, so each later call tries again and logs
         * again.
         */
        static boolean isButtonBrightnessSupported() {
            boolean isSupported = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> klass = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = klass.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    isSupported = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    isSupported = false;
                }
            }
            return isSupported;
        }

        /**
         * This does nothing unless isButtonBrightnessSupported() has already found the field.
         * Errors while setting it are logged and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancelling the progress dialog fails with code 2 and closes the activity.
     */
    class CancelExitListener implements APP.ProgressCancelListener {
        @Override
        public void onCancel(Object object) {
            failWithCode(2);
            getActivity().finish();
        }
    }

    /**
     * Translates key presses into core key codes and actions, and passes them to the core.
     */
    class KeyEventListener implements View.OnKeyListener {
        KeyEventListener() {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // While a window is shown, volume keys return false and are left unconsumed, so they
            // do not turn pages behind the window.
            if (BookBrowserFragment.this.mControl.hasShowWindow()) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        return false;
                }
            }

            int jniKeyCode = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.mCore.onKey(jniKeyCode, action);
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

    /**
     * Holds views and a file path for one row. The private constructor means only this fragment
     * creates it.
     */
    private static class BaseViewHolder {
        public ViewGroup vgRoot;
        public AnimateCircleImageView iv_avatar;
        public ImageView iv_permission;
        public ImageView iv_vip, iv_up;
        public TextView tv_user;
        public TextView tv_level;
        public TextView tv_content;
        public ImageView iv_author;
        public TextView tv_up;
        public TextView tv_count_anim;
        public View divide_line;
        public String mFilePath;

        private BaseViewHolder() {
        }
    }

    private static class FloorViewHolder extends BaseViewHolder {
        public TextView tv_floor;

        private FloorViewHolder() {
        }
    }

    /**
     * Views and resources are held weakly, so a pending load does not keep them alive after the
     * screen closes.
     */
    private class IdeaLoadCallback implements IdeaManager.OnIdeasLoadedListener {
        private WeakReference<ListView> listViewRef;
        private WeakReference<Resources> resourcesRef;
        private WeakReference<View> footViewRef;
        private WeakReference<TextView> centerTipRef;
        private IdeaListCallback updateListener;
        private boolean fromParagraphClick;

        public void setUpdateListener(IdeaListCallback callback) {
            updateListener = callback;
        }

        public IdeaLoadCallback(ListView listView, TextView centerTip, Resources resources, View foot,
                boolean isParagraph) {
            this.listViewRef = new WeakReference<>(listView);
            this.centerTipRef = new WeakReference<>(centerTip);
            this.resourcesRef = new WeakReference<>(resources);
            this.footViewRef = new WeakReference<>(foot);
            this.fromParagraphClick = isParagraph;
        }

        @Override // com.torbedor.iReader.idea.IdeaManager.OnIdeasLoadedListener
        public void onIdeasLoaded(boolean isSuccess, ArrayList<IdeaItem> list, int pageIndex, int pageTotal,
                boolean pageEnd) {
            boolean isListEmpty;
            // Any view or resources reference cleared means the screen is gone, so the result is
            // dropped. The footer reference is not part of this check.
            if (this.listViewRef == null || this.listViewRef.get() == null || this.centerTipRef == null
                    || this.centerTipRef.get() == null || this.resourcesRef == null || this.resourcesRef.get() == null) {
                return;
            }
            if (isSuccess) {
                IdeaAdapter adapter = BookBrowserFragment.this.getAdapterFor(this.listViewRef.get(),
                        this.fromParagraphClick);
                if (adapter != null && list != null && list.size() > 0) {
                    // Emptiness is read before setList, so updateListViewUI runs only when page 1
                    // fills an empty adapter, not on later pages or reloads.
                    if (adapter.getCount() == 0) {
                        isListEmpty = true;
                    } else {
                        isListEmpty = false;
                    }
                    adapter.setList(list, pageIndex);
                    if (isListEmpty && pageIndex == 1) {
                        this.updateListener.updateListViewUI(this.listViewRef.get(), list);
                    }
                }
                // The loading footer is added once, after page 1, and only when more pages remain.
                if (!pageEnd && pageIndex == 1) {
                    BookBrowserFragment.this.showFootLoading(this.listViewRef.get(), this.footViewRef.get());
                }
                // Last page: further load-more is stopped by detaching the scroll listener. Lists
                // of 15 or more items keep the footer showing the end text. Shorter lists lose the
                // footer.
                if (pageEnd) {
                    BookBrowserFragment.this.mHasReported = true;
                    this.listViewRef.get().setOnScrollListener(null);
                    if (adapter.getCount() >= 15) {
                        BookBrowserFragment.this.showFootError(this.listViewRef.get(), this.footViewRef.get(),
                                APP.getResources().getString(com.vellelor.xincao.midu.R.string.idea_loading_end));
                    } else if (this.listViewRef.get().getFooterViewsCount() > 0) {
                        // If removing the footer throws, it is hidden instead (8 is View.GONE) so
                        // it takes no space.
                        try {
                            this.listViewRef.get().removeFooterView(this.footViewRef.get());
                        } catch (Throwable e) {
                            if (this.footViewRef.get() != null) {
                                this.footViewRef.get().setVisibility(8);
                            }
                        }
                    }
                } else {
                    BookBrowserFragment.this.mHasReported = false;
                }
                // The empty state appears only when page 1 returned nothing and the adapter holds
                // nothing. The list goes INVISIBLE (4) and the tip shows the all-deleted text.
                if ((list != null && list.size() != 0) || pageIndex > 1 || adapter.getCount() != 0) {
                    this.centerTipRef.get().setText("");
                } else {
                    this.listViewRef.get().setVisibility(4);
                    this.centerTipRef.get().setText(
                            this.resourcesRef.get().getString(com.vellelor.xincao.midu.R.string.idea_delete_all));
                }
                // After a success the tip is disabled, so it no longer reacts to taps.
                this.centerTipRef.get().setEnabled(false);
                return;
            }
            // On failure no more pages load. A retry footer is shown only if a footer is still
            // attached.
            BookBrowserFragment.this.mHasReported = true;
            if (this.listViewRef.get().getFooterViewsCount() > 0) {
                BookBrowserFragment.this.showFootRetry(this.listViewRef.get(), this.footViewRef.get(),
                        this.updateListener);
            }
            // A failed first page shows the error tip, enabled, only when the list is empty.
            // Existing items keep the tip blank and disabled.
            if (pageIndex <= 1) {
                if (this.listViewRef.get().getAdapter().getCount() > 0) {
                    this.centerTipRef.get().setEnabled(false);
                    this.centerTipRef.get().setText("");
                    return;
                }
                this.centerTipRef.get().setEnabled(true);
                this.centerTipRef.get().setText(
                        this.resourcesRef.get().getString(com.vellelor.xincao.midu.R.string.idea_loading_error));
            }
        }
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        GestureListener() {
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Either event may be null. Such gestures are reported as unhandled.
            if (e1 == null || e2 == null) {
                return false;
            }
            // The core gets the first chance. Only if it declines does the default handling run.
            boolean ret = BookBrowserFragment.this.mCore.onScroll((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), distanceX, distanceY);
            if (ret) {
                return ret;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public boolean onSingleTapUp(MotionEvent e) {
            if (e == null) {
                return false;
            }
            boolean ret = BookBrowserFragment.this.mCore.onSingleTap((int) e.getX(), (int) e.getY());
            if (ret) {
                return ret;
            }
            return super.onSingleTapUp(e);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            boolean ret = BookBrowserFragment.this.mCore.onFliping((int) e1.getX(), (int) e1.getY(), (int) e2.getX(),
                    (int) e2.getY(), velocityX, velocityY);
            if (ret) {
                return ret;
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override // android.view.GestureDetector.SimpleOnGestureListener
        public void onLongPress(MotionEvent e) {
            if (e != null) {
                boolean ret = BookBrowserFragment.this.mCore.onLongPress((int) e.getX(), (int) e.getY());
                if (!ret) {
                    super.onLongPress(e);
                }
            }
        }
    }

    class TouchGestureDetector extends GestureDetector {
        public TouchGestureDetector(GestureDetector.OnGestureListener listener) {
            super(BookBrowserFragment.this.getActivity(), listener);
        }

        @Override // android.view.GestureDetector
        public boolean onTouchEvent(MotionEvent ev) {
            if (ev == null) {
                return false;
            }
            // While the guide is showing, any touch only dismisses it and is consumed. The core
            // and the detector never see that event.
            if (BookBrowserFragment.this.mGuideManager == null || !BookBrowserFragment.this.mGuideManager.isShowing()) {
                boolean ret = false;
                int action = Util.getJNIMotionEventAction(ev);
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                int abX = (int) ev.getX();
                int abY = (int) ev.getY();
                // Below API 14 abX/abY equal x/y. From 14 on, the BookView translation is added,
                // so the core gets both view-local and translated coordinates.
                if (Build.VERSION.SDK_INT >= 14) {
                    abX = (int) (x + getTranslation(BookBrowserFragment.this.mBookView, true));
                    abY = (int) (y + getTranslation(BookBrowserFragment.this.mBookView, false));
                }
                // The core may consume the event before the gesture detector runs. The detector
                // then never sees it.
                if (BookBrowserFragment.this.mCore.onTouchEventBeforeGST(x, y, abX, abY, action)) {
                    return true;
                }
                // An exception in the detector counts as not handled, so the after-hook still
                // runs.
                try {
                    ret = super.onTouchEvent(ev);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The after-hook runs only for events the detector did not consume.
                if (!ret) {
                    BookBrowserFragment.this.mCore.onTouchEventAfterGST(x, y, abX, abY, action);
                    return false;
                }
                return true;
            }
            BookBrowserFragment.this.mGuideManager.dismiss();
            return true;
        }
    }

    /**
     * Every row shares one click listener. Like buttons are bound per row with that row's item and
     * position.
     */
    public class IdeaAdapter extends BaseAdapter {

		private ArrayList<IdeaItem> ideaList;
		private boolean isNight;
        private boolean isFromParagraphClick;
		private IdeaClickListener ideaClickListener = new IdeaClickListener();

        public IdeaAdapter(ArrayList<IdeaItem> list, boolean isNight, boolean isFromParagraphClick) {
            this.ideaList = list;
            this.isNight = isNight;
            this.isFromParagraphClick = isFromParagraphClick;
        }

        public void setIsNight(boolean night) {
            isNight = night;
        }

        /**
         * A null list clears the adapter. For any page but 1, when rows already exist, what
         * Util.getDifferent returns for the current rows and a copy of the new list is appended.
         * Otherwise a non-empty list replaces the rows, and an empty one leaves them unchanged.
         */
        public synchronized void setList(ArrayList<IdeaItem> list, int page) {
			if (list != null) {
				if (ideaList != null && ideaList.size() != 0 && page != 1) {
					// Working on clones keeps later changes to the caller's list out of the
					// adapter.
					ideaList.addAll(Util.getDifferent(ideaList, (ArrayList<IdeaItem>) list.clone()));
				} else if (list.size() > 0) {
					ideaList = (ArrayList<IdeaItem>) list.clone();
				}
			} else {
				ideaList = null;
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return ideaList == null ? 0 : ideaList.size();
		}

		/**
		 * Returns the position, not the IdeaItem, so callers must read ideaList themselves.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			BaseViewHolder holder = null;
			// getCount is 0 while ideaList is null, so this is only reached with a list present.
			final IdeaItem poplistItem = ideaList.get(position);
			if (convertView == null) {
				holder = new BaseViewHolder();
				convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
				bindViews(holder, convertView);
			} else {
				holder = (BaseViewHolder) convertView.getTag();
			}

			// Colors, visibility, margins and layout rules are set for every row because a
			// recycled convertView still carries the previous item's state.
			if (isNight) {
				holder.tv_user.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
				holder.tv_content.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
			} else {
				holder.tv_user.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
				holder.tv_content.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
			}

			// 是否是私密的想法
			holder.iv_permission.setVisibility(poplistItem.isPrivate() ? View.VISIBLE : View.INVISIBLE);

			// Private ideas, and lists not opened from a paragraph click, hide the like, author,
			// VIP and level views.
			if (poplistItem.isPrivate() || !isFromParagraphClick) {
				holder.iv_up.setVisibility(View.INVISIBLE);
				holder.tv_up.setVisibility(View.INVISIBLE);
				holder.iv_author.setVisibility(View.INVISIBLE);
				holder.iv_vip.setVisibility(View.INVISIBLE);
				holder.tv_level.setVisibility(View.INVISIBLE);
			} else {
				holder.iv_vip.setVisibility(View.VISIBLE);
				holder.tv_level.setVisibility(poplistItem.level > 0 ? View.VISIBLE : View.INVISIBLE);
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.iv_vip.getLayoutParams();
				if (poplistItem.is_vip) {
					holder.iv_vip.setImageResource(R.drawable.vip_list);
					// The margin goes back to 0 for non-VIP items so a recycled row does not keep
					// the VIP spacing.
					rl.rightMargin = Util.dipToPixel2(getActivity(), 5);
				} else {
					holder.iv_vip.setImageDrawable(null);
					rl.rightMargin = 0;
				}
				holder.tv_level.setText("LV" + poplistItem.level);
				
				// 有点赞图标
				if (!TextUtils.isEmpty(poplistItem.getCycleId()) && !TextUtils.isEmpty(poplistItem.getTopicId())) {
					holder.iv_up.setVisibility(View.VISIBLE);
					holder.tv_up.setVisibility(View.VISIBLE);
					if (poplistItem.isAuthor) {
						holder.iv_author.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.iv_author.getLayoutParams();
						// A value of 0 removes ALIGN_PARENT_RIGHT, which may be left over from the
						// no-like branch on a recycled row, so the author badge sits left of the
						// like icon.
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						rl1.addRule(RelativeLayout.LEFT_OF, holder.iv_up.getId());// 相对点赞
					} else {
						holder.iv_author.setVisibility(View.INVISIBLE);
					}
					
					if (poplistItem.liked) {
						holder.iv_up.setImageResource(R.drawable.up_press);
						holder.tv_up.setTextColor(getResources().getColor(R.color.color_common_text_accent));
					} else {
						holder.iv_up.setImageResource(R.drawable.up_default);
						holder.tv_up.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
					}
					
					holder.iv_up.setClickable(true);
					bindLikeButton(holder.iv_up, holder.tv_up, holder.tv_count_anim, poplistItem, position);
					holder.tv_up.setText(Util.getFormatNum(poplistItem.likeNum));
					
					holder.tv_level.setTag(poplistItem);
					holder.iv_vip.setTag(poplistItem);

					holder.tv_level.setOnClickListener(ideaClickListener);
					holder.iv_vip.setOnClickListener(ideaClickListener);
					
				} else {
					holder.iv_up.setVisibility(View.INVISIBLE);
					holder.tv_up.setVisibility(View.INVISIBLE);
					
					if (poplistItem.isAuthor) {
						holder.iv_author.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.iv_author.getLayoutParams();
						// LEFT_OF is not cleared here, so a recycled row can keep the rule set in
						// the like branch.
						rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					} else {
						holder.iv_author.setVisibility(View.INVISIBLE);
					}
				}
			}

			holder.tv_user.setText(poplistItem.getNickName());
			holder.tv_content.setText(poplistItem.getRemarkFormat() == null ? poplistItem.getRemark() : poplistItem.getRemarkFormat()
					);
			// The divider is hidden only on the last row of a list shorter than 15. With 10 rows,
			// row 9 has no divider; with 15 or more, every row shows one.
			holder.divide_line.setVisibility(position == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);
			bindAvatar(holder, poplistItem);
			holder.tv_user.setTag(poplistItem);
			holder.iv_avatar.setTag(poplistItem);

			holder.tv_user.setOnClickListener(ideaClickListener);
			holder.iv_avatar.setOnClickListener(ideaClickListener);
			// A new listener per bind captures this row's item and position, since recycled views
			// are rebound to other positions.
			holder.vgRoot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onIdeaItemClick(poplistItem, position);
				}
			});

			return convertView;
		}

		private void bindViews(BaseViewHolder holder, View convertView) {
			holder.vgRoot = (ViewGroup) convertView.findViewById(R.id.layoutRoot);
			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.iv_avatar = (AnimateCircleImageView) convertView.findViewById(R.id.iv_avatar);
			holder.iv_permission = (ImageView) convertView.findViewById(R.id.iv_permission);
			holder.tv_up = (TextView) convertView.findViewById(R.id.tv_up);
			holder.iv_up = (ImageView) convertView.findViewById(R.id.iv_up);
			holder.iv_vip = (ImageView) convertView.findViewById(R.id.iv_vip);
			holder.tv_level = (TextView) convertView.findViewById(R.id.tv_level);
			holder.iv_author = (ImageView) convertView.findViewById(R.id.iv_author);
			holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.divide_line = convertView.findViewById(R.id.divide_line);
			holder.tv_count_anim = (TextView) convertView.findViewById(R.id.tv_count_anim);

			// The default avatar drawable is set once, when the row is first created; bindAvatar
			// then replaces it on every bind.
			Bitmap def = VolleyLoader.getInstance().get(getActivity(), R.drawable.idea_default_avatar);
			DrawableCover drawable = new DrawableCover(getActivity(), null, def, null, -1);
			holder.iv_avatar.setImageDrawable(drawable);
			
			convertView.setTag(holder);
		}

		private void bindAvatar(final BaseViewHolder holder, IdeaItem poplistItem) {
			String avatar;
			if (poplistItem.isOrthersIdea()) {
				avatar = poplistItem.getUserIcon();
			} else {
				avatar = Account.getInstance().getUserAvatar();
			}
			
			String s;
			
			if(poplistItem.isOrthersIdea()) {
				
				s = poplistItem.getUserAvatarUrl();
				
			} else {
				
				// For the user's own idea, the frame comes from AvatarFrameManager instead of the
				// item.
				s = AvatarFrameManager.getInstance().getData().mAvatarFramPicUrl;
				
			}

			// mFilePath records which avatar this holder currently wants and is checked when an
			// asynchronous load returns.
			holder.mFilePath = PATH.getUsrHeadPicPath(avatar);
			holder.iv_avatar.setImageResource(R.drawable.idea_default_avatar);
			holder.iv_avatar.setFrame(s);
			if (!StringUtil.isEmptyNull(avatar)) {
				// The user's own avatar is fetched only while the account has a token; other
				// users' avatars are always fetched.
				if (poplistItem.isOrthersIdea() || (!poplistItem.isOrthersIdea() && Account.getInstance().hasToken())) {
					VolleyLoader.getInstance().get(avatar, holder.mFilePath, new ImageListener() {
						
						@Override
						public void onErrorResponse(ErrorVolley error) {
						}

						@Override
						public void onResponse(ImageContainer response, boolean isImmediate) {
							// Drops recycled bitmaps and responses for a path the holder no longer
							// wants, so a row reused for another item does not show a stale
							// avatar.
							if (BitmapUtil.isRecycle(response.mBitmap) || !response.mCacheKey.equals(holder.mFilePath))
								return;
							holder.iv_avatar.setImageBitmap(response.mBitmap);
						}
					});
				}
			}
		}

        /**
         * Updates the views optimistically before the request is sent. The item's liked flag and
         * likeNum change only after the server answers with code 0. Otherwise the views are
         * rebuilt from the unchanged item. The button stays unclickable until EVENT_ON_ERROR or
         * EVENT_ON_FINISH_STRING re-enables it, so taps cannot overlap.
         */
        private void bindLikeButton(final ImageView ivUp, final TextView tvUpCount, final TextView tvCountAnim, final IdeaItem poplistItem, final int position) {
            ivUp.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A net type of -1 is treated as offline. Nothing is sent or changed, and only
                    // a failure toast is shown.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == HttpConstants.NET_TYPE_INVALID) {
                        APP.showToast(APP.getString(R.string.booklist_detail_do_like_fail));
                    } else {
                        ivUp.setClickable(false);
                        if (poplistItem.liked) {
                            // Shows the count the item will have once the unlike succeeds. For
                            // example, a liked item with likeNum 10 shows 9 at once, while likeNum
                            // stays 10 until the server confirms.
                            tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum - 1));
                            ivUp.setImageResource(R.drawable.up_default);
                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                        } else {
                            tvCountAnim.setVisibility(View.VISIBLE);
                            tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum + 1));
                            ivUp.setImageResource(R.drawable.up_press);
                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                            // The "+1" label rises 20dp and fades out over 300ms as the animated
                            // value runs from 0 to 1. At 0.5 it sits 10dp up with alpha 0.5. It is
                            // hidden again when the animation ends.
                            final int i = Util.dipToPixel2(APP.getAppContext(), 20);
                            ValueAnimator localValueAnimator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
                            localValueAnimator.setDuration(300L);
                            localValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                public void onAnimationUpdate(ValueAnimator the_valueAnimator) {
                                    TextView view = tvCountAnim;
                                    float f = (-i);
                                    view.setTranslationY(f * ((Float) the_valueAnimator.getAnimatedValue()).floatValue());
                                    tvCountAnim.setAlpha(1.0F - ((Float) the_valueAnimator.getAnimatedValue()).floatValue());
                                }
                            });
                            localValueAnimator.addListener(new AnimatorListenerAdapter() {
                                public void onAnimationEnd(Animator the_animator) {
                                    tvCountAnim.setVisibility(View.INVISIBLE);
                                }
                            });
                            localValueAnimator.start();
                        }
                        Map<String, String> postData = new HashMap<>();
                        postData.put("circleId", poplistItem.getCycleId());
                        postData.put("topicId", poplistItem.getTopicId());
                        AccountLoginBase.addSignParam(postData);
                        HttpChannel httpClient = new HttpChannel();
                        httpClient.setOnHttpEventListener(new HttpEventListener() {
                            public void onHttpEvent(BaseHttpRequest requestClient, int eventType, Object data) {
                                switch (eventType) {
                                    // EVENT_ON_ERROR is handled as a failed request and
                                    // EVENT_ON_FINISH_STRING as a finished one carrying the
                                    // response. Other events leave the
                                    // button unclickable.
                                    case HttpConstants.EVENT_ON_ERROR:
                                        // View changes are posted to the application handler
                                        // rather than made in this callback.
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            public void run() {
                                                ivUp.setClickable(true);
                                            }
                                        });
                                        if (poplistItem.liked) {
                                            PluginRely.showToast(R.string.detail_vote_cancel_fail);
                                            return;
                                        } else {
                                            PluginRely.showToast(R.string.detail_vote_fail);
                                            return;
                                        }
                                    case HttpConstants.EVENT_ON_FINISH_STRING:
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            public void run() {
                                                ivUp.setClickable(true);
                                            }
                                        });
                                        // With null data only the button is re-enabled, and the
                                        // item is left as it was.
                                        if (data != null) {
                                            final String strData = (String) data;
                                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                                public void run() {
                                                    try {
                                                        // A response code of 0 counts as success. Only then
                                                        // does the item flip liked and move likeNum to match
                                                        // the number already shown. Any other code, or JSON
                                                        // that fails to parse (the catch below), restores
                                                        // the icon, colour and count from the item's
                                                        // unchanged state.
                                                        if (new JSONObject(strData).optInt("code") == 0) {
                                                            ArrayMap<String, String> map;
                                                            if (poplistItem.liked) {
                                                                poplistItem.liked = false;
                                                                APP.showToast(R.string.detail_vote_cancel_success);
                                                                IdeaItem item = poplistItem;
                                                                item.likeNum = item.likeNum - 1;
                                                                map = new ArrayMap<>();
                                                                map.put("page_type", "reading");
                                                                map.put("page_name", "书籍阅读页");
                                                                map.put("page_key", String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID));
                                                                map.put("cli_res_type", "unlike");
                                                                map.put("cli_res_name", "取消点赞");
                                                                map.put("cli_res_id", poplistItem.getId());
                                                                // The adapter position is reported as the clicked
                                                                // resource's position.
                                                                map.put("cli_res_pos", String.valueOf(position));
                                                                map.put("block_type", "window");
                                                                map.put("block_name", "想法弹窗");
                                                                BEvent.clickEvent(map, true, null);
                                                                return;
                                                            }
                                                            poplistItem.liked = true;
                                                            APP.showToast(R.string.detail_vote_success);
                                                            IdeaItem item = poplistItem;
                                                            item.likeNum = item.likeNum + 1;
                                                            map = new ArrayMap<>();
                                                            map.put("page_type", "reading");
                                                            map.put("page_name", "书籍阅读页");
                                                            map.put("page_key", String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID));
                                                            map.put("cli_res_type", "like");
                                                            map.put("cli_res_name", "点赞");
                                                            map.put("cli_res_pos", String.valueOf(position));
                                                            map.put("cli_res_id", poplistItem.getId());
                                                            map.put("block_type", "window");
                                                            map.put("block_name", "想法弹窗");
                                                            BEvent.clickEvent(map, true, null);
                                                            return;
                                                        }
                                                        tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
                                                        if (poplistItem.liked) {
                                                            ivUp.setImageResource(R.drawable.up_press);
                                                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                                                            APP.showToast(R.string.detail_vote_cancel_fail);
                                                            return;
                                                        }
                                                        ivUp.setImageResource(R.drawable.up_default);
                                                        tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                                                        APP.showToast(R.string.detail_vote_fail);
                                                    } catch (Exception e) {
                                                        tvUpCount.setText(Util.getFormatNum(poplistItem.likeNum));
                                                        if (poplistItem.liked) {
                                                            ivUp.setImageResource(R.drawable.up_press);
                                                            tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                                                            APP.showToast(R.string.detail_vote_cancel_fail);
                                                            return;
                                                        }
                                                        ivUp.setImageResource(R.drawable.up_default);
                                                        tvUpCount.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                                                        APP.showToast(R.string.detail_vote_fail);
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                        return;
                                    default:
                                        return;
                                }
                            }
                        });
                        httpClient.getUrlString(URL.appendURLParamNoSign(URL.URL_PRAISE_IDEA), postData);
                    }
                }
            });
        }

        /**
         * Taps that Util.inQuickClick reports as too fast are ignored. Private ideas open the edit
         * dialog. All others open their detail page in ActivityOnline.
         */
        private void onIdeaItemClick(final IdeaItem poplistItem, final int position) {
            if (!Util.inQuickClick()) {
                Intent intent;
                ArrayMap<String, String> map;
                if (poplistItem.isPrivate()) {
                    boolean isPublic;
                    boolean isEmptyRemark;
                    Bundle bundle;
                    if (!poplistItem.isPrivate()) {
                        isPublic = true;
                    } else {
                        isPublic = false;
                    }
                    if (TextUtils.isEmpty(poplistItem.getRemark())) {
                        isEmptyRemark = true;
                    } else {
                        isEmptyRemark = false;
                    }
                    boolean hasBookId;
                    // A book id counts only when the book, its book item and a positive id are all
                    // present.
                    if (BookBrowserFragment.this.mBook != null && BookBrowserFragment.this.mBook.getBookItem() != null && BookBrowserFragment.this.mBook.getBookItem().mBookID > 0) {
                        hasBookId = true;
                    } else {
                        hasBookId = false;
                    }
                    bundle = IdeaDialog.initBundle(poplistItem.getSummary(), poplistItem.getRemark(), true, hasBookId);
                    BookBrowserFragment.this.addIdeaToBundle(bundle);
                    BookBrowserFragment.this.mIdeaDialog = new IdeaDialog(BookBrowserFragment.this.getActivity(), new IdeaDialog.IdeaDoneListener() {
                        public void onDone(String remark, String summary, boolean isOnlyForSelf) {
                            boolean uploadFlag = true;
                            // The dialog closes without any change when the remark is non-empty,
                            // equal to the old one, and the visibility is the same. An empty
                            // remark always goes on to save.
                            if (!TextUtils.isEmpty(remark) && remark.equals(poplistItem.getRemark()) && poplistItem.isPrivate() == isOnlyForSelf) {
                                return;
                            }
                            ((LocalIdeaBean) poplistItem).summary = summary;
                            ((LocalIdeaBean) poplistItem).style = System.currentTimeMillis();
                            boolean isRemarkEmpty = TextUtils.isEmpty(remark);
                            if (poplistItem.isPercent()) {
                                ((PercentIdeaBean) poplistItem).noteType = isOnlyForSelf ? 1 : 2;
                                ((PercentIdeaBean) poplistItem).style = System.currentTimeMillis();
                                ((PercentIdeaBean) poplistItem).remark = remark;
                                // Percent ideas are stored through their own DAO, while highlight
                                // notes are edited through the book.
                                app.idea.db.IdeaManager.getInstance().insert((PercentIdeaBean) poplistItem);
                            } else {
                                ((BookHighLight) poplistItem).mIdea.noteType = isOnlyForSelf ? 1 : 2;
                                BookBrowserFragment.this.mBook.editBookHighlightRemark((LocalIdeaBean) poplistItem, remark);
                            }
                            // Only highlight notes are passed to the idea manager's note update.
                            if (poplistItem instanceof BookHighLight) {
                                BookBrowserFragment.this.mIdeaManager.updateNote((BookHighLight) poplistItem);
                            }
                            if (isPublic || !isOnlyForSelf) {
                                if (!isOnlyForSelf) {
                                    boolean isAdd;
                                    // Going public counts as an add when the old remark was empty
                                    // and the new one is not. An add uploads with uploadFlag false
                                    // and anything else with true. For example, an empty private
                                    // note given text and made public is an add.
                                    if (isEmptyRemark && !isRemarkEmpty) {
                                        isAdd = true;
                                    } else if (isPublic) {
                                        isAdd = false;
                                    } else {
                                        isAdd = true;
                                    }
                                    IdeaManager manager = BookBrowserFragment.this.mIdeaManager;
                                    LocalIdeaBean localIdeaBean = (LocalIdeaBean) poplistItem;
                                    if (isAdd) {
                                        uploadFlag = false;
                                    }
                                    manager.uploadAdd(localIdeaBean, uploadFlag, null);
                                    if ((poplistItem instanceof PercentIdeaBean) && !isPublic) {
                                        BookBrowserFragment.this.mIdeaManager.updatePercnetNote((PercentIdeaBean) poplistItem, 1);
                                    }
                                } else {
                                    // The idea is now only for the writer. It is uploaded with
                                    // true, and its count is updated only when the new remark has
                                    // text.
                                    BookBrowserFragment.this.mIdeaManager.uploadAdd((LocalIdeaBean) poplistItem, true, null);
                                    if (!isRemarkEmpty) {
                                        BookBrowserFragment.this.mIdeaManager.updateNum((LocalIdeaBean) poplistItem, false);
                                    }
                                    if (poplistItem instanceof PercentIdeaBean) {
                                        BookBrowserFragment.this.mIdeaManager.updatePercnetNote((PercentIdeaBean) poplistItem, 2);
                                    }
                                }
                                // Both the public and the private paths refresh the page and the
                                // idea text after uploading.
                                BookBrowserFragment.this.scheduleRefresh();
                                BookBrowserFragment.this.updateIdeaText(remark, summary, isOnlyForSelf);
                                return;
                            }
                            // The idea stays private, so nothing is uploaded. The layout core only
                            // reapplies its config so the changed note is redrawn.
                            BookBrowserFragment.this.mCore.applyConfigChange();
                            BookBrowserFragment.this.scheduleRefresh();
                        }
                    }, bundle);
                    BookBrowserFragment.this.mIdeaDialog.show();
                    BookBrowserFragment.this.mControl.dissmiss(900000002);
                } else {
                    intent = new Intent(BookBrowserFragment.this.getActivity(), ActivityOnline.class);
                    String bookId;
                    if (poplistItem.isOrthersIdea()) {
                        try {
                            String id = poplistItem.getId();
                            // The encoded unique key is the last format argument, after the id,
                            // cycle id and book id. If encoding throws, the intent is started with
                            // no url extra.
                            intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OTHER_DETAIL + "&key=BIDEA" + id, id, poplistItem.getCycleId(), String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID), URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            bookId = String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID);
                            // The book id fills both the appended key and the first placeholder,
                            // and the encoded unique key fills the second.
                            intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_OWNER_DETAIL + "&key=BIDEA" + bookId, bookId, URLEncoder.encode(poplistItem.getUnique(), "utf-8"))));
                        } catch (UnsupportedEncodingException e2) {
                            e2.printStackTrace();
                        }
                    }
                    // The detail page is started with request code 4099 so its result comes back
                    // to this fragment.
                    BookBrowserFragment.this.startActivityForResult(intent, 4099);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
                // Both analytics events are sent on both paths, after the dialog is shown or the
                // page is started. This needs mBook and its book item to be non-null.
                map = new ArrayMap<>();
                map.put("idear id", poplistItem.getId());
                map.put("pca", "readingMenu");
                BEvent.event("contEntra_user", map);
                map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                map.put("page_key", String.valueOf(BookBrowserFragment.this.mBook.getBookItem().mBookID));
                map.put("cli_res_type", "note");
                map.put("cli_res_name", "想法");
                map.put("block_type", "window");
                map.put("block_name", "想法弹窗");
                map.put("cli_res_pos", String.valueOf(position));
                map.put("cli_res_id", poplistItem.getId());
                BEvent.clickEvent(map, true, null);
            }
        }

        class IdeaClickListener implements View.OnClickListener {
            IdeaClickListener() {
            }

            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The view tag must hold an IdeaItem. For the user's own idea, the current
                // account's avatar and frame are used instead of the item's.
                IdeaItem ideaItem = (IdeaItem) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", ideaItem.getUserId());
                bundle.putString("userIcon",
                        ideaItem.isOrthersIdea() ? ideaItem.getUserIcon() : Account.getInstance().getUserAvatar());
                bundle.putString("avatarFrame", ideaItem.isOrthersIdea() ? ideaItem.getUserAvatarUrl()
                        : AvatarFrameManager.getInstance().getData().mAvatarFramPicUrl);
                UrlRouter.startActivityOrFragmentForResult(BookBrowserFragment.this.getActivity(),
                        UrlRouter.makePluginUrl("pluginwebdiff_freebookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
    }

	public static final String DICT = "dict";
	public static final String DICT_PPL_NAME = "dict.utf8.xdb";
	public static boolean mLoadChaping;
	public static boolean mIsNeedRefresh = false;
	private static long sLastRecordTime = -1L;
	private HighLighter mHighLighter;
	//搜索引擎
	private Searcher mSearcher;
	private TTSController mTTSController;
	private boolean mIsPaused;
	private CountDownTimer mCountDownTimer;
	private View.OnKeyListener mKeyListener;
	private View.OnKeyListener mOnKeyListener;
	private JNIDividePageCallback mDividePageCallback;
	private JNINavigationCallback mNavigationCallback;
	private BroadcastReceiver mReceiver;
	private GestureDetector mGestureDetector;
	private PageSwitcher mPageSwitcher;
	private ViewHighLight mViewHighLight;
	private FrameLayout mContainerLayout;
	private LayoutInflater mInflater;
	private boolean mIsIdeaLoaded;
	private Relation mRelation;
	private NumLoadedListener mIdeaNumLoadListener;
	private boolean mDrmFailed;
	private int mDrmFailChapterId;
	private boolean mIsKnowOnlyDialog;
	private boolean mIsHighlightMenuShow;
	private boolean mIsMine;
	private boolean mIsFineBook;
	private DictPlugin mDictPlugin;
	private boolean mIsVisible;
	private float mBrightness;
	private int mDrmGotoPosition;
	private Activity_BookBrowser_TXT mActivity;
	private View mContentView;
	private boolean mIsDialogShowing;
	//IReader
	private IReadWidget mReadWidget;
	private AbsWindow mMenuWindow;
	private AbsWindow mSettingWindow;
	private AbsWindow mExtraWindow;
	private String mBookName;
	private String mChapterTitle;
	private WindowBase mBaseWindow;
	// 背景主题窗口
	private WindowCustomBackgroundTheme mBackgroundThemeWindow;
	private AbsWindow mCurrentWindow;
	private GuidePopupManager mGuideManager;
	/** Url returned by the re-order callback of the web window */
	private String mReOrderUrl;
	private CloudBookInfo mCloudBookInfo;
	private SystemBarTintManager mSystemBarTintManager;
	private GalleryManager mGalleryManager;
	private boolean mHasReOrderUrl;
	private int mGotoChapterIndex;
	private ReadMenu_Bar mReadMenuBar;
	private AbsWindow mAutoScrollWindow;
	private boolean mHasLeftAd;
	private int mChapterIndex;
	//Idea管理类
	private IdeaManager mIdeaManager;
	private boolean mHasRightAd;
	private boolean mIsAdImgLoaded;
	private CommonWindow mCommonWindow;
	private WindowWebView mWindowWebView;
	private boolean mIsBookOpened;
	//阅读时长任务
	private ReadDuration mReadDuration;
	private ReadDuration mTTSReadDuration;
	private AdProxy mAdProxy;
	private IAdView mAdView;
	private FrameLayout mAdContainer;
	private IAdView mBottomAdView;
	private IAdView mInsertAdView;
	// Set once the idea list has no more pages to load, or loading failed
	private boolean mHasReported;
	private boolean mAutoScrollFlag;
	private boolean mNeedAutoOrder;
	private FrameLayout mAdLayout;
	private InsertPageAdContainerFrameLayout mInsertPageAdContainer;
	private RectF mAdRect;
	private boolean mIsCanDownload;
	private Dialog mDialog;
	private boolean mIsIdeaCanDownload;
	private boolean mIsShowFast;
	private boolean mIsLoaded;
	private String mBookAuthor;
	private boolean mIsLeftRight;
	private int mBookCoverViewHeight;
	private float mTouchDownY;
	private boolean mBottomAdjustEnabled;
	private boolean mIsVip;
	private Rect mContentRect;
	//书籍高亮
	/**
	 * 当前选中的高亮选中的,新建想法高亮选中需要修改的对象
	 **/
	private BookHighLight mBookHighLight;
	private long mHighlightId;
	//一本完整的书籍操作对象，完成书籍常用基础操作
	public AbstractBook mBook;
	//绘画
	public BookView mBookView;
	public ConfigChanger mConfigChanger;
	/**
	 * core对象，成员变量
	 */
	public LayoutCore mCore;
	public boolean mIsCurrFee;
	public String mPath;
	private boolean mIsBuyBarShow;
	private boolean mIsDictHide;
	private String mCurrentSelectionText;
	private String mCurSelectionHref;
	private String mUiParameter;
	private boolean mIsCloseDeferred;
	private boolean mIsLocalAdLoaded;
	private boolean mIsFeeChecking;
	private boolean mAutoScrollPaused;
	private boolean mNeedLoadAnimation;
	private boolean mLoadXuanDingOk;
	private boolean mIsInterceptable;
	private int mLastChapterIndex = -1;
	private int mLastPageIndex = -1;
	private Time mTime = new Time();
	private boolean mBrightnessChanged = false;
	//Self Closed Viewpager dispatchTouch ACTION_POINTER_DOWN
	private MotionEvent mDownEvent = null;
	//Self Closed Viewpager dispatchTouch ACTION_POINTER_DOWN
	public MotionEvent mMutilDownEventGallery = null;
	//Self Closed Viewpager dispatchTouch ACTION_DOWN
	private MotionEvent mLastMotionEvent = null;
	private boolean mHasNoIdea = true;
	private boolean mIsAutoOrderChecked = false;
	private OpenBookInfo mOpenBookInfo = new OpenBookInfo();
	private boolean mCanReOrder = true;
	private boolean mIsDrmChecking = false;
	public String mBookTypeString = "";
	private ArrayMap<String, String> mEventParams = new ArrayMap<>();
	private boolean mIsChapterEnd = false;
	private int mFontSizeLevel = 1;
	/**
	 * 1-based chapter id (core index + 1). The -1 start value forces the first handleReachEnd call
	 * to load idea counts.
	 */
	/**
	 * The value is -1 until a chapter id is assigned, so it matches no entry in a loaded review
	 * list.
	 */
	private int mCurChapterId = -1;
	private int mCurPageIndex = -1;
	private boolean mIsFirstPage = false;
	private boolean mIsLastPage = false;
	private int mPendingChapterId = -1;
	/**
	 * There are four padding values, all 0 until setDiffScreenPaddingArray replaces the array.
	 */
	private int[] mPadding = {0, 0, 0, 0};
	private int mInfoBarExtraHeight = Util.dipToPixel2(6);
	private boolean mIsAdShowing = false;
	private boolean mIsAdEnabled = true;
	private int mAdPageIndex = -1;
	private Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			mCore.onRefreshPage(true);
			mIsRefreshPending = false;
		}
	};
	boolean mIsRefreshPending = false;
	private Runnable mOpenLocalImageRunnable = new Runnable() {
		@Override
		public void run() {
			resetSystemBar();
			Intent openIntent = new Intent(getActivity(), ActivityLocalImage.class);
			openIntent.putExtra("BookPath", "");
			startActivityForResult(openIntent, 9);
			Util.overridePendingTransition(getActivity(),
					com.vellelor.xincao.midu.R.anim.push_left_in, com.vellelor.xincao.midu.R.anim.push_left_out);
		}
	};
	private ReorderJsCallback mReOrderCallback = new ReorderJsCallback() {
		@Override
		public void onJSReOrderCallbk(String jsonStr) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				mReOrderUrl = json.optString("url", "");
				if (TextUtils.isEmpty(mReOrderUrl)) {
					mCanReOrder = false;
					mHasReOrderUrl = false;
				} else {
					mHasReOrderUrl = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private WindowAnimationCallback mWindowAnimationListener = new WindowAnimationCallback() {
		@Override
		public void onAnimation(int type) {
			if (mCommonWindow != null) {
				switch (type) {
					case 1:
						mCommonWindow.setVisibility(0);
						mCommonWindow.setShowTitleBar(true);
						mCommonWindow.setMaskArea(mWindowWebView.getTop());
						break;
					case 2:
						if (mCommonWindow.getIsShowMask()) {
							mCommonWindow.setBackgroundColor(APP.getResources()
									.getColor(com.vellelor.xincao.midu.R.color.search_harf_transparent_bg));
						}
						break;
					case 3:
						if (mCommonWindow != null && mCommonWindow.getIsShowMask()) {
							mCommonWindow.setBackgroundColor(APP.getResources()
									.getColor(com.vellelor.xincao.midu.R.color.transparent));
						}
						break;
					case 4:
						IreaderApplication.getInstance().getHandler().post(new Runnable() {
							@Override
							public void run() {
								removeWebWindow();
							}
						});
						break;
					default:
						break;
				}
			}
		}
	};
	private MagazineJsCallback mMagazineCallback = new MagazineJsCallback() {
		@Override
		public void onIJSBkrdMazineCallBack(String jsonStr) {
			if (APP.getCurrActivity() != null) {
				APP.getCurrActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mCommonWindow != null && mWindowWebView != null) {
							try {
								JSONObject json = new JSONObject(jsonStr);
								String callBack = json.optString("callback", null);
								String data = json.optString("data", "");
								String beforeClose = json.optString("before_close", "");
								String location = json.optString("location", "");
								if (!StringUtil.isEmpty(beforeClose) && !StringUtil.isEmpty(data)) {
									mWindowWebView.loadUrl("javascript:" + beforeClose + "(" + data + ")");
								} else if (!StringUtil.isEmpty(beforeClose)) {
									mWindowWebView.loadUrl("javascript:" + beforeClose + "()");
								}
								BookCityWindowManager.getInstance().dismissWindow(4, mCommonWindow);
								if (!StringUtil.isEmpty(location)) {
									mWindowWebView.loadUrl(location);
								} else if (!StringUtil.isEmpty(callBack) && !StringUtil.isEmpty(data)) {
									mWindowWebView.loadUrl("javascript:" + callBack + "(" + data + ")");
								} else if (!StringUtil.isEmpty(callBack)) {
									mWindowWebView.loadUrl("javascript:" + callBack + "()");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}
	};
	private WebViewEventListener mProgressChangeListener = new WebViewEventListener() {
		@Override
		public void onProgChange(WindowWebView webView, int eventType, Object data) {
			switch (eventType) {
				case 2:
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mCommonWindow != null) {
								mCommonWindow.setShowTitle(true, (String) data);
							}
						}
					});
					break;
				default:
					break;
			}
		}
	};
	private RelationManager.RelationListener mRelationListener = new RelationManager.RelationListener() {
		@Override
		public void onLoadRelation(Relation relation) {
			mRelation = relation;
		}
	};
	/** Removes a deleted highlight or idea of this book from the page. */
	private ActionObservable.ActionReceiver mDeleteIdeaReceiver = new ActionObservable.ActionReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data;
			if (intent == null) {
				data = null;
			} else {
				data = intent.getExtras();
			}
			if (data != null) {
				int bookId = data.getInt("bookid");
				if (bookId == mBook.getBookItem().mBookID) {
					mDeleteIdeaReceiver.abortBroadcastImp();
					String unique = data.getString("uniquechek");
					boolean type = data.getBoolean("type");
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							LocalIdeaBean bean;
							if (type) {
								bean = DBAdapter.getInstance().queryHighLightByUnique(bookId, unique);
							} else {
								bean = app.idea.db.IdeaManager.getInstance().query(unique);
							}
							mBook.deleteBookHighlight(bean);
							refreshView();
						}
					});
				}
			}
		}
	};
	private boolean mIsDestroyed = false;
	private BookUpdater bookMenuWindow;
	private BookDataHolder linkHandler;
	private boolean hasNewChapter;
	private IdeaDialog mIdeaDialog;
	private boolean isVipPending;
	private BookPageController bookViewAnimator;
	private String adId;
	private int autoScrollState;
	private boolean isExiting;
	private boolean readEndAdFree;
	private boolean freeInsertAd;
	private boolean chapterEndAdFree;
	private boolean isFromWeb;
	private boolean isDrmChecked;
	private String mBookId;
	private String bookId;
	private String bookNameStr;
	private boolean autoTurnEnabled;
	boolean guideIdeaCircle = false;
	private boolean guideIdeaCircleInit;
	private int lastChapterId = -1;
	/** The surface height; lastChapterId holds its width. */
	private int curChapterId = -1;
	private boolean isAdLoaded = false;
	private int mDrmChapterId;
	private boolean locked;
	private ImagePreviewView mImagePreview;
	private AudioPlayer audioPlayer;
	private ChapterListController mChapterListController;
	private boolean hasPaused;
	private float lastTouchY;
	private com.torbedor.iReader.cloud3.vo.NoteRestoreResponse cloudBook;
	private boolean orderChecked;
	private boolean active;
	private String drmErrorTag;
	private boolean checkFirstOpen;
	private int mode;
	private boolean switched;
	private String extraId;
	private boolean prepared = false;
	private boolean autoRestEnabled = true;
	private boolean isBuyInProgress = false;
	boolean marked = false;
	/**
	 * 0-based index from mBook. The -1 start value makes the first handleReachEnd call fire
	 * onJNIEventDownChapByCache.
	 */
	private int curChapIndex = -1;
	private boolean flagO;
	private boolean flagC=false;
	private boolean flagB=false;
	private boolean fromBookshelf;
	boolean hasReported2 = false;
	private String chapDirPath;
	private int mDownloadChapId=-1;
	private boolean batchOrderPending;
	private boolean flagH;
	private int openRetryCount;
	private boolean isSilentChapFee;
	private boolean isRestAdDisabled;
	private int viewWidth = -1;
	private int viewHeight = -1;
	private boolean isLoading;
	private boolean flagZ = false;
	private boolean isGalleryTouching = false;
	private String endPosition;
	private boolean isLoadingbook;
	private float mRatio;
	private boolean mStarted;
	private boolean mReady;
	private boolean mMomentPageCurType;
	private boolean mShowTTSMenuOnEnter;
	private String mTTSBookId;
	private String mSourcePath;
	private String mStateText;
	private String mSourceName;
	private boolean mOpened;
	boolean mPending = false;
	//阅读页底部栏控制
	private AbsWindow bottomWindow;
	private boolean isReadyToShow;
	private boolean isUpdateNotifyOn;
	private boolean isCounting;
	boolean isHandled = false;
	private boolean updateNotifyOn;
	private boolean readFlag;
	boolean pendingFlag = false;
	private boolean layoutFlag;
	private boolean isLoading1;
	private AbsWindow ttsWindow;
	boolean stateFlag = false;
	private boolean statusFlag;
	private boolean switchFlag = false;
	boolean markFlag = false;
	private AbsWindow brightnessWindow;
	private boolean readerFlag;
	private boolean chapterRefreshPending;
	boolean actionHandled = false;
	private boolean orientationChanged;
	private boolean configChanged;
	private boolean catalogLoaded;
	private boolean isOpenCanceled;
	private boolean hasMagazineResource;
	/**
	 * Static, so the one-second tip window is shared by every instance; -1 means no tip has run
	 * yet.
	 */
	private static long lastMoreBookTipTime = -1L;
	private String lastAdMessage;
	private boolean isFeePageSwitch = true;
	private boolean readyState;
	boolean activeState = false;
	private static final String IREADER_DZ_SCHEME = "iReaderDianZhan://";
	private static final String IREADER_CHAP_ADV = "iReaderChapAdv://";
	private static final String VIDEO_AD_TAG = "iReaderAdVideo://";
	private static final String INSERT_AD_TAG = "iReaderAdInsert://";
	private static final String CHAPTER_END_AD_TAG = "iReaderAdChapterEnd://";
	private PageSwitcher videoPlayer;
	private boolean hasChapterEndAd;
	boolean hasPendingAction = false;
	private boolean isLayoutChanged;
	private boolean isMenuShowing;
	private boolean mIsReady;
	boolean mIsFirstShow = false;
	private boolean isBookHistoryLast;
	private boolean mDrmForbidden;
	private int lastOrientation;
	private boolean mIsResumed;
	private boolean auxiliaryState;
	private boolean reachedEnd;
	boolean actionFlag = false;
	boolean mFlag = false;
	private boolean mPendingFlag;
	boolean mActionFlag = false;
	private float ratioValue;
	private boolean modeFlag;
	private boolean optionFlag;
	private boolean flagA2;
	private AbsWindow absWindow;
	private String extraText;
	private boolean mPayDialogShowing;
	private boolean mPackOrdering;
	private boolean mRefreshAfterPack;
	private boolean isQuickReadExpanded;
	private boolean isAutoRefreshOpen = true;
	private boolean mSaveOnlineNaviUrl;
	private boolean mStatusBarNeedReDrawWhenResume;
	private AbsWindow mPopWindow;
	private int mLastIndex = -1;
	private boolean mPendingRefresh = false;
	private boolean mPendingRelayout = false;
	private boolean cloudPending;
	private boolean firstLoad;
	private boolean settled;
	private static final int MSG_SYNC_TOAST            = 2006;
	private NativePlugin dictPlugin2;
	private boolean toggleFlag;
	private boolean isAdInsertLoaded;
	private AbsWindow extraWindowB;
	private boolean isChapPageAdvInserted = false;
	private boolean isDeleteDialogShowing = false;
	private int mState;
	private float mFactor;
	private boolean mStateFlag;
	private boolean mModeFlag;
	private boolean mStatusFlag;
	boolean cutSubPageFlag = false;
	private boolean enabled;
	private int state;
	private float ratio;
	private boolean ready;
	private boolean handled;
	boolean flag = false;

	public BookBrowserFragment() {
		setPresenter(new BookBrowserPresenter(this));
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be Activity_BookBrowser_TXT. Any other activity fails this cast.
        mActivity = (Activity_BookBrowser_TXT) getActivity();

        // Per-open state is reset every time the view is created, even when the book below is
        // reused.
        isFromWeb = false;
        mIsCurrFee = false;
        mIsCloseDeferred = false;
        mLastPageIndex = 0;

        OpenBookSilentUploader.getInstance().clearErrorRecord();

        // Arguments are read only when no book exists yet. A recreated view keeps the existing
        // book and ignores the arguments.
        if (mBook == null) {

            Bundle bundle = getArguments();
            mPath = bundle.getString(Activity_BookBrowser_TXT.INTENT_EXTRA_FILE_PATH);
            mBookId = bundle.getString(Activity_BookBrowser_TXT.INTENT_EXTRA_BOOK_ID, "");
            int gotoChapterId = bundle.getInt(Activity_BookBrowser_TXT.INTENT_EXTRA_CHAP_INDEX, -1);
            boolean isOnlineRead = bundle.getBoolean(Activity_BookBrowser_TXT.INTENT_EXTRA_ONLINE_READ, false);
            boolean shelfHide = bundle.getBoolean(Activity_BookBrowser_TXT.INTENT_EXTRA_SHELF_HIDE, false);
            isFromWeb = bundle.getBoolean(Activity_BookBrowser_TXT.INTENT_EXTRA_FROM_WEB, false);
            mGotoChapterIndex = bundle.getInt(Activity_BookBrowser_TXT.INTENT_EXTRA_GOTO_CHAPTER, 0);

            // With no path, the static chapter-loading flag is cleared so it cannot carry over to
            // the next open. The open is reported with code 5, and no view is returned.
            if (mPath == null || "".equals(mPath)) {
                Activity_BookBrowser_TXT.mLoadChaping = false;
                failWithCode(5);
                getActivity().finish();
                return null;
            }
            mBook = AbstractBook.createBookByPath(mPath);
            if (mBook != null) {
                mBook.setOpenByOnlineRead(isFromWeb);
                if (mBook.getBookItem() != null && TextUtils.isEmpty(mBookId)) {
                    mBookId = String.valueOf(mBook.getBookItem().mBookID);
                    PriceRemindManager.getInstance().hideRemindTag(mBook.getBookItem().mBookID);
                }
            }
            // A requested chapter is honoured only when it is 0 or more, the book is not read
            // online, and the static flag is set. It opens at offset 0 of that chapter. A null
            // position keeps the stored one.
            if (mBook != null && gotoChapterId >= 0 && !isOnlineRead && Activity_BookBrowser_TXT.mLoadChaping) {
                String position = core.createPosition(gotoChapterId, 0, false);
                if (position != null)
                    mBook.setOpenBookPosition(position);
            }
            if (mBook != null && shelfHide) {
                mBook.getBookItem().mShelfHide = true;
            }
            // The flag is single-use: it is cleared on every pass through this branch, whether or
            // not it was used.
            Activity_BookBrowser_TXT.mLoadChaping = false;
        }

        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mContentView = View.inflate(getActivity(), R.layout.browser_txt, null);
        mContainerLayout = (FrameLayout) mContentView.findViewById(R.id.brower_txt_id);
        mAdContainer = (FrameLayout) mContentView.findViewById(R.id.ad_read_end);
        mAdLayout = (FrameLayout) mContentView.findViewById(R.id.fl_insert_page);
        mInsertPageAdContainer = (InsertPageAdContainerFrameLayout) mContentView.findViewById(R.id.fl_insert_ad_container);
        mInsertPageAdContainer.setFragment(this);
        ConfigMgr.getInstance().mBakDBBookOpening = false;

        CoreStateManager.getInstance().setBookNameStr("");
        // The storage check runs before the null-book check. A storage failure closes the reader
        // silently, while a missing book shows a toast and reports code 4.
        if (checkSdcardAndFinish()) {
            finish();
            return null;
        } else if (mBook == null) {
            APP.showToast(R.string.tip_openbook_fail);
            failWithCode(4);
            finish();
            return null;
        }


        FileDownloadManager.getInstance().removeRecommedDb(mPath, mBook.getBookItem().mType, getBookIdValue());
        String postion = mBook.getOpenBookPosition();
        int chapIndex = 0;
        // With no stored position, the open event is reported for chapter 0.
        if (StringChecks.isEmpty(postion)) {
            chapIndex = 0;
        } else {
            chapIndex = core.getPositionChapIndex(postion);
        }
        mBookTypeString = BookUtils.getBookTypeString(mBook.getBookItem().mType);
        mPresenter.eventBK(mBook.getBookItem(), chapIndex, mBookTypeString);

        hasNewChapter = mBook.getBookItem().mNewChapCount > 0 ? true : false;

        mInflater = (LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        isExiting = false;
        linkHandler = new BookDataHolder();
        linkHandler.setBook(mBook);
        mTTSController = new TTSController(APP.getAppContext(), mCore, mBook);
        initTtsListener();

        OnlineBookManager.getInstance().setOpenBookId(mBook.getBookItem().mBookID);

        // Only on API 14 to 22, and only for the brand named here, the navigation bar is hidden on
        // the reading frame.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (!TextUtils.isEmpty(android.os.Build.BRAND)) {
                if ("Meizu".equalsIgnoreCase(android.os.Build.BRAND)) {
                    mContainerLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        }

        // These statics are shared by all readers. Resetting them makes each book open its chapter
        // list on the chapter tab, with bookmark, note and font lists at the top.
        WindowUIChapList.gTabIndex = WindowUIChapList.CHAPTER_INDEX;
        WindowUIChapList.gMarkLastIndex = 0;
        WindowUIChapList.gMarkLastOffset = 0;
        WindowUIChapList.gNotesLastIndex = 0;
        WindowUIChapList.gNotesLastOffset = 0;
        WindowReadFont.gLastItemIndex = 0;

        GlobalObserver.getInstance().registerEpubFontSwitchObserver(this);
        mIdeaNumLoadListener = new NumLoadedListener(this);

        // The fragment holds the only strong reference shown here. The book gets a weak one, so
        // the manager's lifetime follows this fragment.
        mIdeaManager = new IdeaManager(mBook.getBookItem());
        mBook.setIdeaManager(new WeakReference<IdeaManager>(mIdeaManager));

        IntentFilter filter = new IntentFilter("action_delete_idea");
        ActionManager.registerBroadcastReceiver(mDeleteIdeaReceiver, filter);

        guideIdeaCircle = SPHelperTemp.getInstance().getBoolean("guide_idea_circel_communication", false);
        // Keeps the flag as read at open, separate from later changes to guideIdeaCircle.
        guideIdeaCircleInit = guideIdeaCircle;

        // Two separate duration trackers: one for normal reading and one for TTS.
        mReadDuration = ReadDuration.create().setReadType(
                "read");
        mTTSReadDuration = ReadDuration.create().setReadType(
                "TTS");
        // isAdFree() creates the ad proxy on first use, so the null check below normally finds it
        // already set.
        chapterEndAdFree = isAdFree("CHAPTEREND");
        freeInsertAd = isAdFree("PAGES");
        readEndAdFree = isAdFree("READEND");
        if (mAdProxy == null) {
            mAdProxy = ProxyFactory.createProxy(AdProxy.class);
        }

        // The read-end ad is created and loaded only when that position is not ad-free. Otherwise
        // its container is hidden.
        if (!readEndAdFree) {
            mAdContainer.setVisibility(View.VISIBLE);
            mAdView = mAdProxy.getAdView(getActivity(),
                    getHandler(), "READEND");
            if (mAdView != null) {
                mAdContainer.removeAllViews();
                mAdContainer.addView((View) mAdView);
                Bundle extra = new Bundle();
                extra.putString("book_id", String.valueOf(getBookIdValue()));
                extra.putString("book_name", getBookName());
                mAdView.setExtras(extra);
                mAdView.loadAd();
            }
        } else {
            mAdContainer.setVisibility(View.GONE);
        }

        // The page-insert ad view is requested regardless of freeInsertAd. That flag is exposed
        // through isFreeInsertAd() instead.
        mInsertAdView = mAdProxy.getAdView(getActivity(),
                getHandler(), "PAGES");
        if (mInsertAdView != null) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            mAdLayout.removeAllViews();
            mAdLayout.addView((View) mInsertAdView, p);
        }
        if (!chapterEndAdFree)
            mBottomAdView = mAdProxy.getAdView(getActivity(),
                    getHandler(), "CHAPTEREND");

        // Only ChapAdvBook books deliver chapter-patch loads to this fragment.
        if (mBook instanceof ChapAdvBook) {
            ((ChapAdvBook) mBook).setJNIChapterPatchLoadCallback(this);
        }
        scheduleRestReminder();
        return mContentView;
    }

    public boolean isFreeInsertAd() {
        return freeInsertAd;
    }

    /**
     * Fetches the circle's recent count at most once per 12 hours per book (12 * 3600 * 1000 =
     * 43,200,000 ms).
     */
    private void fetchCircleRecentCount() {
        final long updateTime = SPHelper.getInstance().getLong(
                "circle_update_time" + mBook.getBookItem().mBookID, 0L);
        final long nowTime = System.currentTimeMillis();
        if (nowTime - updateTime > 12 * 3600 * 1000) {
            HttpChannel channel = new HttpChannel();
            channel.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseHttpRequest httpClient, int event,
                                        Object data) {
                    switch (event) {
                        // The timestamp is saved only when data arrives. A request without data is
                        // retried on the next call, but a response that fails to parse still
                        // blocks retries for 12 hours.
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            if (data != null) {
                                SPHelper.getInstance().setLong(
                                        "circle_update_time"
                                                + mBook.getBookItem().mBookID, nowTime);
                                String result = (String) data;
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    int count = obj.optInt("recentCount");
                                    SPHelper.getInstance().setInt(
                                            "circle_recent_count" + mBook.getBookItem().mBookID,
                                            count);
                                    // The count is stored for every book type. The chapter-end
                                    // text is updated only for Ebk3Book, and other types leave the
                                    // previously stored text as it was.
                                    if (mBook == null
                                            || !(mBook instanceof Ebk3Book)) {
                                        return;
                                    }
                                    JSONArray chapterDiscussionJSONArray = obj
                                            .optJSONArray("chapterDiscussion");
                                    if (chapterDiscussionJSONArray == null
                                            || chapterDiscussionJSONArray
                                            .length() <= 0) {
                                        // This key carries no book id, so it is shared by all
                                        // books. Each Ebk3 response overwrites or clears it.
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", null);
                                        return;
                                    }
                                    JSONObject chapterDiscussionObject = (JSONObject) chapterDiscussionJSONArray
                                            .get(0);
                                    if (chapterDiscussionObject == null) {
                                        SPHelper.getInstance().setString(
                                                "circle_read_chap_end_text", null);
                                        return;
                                    }
                                    String chapObjText = chapterDiscussionObject
                                            .optString("text");
                                    SPHelper.getInstance().setString(
                                            "circle_read_chap_end_text",
                                            chapObjText);
                                } catch (Exception e) {
                                }
                            }
                            break;
                    }
                }

            });
            channel.getUrlString(URL
                    .appendURLParam(URL.URL_CIRCLE_RECENT_COUNT + "&bid="
                            + mBook.getBookItem().mBookID));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any Throwable from view or highlighter setup, or from starting the open, closes the activity
        // instead of propagating.
        try {
            initBookView();
            initHighLighter();
            openBook();
        } catch (Throwable e) {
            getActivity().finish();
        }
    }

    /**
     * Returns true when the ad proxy says no ad should be shown at this position. The proxy is
     * created lazily, because this method runs before the proxy is set in onCreateView.
     */
    private boolean isAdFree(String pointId) {
        if (mAdProxy == null) {
            mAdProxy = ProxyFactory.createProxy(AdProxy.class);
        }

        Bundle extras = new Bundle();
        extras.putString("position_id", pointId);
        extras.putString("init", "BOOK_BROWSER");
        boolean v = !mAdProxy.isShowAd(extras);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A closing reader skips all resume work.
        if (isFinishing()) {
            return;
        }

        mIsPaused = false;
        syncAutoOrderStatus();

        initDictPlugins();

        if (checkSdcardAndFinish()) {
            return;
        }

        // When an online read has finished and the book is not Ebk3, the local book is deleted and
        // the reader closed before the manager submits.
        if (OnlineBookManager.getInstance().isFinish()) {
            isFromWeb = false;

            if (!OnlineBookManager.getInstance().isEbk3()) {
                AbstractBook.deleteBookByBookItem(mBook.getBookItem());
                finish();
                OnlineBookManager.getInstance().submit();
                return;
            }
        }

        if (FeeManager.getInstance().isCurrFeeSuccess()) {
            mIsCurrFee = true;
            if (FeeManager.getInstance().isCurrAutoOrder()) {
                if (mBook.getBookItem() != null) {
                    mBook.getBookItem().mAutoOrder = 1;
                }
            }
            boolean isEBK3Downlaod = FeeManager.getInstance()
                    .isCurrEBK3Download();
            String currDownloadPath = FeeManager.getInstance()
                    .getCurrEBK3DownloadPath();

            // With isAdLoaded set, the pending download is cancelled and an error record is
            // written before jumping to chapter -9527. Without it, the download is started.
            if (isAdLoaded) {
                FeeManager.getInstance().cancelCurrDownloadTask();
                OpenBookSilentUploader.getInstance().clearErrorRecord();
                OpenBookSilentUploader
                        .getInstance()
                        .addErrorRecord(
                                "chapFee,onResume,bookId="
                                        + mBook.getBookItem().mBookID
                                        + ",chapter=-9527");
                jumpToChapter(mBook.getBookItem().mBookID, -9527);
            } else {
                if (isEBK3Downlaod) {
                    // The download status and URL are applied unless this is a resource-type-1
                    // book downloading some other file.
                    if (mBook.getBookItem().mResourceType != 1
                            || mBook.getBookItem().mFile
                            .equals(currDownloadPath)) {
                        mBook.getBookItem().mDownStatus = 3;
                        mBook.getBookItem().mDownUrl = FeeManager.getInstance()
                                .currEBK3DownLoadURL();
                    }
                }

                FeeManager.getInstance().startCurrDownloadTask();
            }

            // After a purchase with an EBK3 download, the reader stays open only when a
            // resource-type-1 book is downloading a different file (its list is refreshed) or when
            // the isAdLoaded path ran. Otherwise it closes.
            if (isEBK3Downlaod) {
                if (mBook.getBookItem().mResourceType == 1
                        && !mBook.getBookItem().mFile.equals(currDownloadPath)) {
                    if (bookMenuWindow != null) {
                        bookMenuWindow.notifyList();
                    }
                } else {
                    if (!isAdLoaded) {
                        finish();
                        return;
                    }
                }
            }
            // isAdLoaded is single-use, consumed by one fee-success resume.
            isAdLoaded = false;
        } else if (EbookDownloadManager.getInstance().isOrderPack()) {
            // 全文包月阅读器付费之后退出
            isFromWeb = false;
            EbookDownloadManager.getInstance().setOrderPack(false);
            finish();
            return;
        }

        // The success flag is cleared so a single purchase marks this reader as paid only once.
        if (ReadOrderDispatcher.getInstance().isCurrFeeSuccess()) {
            mIsCurrFee = true;
            ReadOrderDispatcher.getInstance().setCurrFeeSuccess(false);
        }

        refreshMenuEyeProtect();
        applySystemBarMode();
        registerTimeBatteryReceiver();

        restoreScreenTimeout();

        mBookView.setEnabled(true);
        ExperienceOpenBookManager.getInstance().openBook(mBook.getBookItem());
        closeNavigationBarExt();

        mActivity.setBrightnessToConfig();

        if (bookMenuWindow != null) {
            bookMenuWindow.notifyList();
        }

        if (bookMenuWindow != null && bookMenuWindow.mMagazineOrder != null) {
            bookMenuWindow.mMagazineOrder.setEnabled(true);
        }

        // 如果之前自动滚屏，进入阅读器恢复自动滚屏
        if (mCore != null && mControl != null) {
            // Auto-scroll resumes unless window 900000001 is showing.
            if (!mControl.isShowing(900000001)) {
                mCore.onResumeAutoScroll();

            }

        }

        // When the book view is still shifted vertically and message 910038 is not pending,
        // animation 1 is run.
        if (Build.VERSION.SDK_INT >= 14 && bookViewAnimator != null) {
            if (!getHandler().hasMessages(910038))
                if (mBookView != null) {
                    if (mBookView.getTranslationY() != 0) {
                        bookViewAnimator.onBookViewAnimation(1);
                    }
                }
        }


        // Reading time is tracked only while TTS is not valid. The book id falls back to the
        // item's numeric mBookID when mBookId is empty.
        if (mTTSController == null || !mTTSController.isTTSVaild()) {
            String bookId = TextUtils.isEmpty(mBookId) ? String.valueOf(mBook.getBookItem().mBookID) : mBookId;
            mReadDuration.setBookId(bookId).setBookType(mBookTypeString).setBookSrc(mBook.getBookItem().mBookSrc);
            mReadDuration.start();
        }

        // A pending DRM check is resumed once, then its flag and chapter id are reset.
        if (isVipPending) {
            resumeDrm();
            isVipPending = false;
            mDrmChapterId = -1;
        }

        loadSerialNotifyState();

        if (mIdeaDialog != null && mIdeaDialog.isShowing()) {
            mIdeaDialog.onResume();
        }

        if (mReadMenuBar != null && mReadMenuBar.isShown()) {
            mReadMenuBar.refreshChapUI();
        }

    }

    /**
     * Acts only for a serialized epub with an order pending. The book is marked as fee-bearing and
     * the pending order is reset before the front task starts, so the same order is not dispatched
     * twice.
     */
    private void tryStartSerialEpubOrderTask(final boolean isFromDrm, final int drmFailChapterId) {

        if (isSerialEpub() && ReadOrderDispatcher.getInstance().isOrdering()) {
            mIsCurrFee = true;
            ReadOrderDispatcher.getInstance().resetOrder();
            APP.showProgressDialog(getActivity(), AppStrings.STR_OPENING_TIP, new ReadOrderDispatcher.FrontTaskCancelListener());
            TaskManager.getInstance().startFrontTaskWithObserver(new task.TaskObserver() {
                @Override
                public void update(task.TaskObservable observable, boolean taskFinish, Object data) {
                    APP.hideProgressDialog();
                    // On success the outcome depends on state. If the book never opened, the
                    // reader exits. After a DRM failure, the chapter fee flow restarts for the
                    // failed chapter, with a fresh error record. Otherwise the chapter is reported
                    // as not downloaded and the fee page is rebuilt with -1.
                    if (taskFinish) {
                        if (!mIsBookOpened) {
                            exitReader();
                        } else if (isFromDrm && mBook != null && mBook.getBookItem() != null) {
                            report.OpenBookSilentUploader.getInstance().clearErrorRecord();
                            report.OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,tryStartSerialEpubOrderTask,bookId=" + mBook.getBookItem().mBookID + ",chapter=" + drmFailChapterId);
                            loadDrmChapter(mBook.getBookItem().mBookID, drmFailChapterId, true);
                        } else {
                            drmErrorTag = "tryStartSerialEpubOrderTask";
                            notifyChapterDownloaded(getBookIdValue(), drmFailChapterId, false);
                            refreshFeeHtml(-1);
                        }
                    } else {
                        // A task that did not finish still has to release the core, which may be
                        // waiting for the chapter download.
                        mCore.onStopAutoScroll();
                        mCore.notifyDownLoadChapFinish(false);
                    }
                }
            });
        }

    }

    private void refreshMenuEyeProtect() {
        AbsWindow window = mControl.getMenuWindows();
        // Only the WindowMenu_Bar menu has an eye-protect image to refresh. Other menu windows are
        // left alone.
        if (window != null && (window instanceof WindowMenu_Bar)) {
            ((WindowMenu_Bar) window).refreshEyeProtectImage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hasPaused = true;
        stopVideoPlayer();
        if (mCore != null) {
            mCore.onSuspendAutoScroll();
            mCore.exitHighlight();
        }
        if (mControl != null) {
            mControl.dissmiss(900000003);
        }
        // Reading progress is saved on every pause, so the position survives if the process is
        // killed while in the background.
        if (mBook != null) {
            mBook.save(0.0f, 0.0f);
        }
        unregisterBroadcastReceiver();
        clearPendingState();
        if (ExperienceOpenBookManager.getInstance().isOpen()) {
            ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), mBook.getBookItem(), this.mIsPaused);
        }
        if (mTTSController != null && mTTSController.isTTSStatus(TTSStatus.Play)) {
            BEvent.event("bkmu1304");
        }
        mReadDuration.pause();
        if (mIdeaDialog != null && mIdeaDialog.isShowing()) {
            mIdeaDialog.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mReadDuration.event(false);
    }

    private void syncAutoOrderStatus() {
        if (mBook != null) {
            BookItem book = mBook.getBookItem();
            // The book's flag is overwritten only when the manager tracks this book: 1 when
            // auto-order is on, 0 when off. Otherwise the stored value stays.
            if (book != null && ReadAutoOrderManager.getInstance().isContainAutoBook(book.mBookID)) {
                book.mAutoOrder = ReadAutoOrderManager.getInstance().getAtuoBookStatus(book.mBookID) ? 1 : 0;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the singleton's callback so BookCityWindowManager no longer holds this fragment
        // after it is destroyed.
        BookCityWindowManager.getInstance().setIJSReOrderCallbk(null);
        // Clear the auto-order data when leaving the reader
        ReadAutoOrderManager.getInstance().clearAll();

        GlobalObserver.getInstance().unRegisterEpubFontSwitchObserver(this);

        if (mHighLighter != null) {
            mHighLighter.recycle();
        }

        if (mTTSController != null) {
            mTTSController.stop(BID.TTSStopBy.notRecord, true);
        }

        if (mCore != null) {
            mCore.close();
        }

        if (mControl != null) {
            mControl.clear();
        }

        stopAudioPlayer();
        mActivity.setBrightnessToSystem();
        if (mTTSController != null) {
            mTTSController.uninitTTSBroadcastReceiver();
            mTTSController.clearTTSNotification();
            mTTSController.setTTSListener(null);
        }
        if (mIdeaManager != null) {
            mIdeaManager.exit(mCurChapterId);
        }
        mIdeaManager = null;
        mIdeaNumLoadListener = null;
        if (mBook != null) {
            mBook.setIdeaManager(null);
        }

        // Any exception from unregistering is swallowed so the rest of the teardown still runs.
        try {
            ActionManager.unregisterBroadcastReceiver(mDeleteIdeaReceiver);
        } catch (Exception e) {
        }
        FeeManager.getInstance().clearPk();
        if (mAdView != null) {
            mAdView.onDestroy();
        }

        cancelRestReminder();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rt = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key press restarts the keep-screen-on timer, touches included elsewhere.
            mActivity.restScreenOn();
        }

        // Back while the menu bar is shown in this mode closes the menu, then the reader
        if (event.getAction() == KeyEvent.ACTION_DOWN && mControl.isShowing(900000000) && isImmersiveMode() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The key is consumed here. The menu closes at once and the reader finishes 100 ms
            // later.
            mControl.dissmiss(900000000);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } else {
            // While the guide popup is up, Back only dismisses it. Volume keys are swallowed when
            // TTS is valid. Because of the check below, any other key is also consumed without
            // reaching the controls.
            if (mGuideManager != null && mGuideManager.isShowing()) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mGuideManager.dismiss();
                    return rt;
                }

                if (!mTTSController.isTTSVaild() || (event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP && event.getKeyCode() != KeyEvent.KEYCODE_VOLUME_DOWN)) {
                } else {
                    return rt;
                }
            }
            if ((mGuideManager == null || !mGuideManager.isShowing()) && !mControl.dispathKey(event)) {
                rt = super.dispatchKeyEvent(event);
            }
        }
        return rt;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Handlers are asked in order: gallery, image preview, page switcher, then the audio
        // player (only while playing). The first that consumes the key ends handling, and true is
        // returned.
        if ((mGalleryManager == null || !mGalleryManager.onKeyDown(keyCode, event)) && (mImagePreview == null || !mImagePreview.onKeyDown(keyCode, event)) && (mPageSwitcher == null || !mPageSwitcher.onKeyDown(keyCode, event))) {
            if (audioPlayer == null || !audioPlayer.isPlaying() || !audioPlayer.onKeyDown(keyCode, event)) {
                // Back-like handling goes first to the book-city web view's history, then to the
                // book-city window. Back with the book menu open only closes that menu.
                if (mWindowWebView != null && mWindowWebView.canGoBack()) {
                    mWindowWebView.goBack();
                } else if (mCommonWindow != null && mCommonWindow.isShown()) {
                    BookCityWindowManager.getInstance().dismissWindow(4, mCommonWindow);
                } else if (event.getKeyCode() != KeyEvent.KEYCODE_BACK || bookMenuWindow == null || !bookMenuWindow.isShow()) {
                    // A listener that returns true takes the key before the search shortcut and
                    // the base class see it.
                    if (mKeyListener != null) {
                        ret = mKeyListener.onKey(null, keyCode, event);
                        if (ret) {
                            return ret;
                        }
                    }

                    switch (event.getKeyCode()) {

                        case KeyEvent.KEYCODE_SEARCH:
                            // Search opens the search window only when no other window is showing.
                            if (!mControl.hasShowWindow()) {
                                showSearchWindow();
                            }
                            break;
                        default:
                            break;
                    }
                    ret = super.onKeyDown(keyCode, event);
                } else {
                    bookMenuWindow.dismiss();
                    return true;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Key-up goes to the page switcher first, then to the listener, then to the base class,
        // mirroring onKeyDown.
        if (mPageSwitcher == null || !mPageSwitcher.onKeyUp(keyCode, event)) {
            if (mKeyListener != null) {
                ret = mKeyListener.onKey(null, keyCode, event);
                if (ret) {
                    return ret;
                }
            }

            ret = super.onKeyUp(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The Y of each press is kept for later gesture checks. Touching also restarts the
            // keep-screen-on timer.
            lastTouchY = ev.getY();
            mActivity.restScreenOn();
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // A pending message 8000 at finger-up is cancelled and the highlight cleared, so it
            // does not fire after the touch has ended.
            if (getHandler() != null && getHandler().hasMessages(8000)) {
                getHandler().removeMessages(8000);
                clearHighlight();
            }
        }
        // The highlight view sees the event first but does not consume it. The base dispatch
        // always runs.
        if (mViewHighLight != null && mViewHighLight.needHandlerTouchEvent()) {
            mViewHighLight.onTouchEvent(ev);
        }
        boolean bool = super.dispatchTouchEvent(ev);
        return bool;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 9:
                applyConfig();
                initTouchListeners();
                // The page's own listeners again, as after a configuration change.
                initTouchListener();
                mIsNeedRefresh = true;
                mBookView.requestRender();
                if (mBackgroundThemeWindow != null) {
                    mBackgroundThemeWindow.resetCurrentTheme();
                    WindowReadFont font = (WindowReadFont) mControl.getWindow(900000001);
                    if (font != null) {
                        font.changeThemeSelected(mBackgroundThemeWindow.getCustomSummary());
                    }
                }
                break;
            // Beyond what case 9 does, these results also hide the navigation bar and request a
            // new layout, because the page area may have changed size.
            case 17:
            case 18:
                applyConfig();
                closeNavigationBarExt();
                initTouchListeners();
                initTouchListener();
                mIsNeedRefresh = true;
                mBookView.requestRender();
                mBookView.requestLayout();
                break;
            case 4096:
                // A result of 0 is a cancelled purchase. Auto-scroll and TTS stop, and the rest
                // reminder is rescheduled if its dialog had been pending.
                if (resultCode == 0) {
                    mCore.onStopAutoScroll();
                    if (mIsDialogShowing && autoRestEnabled) {
                        getHandler().sendEmptyMessage(627);
                        mIsDialogShowing = false;
                    }
                    mTTSController.stop(BID.TTSStopBy.fee, true);

                    if (!mControl.isShowing(900000004)) {
                    } else {
                        mControl.dissmiss(900000004);
                    }
                    // A cancelled purchase for a failed DRM chapter closes the reader. The
                    // exception is a serialized epub that is already open. This return skips the
                    // reset below and also skips the 8449 report and the system bar update.
                    if (isBuyInProgress) {
                        isBuyInProgress = false;
                        mDrmChapterId = -1;

                        if (!isSerialEpub() || !this.mIsBookOpened) {
                            this.finish();
                        }
                        return;
                    }
                    if (!mIsBookOpened) {
                        finish();
                    }
                } else if (resultCode == Activity.RESULT_OK) {
                    if (intent != null && intent.getBooleanExtra("downloadWholeBook", false)) {
                        // The whole book was bought: start downloading all of it
                        requestChapPackDownload();
                    }
                    if (isBuyInProgress && !isSerialEpub()) {
                        PluginRely.mRefreshBookDetail = true;
                    }
                    // isBuyInProgress and mDrmChapterId are read here, before the reset below
                    // clears them. Moving the reset above this call would lose the failed chapter.
                    tryStartSerialEpubOrderTask(isBuyInProgress, mDrmChapterId);

                    if (intent != null && intent.getBooleanExtra("from_login", false)) {
                        onPackOrder(0);
                    }
                    if (mChapterListController != null) {
                        ReadOrderDispatcher.getInstance().attachDownloadPurchasedChapTask(getBookId(), getChapPackDownloadListener());
                    }
                }
                // Every path that reaches here leaves no purchase in progress and turns rest
                // reminders back on.
                isBuyInProgress = false;
                mDrmChapterId = -1;
                autoRestEnabled = true;
                break;
            case 8451:
                mCore.onStopAutoScroll();
                if (isBuyInProgress) {
                    // On success the flag stays set and message 413 carries the flow on. The
                    // return skips the system bar update.
                    if (Activity.RESULT_OK == resultCode) {
                        getHandler().sendEmptyMessage(413);
                        return;
                    }
                    isBuyInProgress = false;
                    mDrmChapterId = -1;
                    if (!isSerialEpub() || !this.mIsBookOpened) {
                        finish();
                    }
                    return;
                }
                break;
            case 8457:
                if (Activity.RESULT_OK == resultCode && intent != null && intent.getStringExtra("gift") != null) {
                    try {
                        String gifts = intent.getStringExtra("gift");
                        JSONObject jo = new JSONObject(gifts);
                        app.gift.GiftResponse.GiftItem item = new app.gift.GiftResponse.GiftItem();
                        // Missing keys give 0 for numbers and an empty string for text. Malformed
                        // JSON drops the gift without an error.
                        item.giftId = jo.optInt("gift_id");
                        item.giftImage = jo.optString("image");
                        item.userName = jo.optString("user_name");
                        item.userNick = jo.optString("user_nick");
                        item.commentStyle = jo.optInt("comment_style");
                        item.defaultComment = jo.optString("default_comment");
                        item.giftName = jo.optString("gift_name");
                        item.trackNum = jo.optInt("arc");
                        handleDanMu(item);
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                break;
            case 28672:
                if (resultCode == Activity.RESULT_OK && mIdeaDialog != null && mIdeaDialog.isShowing() && mIdeaDialog.mIsClickFinish) {
                    mIdeaDialog.onClickFinish();
                }
                break;
            case 36866:
                if (Activity.RESULT_OK == resultCode) {
                    changeUpdateNotifyState();
                }
                break;
            default:
                break;
        }
        // Checked for every request code. For book id 123 at chapter index 5, posid becomes
        // "123_pos_5".
        if (resultCode == 8449) {
            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
            params.put("p1", Account.getInstance().getUserID());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(1));
            params.put("adid", adId);
            params.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            com.torbedor.ad.AdManager.getInstance().reportAdLog(getActivity(), 4, params);
        }
        // Reapplied after any returning screen, since the launched activity may have changed the
        // bars. Early returns above skip it.
        applySystemBarMode();
    }

    /**
     * True only when all of these hold. The first-open check is enabled and the book opens for the
     * first time. It is not already marked fee-bearing. Its id and file have no database row. No
     * ebk3 download has started for the file. The pack fee has not succeeded. The backup database
     * is not being opened.
     */
    private boolean shouldShowFeeCheck() {
        boolean book = false;
        BookItem bookItem = mBook == null ? null : mBook.getBookItem();
        BookItem bookItem2 = null;
        if (mBook != null && mBook.getBookItem() != null) {
            bookItem2 = DBAdapter.getInstance().queryBookIDWithoutPath(mBook.getBookItem().mBookID, mBook.getBookItem().mFile);
        }
        final boolean isFirstOpen = checkFirstOpen && mBook != null && mBook.isFirstOpen();
        if (isFirstOpen && !mIsCurrFee) {
            if (bookItem2 == null) {
                {
                    // Without a book item, the fragment's hash code stands in as the download key,
                    // so the check still runs.
                    String filePath = bookItem == null ? String.valueOf(hashCode()) : bookItem.mFile;
                    boolean hasDownloaded = Ebk3DownloadManager.getInstance().hasStarted(filePath);
                    if (!PackDownloadManager.getInstance().getFeeSuccess() && !hasDownloaded && !ConfigMgr.getInstance().mBakDBBookOpening) {
                        book = true;
                    }
                }
            }
        }
        return book;
    }

    @Override
    public void finish()
    {
        try
        {
            // Unregistered before any early return, so it happens even when the exit is deferred.
            if (mTTSController != null)
            {
                mTTSController.uninitTTSBroadcastReceiver();
            }

            // While the core exists but the book is not open yet, finish does nothing unless flagO
            // is set, so leaving during an open is ignored.
            if ((mCore != null) && !mCore.isBookOpened() && !flagO)
            {
                return;
            }
            if (confirmExitWithDownloads())
            {
                return;
            }
            OnlineBookManager.getInstance().closeBook();
            boolean isFirstOpenBook;

            isFirstOpenBook = flagC && (mBook != null) && mBook.isFirstOpen();

            BookItem bi;
            bi = mBook == null ? null : mBook.getBookItem();

            String bookId;
            // Without a book item, the fragment's hash code stands in as the download key.
            bookId = bi == null ? String.valueOf(hashCode()) : bi.mFile;
            boolean downloaded = Ebk3DownloadManager.getInstance().hasStarted(bookId);

            if (isFirstOpenBook && !mIsCurrFee)
            {
                // A successful fee flag is consumed once: it is reset and the shelf prompt is
                // skipped for this exit.
                if (PackDownloadManager.getInstance().getFeeSuccess())
                {
                    PackDownloadManager.getInstance().setFeeSuccess(false);
                }
                else if (!downloaded)
                {
                    // 查找本地库中是否存在这本书
                    BookItem localBook = null;
                    if (bi != null)
                    {
                        localBook = DBAdapter.getInstance().queryBookIDWithoutPath(bi.mBookID, bi.mFile);
                    }
                    // 如果不存在就询问用户是否要将其添加到书架
                    if (localBook != null)
                    {
                        // A book already in the local database is deleted without asking. The
                        // dialog is reached only when no record exists, backup-database opening is
                        // off and the book was not opened from the shelf.
                        DBAdapter.getInstance().deleteBook(localBook.mID);
                    }
                    else if (!ConfigMgr.getInstance().mBakDBBookOpening && !fromBookshelf)
                    {
                        // 弹出询问提示框
                        showAddToShelfDialog();
                        // The exit is deferred. The dialog's listener calls exitReader once the
                        // user answers, so cleanup continues from there.
                        return;
                    }
                }
            }

            if (null != BookBrowserPresenter.mCacheReadOrders)
            {
                BookBrowserPresenter.mCacheReadOrders.clear();
            }

            exitReader();
        }
        catch (Exception e)
        {
            APP.clearBookStatus();
            getActivity().finish();
        }
    }

    private void exitReader()
    {
        // Cleared before the try block so the book status is reset even if the steps below throw.
        APP.clearBookStatus();

        try
        {
            ArrayMap<String, String> map = new ArrayMap<>();

            String bid = String.valueOf(mBook.getBookItem().mBookID);
            String cid;
            // For resource type 1 the reported bid is the resource id and cid repeats the book id.
            // Otherwise cid is the chapter index at the current position.
            if (mBook.getBookItem().mResourceType == 1)
            {
                map.put("bid", String.valueOf(mBook.getBookItem().mResourceId));
                cid = bid;
            }
            else
            {
                map.put("bid", bid);
                int cpi = core.getPositionChapIndex(mCore.getPosition());
                cid = String.valueOf(cpi);

            }
            map.put("cid", cid);
            BEvent.event("bk01", map);

            if(ExperienceOpenBookManager.getInstance().isOpen()){
                ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), mBook.getBookItem(),mIsPaused);
            }

            mIsCurrFee = false;
            flagC = false;
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (mBook != null)
            {
                // The reading position is saved before the open is cancelled and the core is
                // closed.
                mBook.save(0.0F, 0.0F);
                mCore.cancelOpen();
                if (mBook instanceof ChapAdvBook)
                {
                    ((ChapAdvBook) mBook).checkToClearChapAdvDir();
                    ((ChapAdvBook) mBook).saveChapAdvMap();
                }
            }

            if (mHighLighter != null)
            {
                mHighLighter.recycle();
            }

            if (mCore != null)
            {
                mCore.close();
            }

            // The result intent is set only when flagB is false and no open failure was recorded;
            // markOpenFailed sets isDrmChecked, so its OpenFailCode intent is not overwritten
            // here.
            if (!flagB && !isDrmChecked)
            {
                Intent intent = new Intent();
                intent.putExtra("isOverStatus", isBookUnavailable());
                setResult(4, intent);
                getActivity().setResult(4, intent);
                flagB = false;
            }

            BookItem bi = mBook.getBookItem();
            CloudSyncManager.getInstance().tryBackUp2Cloud(bi.mID, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            Ebk3DownloadManager.getInstance().cancelTask(bi.mFile);
            if (bookMenuWindow != null)
            {
                bookMenuWindow.cancelUpdate();
            }
            if (APP.mBookShelfHandler != null)
            {
                // The book item's fields are copied into a new ShelfBookItem, so the handler gets
                // its own object.
                ShelfBookItem mBookShelfAnimBean = new ShelfBookItem();
                mBookShelfAnimBean.mResourceType = bi.mResourceType;
                mBookShelfAnimBean.mBookPath = bi.mFile;
                mBookShelfAnimBean.mCoverPath = bi.mCoverPath;
                mBookShelfAnimBean.mType = bi.mType;
                mBookShelfAnimBean.mName = bi.mName;
                mBookShelfAnimBean.mBookID = bi.mBookID;
                mBookShelfAnimBean.isOnBookshlef = DBAdapter.isFolderTypeBookShelf(bi.mClass);
                Message msg = Message.obtain();
                msg.what = 1111115;
                msg.obj = mBookShelfAnimBean;
                APP.mBookShelfHandler.sendMessage(msg);
            }
            if (mReadWidget != null)
            {
                mReadWidget.finish();
            }
        }
        catch (Exception e)
        {
            LOG.I("LOG", "===iReader Browser exitReader sava book===");
        }
        ChapterVoteUtil.uploadAllFailVotes();
        SerialEpubHelper.cancelAllBackgroundTask(getBookIdValue());
        DrmTokenTask.clearSerialEpubDrmFileLock();
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private void failWithCode(int failCode)
    {
        failWithMessage(failCode, null);
    }

    private void failWithMessage(int failCode, String message)
    {
        markOpenFailed(failCode, message, "");
    }

    private void markOpenFailed(int failCode, String message, String innerMsg)
    {
        // Result code is 0 when flagB is set, 4 otherwise.
        int resultCode = flagB ? 0 : 4;
        Intent intent = new Intent();
        intent.putExtra("OpenFailCode", failCode);
        intent.putExtra("OpenFailMessage", message);
        setResult(resultCode, intent);

        mOpenBookInfo.failCode = failCode;
        mOpenBookInfo.failMessage = message;
        // Setting isDrmChecked marks the open as failed, which later stops exitReader from
        // replacing this result with its own.
        isDrmChecked = true;
        reportOpenFailure(innerMsg);
    }

    private void reportOpenFailure(String detailMsg)
    {
        // A failCode of 0 means no failure, so nothing is reported or shown.
        if (mOpenBookInfo != null && mOpenBookInfo.failCode != 0)
        {
            int failCode = mOpenBookInfo.failCode;
            String message = mOpenBookInfo.failMessage;
            switch (failCode)
            {
                case 1:
                case 9:
                    message = getString(R.string.tip_openbook_fail);
                    // Codes 1 and 9 are collected only if mHasReported is false and the checker
                    // accepts the path.
                    if (!mHasReported && EpubFileChecker.shouldCollect(mPath))
                    {
                        ArrayMap<String, String> originReportData = new ArrayMap<>();
                        originReportData.put("book_id", getBookId());
                        originReportData.put("bookPath", mPath);
                        ZLError zlError;
                        if (isOnlineBook())
                        {
                            zlError = mCore.getLastError();
                            originReportData.put("serialized_epub_mark", String.valueOf(1));
                            // Online books report the one-based chapter and the last core error;
                            // the open error is added to the text below.
                            originReportData.put("chapter_id", String.valueOf(core.getPositionChapIndex(mCore.getPosition()) + 1));
                        }
                        else
                        {
                            zlError = mCore.getOpenError();
                        }
                        if (zlError != null && zlError.code > 0)
                        {
                            // Error 408 queues the book item for re-download and sends no report;
                            // the break only leaves the switch, so the open_error event and the
                            // toast still follow.
                            if (zlError.code == 408)
                            {
                                APP.setReDownloadBookItem(mBook.getBookItem());
                                break;
                            }
                            originReportData.put("scene_reason_code", String.valueOf(zlError.code));
                            String errorText = zlError.toString();
                            if (isOnlineBook())
                            {
                                errorText = "getLastError=" + errorText + " ; getOpenError="
                                        + (mCore.getOpenError() == null ? "" : mCore.getOpenError().toString());
                            }
                            originReportData.put("error_msg", (detailMsg == null ? "" : detailMsg) + errorText);
                            // Scene reason is "6" for code 1 and "7" for code 9.
                            originReportData.put("scene_reason", failCode == 1 ? "6" : "7");
                            // isOpenBook is "0" when the book had opened and "1" when it had not.
                            originReportData.put("isOpenBook", mIsBookOpened ? "0" : "1");
                            // When the book had already opened, the data goes to the silent
                            // uploader instead of ReportManager, and the break skips the direct
                            // report.
                            if (mIsBookOpened)
                            {
                                OpenBookSilentUploader.getInstance().post(originReportData);
                                break;
                            }
                            ReportManager.report(ReportField.OPEN_BOOK, originReportData);
                        }
                    }
                    break;
                case 2:
                case 3:
                    message = getString(R.string.tip_openbook_fail);
                    break;
                case 4:
                    message = getString(R.string.tip_openbook_fail_nosupport);
                    break;
                case 6:
                    message = getString(R.string.tip_openbook_fail_drm_net_invalid);
                    break;
                case 7:
                    message = getString(R.string.tip_openbook_fail_drm_no_timestamp);
                    break;
                case 8:
                    message = getString(R.string.tip_openbook_fail_drm_invalid);
                    break;
                case 10:
                    message = getString(R.string.tip_net_error);
                    break;
                // Keeps a non-empty message that came with the failure and only falls back to the
                // expired text otherwise.
                case 20704:
                    if (TextUtils.isEmpty(message))
                    {
                        message = getString(R.string.tip_openbook_fail_drm_expired);
                    }
                    break;
                case 20706:
                    // keeps the message that came with the failure
                    break;
                case 20707:
                    message = getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    break;
                default:
                    // A failure after an online book has opened is shown as a chapter fetch
                    // failure.
                    if (isOnlineBook() && mIsBookOpened)
                    {
                        message = getString(R.string.chapter_accept_fail);
                        break;
                    }
                    message = getString(R.string.tip_openbook_fail);
                    break;
            }
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("reason", String.valueOf(failCode));
            hashMap.put("bookid", mBookId);
            hashMap.put("bookname", mPath);
            BEvent.event("open_error", hashMap);
            // No toast for an empty message; case 20706 with no message is the case that gets
            // here.
            if (!TextUtils.isEmpty(message))
            {
                APP.showToast(message);
            }
        }
    }

    private void showAddToShelfDialog()
    {
        String message = APP.getString(R.string.wether_add_shelf);
        if (mReadWidget != null && mReadWidget.isHaveReadingPendant())
        {
            message = APP.getString(R.string.wether_add_shelf_hava_readingpendant);
        }

        APP.showDialog(APP.getString(R.string.add_to_bookshelf), message, new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int eventCode, Object object)
            {
                // Event 1 goes on only for an online book that has not opened yet; otherwise it is
                // ignored and the reader stays open.
                if (eventCode == 1 && (!isOnlineBook() || mIsBookOpened))
                {
                    return;
                }

                switch (eventCode)
                {
                    // Events 1, 12 and 13 drop the book along with its idea and idea-count records
                    // before exiting.
                    case 1:
                    case 12:
                    case 13:
                    {
                        BookItem bi = mBook != null ? mBook.getBookItem() : null;
                        AbstractBook.deleteBookByBookItem(bi);

                        if (bi != null)
                        {
                            ServerIdeaTable.getInstance().delete(bi.mBookID);
                            ServerIdeaNumTable.getInstance().delete(bi.mBookID);
                        }
                    }
                    break;
                    // Event 11 only logs the confirm click; the book is kept.
                    case 11:
                    {
                        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
                        eventMap.put("page_type", "reading");
                        eventMap.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                        eventMap.put("cli_res_type", "confirm");
                        eventMap.put("block_type", "window");
                        eventMap.put("block_name", "加入书架弹窗");
                        BEvent.clickEvent(eventMap, true, null);
                    }
                    break;
                    default:
                        break;
                }
                // Every event that is not ignored above ends the reader.
                exitReader();
            }
        }, null);
        // The page view is sent back 200 ms after the dialog is shown.
        getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (bookViewAnimator != null)
                {
                    bookViewAnimator.onBookViewGoBack();
                }
            }
        }, 200L);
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
					// mLastPageIndex. The reader then closes unless this is an online book that has
					// already opened.
					if (isBuyInProgress) {
						isBuyInProgress = false;
						mLastPageIndex = -1;
						if (!isOnlineBook() || !mIsBookOpened) {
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
								if (!mIsBookOpened) {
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
							if (id != mChapterIndex) {
								break;
							}
							// Cleared before appending, so a repeated message for the same chapter
							// no longer matches and is ignored.
							mChapterIndex = -1;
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
					if (chapId == mChapterIndex) {
						hideProgressDialog();
						APP.showToast(getResources().getString(R.string.chapter_accept_fail));
						mChapterIndex = -1;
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
					mChapterIndex = -1;
					break;
				}
				case 300: {
					mCore.onRefreshPage(false);
					break;
				}
				case 309: {
					if (mHighLighter != null && mBook != null) {
						mHighLighter.setBookMarks(mBook.getBookMarkList());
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
					if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
						APP.showToast(R.string.chapter_accept_fail);
						return true;
					}
					int bookID = mBook.getBookItem().mBookID;
					int chapID = (Integer)msg.obj;
					PATH.getChapPathName(bookID, chapID);
					// Stored so the finish or fail messages for this chapter can be matched
					// against it.
					mChapterIndex = chapID;
					// Queued tasks for the book are dropped, and any running task for the same
					// chapter is cancelled, before a fresh one starts. That leaves a single active
					// download whose id the cancel callback receives.
					ChapDownloadManager.getInstance().clearWaitingTasks(bookID, 1);
					ChapDownloadManager.getInstance().cancelTask(PATH.getChapPathName(bookID, chapID));
					String taskId = ChapDownloadManager.getInstance().startTask(bookID, chapID, 0);
					showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new CancelDownloadCallback(), taskId);
					break;
				}
				// The book's open, as the engine reports it: started, open, failed, not supported.
				case 400: {
					notifyBookOpenStart();
					break;
				}
				case 401: {
					initAfterBookOpened();
					refreshAfterBookOpened();
					break;
				}
				case 402:
				case 403: {
					onBookOpenFail(msg.what == 403);
					break;
				}
				case 405:
				case 406: {
					hideProgressDialog();
					if (isOnlineBook() && mIsBookOpened)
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
							if (mLastPageIndex < 1)
								return true;

							APP.showProgressDialog(APP.getString(R.string.loading_order), new ReadOrderDispatcher.FrontTaskCancelListener() {
							
								@Override
								public void onCancel(Object obj) {
									super.onCancel(obj);
									// Cancelling the order dialog closes the reader if the book
									// never opened.
									if (!BookBrowserFragment.this.mIsBookOpened) {
										BookBrowserFragment.this.finish();
									}
								}
							}, null);

							OpenBookSilentUploader.getInstance().addErrorRecord(
								"chapFee,"+ "MSG_BOOKOPEN_REQUEST_TOKEN_LOGIN,bookId=" + bookId + ",chapter=" + mLastPageIndex);
							ReadOrderDispatcher.getInstance().chapFee(bookId, mLastPageIndex, new TaskObserver()
							{
								@Override
								public void update(TaskObservable taskObservable, boolean success, Object obj)
								{
									APP.hideProgressDialog();

									if (!BookBrowserFragment.this.mIsBookOpened) {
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
					boolean restAdShown = false;
					if (!isRestAdDisabled) {
						// The rest ad opens only in portrait (mScreenDirection 0), outside
						// multi-window mode, with network, an ad proxy present and the "TIPS" slot
						// not limited.
						boolean isPortrait = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 0;
						if (!APP.isInMultiWindowMode && isPortrait && NetworkUtil.isNetworkAvailable() && mAdProxy != null && !isAdFree("TIPS")) {
							ShowAdActivity.startShowAdActivity(getActivity(), "TIPS", "SCREEN_TYPE_REST", getBookId(), getBookName());
							restAdShown = true;
						}
					}
					// Where no ad is shown, the reader's own reminder does, as in the other readers.
					if (!restAdShown) {
						startActivity(new Intent(getActivity(), Activity_RestMinder.class).putExtra("bname", getBookName())
								.putExtra("bid", getBookIdValue()));
					}
					// The next reminder is always scheduled, even when the ad was skipped or is
					// disabled.
					scheduleRestReminder();
					break;
				}
				case 600: {
					BookCityWindowManager.getInstance().setIJSReOrderCallbk(mReOrderCallback);

					// With no active TTS, a stopped fragment or a disabled book view cancels the
					// pending fee download instead of opening the fee screen.
					if (!mTTSController.isTTSVaild() && (isStoped() || !mBookView.isEnabled())) {
						FeeManager.getInstance().cancelCurrDownloadTask();
					} else {
						if (mTTSController.isTTSVaild()) {
							mTTSController.setShowTTSMenu(false);
							mTTSController.pause();
							mTTSController.setShowTTSMenu(true);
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
					if(TextUtils.isEmpty(mChapterTitle)){
						return true;
					}
					if (Device.getNetType() == -1) {
						return true;
					}

					// Same guard as the fee screen: only one re-fee screen while the book view is
					// disabled.
					if (!isStoped() && mBookView.isEnabled()) {
						Intent intent = new Intent(getActivity(), ActivityReFee.class);
						intent.putExtra("url", mChapterTitle);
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
					if (mIsBookOpened) {
						hideProgressDialog();
					}
					if (isFinishing()) {
						return true;
					}
					if (mDrmFailed) {
						hideProgressDialog();
						exitReader();
					} else if (mIsBookOpened) {
						if (isSerialEpub()) {
							updateCatalog();
							boolean isCompleted = ((SerialEpubBook)mBook).getIsCompleted();
							if (mBook.getBookItem() != null) {
								mBook.getBookItem().mBookOverStatus = isCompleted ? 1 : 0;
							}
							mCore.setCatalogStatus(isCompleted);
							mCore.setCatalogUpdated();
						}
						showCloudProgressDialog();
					}

					if (mChapterListController != null) {
						// A missing content view passes 0 for both width and height.
						mChapterListController.tryLoad(mControl, mBook, mCore, mConfigChanger.getRenderConfig(), mContentView != null ? mContentView.getWidth() : 0,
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
					clearHighlight();
					break;
				}
				case 2003: {
					mControl.dissmiss(900000003);
					break;
				}
				case MSG_SYNC_TOAST: {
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
					if (mIdeaManager != null) {
						mIdeaManager.refreshNote();
					}

					showCloudProgressDialog();

					break;
				}
				case 7007: {
					if (mViewHighLight != null && msg.obj != null && msg.obj instanceof TwoPointF) {
						mViewHighLight.setPoints((TwoPointF)msg.obj, msg.arg1);
					}
					break;
				}
				case 7008: {
					if (mViewHighLight != null) {
						mViewHighLight.invalidate();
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
					refreshInfobarAndFonts();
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
					if (!mIsBookOpened && openRetryCount > 2) {
						markOpenFailed(9, null, "on case MSG.MSG_JNI_NEED_DOWN_CHAP::");
						finish();
						break;
					}
					downloadOrOpenChapter(msg.arg1, msg.arg2);
					break;
				}
				case 90010: {
					loadChapterOnScroll(msg.arg1, msg.arg2);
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
					keepScreenOn();
					break;
				}
				case 90018: {
					stopAutoRead();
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
					addHighLightMark(msg.arg1, msg.arg2, chapterNumber, mContentRect);
					break;
				}
				case 90025: {
					showAction((JNIMessageStrs)msg.obj, mContentRect);
					break;
				}
				case 90026: {
					handleMessageLink((JNIMessageStrs)msg.obj);
					break;
				}
				case 90028: {
					showAction((JNIMessageStrs)msg.obj, mContentRect);
					break;
				}
				case 90029: {
					showActionDetail((JNIMessageStrs)msg.obj, mContentRect);
					break;
				}
				case 90030: {
					showImagePreview((JNIMessageStrs)msg.obj, msg.arg1, mContentRect, false);
					break;
				}
				case 90031: {
					showImagePreview((JNIMessageStrs)msg.obj, msg.arg1, mContentRect, true);
					break;
				}
				case 90032: {
					showActionDetail((JNIMessageStrs)msg.obj, mContentRect);
					break;
				}
				case 90034: {
					onDividePageProgress(msg.arg1);
					break;
				}
				case 90035: {
					onReadPositionReady();
					break;
				}
				case 90036: {
					JNIMessageInts rectMsg = (JNIMessageInts)msg.obj;
					setMarginRect(msg.arg1, msg.arg2, rectMsg.x, rectMsg.y);
					break;
				}
				case 90037: {
					try {
						dismissPagePopups();
						onPageChanged(msg.arg1 == 1);
						if (mReadMenuBar != null && mReadMenuBar.isShown()) {
							mReadMenuBar.setResetButtonStatus(!mBook.getCurrReadPostion().equals(mBook.getLastGotoPosition()));
						}
						if (mReadWidget != null) {
							mReadWidget.onPaging();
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
					mTTSController.stop(BID.TTSStopBy.notRecord, false);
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
					mTTSController.stop(BID.TTSStopBy.back, true);
					break;
				}
				case 90043: {
					mTTSController.prevSentence();
					break;
				}
				case 90044: {
					mTTSController.nextSentence();
					break;
				}
				case 90045: {
					mTTSController.setShowTTSMenu(false);
					mTTSController.pause();
					mTTSController.setShowTTSMenu(true);
					break;
				}
				case 90046: {
					mTTSController.resume();
					break;
				}
				case 90047: {
					mTTSController.cancel(true);
					break;
				}
				case 90048: {
					gotoTtsPosition((JNIMessageStrs)msg.obj, msg.arg1, msg.arg2);
					break;
				}
				case 90049: {
					if (mGuideManager != null && mGuideManager.isShowing()) {
						mGuideManager.dismiss();
					}
					// If the TTS window is showing, the tap only closes it and the read menu stays
					// hidden.
					if (mControl.isShowing(900000004)) {
						mControl.dissmiss(900000004);
						break;
					}
					// While the pages scroll by themselves, the tap opens the auto-scroll window.
					if (mCore.mIsAutoScrolling) {
						startAutoScroll();
						break;
					}
					onMenuAction(0);
					break;
				}
				case 90050: {
					loadChapterOnTts(msg.arg1, msg.arg2);
					break;
				}
				case 90052: {
					if (mGalleryManager != null) {
						mGalleryManager.showGallery(mContentRect, 2, msg.arg2, msg.arg1, true);
					}
					break;
				}
				case 90053: {
					if (mGalleryManager != null) {
						mGalleryManager.showGallery(mContentRect, 1, msg.arg2, msg.arg1, false);
					}
					break;
				}
				case 90054: {
					if (mGalleryManager != null) {
						mGalleryManager.showGallery(mContentRect, 2, msg.arg2, msg.arg1, false);
					}
					break;
				}
				case 90055: {
					startAudioPlayback((JNIMessageStrs)msg.obj, mContentRect);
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
					resumeDrm();
					break;
				}
				case 90058: {
					int chapterId = isOnlineBook() ? msg.arg2 + 1 : -9527;
					OpenBookSilentUploader.getInstance().clearErrorRecord();
					OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,"+ "MSG_JNI_DRM_TOKEN_EXPIRE,bookId=" + msg.arg1 + ",chapter=" + chapterId);
					loadDrmChapter(msg.arg1, isOnlineBook() ? msg.arg2 + 1 : -9527, true);
					break;
				}
				case 90062: {
					JNIMessageStrs strs = (JNIMessageStrs)msg.obj;
					if (strs != null) {
						// A repeated str1 key replaces the earlier value.
						mEventParams.put(strs.str1, strs.str2);
					}
					break;
				}
				case 90064: {
					showAction((JNIMessageStrs)msg.obj, mContentRect);
					break;
				}
				case 90065: {
					startVideoPlayback((JNIMessageStrs)msg.obj, mContentRect);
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
					showIdeaDialog(new Rect((int)left, (int)top, (int)right, (int)bottom), false, mCore.getChapIndexCur() + 1, 0, 0);
					break;
				}
				case 90067: {
					final int bookID = msg.arg1;
					final String url = URL.URL_EPUB_PUB_RES_DOWNLOAD +"&bookId=" + bookID;
					final String loadTargetFile = PATH.getSerialEpubResPathName(bookID, 0);
					SerialEpubDownloadTask resDownloadTask = new SerialEpubDownloadTask(bookID, url, loadTargetFile);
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
								if(!BookBrowserFragment.this.mIsBookOpened && !FILE.isExist(loadTargetFile) && SerialEpubHelper.havePubRes(bookID))
								{
									BookBrowserFragment.this.exitReader();
									return;
								}
								// The downloaded file is renamed to a path that includes the
								// version read from the file itself.
								int resVersionCode = core.getSerialEpubPubResVersion(loadTargetFile);
								newResPath = PATH.getSerialEpubResPathName(bookID,resVersionCode);
								errorMsgPre = BookBrowserFragment.this.buildRenameLog(loadTargetFile, newResPath,true);
								isSuccess = FILE.rename(loadTargetFile, newResPath);
								// A failed rename still counts as success if the versioned file is
								// already there.
								if(!isSuccess)
									isSuccess = FILE.isExist(newResPath);
								if(isSuccess)
								{
									if(!BookBrowserFragment.this.mIsBookOpened)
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
								if(!BookBrowserFragment.this.mIsBookOpened)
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
					if (mTTSController != null)
					{
						mTTSController.stop(BID.TTSStopBy.notRecord, true);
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
					if (mReadMenuBar != null && mReadMenuBar.isShown()) {
						mReadMenuBar.refreshChapUI();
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
					if (mGuideManager != null && mGuideManager.getGuideSN() == 19) {
						mGuideManager.dismiss();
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
					if (mDrmFailed) {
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
					if (!mIsBookOpened) {
						finish();
					} else if (mReadMenuBar != null && mReadMenuBar.isShown()) {
						mReadMenuBar.refreshChapUI();
					}
					break;
				}
				case 920005: {
					if (!mIsBookOpened) {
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
					if (mReadMenuBar != null && mReadMenuBar.isShown()) {
						mReadMenuBar.refreshChapUI();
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

    private void applyConfig() {
        ConfigMgr config = ConfigMgr.getInstance();
        config.load();
        Config_Read rc = config.getReadConfig();
        RenderConfig renderCfg = rc.buildRenderConfig();

        // The minimum move is 1.5 times the touch slop, for example a slop of 8px gives 12px.
        core.setMinMoveDistance((int) (1.5 * ViewConfiguration.get(getActivity()).getScaledTouchSlop()));
        mCore.setConfigEffectMode(rc.mBookEffectMode);

        mCore.setConfigEnableFlag(rc.getEnableFlag());

        mCore.setConfigBg(renderCfg.getBgColor(), renderCfg.getBgImgPath(), renderCfg.isUseBgImgPath());
        mCore.setConfigFontColor(renderCfg.getFontColor());
        mCore.setConfigLineSpaceInnerPer(rc.mRead_Style.mLineSpace * 0.5f);
        mCore.setConfigLineSpacePer(rc.mRead_Style.mLineSpace);
        mCore.setConfigSectSpaceInnerPer(rc.mRead_Style.mSectSpace);
        mCore.setConfigSectSpacePer(rc.mRead_Style.mSectSpace);
        mCore.setConfigScrollMode(rc.mAutoScrollMode);
        mCore.setConfigScrollSpeed(rc.mAutoScrollSpeed);

        mCore.setConfigFontFamily(rc.mFontFamily);
        // When mFontEnFamily holds this fixed value, Latin text uses the same family as the main
        // text.
        if ("\u8ddf\u968f\u4e2d\u6587".equals(rc.mFontEnFamily)) {
            mCore.setConfigFontEnFamily(rc.mFontFamily);
        } else {
            mCore.setConfigFontEnFamily(rc.mFontEnFamily);
        }

        mCore.setConfigDefFontSize(renderCfg.getDefFontSize());
        mCore.setConfigFontSize(renderCfg.getFontSize());
        mCore.setConfigInfobarFontSize(renderCfg.getInfobarFontSize());
        mCore.setConfigActiveImageBorder(3.f);
        mCore.setConfigMargin(renderCfg.getMarginLeft(), renderCfg.getMarginTop(), renderCfg.getMarginRight(),
                renderCfg.getMarginBottom());
        // 自动在顶/底部留出padding
        boolean isScreenPortrait = true;
        boolean hasNav = false;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ActivityBase) {
            hasNav = ((ActivityBase) activity).phoneHasNav();
            isScreenPortrait = APP.isScreenPortrait;
        }

        // Top padding is added on notched screens only when no info bar or system bar fills the
        // top and the book is not a fine book. In multi-window mode this applies only to the upper
        // window.
        boolean paddingTop = ScreenUtil.mIsDiffScreen && !rc.mEnableShowTopInfobar
                && !rc.mEnableShowSysBar && !isFineBook()
                && (isScreenPortrait || APP.isInMultiWindowMode && !APP.isInMultiWindowBottom);
        boolean paddingBottom = ScreenUtil.mIsDiffScreen && !rc.mEnableShowBottomInfobar
                && !hasNav && !isFineBook() && isScreenPortrait;

        boolean paddingRight = ScreenUtil.mIsDiffScreen && !hasNav && !isScreenPortrait;

        int paddingLeft = renderCfg.getPaddingLeft();
        int paddingRight_ = renderCfg.getPaddingRight();
        // 异形屏横屏时加大左右边距
        if (ScreenUtil.mIsDiffScreen && !isScreenPortrait) {
            // In landscape on notched screens, the left padding is at least 1.2 times mPadding[0],
            // for example 50 gives 60.
            paddingLeft = (int) Math.max(paddingLeft, mPadding[0] * 1.2);
        }
        if (paddingRight) {
            // Uses integer math: a default padding of 90 gives a minimum of 60.
            paddingRight_ = Math.max(ScreenUtil.mDefaultPadding * 2 / 3, paddingRight_);
        }

        mCore.setConfigPadding(paddingLeft, paddingTop ? ScreenUtil.mDefaultPadding : renderCfg
                .getPaddingTop(), paddingRight_, paddingBottom ? ScreenUtil.mDefaultPadding : renderCfg
                .getPaddingBottom());

        mCore.setConfigMiddleRidge(Util.dipToPixel(APP.getAppContext(), rc.mMiddleRidgeWidth));
        mCore.setConfigLowMemory(DeviceInfor.isLowMemory(getActivity()));
        // These screens get a second info bar height that is 6dp taller, only in portrait without
        // a navigation bar.
        if (ScreenUtil.mIsDiffScreen && Util.isVivoPhone() && isScreenPortrait && !hasNav) {
            mCore.setConfigInfobarH(renderCfg.getInfoBarHeight(),
                    renderCfg.getInfoBarHeight() + mInfoBarExtraHeight);
        } else {
            mCore.setConfigInfobarH(renderCfg.getInfoBarHeight());
        }
        // isLoading carries the vertical-layout choice: the opened book's final layout wins over
        // the saved setting. initHighLighter reads it too.
        if (mBook != null && mBook.isOpened()) {
            isLoading = mBook.isFinalVerticalLayout();
        } else {
            isLoading = rc.mIsVLayout;
        }
        mCore.setConfigIsVerticalLayout(isLoading);
        // The highlighter must know the current layout and surface size before the next draw.
        if (mHighLighter != null) {//需要知道最新版式
            mHighLighter.setIsVertical(isLoading);
            mHighLighter.setCurrentWidth(lastChapterId, curChapterId);
        }

        mConfigChanger = new ConfigChanger(mCore);

        // Centres the idea button on the surface width. The integer sum is halved before it
        // becomes a float, so width 1080 with a 120px button gives left 480 and right 600. Before
        // the first surface change (-1) it starts at half the display width.
        float left = (lastChapterId <= 0 ? DeviceInfor.DisplayWidth(getActivity()) : lastChapterId - APP
                .getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width)) / 2;
        float right = left + APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
        // Until a surface height is known, the display height is used, minus the status bar when
        // the system bar is shown. The rect spans one info bar height above that bottom.
        float bottom = curChapterId <= 0 ? DeviceInfor.DisplayHeight(getActivity())
                - (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? Util
                        .getStatusBarHeight() : 0) : curChapterId;
        float top = bottom - renderCfg.getInfoBarHeight();
        mCore.setInformationIdeaRectParam(new RectF(left, top, right, bottom));
        // The full serial progress is enabled only when mCustomReadProgressMode is 0.
        mCore.setEnableSerialFullProgress(ConfigMgr.getInstance().getReadConfig().mCustomReadProgressMode == 0 ? true : false);
    }

    private void updateForceFullscreen() {
        // Forces the full-screen background in landscape, or when height / width is at least 1.89.
        // For example, 1080x2160 gives 2.0, which forces it, and 1080x1920 gives about 1.78, which
        // does not.
        if (!mActivity.isScreenPortrait() || ((float) curChapterId / lastChapterId >= 1.89f)) {
            mCore.setForceFullscreenBgContainLayout(true);
        } else {
            mCore.setForceFullscreenBgContainLayout(false);
        }
    }

    private void initBookView() {
        mBookView = (BookView) mContentView.findViewById(R.id.bookview);

        // init core
        if (mCore == null) {
            mCore = new LayoutCore(mBookView);
            mCore.setEventCallback(this);
            mCore.setTokenLoader(this);
            applyConfig();
        }

        mCore.setFineBook(mBook.isFineBook());//告诉C++该书是否为精修书

        mTTSController.setCore(mCore);

        // add search engine
        if (mSearcher == null) {
            mSearcher = new Searcher(mCore);
            initSearchListener();
        }

        //设置是否使用系统字体（epub书籍）
        if (mBook.isFineBook()) {
            //是否设置字体
            mCore.setIsMainTextUseSystemFont(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        } else {
            mCore.setIsMainTextUseSystemFont(true);
        }

        mBookView.addCallBack(null);
        mBookView.addGLSurfaceHolderCallback(new BookView.SurfaceCallback() {

            @Override
            public void onSurfaceDestry() {

            }

            @Override
            public void onSurfaceCreate() {

            }

            @Override
            public void onSurfaceChange(SurfaceHolder holder, int format, int width, int height) {
                refreshPage(false);
            }
        });

        // The renderer is attached once per BookView. A reused view keeps its first renderer and
        // callbacks.
        if (!mBookView.getHasSetRender())
            mBookView.addRender(new GLSurfaceView.Renderer() {

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    mCore.onSurfaceCreate();
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                    // The surface arguments are kept in lastChapterId and curChapterId as width
                    // and height, and the config is reapplied only when the size really changes.
                    // Clearing mIsNeedRefresh here stops onDrawFrame from applying the same config
                    // again.
                    if (lastChapterId != width || curChapterId != height) {
                        lastChapterId = width;
                        curChapterId = height;
                        applyConfig();
                        updateForceFullscreen();
                        mCore.onSurfaceChange(width, height);
                        mIsNeedRefresh = false;
                        flagO = true;
                    }
                }

                @Override
                public void onDrawFrame(GL10 glUnused) {
                    // mIsNeedRefresh is static and set from outside. The config is reapplied on
                    // the GL thread before the frame so the core never draws with stale settings.
                    if (mCore != null && mIsNeedRefresh) {
                        applyConfig();
                        mCore.onSurfaceChange(lastChapterId, curChapterId);
                        mIsNeedRefresh = false;
                    }
                    mCore.onSurfaceDrawFrame();
                    mBookView.notifyMainThreadGo();
                }
            });
    }

    /**
     * Requires mCore and mBook to be set, so this runs after initBookView.
     */
    private void initHighLighter() {
        if (mHighLighter == null) {
            mHighLighter = new HighLighter(getHandler());
        }
        mHighLighter.setIsVertical(isLoading);
        mHighLighter.setIdeaManager(mIdeaManager);
        mHighLighter.setCore(mCore);
        mCore.setCoreDrawCallback(mHighLighter);
        mHighLighter.setBookMarks(mBook.getBookMarkList());
        mHighLighter.setInsertAdListener(this);
    }

    private void initTouchListener() {
        //手势刷子
        mGestureDetector = new TouchGestureDetector(new GestureListener());

        if (mBook == null || mBookView == null)
            return;

        mBookView.setLongClickable(true);
        mBookView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mTTSController.resetTTSTime();

                final int action = event.getAction() & MotionEvent.ACTION_MASK;

                // 触击关闭
                if (action == MotionEvent.ACTION_DOWN) {
                    if (mReadWidget != null) {
                        mReadWidget.closeMenu();
                    }
                }

                int ptCount = event.getPointerCount();
                //Closed ViewPager Event
                if (ptCount > 1) {
                    //Bookmark
                    if (mImagePreview != null && (mImagePreview.getIsMutilPoint() || mImagePreview.isShow())) {
                        // Replays the stored pointer-down so the bookmark helper sees the start of
                        // the gesture. The copy came from MotionEvent.obtain, so it is recycled
                        // and cleared to be used only once.
                        if (mDownEvent != null) {
                            mImagePreview.onTouch(v, mDownEvent);
                            mDownEvent.recycle();
                            mDownEvent = null;
                        }
                        boolean onTouch = mImagePreview.onTouch(v, event);
                        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_DOWN
                                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                            mImagePreview.setIsMutilPoint(false);
                        }
                        return onTouch;
                    } else if (mGalleryManager != null && mGalleryManager.getCurrPinchImageView() != null) { // 放大查看图片
                        // The stored pointer-down is replayed to the pinch view once, then
                        // recycled, in the same way as the bookmark copy.
                        if (mMutilDownEventGallery != null) {
                            mGalleryManager.getCurrPinchImageView().onTouchEvent(mMutilDownEventGallery);
                            mMutilDownEventGallery.recycle();
                            mMutilDownEventGallery = null;
                        }
                        return mGalleryManager.getCurrPinchImageView().onTouchEvent(event);
                    } else if (action == MotionEvent.ACTION_POINTER_DOWN && ptCount == 2) {
                        if (mCore.onTwoFingerPress((int) event.getX(0), (int) event.getY(0), (int) event.getX(1),
                                (int) event.getY(1))) { // 触摸屏幕 优先处理2个手指
                            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                // This mutates the live event so the gesture detector drops the
                                // single-finger gesture already in progress once the core accepts
                                // the two-finger press.
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                mGestureDetector.onTouchEvent(event);//取消手势刷子
                            }
                            // The copies are taken after the live event was switched to
                            // ACTION_CANCEL, so each copy is set back to ACTION_POINTER_DOWN
                            // before it is stored for replay.
                            mDownEvent = MotionEvent.obtain(event);
                            mDownEvent.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            mMutilDownEventGallery = MotionEvent.obtain(event);
                            mMutilDownEventGallery.setAction(MotionEvent.ACTION_POINTER_DOWN);
                            return true;
                        }
                    }
                }

                if (ptCount == 1) {
                    // 下面都是单手指的内容
                    if (mGalleryManager != null
                            && (event.getAction() != MotionEvent.ACTION_DOWN && isGalleryTouching || mGalleryManager
                                    .needHandTouchEvent(event))) {
                        // The gallery claims a gesture only on a later event, so it first gets the
                        // saved ACTION_DOWN copy and sees a complete sequence.
                        if (mLastMotionEvent != null) {
                            mGalleryManager.onTouchEvent(mLastMotionEvent);
                            mLastMotionEvent.recycle();
                            mLastMotionEvent = null;
                        }
                        boolean result = mGalleryManager.onTouchEvent(event);
                        if (result) {
                            // Stays true until cancel, up or outside, so the rest of a claimed
                            // gesture goes to the gallery even when needHandTouchEvent no longer
                            // matches.
                            isGalleryTouching = !(event.getAction() == MotionEvent.ACTION_CANCEL
                                    || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE);
                            return result;
                        }
                    } else {
                        isGalleryTouching = false;
                    }

                    if (action == MotionEvent.ACTION_DOWN && ptCount == 1) { //Closed ViewPager Event
                        mLastMotionEvent = MotionEvent.obtain(event);
                        mLastMotionEvent.setAction(MotionEvent.ACTION_DOWN);
                    }
                }

                boolean evt = false;
                // While search is showing, touches reach neither the gesture detector nor the
                // core, and the event is reported as unhandled.
                if (!isSearchShowing()) {
                    evt = mGestureDetector.onTouchEvent(event);
                }
                return evt;
            }
        });
    }

    private void initKeyListener() {
        mKeyListener = new KeyEventListener();
    }

    private void scheduleRefresh() {
        // mIsRefreshPending lets only one delayed refresh be pending. Later calls do nothing until something
        // clears it.
        if (!mIsRefreshPending) {
            mIsRefreshPending = true;
            getHandler().removeCallbacks(mRefreshRunnable);
            getHandler().postDelayed(mRefreshRunnable, 200);
        }
    }

    private void registerTimeBatteryReceiver() {
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // TIME_TICK arrives once a minute, so each tick adds one unit of read time and
                    // updates the clock text.
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        mTime.setToNow();
                        // With no core yet, the static setter stores the value so it is ready
                        // before a core exists.
                        if (mCore == null) {
                            core.setInformationTimeStatic(mTime.format("%H:%M"));
                        } else {
                            mCore.setInformationTimeParam(mTime.format("%H:%M"));
                        }

                        if (mBook != null) {
                            BookItem bookItem = mBook.getBookItem();
                            if (bookItem != null) {
                                ReadTimeUploader.getInstance().addReadTime(bookItem.mName, bookItem.mFile,
                                        bookItem.mBookID, 1);
                            }
                        }

                        if (mChapterListController != null) {
                            mChapterListController.onTimeChanged();
                        }
                    } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        // The battery is passed as a fraction, for example level 45 of scale 100
                        // gives 0.45. BATTERY_CHANGED is sticky, so registering delivers the
                        // current level at once.
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        if (mCore == null) {
                            core.setInformationPowerStatic(((float) level) / scale);
                        } else {
                            mCore.setInformationPowerParam(((float) level) / scale);
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            // A registration failure is only logged. mReceiver stays set, so registration is
            // not tried again.
            try {
                getActivity().registerReceiver(mReceiver, intentFilter);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The field is cleared even when unregistering throws, so a later call never reuses a
            // receiver that was already passed to unregisterReceiver.
            mReceiver = null;
        }
    }

    private void initTtsListener() {
        mTTSController.setTTSListener(new TTSCallback() {
            @Override
            public void onStateChange(TTSStatus status) {
                switch (status) {
                    case Play: {
                        // When no TTS book id was set (null or empty), the open book's id is used
                        // instead.
                        String bookId = TextUtils.isEmpty(mTTSBookId)
                                ? String.valueOf(mBook.getBookItem().mBookID)
                                : mTTSBookId;
                        String chapterId = String.valueOf(getCurChapterItemId());
                        // A chapter is appended on every Play, so resuming after Pause records the
                        // chapter that is current at that moment.
                        mTTSReadDuration.setBookId(bookId)
                                .appendChapter(chapterId);
                        mTTSReadDuration.start();
                    }
                    break;
                    case Pause:
                    case Stop: {
                        mTTSReadDuration.pause();
                    }
                    break;
                    default:
                        break;
                }
            }

            @Override
            public void onShowTTSMenu() {
                // 900000004: TTS window
                if (!mControl.isShowing(900000004)) {
                    showTTSWindow(1);
                }
            }

            @Override
            public void onHideTTSMenu() {
                if (mControl.isShowing(900000004)) {
                    mControl.dissmiss(900000002);
                }
            }

            @Override
            public void onExitTTS() {
                // The rest reminder is off while TTS plays and is scheduled again only on exit.
                scheduleRestReminder();

                String bookId = String.valueOf(mBook.getBookItem().mBookID);
                String chapterId = String.valueOf(mBook.getCurrChapIndex());
                // TTS time is closed out before normal reading time restarts, which mirrors the
                // switch made in onEnterTTS.
                mTTSReadDuration.event(false);
                mReadDuration.setBookId(bookId)
                        .setBookType(mBookTypeString)
                        .appendChapter(chapterId);
                mReadDuration.start();
            }

            @Override
            public void onEnterTTS() {
                cancelRestReminder();

                if (mShowTTSMenuOnEnter && !mControl.isShowing(900000004)) {
                    showTTSWindow(0);
                }

                String bookId = String.valueOf(mBook.getBookItem().mBookID);
                String chapterId = String.valueOf(mBook.getCurrChapIndex());

                // Reading time is paused before TTS time starts, so the same span is never counted
                // by both timers.
                mReadDuration.pause();
                mTTSReadDuration.setBookId(bookId)
                        .setBookType(mBookTypeString);
                mTTSReadDuration.start();
            }

            @Override
            public void onChangeTTSMode(int mode) {
                // The mode is stored first, so the window text below reflects the new config even
                // if the window is not showing.
                mConfigChanger.ttsModeTo(mode);
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    // The instanceof check also rules out null; any other window type is left
                    // untouched.
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSCheckText(mode, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL,
                                ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    }

                }
            }

            @Override
            public void onTTSTimeRemain(int minute) {
                if (mControl.isShowing(900000004)) {
                    AbsWindow window = mControl.getWindow(900000004);
                    if (window != null && window instanceof WindowReadTTS) {
                        ((WindowReadTTS) window).setTTSTimeout(minute);
                    }
                }
            }
        });
    }

    private void initSearchListener() {
        mSearcher.setListener(new Searcher.OnSearchListener() {

            // 800000000: search window
            private WindowReadSearch getSearchWindow() {
                AbsWindow window = mControl.getWindow(800000000);
                WindowReadSearch searchContent = null;
                // Returns null when the window is absent or of another type, and every caller then
                // skips its update.
                if (window instanceof WindowReadSearch) {
                    searchContent = (WindowReadSearch) window;
                }
                return searchContent;
            }

            @Override
            public void onSearchStart() {
                WindowReadSearch s = getSearchWindow();
                if (s != null) {
                    s.onSearchStart();
                }
            }

            @Override
            public void onSearchComplete(boolean end, boolean findItem) {
                WindowReadSearch s = getSearchWindow();
                if (s != null) {
                    if (end) {
                        s.onSearchEnd(findItem);
                    } else {
                        s.onSearchOK();
                    }
                }
            }

            @Override
            public void onSearchChange() {
                WindowReadSearch s = getSearchWindow();
                if (s != null) {
                    s.onSearchChange();
                }
            }
        });
    }

    private void initTouchListeners() {
        if (mBookView != null) {
            mBookView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so the view still gets its own
                    // handling.
                    return false;
                }
            });

            // The key listener is created only when mBookView exists, otherwise it stays null.
            mOnKeyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(final View v, final int keyCode, KeyEvent event) {
                    return false;
                }
            };
        }
    }

    @Override
    public void onEpubFontSwitchRefresh(boolean isSwitchOn) {
        if (mCore != null) {
            if (mBook instanceof SerialEpubBook) {//epub精文
                if (mBook.isFineBook()) {
                    mCore.setIsMainTextUseSystemFont(isSwitchOn);
                } else {//.epub
                    mCore.setIsMainTextUseSystemFont(isSwitchOn);
                }
            } else {
                mCore.setIsMainTextUseSystemFont(isSwitchOn);
            }
        }
        // The click event is reported even when mCore is null and the font setting was not
        // applied.
        EventMapData map = new EventMapData();
        map.page_type = "font";
        map.cli_res_type = "font_change";
        ArrayMap<String, String> extras = new ArrayMap<>();
        extras.put("type", isSwitchOn ? "open" : "close");
        map.ext = extras;
        Util.clickEvent(map);
    }

    /**
     * 获取当前patch的page_curl类型
     */
    public boolean isPatchPageCur() {
        // Without a core there is no patch, so this reports false.
        return mCore != null ? mCore.isPatchPageCur() : false;
    }

    /**
     * 记录当前patch的page_curl类型
     */
    public void setDownMomentPageCurType() {
        // Stores a snapshot, so getMomentPageCurType keeps this value even if the patch type
        // changes later.
        mMomentPageCurType = isPatchPageCur();
    }

    public boolean getMomentPageCurType() {
        return mMomentPageCurType;
    }

    public void showMenu() {
        // The menu stays closed until the core has a book open and while a guide popup is on
        // screen.
        if (mCore == null || !mCore.isBookOpened() || (mGuideManager != null && mGuideManager.isShowing())) {
            return;
        }
        // This guide check is posted before the menu branch below, so it runs 200 ms later whether
        // or not the menu actually opens. It also re-checks the book and page state at that time.
        mContainerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The idea guide needs a book with an id other than 0 and a page that accepts
                // ideas. It is also subject to the guide state for "guide_idea_menu_bottom".
                if (mBook == null || mBook.getBookItem() == null || mBook.getBookItem().mBookID == 0
                        || !mCore.isCurtPageSupportWriteIdea() || !GuideStateHelper.needShowGuide("guide_idea_menu_bottom", 1001)) {
                    return;
                }
                if (mGuideManager == null) {
                    mGuideManager = new GuidePopupManager();
                }
                mGuideManager.postShow(getActivity(), mContainerLayout, "guide_idea_menu_bottom");
            }
        }, 200);
        stopVideoPlayer();
        // Calling this while the menu is up toggles it closed. Otherwise the menu opens only if
        // canOpenMenu() allows it, or after window 900000004 is dismissed to make room. In every
        // other case nothing happens.
        if (mControl.canCloseMenu()) {
            mControl.dissmiss(900000000);
        } else {

            if (mControl.canOpenMenu()) {

            } else {
                if (mControl.isShowing(900000004)) {

                    mControl.dissmiss(900000004);
                } else {
                    return;
                }

            }

            SystemBarUtil.openNavigationBar(getActivity());
            final boolean isEnableImmersive = isImmersiveMode();
            // In immersive mode the menu is built 100 ms after the navigation bar is opened,
            // otherwise on the next loop pass. The same checks run again inside because the window
            // state may have changed during the delay.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mControl.canCloseMenu()) {
                        mControl.dissmiss(900000000);
                    } else {

                        if (mControl.canOpenMenu()) {

                        } else {
                            if (mControl.isShowing(900000004)) {

                                mControl.dissmiss(900000004);
                            } else {
                                return;
                            }

                        }
                        // Only a ChapAdvBook can have the gift switch on. Every other book type
                        // passes false.
                        boolean isGiftSwitchOn = (mBook instanceof ChapAdvBook)
                                && ((ChapAdvBook) mBook).isGiftSwitchOn();
                        // The slider range and position are carried over from the previous bar
                        // into the new instance. On the first open all three are 0.
                        int max = 0, min = 0, pro = 0;
                        if (mReadMenuBar != null) {
                            max = mReadMenuBar.mMaxValue;
                            min = mReadMenuBar.mMinValue;
                            pro = mReadMenuBar.mCurProgress;
                        }
                        mReadMenuBar = new ReadMenu_Bar(getActivity(), mBook.getBookItem().mBookID, mCore.isCurtPageSupportWriteIdea(), isGiftSwitchOn);
                        mReadMenuBar.setProgress(max, min, pro);
                        mReadMenuBar.isImmersive = isEnableImmersive;
                        // The add-to-bookshelf entry shows only for books not opened from the
                        // bookshelf. Handling id 18 sets fromBookshelf, so the next rebuild hides
                        // it.
                        mReadMenuBar.setAddBkVisible(!fromBookshelf && shouldShowFeeCheck());

                        // The night switch is derived from the theme name. Any theme whose name
                        // starts with "theme_bg_yejian" counts as night mode.
                        autoTurnEnabled = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
                        mReadMenuBar.setNightCheck(autoTurnEnabled);

                        mReadMenuBar.setListenerBright(new ListenerBright() {

                            @Override
                            public void onSwitchSys(boolean checked) {
                                mConfigChanger.enableAutoBrightness(checked);
                                // The config is read back after enableAutoBrightness rather than
                                // using the checked argument, so the brightness source and the
                                // reported "tg" value follow the stored setting.
                                if (ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness) {
                                    mActivity.setBrightnessToSystem();
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("tg", "1");
                                    BEvent.event("bkmu0703", map);
                                } else {
                                    mActivity.setBrightnessToConfig();
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("tg", "0");
                                    BEvent.event("bkmu0703", map);
                                }
                            }

                            @Override
                            public void onSwitchNight(boolean checked) {
                                mConfigChanger.enableNightMode(checked, mBook.isFineBook());
                                ArrayMap<String, String> map = new ArrayMap<String, String>();
                                map.put("tg", checked ? "1" : "0");
                                BEvent.event("bkmu0701", map);
                            }

                            @Override
                            public void onChangeBright(float value) {
                            }
                        });

                        mReadMenuBar.setMenuOpenCloseListener(new ReadMenu_Bar.MenuOpenCloseListener() {

                            @Override
                            public void menuOpen(int height) {
                                if (flagZ) {
                                    flagZ = false;
                                }
                            }

                            @Override
                            public void menuClose(int height) {
                            }
                        });
                        setupReadMenuBar(mReadMenuBar);
                        LOG.I("LOG", "----- mEnableShowSysBar:" + ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar);
                        // When the reader hides the system bar, it is shown while the menu is open
                        // and the bar is padded by IMenu.MENU_HEAD_HEI to sit below it. onClosed
                        // reverses this with the same condition.
                        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                            SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, true);
                            mActivity.showSystemStatusBar();
                            mReadMenuBar.setBarPadding(IMenu.MENU_HEAD_HEI);
                        }

                        mReadMenuBar.setMenus(IMenu.initReadMenu());


                        // The page text is captured once, when the menu is built, so the idea
                        // dialog always quotes the page that was showing when the menu opened,
                        // even if the click comes later.
                        final String ideaFrom = mCore.getPageContent();
                        mReadMenuBar.setIdeaOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mCore.isHtmlFeePageCur()) {
                                    APP.showToast(R.string.book_pre_read_idea);
                                } else {
                                    Bundle bundle = IdeaDialog.initBundle(
                                            ideaFrom, "",
                                            ConfigMgr.getInstance()
                                                    .getReadConfig().mEnableSendIdeaOnlyForself,
                                            mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0);
                                    addIdeaToBundle(bundle);
                                    mIdeaDialog = new IdeaDialog(getActivity(),
                                            new IdeaDialog.IdeaDoneListener() {

                                                @Override
                                                public void onDone(String ideaContent, String selectedText,
                                                                   boolean onlyForSelf) {
                                                    // The window 900000002 is dismissed before the idea
                                                    // text is stored. A non-empty idea is also added as
                                                    // a percent idea.
                                                    mControl.dissmiss(900000002);

                                                    updateIdeaText(ideaContent, selectedText, onlyForSelf);

                                                    if (!TextUtils.isEmpty(ideaContent)) {
                                                        addPercentIdea(ideaContent, selectedText, onlyForSelf);
                                                    }
                                                }

                                            }, bundle);

                                    mIdeaDialog.show();
                                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                                    hashMap.put("way", "0");
                                    BEvent.event("bkmu_idea", hashMap);

                                    // After the idea dialog opens, the menu is closed if it can
                                    // be.
                                    if (mControl.canCloseMenu()) {
                                        mControl.dissmiss(900000000);
                                    }
                                }
                            }
                        });

                        mReadMenuBar.setListenerWindowStatus(new ListenerWindowStatus() {

                            @Override
                            public void onOpened(int windowType) {

                            }

                            @Override
                            public void onClosed(int windowType) {
                                if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                                    SystemBarUtil.setSystemBarEnabled(mSystemBarTintManager, false);
                                    mActivity.hideSystemStatusBar();
                                }
                                // The navigation bar is hidden again only if window 900000001 is
                                // not showing and the activity is still alive.
                                if (!mControl.isShowing(900000001) && getActivity() != null && !getActivity().isFinishing()) {
                                    SystemBarUtil.closeNavigationBar(getActivity());
                                }
                            }
                        });

                        mReadMenuBar.setListenerMenuBar(new ListenerMenuBar() {
                            @Override
                            public void onMenuBar(int windowId, int iconId, int left, int top) {
                                switch (iconId) {
                                    case 1:
                                        BEvent.event("bkmu01");
                                        mControl.dissmiss(windowId);

                                        // The window is dismissed first and the fragment finishes
                                        // 100 ms later.
                                        getHandler().postDelayed(
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finish();
                                                    }
                                                },
                                                100);
                                        break;

                                    case 2:
                                        BEvent.event("bkmu02");
                                        showSearchWindow();
                                        break;

                                    case 3:
                                        if (mCore.isHtmlFeePageCur()) {
                                            APP.showToast(R.string.book_pre_read_book_mark);
                                        } else {
                                            BEvent.event("bkmu03");

                                            TaskMgr.getInstance().addFeatureTask(7);

                                            // Passing null with a 0 offset checks and adds the
                                            // bookmark at the current reading position.
                                            if (mBook.bookMarkIsExsit(null, 0.0f, 0.0f)) {
                                                APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                            } else {
                                                if (mBook.addBookMark(null, 0.0f, 0.0f)) {
                                                    if (mHighLighter != null) {
                                                        mHighLighter.setBookMarks(mBook.getBookMarkList());
                                                    }

                                                    // The page is redrawn after a bookmark change except
                                                    // when the effect mode is 3 on a single page.
                                                    if (mCore.getcurrentEffectMode() != 3
                                                            || mCore.isTwoPage()) {
                                                        mCore.onRefreshPage(false);
                                                    }

                                                } else {
                                                    APP.showToast(getResources().getString(R.string.toast_read_add_mark_fail));
                                                }
                                            }
                                            SystemBarUtil.closeNavigationBar(getActivity());
                                        }
                                        break;

                                    case 5:
                                        // Eye protection from the top bar; a long press (7) opens its settings.
                                        Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                                        mReadMenuBar.refreshEyeProtectImage();
                                        break;
                                    case 7:
                                        mControl.dissmiss(windowId);
                                        startActivity(new Intent(getActivity(), ActivitySettingProtectEyes.class));
                                        break;

                                    case 9:
                                        mControl.dissmiss(windowId);
                                        // With note mode off the user picks a read-aloud type
                                        // first. Otherwise read-aloud starts at once.
                                        if (isNoteModeOff()) {
                                            showReadTypeDialog();
                                        } else {
                                            startTts();
                                        }
                                        // Reporting is wrapped so that any failure while building
                                        // the event, such as a missing book item, cannot affect
                                        // the read-aloud action started above.
                                        try {
                                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                                            map.put("page_type", "reading");
                                            map.put("page_name", mBook.getBookItem().mName);
                                            map.put("page_key", mBookId);
                                            map.put("cli_res_type", "treader");
                                            map.put("cli_res_name", "真人朗读");
                                            map.put("block_type", "window");
                                            map.put("block_name", "tts弹窗");
                                            BEvent.clickEvent(map, true, null);
                                        } catch (Throwable e) {
                                        }
                                        break;

                                    case 4:
                                        BEvent.event("func_more");
                                        // The width is 170 dp on screens with density up to 1.5
                                        // and 150 dp above that. For example, density 1.5 picks
                                        // 170 and density 2.0 picks 150, and the value is then
                                        // converted to pixels.
                                        int cacheWeight = Util.dipToPixel(APP.getAppContext(), getResources().getDisplayMetrics().density <= 1.5 ? 170 : 150);
                                        final ReadMenuMore more = new ReadMenuMore(mBook);
                                        // The update option is offered only for a non-fine book
                                        // whose mBookOverStatus is 0 and whose id is not 0.
                                        more.init(getActivity(), mControl, this, mBook != null && !mBook.isFineBook() && mBook.getBookItem().mBookOverStatus == 0
                                                && mBook.getBookItem().mBookID != 0, updateNotifyOn, true, true, top, cacheWeight,
                                                mHighLighter.currPageIsHasBookMark(), true);
                                        break;

                                    case 6:
                                        mControl.dissmiss(windowId);
                                        mPresenter.fetchVipBuy();
                                        break;

                                    case 8:
                                        // The recent-post counter for this book is cleared before
                                        // the board opens. For book id 123 the key is
                                        // "circle_recent_count123".
                                        if (mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0) {
                                            SPHelper.getInstance().setInt("circle_recent_count"
                                                    + mBook.getBookItem().mBookID, 0);
                                        }
                                        openOnlineBbs();
                                        break;
                                    case 10:
                                        BEvent.event("check_issues");
                                        dismissWindowAndShowMagazine(windowId);
                                        break;
                                    case 11:
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                        break;
                                    case 14:
                                        // Hiding ideas stores the switch and redraws. Showing them
                                        // again (id 15) also reloads the idea counts for the
                                        // current chapter before redrawing.
                                        SPHelper.getInstance().setIdeaSwitch(false);
                                        scheduleRefresh();
                                        ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                                        hashMap.put("tg", "0");
                                        BEvent.event("bkmu_hide", hashMap);
                                        break;
                                    case 15:
                                        SPHelper.getInstance().setIdeaSwitch(true);
                                        // mCurChapterId starts at -1, so the load is asked for
                                        // chapter mCurChapterId + 1, for example 0 before any
                                        // chapter id is set. The results come back through
                                        // mIdeaNumLoadListener.
                                        mIdeaManager.loadNumAndContent(mCurChapterId + 1, mIdeaNumLoadListener);
                                        scheduleRefresh();
                                        ArrayMap<String, String> hashMap1 = new ArrayMap<String, String>();
                                        hashMap1.put("tg", "1");
                                        BEvent.event("bkmu_hide", hashMap1);
                                        break;
                                    case 16:
                                        BEvent.event("bkmu03");

                                        TaskMgr.getInstance().addFeatureTask(7);
                                        List<BookMark> marks = mHighLighter.getBookMarks();
                                        ArrayList<BookMark> list = new ArrayList<BookMark>();
                                        boolean isDeleteMarkResult = false;

                                        // Every bookmark whose position falls on the current page
                                        // is removed together, not just one.
                                        for (BookMark bm : marks) {
                                            if (mCore.isPositionInCurPage(bm.mPositon)) {
                                                list.add(bm);
                                            }
                                        }

                                        if (list.size() > 0) {
                                            isDeleteMarkResult = mBook.delBookMarks(list);
                                            // On success the same marks are dropped from the
                                            // highlighter and from the cloud. On failure the
                                            // highlighter list is reloaded from the book, so the
                                            // two stay in step.
                                            if (isDeleteMarkResult) {
                                                mHighLighter.getBookMarks().removeAll(
                                                        list);
                                                deleteCloudMarks(list);
                                            } else {
                                                mHighLighter.setBookMarks(mBook.getBookMarkList());
                                            }

                                            if (mCore.getcurrentEffectMode() != 3
                                                    || mCore.isTwoPage()) {
                                                mCore.onRefreshPage(false);
                                            }

                                        }
                                        SystemBarUtil.closeNavigationBar(getActivity());
                                        break;
                                    case 18:
                                        // Only the flag and the report change here. The toast is
                                        // shown without any further call.
                                        fromBookshelf = true;
                                        APP.showToast(APP.getString(R.string.toast_add_bookshelf_success));
                                        ArrayMap<String, String> addBookShelfMap = new ArrayMap<String, String>();
                                        addBookShelfMap.put("page_type", "reading");
                                        addBookShelfMap.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                                        addBookShelfMap.put("cli_res_type", "fn_join_bookshelf");
                                        PluginRely.clickEvent(addBookShelfMap, true, null);
                                        break;
                                    case 22:
                                        openSendGift();
                                        break;
                                    case 21:
                                        // Without a login the login flow starts and the click is
                                        // otherwise dropped. The user has to tap again after
                                        // signing in.
                                        if (!PluginRely.isLoginSuccess()) {
                                            PluginRely.login(getActivity());
                                            return;
                                        }
                                        // The permission dialog is shown instead of toggling only
                                        // when notifications are off and it is not silent time.
                                        // Turning notifications off, or any tap during silent
                                        // time, toggles the state directly.
                                        if (!PushHelper.isSilentTime() && !updateNotifyOn) {
                                            showPushPermissionDialog();
                                            break;
                                        }
                                        changeUpdateNotifyState();
                                        break;
                                    case 12:
                                        ArrayMap<String, String> srcMap = new ArrayMap<String, String>();
                                        srcMap.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                                        srcMap.put("bid", String.valueOf(mBook.getBookItem().mBookID));
                                        srcMap.put("cid", String.valueOf((mCore.getChapIndexCur() + 1)));
                                        srcMap.put("type", "book");
                                        BEvent.event("bkReward", srcMap);

                                        // The reward page URL is URL_BOOK_REWARD followed directly
                                        // by the book id and fixed query parameters, so the base
                                        // is expected to end in a place where an id can be
                                        // appended.
                                        String ttsUrl = URL.URL_BOOK_REWARD + mBook.getBookItem().mBookID + "&pk=client_reReward&type=book";
                                        OnlineUrlLauncher.startOnlineURL(getActivity(), ttsUrl, false, false);
                                        break;
                                    case 38:
                                        mControl.dissmiss(windowId);
                                        showAutoBuySetting();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        mReadMenuBar.setIWindowMenu(new IWindowMenu() {
                            @Override
                            public void onLongClickItem(MenuItem menuItem, View view) {

                            }

                            @Override
                            public void onClickItem(MenuItem menuItem, View view) {
                                // A null item is ignored.
                                if (menuItem != null)

                                    switch (menuItem.mId) {
                                        case 1:
                                            BEvent.event("bkmu12");
                                            showFontWindow();
                                            break;
                                        case 3:
                                            if (mBook != null && mBook.getBookItem() != null) {
                                                BehaviorLogger.readPageClickEvent("reading", mBook.getBookItem().mName,
                                                        mBookId, "light", "亮度", "button_bar", "底部按钮栏", null);
                                            }
                                            showBrightnessWindow();
                                            break;
                                        case 5:
                                            SystemBarUtil.closeNavigationBar(getActivity());
                                            // The contents window opens 200 ms after the
                                            // navigation bar is closed.
                                            getHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    BEvent.event("bkmu_catalog");
                                                    showContentsWindow(false);
                                                }
                                            }, 200);
                                            break;
                                        case 6:
                                            showProgressWindow();
                                            break;
                                        case 7:
                                            toggleNightMode();
                                            break;
                                        case 9:
                                            openReaderSetting();
                                            break;
                                        case 14:
                                            showCloudMarks();
                                            break;
                                        default:
                                            break;
                                    }
                            }
                        });

                        mReadMenuBar.setIRedPointListener(new WindowMenu_Bar.IRedPointListener() {
                            @Override
                            public void onViewShow(int menuItemId, View redPoint) {
                                switch (menuItemId) {
                                    case 4:
                                        // The dot for the more menu follows the book's recent-post
                                        // count. Opening the board through id 8 clears that count.
                                        if (ReadMenuMore.getCircleRecentCount(getBookIdValue()) > 0) {
                                            redPoint.setVisibility(View.VISIBLE);
                                        } else {
                                            redPoint.setVisibility(View.GONE);
                                        }
                                        break;
                                    case 9:
                                        String filePath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
                                        FileDownload task = FileDownloadManager.getInstance().getTask(filePath);
                                        float cloudVersion = SPHelperTemp.getInstance().getFloat(
                                                "tts_plug_version", 0f);
                                        PluginLoader downLoader = new PluginLoader("plugin_tts");
                                        double latestVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
                                        // The read-aloud red dot shows only when a download task
                                        // for the plugin exists, the stored cloud version is below
                                        // the newest known version, and the loader reports an
                                        // update for that version.
                                        if (task != null && cloudVersion < latestVersion
                                                && downLoader.hasUpdate(latestVersion)) {
                                            redPoint.setVisibility(View.VISIBLE);
                                        } else {
                                            redPoint.setVisibility(View.GONE);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                        mReadMenuBar.setAudioShowClickListener(new PlayTrendsView.AudioShowClickListener() {
                            @Override
                            public void onFirstVisible() {
                                // mIsCloseDeferred works as a one-time guard. The exposure event is
                                // sent on the first appearance only and is not sent again for
                                // later menu rebuilds, since nothing here resets the flag.
                                if (!mIsCloseDeferred) {
                                    Map<String, String> map = new ArrayMap<String, String>();
                                    map.put("page_type", "reading");
                                    map.put("page_key", getBookId());
                                    map.put("cli_res_type", "expose");
                                    map.put("block_type", "fn_play");
                                    BEvent.showEvent(map, true, null);
                                    mIsCloseDeferred = true;
                                }
                            }

                            @Override
                            public void onClick() {
                                Map<String, String> map = new ArrayMap<String, String>();
                                map.put("page_type", "reading");
                                map.put("page_key", getBookId());
                                map.put("cli_res_type", "fn_play");
                                BEvent.clickEvent(map, true, null);
                            }
                        });

                        mControl.show(900000000, mReadMenuBar);

                        // These bar settings are applied after the bar is shown. Book types 10 and
                        // 24 also show the pack order entry.
                        mReadMenuBar.isMagazine(mBook.getBookItem().mResourceType == 1);

                        if (mBook.getBookItem().mType == 10 || mBook.getBookItem().mType == 24) {
                            mReadMenuBar.VISIBLEPackOrder();
                        }

                        // The gift guide is tried 200 ms after the menu shows. It needs a book id
                        // other than 0, the "guide_send_gift" flag not yet set, the gift switch
                        // on, and the gift entry already visible in the bar.
                        mContainerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBook == null || mBook.getBookItem() == null || mBook.getBookItem().mBookID == 0) {
                                    return;
                                }
                                boolean hasShowed = SPHelperTemp.getInstance().getBoolean(
                                        "guide_send_gift", false);
                                if (!hasShowed) {
                                    boolean isGiftSwitchOn = (mBook instanceof ChapAdvBook)
                                            && ((ChapAdvBook) mBook).isGiftSwitchOn();
                                    if (isGiftSwitchOn) {
                                        if (mReadMenuBar != null && !mReadMenuBar.isGiftShown()) {
                                            return;
                                        }
                                        if (mGuideManager == null) {
                                            mGuideManager = new GuidePopupManager();
                                        }
                                        mGuideManager.postShow(getActivity(), mContainerLayout, "guide_send_gift");
                                    }
                                }
                            }
                        }, 200);
                    }
                }
            }, isEnableImmersive ? 100 : 0);
        }
    }

    //检查push状态，主要用于检测本地当前有网情况下的push状态
    public void getPushState() {
        // A net type of -1 is treated as offline, and the state is read from local storage
        // instead.
        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
            loadSerialNotifyState();
        } else {
            String requestUrl = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + mBookId;
            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int id, Object objResult, Object... objExt) {
                    // A null result becomes the text "null", which fails to parse and ends in the
                    // JSONException branch.
                    String result = String.valueOf(objResult);
                    switch (id) {
                        // Only EVENT_ON_FINISH_STRING carries a response body. Any other id leaves
                        // updateNotifyOn at its previous value.
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            if (result != null) {
                                try {
                                    JSONObject js = new JSONObject(result);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            updateNotifyOn = jsonObject.optBoolean("state");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            PluginRely.getUrlString(false, PluginRely.appendURLParam(requestUrl), netListener, null);
        }
    }

    //无网情况，读取本地存储中的状态
    private void loadSerialNotifyState() {
        String notifyStr = SPHelperTemp.getInstance().getString("serialNotify", "");
        if (StringUtil.isEmptyNull(notifyStr)) {
            updateNotifyOn = false;
            return;
        }
        String[] arrays = notifyStr.split(",");
        // Non-empty input can still split to nothing: ",".split(",") and ",,," both give length 0,
        // because Java drops trailing empty strings.
        if (arrays.length == 0) {
            updateNotifyOn = false;
            return;
        }
        String userName = Account.getInstance().getUserName();
        // Returns without touching updateNotifyOn, so with no user name or book id the previous
        // value stays in place.
        if (StringUtil.isEmptyNull(userName) || StringUtil.isEmptyNull(mBookId)) {
            return;
        }
        // The stored list holds decimal hash codes of book id plus user name, not the ids
        // themselves, so a match is a string compare of hashCode() output. Hash codes can be
        // negative, so entries such as "-1532" must keep their minus sign.
        int index = (mBookId + userName).hashCode();
        for (String s : arrays) {
            if (s.equals(String.valueOf(index))) {
                updateNotifyOn = true;
                return;
            }
        }
        updateNotifyOn = false;
    }

    //切换push状态
    public void changeUpdateNotifyState() {
        if (!StringUtil.isEmptyNull(mBookId)) {
            // Asks the server for the opposite of the current state: set=0 while on, set=1 while
            // off. The new state is then read back from the response's "state" rather than
            // assumed.
            final String requestUrl = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + mBookId + "&set=" + (updateNotifyOn ? 0 : 1);

            PluginRely.IPluginHttpListener netListener = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int id, Object objResult, Object... objExt) {
                    final String result = String.valueOf(objResult);
                    switch (id) {
                        case HttpConstants.EVENT_ON_ERROR:
                            // Toasts go through the application handler so they run on that
                            // handler's thread, whichever thread delivers the HTTP callback.
                            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    APP.showToast(R.string.open_book_drm_no_net);
                                }
                            });
                            break;
                        case HttpConstants.EVENT_ON_FINISH_STRING:
                            if (result != null) {

                                try {
                                    JSONObject js = new JSONObject(result);
                                    int code = js.optInt("code");
                                    if (code == 0) {
                                        JSONObject jsonObject = js.optJSONObject("body");
                                        if (jsonObject != null) {
                                            updateNotifyOn = jsonObject.optBoolean("state");
                                            // Saves the confirmed state through CartoonBook and
                                            // reports the click only after the server answers with
                                            // code 0.
                                            CartoonBook.saveUpdateBookId(mBookId, updateNotifyOn);
                                            if (mBook != null && mBook.getBookItem() != null) {
                                                updateNotifyClick(mBookId, mBook.getBookItem().mName, updateNotifyOn);
                                            }
                                        }
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(updateNotifyOn ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                            }
                                        });
                                        // Leaves the switch so the failure toast below is skipped.
                                        // A code-0 reply with no body still shows the on/off toast
                                        // for the unchanged state.
                                        break;
                                    }
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    });
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
            PluginRely.getUrlString(false, PluginRely.appendURLParam(requestUrl), netListener, null);
        }
    }

    public void showPushPermissionDialog() {
        AlertDialogController control = new AlertDialogController();
        String title = "";
        String content = getString(R.string.warn_push_permission);
        control.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int what, Object obj) {
                // 12 is handled as cancel and 11 as go to settings. Settings also needs a live
                // activity, because the intent is built from it.
                if (what == 12) {
                    // 点了取消
                    if (mBook != null && mBook.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", mBook.getBookItem().mName);
                        map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                        map.put("cli_res_type", "cancel");
                        map.put("block_type", "window");
                        map.put("block_name", "禁用提示弹窗");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                } else if (getActivity() != null && what == 11) {
                    // 点了去设置
                    Intent intent = new Intent(getActivity(), ActivityMySetting.class);
                    // Started from the activity, so the result with request code 36866 goes to the
                    // activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(intent, 36866);
                    PluginRely.overridePendingTransition();
                    if (mBook != null && mBook.getBookItem() != null) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("page_type", "reading");
                        map.put("page_name", mBook.getBookItem().mName);
                        map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                        map.put("cli_res_type", "set");
                        map.put("block_type", "window");
                        map.put("block_name", "禁用提示弹窗");
                        map.put("block_id", "");
                        map.put("block_pos", "");
                        PluginRely.clickEvent(map, true, null);
                    }
                }
            }
        });
        // The expose event is sent as soon as the dialog is shown, before and regardless of the
        // user's choice.
        control.showDialog(getActivity(), content, title, getString(R.string.op_no), getString(R.string.op_go_to_settings), true, true);
        // 添加上报dialog展现
        if (mBook != null && mBook.getBookItem() != null) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", mBook.getBookItem().mName);
            map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "禁用提示弹窗");
            map.put("block_id", "");
            map.put("block_pos", "");
            PluginRely.showEvent(map, true, null);
        }
    }

    private void handleDanMu(app.gift.GiftResponse.GiftItem danMu) {
    }

    private void showReadTypeDialog() {
        // Stops a second dialog from stacking. A dialog that was built but closed without a
        // selection is reused as is.
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        if (mDialog == null) {
            mDialog = ZYDialog.newDialog(getActivity())
                    .setRootView(new ReadTypeDialogView(getActivity(), new ReadTypeDialogView.ReadTypeListener() {

                        @Override
                        public void onSelected(int type) {
                            switch (type) {
                                case 1:
                                    startTts();
                                    // Report failures, such as a missing book or book item, are
                                    // swallowed so they never block the chosen read mode.
                                    try {
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("page_type", "reading");
                                        map.put("page_name", mBook.getBookItem().mName);
                                        map.put("page_key", mBookId);
                                        map.put("cli_res_type", "tts");
                                        map.put("cli_res_name", "语音朗读");
                                        map.put("block_type", "window");
                                        map.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(map, true, null);
                                    } catch (Throwable ignore) {
                                    }
                                    break;
                                case 2:
                                    // The core's chapter index is zero-based and is passed
                                    // one-based here: index 0 becomes chapter 1. TTS is stopped
                                    // only when the jump succeeds.
                                    if (RelationManager.getInstance().jumpRelation(mRelation, 1, mCore.getPageMaxChapterIndex() + 1)) {
                                        mTTSController.stop(BID.TTSStopBy.notRecord, true);
                                    }
                                    try {
                                        ArrayMap<String, String> map = new ArrayMap<>();
                                        map.put("page_type", "reading");
                                        map.put("page_name", mBook.getBookItem().mName);
                                        map.put("page_key", mBookId);
                                        map.put("cli_res_type", "treader");
                                        map.put("cli_res_name", "真人朗读");
                                        map.put("block_type", "window");
                                        map.put("block_name", "阅读方式弹窗");
                                        BEvent.clickEvent(map, true, null);
                                    } catch (Throwable ignore) {
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The per-book counter goes up on every selection, including types
                            // this switch ignores.
                            int number = BookSpHelper.getInstance().getInt("bookRelation" + mBookId, 0);
                            BookSpHelper.getInstance().setInt("bookRelation" + mBookId, number + 1);
                            // Dismissing and clearing the field makes the next call build a fresh
                            // dialog view.
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    }))
                    .setGravity(Gravity.CENTER)
                    .create();
        }
        mDialog.show();

        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", mBook.getBookItem().mName);
            map.put("page_key", mBookId);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "阅读方式弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable ignore) {
        }
    }

    private void addPercentIdea(String content, String summary, boolean isOnlyForSelf) {
        PercentIdeaBean percentIdeaBean = new PercentIdeaBean();
        percentIdeaBean.bookId = mBook.getBookItem().mID;
        percentIdeaBean.percent = mCore.getPageMaxPercentInChapter();
        // Same one-based conversion as the relation jump: core index 3 is stored as chapter 4.
        percentIdeaBean.chapterId = mCore.getPageMaxChapterIndex() + 1;
        percentIdeaBean.positionS = mCore.getPageMinPosition();
        percentIdeaBean.positionE = mCore.getPageMaxPosition();
        // The creation time in milliseconds is stored in style.
        percentIdeaBean.style = System.currentTimeMillis();

        // With no chapter name, falls back to the idea_from_chapter format with a one-based index:
        // current index 4 gives 5.
        percentIdeaBean.chapterName = TextUtils.isEmpty(mCore.getChapterNameCur()) ? String.format(APP.getString(R.string.idea_from_chapter), mCore.getChapIndexCur() + 1) : mCore.getChapterNameCur();
        percentIdeaBean.remark = content;
        // 1 仅自己可见
        percentIdeaBean.noteType = (isOnlyForSelf ? 1 : 2);
        // The random UUID keeps the key distinct for several ideas at the same percent.
        percentIdeaBean.unique = percentIdeaBean.percent + "_" + UUID.randomUUID().toString();
        percentIdeaBean.summary = summary;
        // Uploads, stores locally and adds to the in-memory list before refreshing the info bar,
        // so the refreshed bar sees the new idea.
        mIdeaManager.uploadAdd(percentIdeaBean, false, null);
        app.idea.db.IdeaManager.getInstance().insert(percentIdeaBean);
        mIdeaManager.addPercengNote(percentIdeaBean);
        mCore.onRefreshInfobar();
        showCircleGuide(isOnlyForSelf);
    }

    private void deleteCloudMarks(final ArrayList<BookMark> addList) {
        // Books whose mType is 3 or 4 never get cloud mark deletion. A book with no file unique is
        // skipped too.
        if (mBook.getBookItem().mType != 3 && mBook.getBookItem().mType != 4) {
            String bookUnique = CloudHelper.getFileUnique(mBook.getBookItem());
            if (!StringUtil.isEmpty(bookUnique)) {
                String marks_uni = "";
                ArrayList<String> listUnique = new ArrayList<>();
                // A null list counts as empty, and tryDeleteCloud is still called with an empty
                // unique list.
                int size = addList == null ? 0 : addList.size();
                for (int i = 0; i < size; i++) {
                    BookMark b = addList.get(i);
                    // Each mark's cloud key is built from the book unique and the mark position,
                    // so two marks at the same position give the same key.
                    marks_uni = CloudHelper.getMark_Uni(bookUnique, b.mPositon);
                    listUnique.add(marks_uni);
                }
                CloudSyncManager.getInstance().tryDeleteCloud(1, bookUnique, listUnique);
            }
        }
    }

    /**
     * Static, so the update-notice click can be reported without a fragment instance. The ext
     * "type" is "open" or "close".
     */
    public static void updateNotifyClick(String bookId, String similarBookIdOrName, boolean open) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = similarBookIdOrName;
        eventMapData.page_key = bookId;
        eventMapData.cli_res_type = "update_notice";
        ArrayMap<String, String> extMap = new ArrayMap<>();
        extMap.put("type", open ? "open" : "close");
        eventMapData.ext = extMap;
        Util.clickEvent(eventMapData);
    }

/**
 * Flips the night-mode state held in autoTurnEnabled, inside runWithMaskFade. The highlighter,
 * config and menu bar are updated before brightness is re-applied from the config.
 */
private void toggleNightMode() {
	runWithMaskFade(new Runnable() {
		@Override
		public void run() {
			autoTurnEnabled = !autoTurnEnabled;
			if (mHighLighter != null) {
				mHighLighter.setNightMode(autoTurnEnabled);
			}
			mConfigChanger.enableNightMode(autoTurnEnabled, mBook.isFineBook());

			if (mReadMenuBar != null) {
				mReadMenuBar.refreshWhenNightChanged();
			}
			
			mActivity.setBrightnessToConfig();
			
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
	boolean isScreenH = mActivity.isScreenPortrait();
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
	PluginLoader info = new PluginLoader("plugin_tts");
	if (info.isInstall(0,false) && info.getCurrVersion()<2.0){
		mTTSController.alertTTSForceUpdate();
		return;
	}
	double ver = PluginUtil
			.getPluginNewestVersion("plugin_tts");
	// The prompt needs a download task for the plugin URL. Storing ver below makes oldTTSVer < ver
	// false next time, so each newest version prompts at most once.
	if (fileDownload != null && oldTTSVer < ver) {
		if (info.hasUpdate(ver)){
			SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) ver);
			mTTSController.alertTTSUpdate();
			return;
		}
	}
	mTTSController.startTTSPlayer();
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
		mDividePageCallback = new JNIDividePageCallback() {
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
		mDividePageCallback = null;
	}
	
	mNavigationCallback = new JNINavigationCallback() {
		@Override
		public void onNavigationSuccess() {
			win.onChangeDivideStatus(99);
		}
	};
}

    /**
     * 菜单引导，选中底部的想法菜单；
     */
    private void showIdeaEntrance(ReadMenu_Bar bottombar) {
        // The entrance is set per page. INVISIBLE keeps its space in the bar.
        boolean show = mCore.isCurtPageSupportWriteIdea();
        bottombar.setIdeaEntranceVisibility(show ? View.VISIBLE : View.INVISIBLE);
        // The guide is considered only for books with a positive id.
        if (show && mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0) {
            mContainerLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Support is checked again because the page may have changed before the posted
                    // runnable runs. The guide manager is created lazily and reused.
                    if (mCore.isCurtPageSupportWriteIdea() && GuideStateHelper.needShowGuide("guide_idea_menu_bottom", 1001)) {
                        if (mGuideManager == null) {
                            mGuideManager = new GuidePopupManager();
                        }
                        mGuideManager.postShow(getActivity(), mContainerLayout, "guide_idea_menu_bottom");
                    }
                }
            });
        }
    }

    private void showFontWindow() {
        // The font window is not opened until layouts, themes and styles are all loaded.
        if (ConfigMgr.getInstance().getLayouts().size() == 0 || ConfigMgr.getInstance().getThemes().size() == 0 || ConfigMgr.getInstance().getStyles().size() == 0) {
            return;
        }

        // 0 means no vertical support, 1 means vertical is supported but not final, and 2 means
        // the final layout is vertical.
        int layoutType = 0;
        if (mBook.isSupportVerticalLayout()) {
            if (mBook.isFinalVerticalLayout()) {
                layoutType = 2;
            } else {
                layoutType = 1;
            }
        }
        // mBaseWindow tracks the open font window until onClosed clears it.
        final WindowReadFont windowReadFont = new WindowReadFont(getActivity(), mBook, mCore.getLanguageMode(), layoutType);
        mBaseWindow = windowReadFont;
        String curFontName = mConfigChanger.getRenderConfig().getFontFamily();
        if (curFontName != null && curFontName.equals("")) {
        }

        windowReadFont.isImmersive = isImmersiveMode();
        windowReadFont.setListener(mConfigChanger.getRenderConfig().getFontSize(), new ListenerFont() {
            @Override
            public void tryLoadFont() {
                // Closes this window, which is shown under the same id. The font plugin opens 300
                // ms later, after the dismiss.
                mControl.dissmiss(900000001);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BEvent.event("more_fonts", 2);
                        Plugin.startFont(getActivity(), null, 18);
                    }
                }, 300);
            }

            @Override
            public void onChangeFontSize(int size) {
                mConfigChanger.sizeTo(size);
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("val", String.valueOf(size));
                BEvent.event("bkmu0501", map);
            }

            @Override
            public void onChangeFont(String fontName) {
              mConfigChanger.fontFamilyTo(fontName, 0);
 			  BEvent.event("bkmu0502", fontName);
            }

            @Override
            public boolean changeLanguage(boolean isBig) {
                // Returns true only when the conversion was applied. Books that forbid it get a
                // toast and no change. The searcher is reset so results from the previous script
                // are not reused.
                boolean restart = false;
                if (mBook != null && !mBook.canFanjianConversion()) {
                    APP.showToast(R.string.book_forbiden_fjc);
                } else {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    hashMap.put("bid", String.valueOf(mBook.getBookItem().mBookID));
                    hashMap.put("tg", String.valueOf(isBig ? 0 : 1));
                    BEvent.event("bkmu060302", hashMap);

                    mConfigChanger.changeLauguage(isBig);
                    if (mSearcher != null) {
                        mSearcher.reset();
                    }
                    restart = true;
                }
                return restart;
            }

            @Override
            public void gotoSettings() {
                mControl.dissmiss(windowReadFont.getId());

                openReaderSetting();

            }

            @Override
            public boolean changeHVLayout(boolean isVertical) {
                boolean isRestart = false;
                // Switching is allowed only when the book's layout type is 0. Returns true only
                // when the switch was made.
                if (mBook != null && mBook.getLayoutType() != 0) {
                    APP.showToast(R.string.book_forbiden_layout_type_change);
                } else {
                    ArrayMap<String, String> hashMap = new ArrayMap<String, String>();
                    hashMap.put("tg", String.valueOf(isVertical ? 0 : 1));
                    BEvent.event("verTyp", hashMap);

                    mConfigChanger.changeHVLayout(isVertical);
                    // isLoading keeps the new vertical state, which the highlighter also receives.
                    isLoading = isVertical;
                    if (mHighLighter != null) {
                        mHighLighter.setIsVertical(isLoading);
                    }
                    //翻页效果模式为 3 时，垂直水平切换需要重新加载翻页效果
                    if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                        mCore.setConfigEffectMode(ConfigMgr.getInstance().getReadConfig().mBookEffectMode);
                        mCore.reloadTurnEffect();
                        scheduleRefresh();
                    }
                    if (mSearcher != null) {
                        mSearcher.reset();
                    }
                    isRestart = true;
                }
                return isRestart;
            }
        });

        windowReadFont.setUserSet(ConfigMgr.getInstance().getReadConfig().mUseTheme, ConfigMgr.getInstance().getReadConfig().mUseLayout, ConfigMgr.getInstance().getReadConfig().mUseStyle);

        windowReadFont.setSummaryMap(ConfigMgr.getInstance().getThemes(), ConfigMgr.getInstance().getStyles(), ConfigMgr.getInstance().getLayouts());
        windowReadFont.setListenerStyleItem(new StyleItemListener() {
            @Override
            public void onItemClick(final ThemeSummary summary, int type) {
                if (summary == null) {
                    return;
                }
                switch (type) {
                    // Type 1 is a theme pick and goes through the mask fade.
                    case 1:
                        runWithMaskFade(new Runnable() {
                            @Override
                            public void run() {
                                // The user theme opens the custom background window instead of
                                // applying a theme.
                                if (summary.file.equalsIgnoreCase("theme_user")) {
                                    showBackgroundThemeWindow();

                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                                    mapData.page_key = getBookId();
                                    mapData.cli_res_type = "background";
                                    Util.clickEvent(mapData);
                                } else {
                                    mConfigChanger.themeTo(summary.file);
                                    // Night themes are recognised by this prefix and turn night
                                    // mode on. Any other theme is recorded as the read style and
                                    // turns night mode off.
                                    if (summary.file.startsWith("theme_bg_yejian")) {
                                        ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                                    } else {
                                        ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                                        ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                                    }
                                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                                    map.put("val", summary.file);
                                    BEvent.event("bkmu0601", map);
                                }
                                // Runs after either branch, including the user-theme one.
                                refreshFeeHtml(-2);
                            }
                        });
                        break;
                    // Type 2 is a style pick and applies without the mask fade.
                    case 2:
                        // The user style opens the custom distance window instead of applying a
                        // style.
                        if (summary.file.equalsIgnoreCase("theme_user")) {
                            showCustomDistanceWindow(summary);

                            EventMapData mapData = new EventMapData();
                            mapData.page_type = "reading";
                            mapData.page_name = "\u4e66\u7c4d\u9605\u8bfb\u9875";
                            mapData.page_key = getBookId();
                            mapData.cli_res_type = "distance";
                            Util.clickEvent(mapData);
                        } else {
                            mConfigChanger.styleTo(summary.file);
                            // Each style carries a linked layout, which is applied along with it
                            // before the refresh.
                            ThemeSummary temp = windowReadFont.getStyle2Layout(summary.file);
                            mConfigChanger.layoutTo(temp.file, 0, mIsFineBook, isFineBook());
                            scheduleRefresh();
                            ArrayMap<String, String> evHashMap = new ArrayMap<String, String>();
                            evHashMap.put("val", summary.file);
                            BEvent.event("bkmu0604", evHashMap);
                        }
                        break;
                }
            }

        });

        setupReadFontWindow(windowReadFont);

        windowReadFont.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // The brightness click event is sent at most once per opening of the window, and
                // the flag is reset for the next one.
                if (mBrightnessChanged) {
                    mBrightnessChanged = false;
                    Map<String, String> eventMap = new ArrayMap<String, String>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ? "night_mode" : "day_mode");
                    eventMap.put("book_type", mBookTypeString);
                    BEvent.clickEvent(eventMap, true, null);
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                // A guide with serial 19 that is still showing is dismissed with the window.
                if (mGuideManager != null && mGuideManager.getGuideSN() == 19) {
                    mGuideManager.dismiss();
                }
                mBaseWindow = null;
            }

        });

        // Shown under the id that tryLoadFont dismisses.
        mControl.show(900000001, windowReadFont);
        setupScreenAdjust(windowReadFont.getWindowReadType());
        showGuide("guideOld19");


    }

    /**
     * Masks a reading-style change with a cross-fade. The current background and text bitmaps are
     * laid over the page, the change runs underneath after 100 ms, and the overlays then fade out
     * over 250 ms and are removed. If either bitmap is null, the runnable runs at once with no
     * fade. A null runnable is allowed.
     */
    private void runWithMaskFade(final Runnable runnable) {
        final Bitmap bgBitmap = mCore.getBgBitmap();
        final Bitmap fontBitmap = mCore.getFontBitmap();
        if (bgBitmap != null && fontBitmap != null) {
            final ImageView imageBg = new ImageView(getActivity());
            final ImageView imageFont = new ImageView(getActivity());
            imageBg.setScaleType(ImageView.ScaleType.FIT_XY);
            imageFont.setScaleType(ImageView.ScaleType.FIT_XY);
            imageBg.setImageBitmap(bgBitmap);
            imageFont.setImageBitmap(fontBitmap);
            // The overlays go at index + 1 and index + 2, directly above mBookView. The text layer
            // sits over the background layer, and views added later to mContainerLayout stay on top of
            // both.
            int index = mContainerLayout.indexOfChild(mBookView);
            mContainerLayout.addView(imageBg, index + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The text overlay takes the bitmap's own height rather than filling the parent.
            mContainerLayout.addView(imageFont, index + 2, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, fontBitmap.getHeight()));
            // The 100 ms delay gives the overlays a chance to be drawn before the change repaints
            // the page beneath them.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (runnable != null) {
                        runnable.run();
                    }
                    final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Alpha falls from 1 to 0 as the animated value rises from 0 to 1.
                            imageBg.setAlpha(1 - (Float) animation.getAnimatedValue());
                            imageFont.setAlpha(1 - (Float) animation.getAnimatedValue());
                        }
                    });
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Removal is posted to the handler rather than done inside the
                            // animator callback.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    BookSHUtil.removeView(imageBg);
                                    BookSHUtil.removeView(imageFont);
                                }
                            });
                        }
                    });
                    animator.setDuration(250);
                    animator.start();
                }
            }, 100);
        } else {
            if (runnable != null) {
                runnable.run();
            }
        }
    }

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
                    mActivity.setBrightnessToSystem();
                    ArrayMap<String, String> hashMap = new ArrayMap<>();
                    hashMap.put("tg", "1");
                    BEvent.event("bkmu0703", hashMap);
                } else {
                    mActivity.setBrightnessToConfig();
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
                mBrightnessChanged = true;
                ArrayMap<String, String> hashMap = new ArrayMap<>();
                hashMap.put("val", String.valueOf(val));
                BEvent.event("bkmu0702", hashMap);
                mActivity.setBrightnessToConfig();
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
        mAutoScrollWindow = new WindowAutoScroll(getActivity().getApplicationContext());
        WindowAutoScroll win = (WindowAutoScroll) mAutoScrollWindow;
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
                mAutoScrollWindow = null;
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
        if (mTTSController.isTTSStatus(TTSStatus.Play)) {
            mTTSController.setShowTTSMenu(false);
            mTTSController.pause();
            mTTSController.setShowTTSMenu(true);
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
                if (RelationManager.getInstance().jumpRelation(mRelation, 1, mCore.getPageMaxChapterIndex() + 1)) {
                    mTTSController.stop(BID.TTSStopBy.notRecord, true);
                }
                // 900000004 is the id under which the TTS window is shown below.
                mControl.dissmiss(900000004);
                ArrayMap<String, String> hashMap = new ArrayMap<>();
                hashMap.put("bid", mBookId + "");
                BEvent.event("read_to_ting", hashMap);
            }

            @Override
            public void onExitTTS() {
                mTTSController.stop(BID.TTSStopBy.menu, true);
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
                mTTSController.setTTSVoice(voiceId);
                ArrayMap<String, String> hashmapMode = new ArrayMap<>();
                hashmapMode.put("val", voiceName);
                BEvent.event(mode == 0 ? "bkmu13020101" : "bkmu130202", hashmapMode);
            }

            @Override
            public void onChangeSpeed(int value) {
                mConfigChanger.ttsSpeedTo(value);
                mTTSController.setTTSSpeed(value);
            }

            @Override
            public boolean onChangeMode(int value, String tip) {
                // Online mode 1 is refused when the net type is -1. The method shows a toast and
                // returns false to report that the mode was not applied.
                if (value == 1 && Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                    APP.showToast(R.string.tts_tip_auto_switch_local);
                    return false;
                } else {
                    mConfigChanger.ttsModeTo(value);
                    mTTSController.setTTSMode(value);
                    return true;
                }
            }

            @Override
            public void onChangeExitTimeout() {
                WindowReadTTSTimeOut win = new WindowReadTTSTimeOut(getActivity());
                win.init(mTTSController.getTTSTimeout());
                win.setListener(new ListenerTTSTimeout() {

                    @Override
                    public void onChangeTTSTimeout(int value) {
                        // The play-by-change flag is set only around the resume call after a new
                        // timeout is chosen.
                        mTTSController.setTTSExitTimeout(value);
                        mTTSController.setPlayByChange(true);
                        mTTSController.resume();
                        mTTSController.setPlayByChange(false);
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
                    mTTSController.resume();
                }
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
                ttsWindow = null;
            }
        });
        tts.init(config.mTTSSpeed, mTTSController.getTTSTimeout(),
                mTTSController.getLocalVoiceIds(), mTTSController.getLocalVoiceNames(), mTTSController.getOnlineVoiceIds(), mTTSController.getOnlineVoiceNames(),
                mTTSController.getSupplier());
        mControl.show(900000004, tts);
        tts.setTTSCheckText(mode, config.mTTSVoiceL, config.mTTSVoiceO);
        // This is exposure logging only. If mBook or its book item is null, the Throwable is
        // caught so the window stays open.
        try {
            ArrayMap<String, String> map = null;
            map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", mBook.getBookItem().mName);
            map.put("page_key", mBookId);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "tts弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable e) {
        }
    }

    private void showProgressWindow() {
        final boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        final WindowReadProgress win = new WindowReadProgress(getActivity().getApplicationContext());
        win.init(mCore, showPositionByPage, 0, mCore.isTwoPage() ? 2 : 1);

        // The position is captured when the window opens, so every seek, step or chapter jump
        // records it as the last goto position and "Reset" returns there.
        final String showTimePosition = mCore.getPosition();

        win.setListenerChangeSeek(new SeekChangeListener() {
            @Override
            public void onChangeSeek(View view, float curr) {
                mBook.setLastGotoPosition(showTimePosition);
                if (showPositionByPage) {
                    mBook.onGotoPage((int) curr);
                } else {
                    // The seek value is a percent scaled by 10000, so a seek of 2500 jumps to 0.25
                    // of the book.
                    mBook.onGotoPercent(curr / 10000.0f);
                }

                BEvent.event("bkmu1002", (int) curr);
            }
        });

        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {
            @Override
            public void onClick(int cur, int increase, boolean reachMax, boolean reachMin) {
                mBook.setLastGotoPosition(showTimePosition);
                // Type 10 books differ only at the upper end: reaching the max moves to the next
                // chapter instead of the next page.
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

        win.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every clickable view in this window must carry a String tag. A null tag would
                // throw here, and an unknown tag does nothing.
                String tagCommond = (String) v.getTag();
                if (tagCommond.equalsIgnoreCase("Reset")) {
                    String lastPosition = mBook.getLastGotoPosition();
                    if (lastPosition != null) {
                        mBook.onGotoPosition(lastPosition);
                    }
                } else if (tagCommond.equalsIgnoreCase("Pre")) {
                    BEvent.event("bkmu1001", String.valueOf(0));
                    mBook.setLastGotoPosition(showTimePosition);
                    if (!mBook.hasPrevChap()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        mBook.onPrevChap();
                    }

                } else if (tagCommond.equalsIgnoreCase("Next")) {
                    mBook.setLastGotoPosition(showTimePosition);
                    BEvent.event("bkmu1001", String.valueOf(1));
                    if (!mBook.hasNextChap()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        mBook.onNextChap();
                    }
                }
            }
        });

        if (showPositionByPage) {
            // The page-divide progress callback is only needed when the position is shown by page.
            // In percent mode it is cleared so the window gets no divide updates.
            mDividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {
                    // Both the end of page division and a successful navigation report 99 to the
                    // window.
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int percent) {
                    win.onChangeDivideStatus(percent);
                }
            };
        } else {
            mDividePageCallback = null;
        }

        mNavigationCallback = new JNINavigationCallback() {
            @Override
            public void onNavigationSuccess() {
                win.onChangeDivideStatus(99);
            }
        };
        // The progress, brightness and contents windows are all shown under this id, and a
        // contents item click dismisses by it.
        mControl.show(900000001, win);
    }

    private void showBrightnessWindow() {

        WindowReadBrightNew win = new WindowReadBrightNew(getActivity());
        brightnessWindow = win;
        // The eye button's listeners; the rest is set again below for this window.
        setupBrightnessWindow(win);

        win.isImmersive = isImmersiveMode();

        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
                if (mBrightnessChanged) {
                    mBrightnessChanged = false;
                    Map<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode()?"night_mode":"day_mode");
                    eventMap.put("book_type", mBookTypeString);
                    BEvent.clickEvent(eventMap, true, null);
                }
                brightnessWindow = null;
            }
        });
        boolean enableAutoBrightness;
        int currBright;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            // Brightness is stored as 0..1 and the window works in whole percent, so a stored 0.45
            // opens at 45. The cast truncates, so 0.457 shows as 45.
            currBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            enableAutoBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            currBright = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        win.init(100, 10, currBright, 1, enableAutoBrightness, true);

        // Night state in the general config follows the theme name prefix. The read style is
        // recorded only when not in night mode.
        boolean flag = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeNight(flag);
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
                    mActivity.setBrightnessToSystem();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    mActivity.setBrightnessToConfig();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }
            }

            @Override
            public void onSwitchNight(boolean isNight) {
                mConfigChanger.enableNightMode(isNight, mBook.isFineBook());
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", isNight ? "1" : "0");
                BEvent.event("bkmu0701", map);

            }

            @Override
            public void onChangeBright(float bright) {
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    // The bar reports percent, so 45 is stored as 0.45. Moving the bar by hand
                    // also turns auto brightness off for the current day or night mode.
                    mConfigChanger.neightBrightnessTo(bright / 100);
                    mConfigChanger.enableNeightAutoBrightness(false);
                } else {
                    mConfigChanger.brightnessTo(bright / 100);
                    mConfigChanger.enableAutoBrightness(false);
                }

                // Only a manual bar change sets this flag. onClosed reports the change once and
                // clears the flag, so reopening the window without moving the bar reports nothing.
                mBrightnessChanged = true;
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", String.valueOf(bright));
                BEvent.event("bkmu0702", map);
                mActivity.setBrightnessToConfig();

            }
        });
        mControl.show(900000001, win);
    }

    private void toggleScreenDirection() {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
        } else if (!mBook.isFineBook()) {
            // The current orientation is saved to config before landscape is forced. The toggle is
            // refused in multi-window mode and for fine books.
            mConfigChanger.screenDirectionTo(mActivity.getRequestedOrientation());
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", String.valueOf(ConfigMgr.getInstance().getReadConfig().mScreenDirection));
            BEvent.event("bkmu_Screen_Rotation", map);
        } else {
            APP.showToast(R.string.tip_read_screendir_limit);
        }
    }

    private void openReaderSetting() {
        BEvent.event("bkmu12");
        mBookView.requestRender();
        // The view is asked to render first, and the settings screen starts 300 ms later. Results
        // come back with request code 17.
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                resetSystemBar();
                Intent intent = new Intent(getActivity(), ActivityReaderSetting.class);
                intent.putExtra("setting_type", "default");
                startActivityForResult(intent, 17);
                Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
            }
        }, 300);
    }

    private void showContentsWindow(boolean isReload) {
        if (mChapterListController == null) {
            mChapterListController = new ChapterListController(getActivity());
            mChapterListController.setIdeaManager(mIdeaManager);
        }
        mChapterListController.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                mChapterListController.closeWindow();
                // The controller is dropped on close, so the next call builds a fresh one. The
                // listeners below are set again on every call.
                mChapterListController = null;
                if (isOnlineBook()) {
                    // "0" is used when the book or its item is missing, so the detach call always
                    // gets a non-null id.
                    String bookId = "0";
                    if (mBook != null && mBook.getBookItem() != null) {
                        bookId = "" + mBook.getBookItem().mBookID;
                    }
                    ReadOrderDispatcher.getInstance().attachDownloadPurchasedChapTask(bookId, null);
                } else {
                    Ebk3DownloadManager.getInstance().setEBK3DownloadProgressListener(null);
                }
            }
        });
        mChapterListController.setListenerItemClick(new ItemEventListener() {

            @Override
            public void onItemClick(Object object, Object adapter, int pos) {

                // The window is dismissed before jumping, so the move happens with no window on
                // top.
                mControl.dissmiss(900000001);

                if (adapter instanceof ChapterListAdapter) {
                    ChapterItem absChapter = (ChapterItem) object;
                    mCore.onGotoChap(absChapter.getId());

                    FeeManager.getInstance().setPk("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // Chapter ids are zero-based and the event reports them one-based, so chapter
                    // id 0 is sent as cid "1".
                    map.put("cid", String.valueOf(absChapter.getId() + 1));
                    BEvent.event("bkmu0901", map);
                } else if (adapter instanceof BookMarkAdapter) {
                    BookMark bookMark = (BookMark) object;
                    mCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList");
                } else if (adapter instanceof NoteListAdapter) {
                    if (object instanceof BookHighLight) {
                        // A highlight jumps to its start position. Any other note-list item is
                        // cast to PercentIdeaBean and jumps to its end position, so another type
                        // would throw ClassCastException.
                        mCore.onGotoPosition(((BookHighLight) object).positionS);
                    } else {
                        mCore.onGotoPosition(((PercentIdeaBean) object).positionE);
                    }
                    BEvent.event("notesList");
                }

            }

            @Override
            public void onItemLongClick(Object object, Object adapter, int pos) {
                // A long click on a chapter does nothing. Only bookmarks and notes open a context
                // menu.
                if (adapter instanceof ChapterListAdapter) {
                } else if (adapter instanceof BookMarkAdapter) {
                    mChapterListController.openListMarkContextMenu(getActivity(), object);
                } else if (adapter instanceof NoteListAdapter) {
                    mChapterListController.openListNoteContextMenu(getActivity(), object, pos);
                }
            }
        });
        // Width and height fall back to 0 when the content view is not created yet.
        mChapterListController.tryLoad(mControl, mBook, mCore, mConfigChanger.getRenderConfig(),
                mContentView != null ? mContentView.getWidth() : 0, mContentView != null ? mContentView.getHeight() : 0);
    }

    private boolean fillCatalog() {
        if (mCore == null) {
            return false;
        }

        // All early returns come before clearCatalogList. So when no core is present or the
        // chapter list is null or empty, the core keeps its previous catalog and false is
        // returned.
        List<ChapterItem> list = mBook.getChapterList(false);
        if (list == null) {
            return false;
        }

        int count = list.size();
        if (count <= 0) {
            return false;
        }

        // Between addCatalogStart and addCatalogOver, the catalog is rebuilt from scratch. Always
        // pair these calls.
        mCore.clearCatalogList();

        // add catalog begin
        mCore.addCatalogStart(mBook.getChapterVs(), mBook.getChapterPvs());

        for (int i = 0; i < count; i++) {
            ChapterItem item = list.get(i);
            // Null entries are skipped. Only EBK3 chapters are added, so a list without them still
            // returns true with an empty catalog.
            if (item == null) {
                continue;
            }

            if (item instanceof EBK3ChapterItem) {
                EBK3ChapterItem chap = (EBK3ChapterItem) item;
                mCore.addCatalogItem(chap.mName, chap.mWordCount, chap.getChapIndex(), chap.getEditVersion(),
                        chap.isDeleted());
            }

        }

        // add catalog end
        mCore.addCatalogOver();
        return true;
    }

    /**
     * Builds the layout core's catalog from the book's chapter list, only for online books and
     * only when that list is non-empty. Returns true, and sets catalogLoaded, only after the full
     * clear, start, items and over sequence has run. On any early exit the core's existing catalog
     * is left untouched.
     */
    private boolean loadCatalog() {
        boolean loadSuccess = false;

        if (mCore != null && isOnlineBook()) {
            List<ChapterItem> chapList = mBook.getChapterList(false);
            if (chapList != null) {
                int size = chapList.size();
                if (size > 0) {
                    // The old catalog is cleared before addCatalogStart so items from a previous
                    // load are not appended to the new one.
                    mCore.clearCatalogList();
                    mCore.addCatalogStart(mBook.getChapterVs(), mBook.getChapterPvs());
                    for (int i = 0; i < size; i++) {
                        ChapterItem chapter = chapList.get(i);
                        // Entries that are not SerialEpubChapterItem are skipped, so the core's
                        // catalog can hold fewer items than the list.
                        if (chapter != null && chapter instanceof SerialEpubChapterItem) {
                            SerialEpubChapterItem serChapterItem = (SerialEpubChapterItem) chapter;
                            mCore.addCatalogItem(serChapterItem.mName, serChapterItem.mWordCount,
                                    serChapterItem.getChapIndex(), serChapterItem.getEditVersion(), serChapterItem.isDeleted());
                            // A null file list becomes "" so split works; "".split(";") yields one
                            // empty name rather than throwing.
                            if (serChapterItem.mChapFiles == null) {
                                serChapterItem.mChapFiles = "";
                            }
                            // Empty word or size strings are passed as null rather than parsed, so
                            // the core gets no array instead of an array of -1s.
                            mCore.addCatalogData(serChapterItem.getChapIndex(), serChapterItem.mLevel, serChapterItem.mChapFiles.split(";"),
                                    TextUtils.isEmpty(serChapterItem.mChapWords) ? null : parseIntArray(serChapterItem.mChapWords.split(";")),
                                    TextUtils.isEmpty(serChapterItem.mChapSizes) ? null : parseIntArray(serChapterItem.mChapSizes.split(";")));
                        }
                    }

                    // addCatalogOver closes the sequence opened by addCatalogStart and must run
                    // even if every entry was skipped.
                    mCore.addCatalogOver();
                    catalogLoaded = true;

                    loadSuccess = true;
                }
            }
        }
        return loadSuccess;
    }

    /**
     * Converts split strings to ints, trimming whitespace. An unparsable entry becomes -1 in
     * place, so positions still line up with the file list; "12; x;7" gives [12, -1, 7]. A null or
     * zero-length input returns null.
     */
    private static int[] parseIntArray(String[] chapSize) {
        if (chapSize != null && chapSize.length != 0) {
            int[] chapSizeInts = new int[chapSize.length];
            for (int i = 0; i < chapSize.length; i++) {
                try {
                    chapSizeInts[i] = Integer.parseInt(chapSize[i].trim());
                } catch (NumberFormatException e) {
                    chapSizeInts[i] = -1;
                }
            }
            return chapSizeInts;
        }
        return null;
    }

    /**
     * 显示背景主题
     */
    private void showBackgroundThemeWindow() {
        if (GuideStateHelper.needShowGuide("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }

        WindowCustomBackgroundTheme win = new WindowCustomBackgroundTheme(getActivity()
                .getApplicationContext());
        mBackgroundThemeWindow = win;
        win.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            public void onViewClick(View v, int tag, ThemeSummary summary) {
                switch (tag) {
                    case 3:
                        // 自定义背景
                        BEvent.event("bkmu_bkg");
                        // Removing any pending open first means repeated taps within the 200 ms
                        // delay open the image picker once, not once per tap.
                        getHandler().removeCallbacks(mOpenLocalImageRunnable);
                        getHandler().postDelayed(mOpenLocalImageRunnable, 200);

                        EventMapData mapData = new EventMapData();
                        mapData.page_type = "reading";
                        mapData.page_name = "书籍阅读页";
                        mapData.page_key = getBookId();
                        mapData.cli_res_type = "image";
                        mapData.block_type = "background";
                        mapData.block_name = "自定义背景";
                        Util.clickEvent(mapData);

                        break;
                    // Restore the theme's defaults, then reapply the user's stored background and
                    // font color on top. A stored background image takes precedence over the
                    // stored color.
                    case 4:
                        // 恢复
                        mConfigChanger.themeTo(summary.file);
                        // Night themes are recognised only by the "theme_bg_yejian" file prefix.
                        // Any other theme records the current theme as the day style and turns
                        // night mode off.
                        if (summary.file.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        refreshFeeHtml(-2);
                        Config_UserStore config = ConfigMgr.getInstance().getConfig_UserStore();
                        if (config.mUseBgImg) {
                            mConfigChanger.useBgImg(true);
                            mConfigChanger.bgImgTo(config.mBgImagePath);
                        } else {
                            mConfigChanger.bgColorTo(config.mBgColor);
                        }
                        mConfigChanger.fontColorTo(config.mFontColor);

                        WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                        if (windowReadFont != null) {
                            windowReadFont.changeThemeSelected(summary);
                        }
                        APP.showToast("设置成功");

                        EventMapData mapData1 = new EventMapData();
                        mapData1.page_type = "reading";
                        mapData1.page_name = "书籍阅读页";
                        mapData1.page_key = getBookId();
                        mapData1.cli_res_type = "recovery";
                        mapData1.block_type = "background";
                        mapData1.block_name = "自定义背景";
                        Util.clickEvent(mapData1);

                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onItemClick(View v, int type, ThemeSummary summary) {
                WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                if (windowReadFont != null) {
                    windowReadFont.changeThemeSelected(summary);
                }
                // The theme is applied before the branch, so picking a background color or font
                // color overrides the theme's own value.
                mConfigChanger.themeTo(summary.file);
                switch (type) {
                    case 2:
                        // 选择背景
                        if (summary.file.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summary.file);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // An Integer tag means a plain color. Any other tag is treated as a
                        // BgThemeConfig image background.
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int color = (Integer) tag;
                            mConfigChanger.bgColorTo(color);
                        } else {
                            BgThemeConfig config = (BgThemeConfig) v.getTag();
                            mConfigChanger.useBgImg(true);
                            mConfigChanger.bgImgTo(config.bgImgPath);
                        }
                        break;
                    case 1:
                        // 选择字体颜色
                        int ztysColor = (Integer) v.getTag();
                        mConfigChanger.fontColorTo(ztysColor);
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("ztys", String.valueOf(ztysColor));
                        BEvent.event("bkmu060301", map);
                        break;
                    default:
                        break;
                }

            }
        });
        win.setWindowInfo(APP.isScreenPortrait, isImmersiveMode(), lastChapterId, curChapterId);
        mControl.show(900000002, win);

    }

    /**
     * 调整自动滚屏速度，并提示当前速度
     */
    private void adjustAutoScrollSpeed(int adjustSpeed) {
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        speed += adjustSpeed;
        if (speed > 100) {
            speed = 100;
        }

        if (speed < 1) {
            speed = 1;
        }

        mConfigChanger.autoScrollSpeedTo(speed);
        mCore.setConfigScrollSpeed(speed);

        APP.showToast(APP.getString(R.string.tip_scroll_speed) + (101 - speed));
    }

    private void showCustomDistanceWindow(final ThemeSummary summary) {
        if (GuideStateHelper.needShowGuide("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        final WindowReadCustomDistance win = new WindowReadCustomDistance(getActivity()
                .getApplicationContext());
        mCurrentWindow = win;

        // 判断是否全屏模式
        win.isImmersive = isImmersiveMode();
        win.setCustomSummary(summary);
        win.setListenerSeek(new ListenerSeek() {
            @Override
            public void adjust(View view, int progress, int maxValue) {
                // Each adjustment first reapplies the custom summary's style and layout, so the
                // single value changed below lands on that base.
                ThemeSummary summary = win.getCustomSummary();
                if (summary != null) {
                    mConfigChanger.styleTo(summary.file);
                    mConfigChanger.layoutTo(summary.file, 0, mIsFineBook, isFineBook());
                }

                if (win.mDuanLine_SeekBar == view) {
                    // Spacing seek bars work in tenths: progress 15 sets spacing 1.5.
                    float value = progress / 10f;
                    mConfigChanger.sectSpaceTo(value);
                } else if (win.mLineLine_SeekBar == view) {
                    float value = progress / 10f;
                    mConfigChanger.lineSpaceTo(value);
                } else if (win.mUDLine_SeekBar == view) {
                    // Padding seek bars work in hundredths of an inch: progress 25 is 0.25 in,
                    // converted to pixels for the current screen.
                    float pTB = progress / 100f;
                    int paddingTB = Util.inToPixel(getActivity().getApplicationContext(),
                            pTB);
                    mConfigChanger.paddingTBTo(paddingTB, isFineBook());
                } else if (win.mLRLine_SeekBar == view) {
                    float pLR = progress / 100f;
                    int paddingLR = Util.inToPixel(getActivity().getApplicationContext(),
                            pLR);
                    mConfigChanger.paddingLRTo(paddingLR, isFineBook());
                }
                WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                if (windowReadFont != null) {
                    windowReadFont.changeStyleSelected(summary);
                }
                BEvent.event("bkmu0605");
            }

            @Override
            public void onSeek(View v, int progress, int maxValue) {
            }
        });
        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onClosed(int dialogID) {
                mCurrentWindow = null;
            }

            @Override
            public void onOpened(int dialogID) {
            }
        });
        win.setOnResetListener(new Runnable() {
            public void run() {
                ThemeSummary summary = win.getCustomSummary();
                if (summary != null) {
                    mConfigChanger.styleTo(summary.file);
                    WindowReadFont windowReadFont = (WindowReadFont) mControl.getWindow(900000001);
                    ThemeSummary temp = windowReadFont.getStyle2Layout(summary.file);
                    mConfigChanger.layoutTo(temp.file, 0, mIsFineBook, isFineBook());
                    // The refresh is scheduled only when a summary was reset; the click event
                    // below is logged either way.
                    scheduleRefresh();
                }

                EventMapData mapData1 = new EventMapData();
                mapData1.page_type = "reading";
                mapData1.page_name = "书籍阅读页";
                mapData1.page_key = getBookId();
                mapData1.cli_res_type = "recovery";
                mapData1.block_type = "distance";
                mapData1.block_name = "自定义间距";
                Util.clickEvent(mapData1);
            }
        });
        mControl.show(900000002, win);
        ReadStyle style = ReadStyle.load(ConfigMgr.getInstance()
                .getReadConfig().mUseStyle);
        ReadLayout layout = ReadLayout.load(ConfigMgr.getInstance()
                .getReadConfig().mUseLayout, 0);
        // The initial seek positions reverse the scaling used in adjust. For example, padding 0.25
        // gives position 25 and line space 1.5 gives 15. Math.rint rounds to the nearest value,
        // with halves going to even. The maxima are truncated by the int cast instead.
        float top = layout.padding_Top * 100.0f;
        float left = layout.padding_Left * 100.0f;
        int cTop = (int) Math.rint(top);
        int cLeft = (int) Math.rint(left);
        float curLineF = style.mLineSpace * 10.0f;
        float longF = style.mSectSpace * 10.0f;
        int cLine = (int) Math.rint(curLineF);
        int cLong = (int) Math.rint(longF);
        int maxL = (int) (ReadLayout.mMaxPaddingLR * 100.0f);
        int maxT = (int) (ReadLayout.mMaxPaddingTB * 100.0f);
        int maxLine = (int) (ReadStyle.mMaxLineSpace * 10.0f);
        int maxLong = (int) (ReadStyle.mMaxSectSpace * 10.0f);
        win.setLRDistance(maxL, 0, 1, cLeft);
        win.setUDDistance(maxT, 0, 1, cTop);
        win.setLineDistance(maxLine, 0, 1, cLine);
        win.setDuanDistance(maxLong, 0, 1, cLong);
        win.setInited(true);
    }

    /**
     * The core is attached before opening so the book can lay out through it. An already opened
     * book skips openBook and goes straight to post-open init, then refresh, in that order.
     */
    private final void openBook() {
        if (mBook != null) {
            mBook.setCore(mCore);
            if (!mBook.isOpened()) {
                mBook.openBook();
            } else {
                // 书籍已打开，直接刷新
                initAfterBookOpened();
                refreshAfterBookOpened();
            }
        }
    }

    private final void notifyBookOpenStart() {
        mActivity.onBookOpenStart();
    }

    private final void onBookOpenFail(boolean notSupport) {
        // Code 4 marks an unsupported book and 1 any other open failure. The fragment is finished
        // in both cases.
        failWithCode(notSupport ? 4 : 1);
        finish();
    }

    private final void loadDefaultChapter() {
        // -9527 为特殊章节标识
        loadChapter(mBook.getBookItem().mBookID, -9527);
    }

    /**
     * Returns 0 when no book is loaded.
     */
    private int getCurrChapterIndex() {
        return (mBook != null) ? mBook.getCurrChapIndex() : 0;
    }

    /**
     * Runs once the core reports the book open. Fine online books load their catalog before
     * positioning and others after it. When positioning fails, some online error codes leave a
     * cancellable progress dialog up; every other failure marks the open as failed and finishes.
     */
    private final void handleBookOpened(int chapterId) {
        mActivity.onBookOpenSuccess();
        mDrmChapterId = -1;
        mDrmFailed = false;
        isOpenCanceled = false;
        if (isOnlineBook()) {
            if (mBook.isFineBook() && loadCatalog()) {
                insertChapPageAdv();
                mCore.setCatalogStatus(((SerialEpubBook) mBook).getIsCompleted());
                if (mBook.getBookItem() != null) {
                    mBook.getBookItem().mBookOverStatus = ((SerialEpubBook) mBook).getIsCompleted() ? 1 : 0;
                }
            }
        }
        else {
            if (mBook.getBookItem() != null && mBook.getBookItem().mBookOverStatus == 1) {
                mCore.setCatalogStatus(true);
            }
        }
        // Offline fine books get chapter-page ads before positioning, matching the online branch
        // above.
        if (!isOnlineBook() && mBook.isFineBook()) {
            insertChapPageAdv();
        }
        boolean open = mBook.openPosition();
        // Read before the open result is checked, so it is refreshed even when the open fails.
        isFeePageSwitch = SPHelper.getInstance().getBoolean("readFeePageSwitch", true);
        if (!open) {
            boolean loginState = isOnlineBook();
            if (loginState) {
                ZLError error = mCore.getOpenError();
                // These errors keep the opening dialog up instead of failing the open
                if (error != null && (error.code == 601 || error.code == 603 || error.code == 607 ||
                        error.code == 608 || error.code == 609 || error.code == 610 || error.code == 613)) {
                    // Only 601 and 603 advance mLastPageIndex; the other listed codes only keep the
                    // dialog.
                    if (error.code == 601 || error.code == 603) {
                        mLastPageIndex++;
                    }
                    showProgressDialog(getResources().getString(com.vellelor.xincao.midu.R.string.opening_tip), new APP.ProgressCancelListener() {

                        @Override
                        public void onCancel(Object tag) {
                            // Cancelling after mIsBookOpened is set does nothing, so an open that
                            // completed is not torn down.
                            if (!mIsBookOpened) {
                                isOpenCanceled = true;
                                TaskManager.getInstance().cancelFrontTask();
                                finish();
                            }
                        }
                    }, null);
                    if (error.code == 613) {
                        mDrmFailed = true;
                    }
                    return;
                }
            }
            // Stays -1 when the core or its error is null, and is then logged as -1.
            int errorCode = -1;
            if (mCore != null && mCore.getOpenError() != null) {
                errorCode = mCore.getOpenError().code;
            }
            markOpenFailed(9, null, "on onJNIEventBookOpenSuccess -- getOpenError=" + errorCode + "::");
            finish();
        }
        else {
            if (isOnlineBook() && !mBook.isFineBook() && loadCatalog()) {
                insertChapPageAdv();
                mCore.setCatalogStatus(((SerialEpubBook) mBook).getIsCompleted());
                if (mBook.getBookItem() != null) {
                    mBook.getBookItem().mBookOverStatus = ((SerialEpubBook) mBook).getIsCompleted() ? 1 : 0;
                }
            }
            // These are static fields, so the prefetch window set here applies to every reader in
            // the process: five chapters each side with step 20 for online non-fine books,
            // otherwise one each side with step 4.
            if (isOnlineBook() && !mBook.isFineBook()) {
                IdeaCache.sCachePre = 5;
                IdeaCache.sCacheAfter = 5;
                BaseIdeaLoader.sFetcherPre = 5;
                BaseIdeaLoader.sFetcherAfter = 5;
                BaseIdeaLoader.sFetcherStep = 20;
            }
            else {
                IdeaCache.sCachePre = 1;
                IdeaCache.sCacheAfter = 1;
                BaseIdeaLoader.sFetcherPre = 1;
                BaseIdeaLoader.sFetcherAfter = 1;
                BaseIdeaLoader.sFetcherStep = 4;
            }
            // This id is one more than the core's current chapter index (index 4 gives 5), and
            // NumLoadedListener compares loaded chapters against it.
            mCurChapterId = mCore.getChapIndexCur() + 1;
            mIdeaManager.loadNumAndContent(mCurChapterId, mIdeaNumLoadListener);
            onJNIEventDownChapByCache(mBook.getCurrChapIndex());
            restoreFromCloud();
            initTouchListener();
            initKeyListener();
            bookViewAnimator = new BookPageController(mActivity, mBookView, mHighLighter, mCore, mBook);
            if (mBook instanceof ChapAdvBook) {
                final ChapAdvBook book = (ChapAdvBook) mBook;
                book.loadChapAdvsertise();
                book.loadChapterVote();
            }
            // Created at most once per fragment. If the proxy returns null, creation is tried
            // again on the next open.
            if (mReadWidget == null) {
                mReadWidget = ProxyFactory.createProxy(BusinessProxy.class).getReadWidget(getActivity(), mContainerLayout);
                if (mReadWidget != null) {
                    mReadWidget.initDataManager(String.valueOf(mBook.getBookItem().mBookID), getCurrChapterIndex());
                    mReadWidget.setBookName(mBook.getBookItem().mName);
                    mReadWidget.setFileName(mPath);
                }
            }
            BookItem item = mBook.getBookItem();
            // "0" stands in when there is no book item; the cover download below also requires a
            // non-zero id.
            mBookId = item == null ? "0" : String.valueOf(item.mBookID);
            if (item != null && item.mBookID != 0 && !FILE.isExist(item.mCoverPath)) {
                final String url = URL.URL_COVER_DOWNLOAD + mBookId;
                final String fileName = PATH.getCoverPathName(item.mFile);
                VolleyLoader.getInstance().get(URL.appendURLParam(url), fileName, null);
            }
            if (mBook.getBookItem().mResourceType == 1) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("bid", String.valueOf(mBook.getBookItem().mBookID));
                map.put("magazingID", String.valueOf(mBook.getBookItem().mResourceId));
                map.put("src", String.valueOf(mBook.getBookItem().mBookSrc));
                map.put("bookname", mBook.getBookItem().mName);
                BEvent.event("bk_magazine", map);
                bookMenuWindow = new BookUpdater(mActivity, mCore, mBook);
                // Once true, the flag is kept. A non-zero preference keyed by the resource id
                // counts, and so do pending download tasks for that resource.
                if (!hasMagazineResource) {
                    hasMagazineResource = SPHelper.getInstance().getInt(String.valueOf(mBook.getBookItem().mResourceId), 0) != 0;
                }
                if (!hasMagazineResource) {
                    hasMagazineResource = EbookDownloadManager.getInstance().getResourceTaskCount(mBook.getBookItem().mResourceId) > 0;
                }
                if (hasMagazineResource) {
                    bookMenuWindow.showMagazineWindow();
                }
            }
            // The guide shows while the preference flag is false, and the menu opens when this
            // guide is dismissed.
            if (!SPHelperTemp.getInstance().getBoolean("guideNew12", false)) {
                if (mGuideManager == null) {
                    mGuideManager = new GuidePopupManager();
                }
                mGuideManager.showGuideReaderCenter(getActivity(), "guideNew12");
                mGuideManager.setmIDismissListener(new GuidePopupManager.GuideDismissListener() {

                    @Override
                    public void onDismiss(String dialogType) {
                        if ("guideNew12".equals(dialogType)) {
                            showMenu();
                        }
                    }
                });
            }
            mGalleryManager = new GalleryManager(mActivity, mCore);
            fetchCircleRecentCount();
            // mGotoChapterIndex is 1-based with 0 meaning no jump; 3 moves to chapter index 2 at
            // offset 0.
            if (mGotoChapterIndex != 0) {
                mCore.onGotoPosition(core.createPosition(mGotoChapterIndex - 1, 0, false));
            }
            if (mBook.getBookItem().mBookID != 0) {
                RelationManager.getInstance().loadRelation(mBook.getBookItem().mBookID, 3, 1, mRelationListener);
            }
            // Set only on the successful path; the cancel listener above reads it.
            mIsBookOpened = true;
            mTTSReadDuration.setBookId(mBookId);
            mReadDuration.setBookId(mBookId);
            String chapterItemId = String.valueOf(getCurChapterItemId());
            // Reading time goes to the backup tracker while TTS is active, otherwise to mReadDuration.
            if (mTTSController != null && mTTSController.isTTSStatus()) {
                mTTSReadDuration.appendChapter(chapterItemId);
            }
            else {
                mReadDuration.appendChapter(chapterItemId);
            }
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("page_type", "reading");
            map.put("page_key", mBookId);
            map.put("cli_res_type", "show");
            BEvent.showEvent(map, true, null);
            if (mBook != null && mBook.getBookItem() != null) {
                // Only a positive new-chapter count is passed to the core.
                if (mBook.getBookItem().mNewChapCount > 0)
                    mCore.setNetMaxChapterIndex(mBook.getBookItem().mNewChapCount);
            }
            // Push state is fetched only for non-fine books with an id whose mBookOverStatus is 0.
            if (mBook != null && mBook.getBookItem() != null
                    && !mBook.isFineBook()
                    && mBook.getBookItem().mBookID != 0
                    && mBook.getBookItem().mBookOverStatus == 0) {
                getPushState();
            }
            alertDeleteBook();
        }
    }

    private final void showFirstPageTip() {
        // TTS stops at the first page before the toast shows.
        mTTSController.stop(BID.TTSStopBy.reachEnd, true);
        APP.showToast(com.vellelor.xincao.midu.R.string.tip_already_first_page);
    }

    /**
     * Debounced by Util.inQuickClick. TTS is stopped on every accepted call, but the read-finished
     * step runs only when not on a trial, not on an HTML fee page, TTS was not playing and no tip
     * ran in the last second.
     */
    private final void onReachChapterEnd(boolean needReload) {
        if (!Util.inQuickClick()) {
            // Captured before stop() on the next line, which would otherwise change the status
            // being tested.
            boolean moreJudge = !mTTSController.isTTSStatus(TTSStatus.Play);
            mTTSController.stop(BID.TTSStopBy.reachEnd, true);
            if (!mBook.isZYEpubTrail()) {
                stopVideoPlayer();
                stopAudioPlayer();
                if (!mCore.isHtmlFeePageCur()) {
                    // True only when the previous tip was under 1000 ms ago; a negative or zero
                    // difference, such as after a clock change, counts as not recent.
                    boolean isMoreBook = (System.currentTimeMillis() - lastMoreBookTipTime > 0 && System.currentTimeMillis() - lastMoreBookTipTime < 1000) ? true : false;
                    if (moreJudge && !isMoreBook) {
                        // The flag is inverted here: needReload true passes false.
                        onReadFinished(needReload ? false : true);
                        lastMoreBookTipTime = System.currentTimeMillis();
                    }
                }
            }
        }
    }

    private final void onInsertTailAdMessage(JNIMessageStrs str, int mAdId, int UrlId) {
        // Stored even when empty or null.
        lastAdMessage = str.str1;
        if (!TextUtils.isEmpty(str.str1)) {
            // The id is the text after the prefix, so "insertTailPageAD:42" yields "42". Such
            // messages are reported as chapter-page ads and skip the type 1 ad log.
            if (str.str1.startsWith("insertTailPageAD:")) {
                int length = "insertTailPageAD:".length();
                String adId = str.str1.substring(length);
                this.adId = adId;
                if (linkHandler != null)
                    linkHandler.setChapPageAdId(this.adId);
                reportChapAdShow(adId);
                return;
            }
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getUserID());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(1));
            map.put("adid", str.str1);
            map.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            AdManager.getInstance().reportAdLog(getActivity(), 0, map);
        }
        if (mBook != null && mBook.getBookItem() != null) {
            String name = mBook.getBookItem().mName;
            String bookId = mBook.getBookItem().mBookID + "";
        }
    }

    /**
     * Logs the ad with type 2 and, for ChapAdvBook, counts the showing against that ad id.
     */
    private final void onAdShowMessage(JNIMessageStrs str, int limit_show, int num_show) {
        String adId = str.str1;
        if (mBook instanceof ChapAdvBook && !TextUtils.isEmpty(adId)) {
            ((ChapAdvBook) mBook).updateShowTimes(adId);
        }
        if (!TextUtils.isEmpty(adId)) {
            ArrayMap<String, String> map = DeviceInfor.getBaseParams(getActivity());
            map.put("p1", Account.getInstance().getUserID());
            map.put("user", Account.getInstance().getUserName());
            map.put("type", String.valueOf(2));
            map.put("adid", adId);
            map.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            AdManager.getInstance().reportAdLog(getActivity(), 0, map);
        }
        if (mBook != null && mBook.getBookItem() != null) {
            String name = mBook.getBookItem().mName;
            String bookId = mBook.getBookItem().mBookID + "";
        }
    }

    private final void onMenuAction(int count) {
        showMenu();
        BEvent.event("bkmu");
    }

    /**
     * Nothing is shown on an HTML fee page. The rect is copied so the caller's zoom is unchanged.
     */
    private final void showImagePreview(final JNIMessageStrs str, int mImageId, Rect zoom, boolean dragging) {
        if (!mCore.isHtmlFeePageCur()) {
            Rect rectTemp = new Rect(zoom);
            // Below API 19 with the system bar shown, the rect moves down by the status bar
            // height; a 24 px bar turns top 100 into 124.
            if (Build.VERSION.SDK_INT < 19 && ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                int status = Util.getStatusBarHeight();
                rectTemp.top = rectTemp.top + status;
                rectTemp.bottom = rectTemp.bottom + status;
            }
            mImagePreview = new ImagePreviewView(getActivity(), mContainerLayout, rectTemp,
                    new PinchImageView.onImageViewStateChangeListener() {
                        @Override
                        public void onImageViewShow() {
                        }
                        @Override
                        public void onImageViewDismiss() {
                            // Cleared on dismiss so a later preview creates a fresh view.
                            mImagePreview = null;
                        }
                        @Override
                        public void onShareShow() {
                        }
                        @Override
                        public void onShareHide() {
                        }
                    });
            mImagePreview.showImage(mCore, str.str1, str.str2, dragging, false);
        }
    }

    private final void handleMessageLink(JNIMessageStrs msg) {
        if (linkHandler == null || mBook == null || mBook.getBookItem() == null) {
            return;
        }
        // Keyword links are matched exactly and each one returns. Anything else drops to the
        // scheme-prefix dispatch below.
        if (!TextUtils.isEmpty(msg.str1)) {
            int index = mBook.getCurrChapIndex();
            // In effect mode 3 the book's current chapter is not used. The index last stored by a
            // download request (this.chapterIndex) is used instead, so both paths must keep that
            // field current.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                index = mChapterIndex;
            }
            if ("fee_reload".equals(msg.str1)) {
                mPresenter.reloadFeeData(String.valueOf(mBook.getBookItem().mBookID), index);
                return;
            }

            if ("chapter_order".equals(msg.str1)) {
                ArrayMap<String, String> map;
                downloadOrOpenChapter(mBook.getBookItem().mBookID, index);
                map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", mBook.getBookItem().mName + "");
                map.put("page_key", mBook.getBookItem().mBookID + "");
                map.put("cli_res_type", "buy_chapter");
                map.put("cli_res_name", "购买本章");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }
            if ("batch_order".equals(msg.str1)) {
                // The pending flag is cleared only after the pack order is started.
                onPackOrder(0);
                batchOrderPending = false;
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("page_type", "reading");
                map.put("page_name", mBook.getBookItem().mName + "");
                map.put("page_key", mBook.getBookItem().mBookID + "");
                map.put("cli_res_type", "buy_batch");
                map.put("cli_res_name", "批量购买");
                map.put("block_type", "inset_page");
                map.put("block_name", "章节插页");
                BEvent.clickEvent(map, true, null);
                return;
            }

            if ("ad_button_href".equals(msg.str1)) {
                if (BookBrowserPresenter.mCacheReadOrders != null && BookBrowserPresenter.mCacheReadOrders.size() > 0) {
                    // The cache key is the book id joined, as text, to the 1-based chapter number.
                    // For example, book 123 at index 4 gives "1235". When there is no cached order
                    // or no ad URL, the link is consumed without action.
                    ReadOrder readOrder = BookBrowserPresenter.mCacheReadOrders.get(mBook.getBookItem().mBookID + String.valueOf(index + 1));
                    if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl)) {
                        OnlineUrlLauncher.startURL(readOrder.mAdInfo.mUrl, "");
                        return;
                    }
                }
                return;
            }
        }

        // Prefix dispatch for link schemes. Only the iReaderGiftSend variants 1 and 2 are handled
        // here; other gift links, and any scheme not listed, fall through to gotoLink.
        if (msg.str1.startsWith(IREADER_CHAP_ADV)) {
            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
            params.put("p1", Account.getInstance().getUserID());
            params.put("user", Account.getInstance().getUserName());
            params.put("type", String.valueOf(2));
            // Reported as type 2 before the link is handled. The position id has the form
            // bookId_pos_chapter, for example "123_pos_4".
            params.put("adid", adId);
            params.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
            AdManager.getInstance().reportAdLog(getActivity(), 1, params);
            linkHandler.doLinkChapAdvertise(getActivity(), msg.str1);
        } else if (msg.str1.startsWith("iReaderGiftSend://1") || msg.str1.startsWith("iReaderGiftSend://2")) {
            linkHandler.handleGiftLink(getActivity(), msg.str1, mBook.getBookItem().mBookID, mBook.getBookItem().mName, mBook.getCurrChapIndex());
        } else if (msg.str1.startsWith(IREADER_DZ_SCHEME)) {
            if (mBook instanceof ChapAdvBook) {
                // updateChapterVoted takes a 1-based chapter number. The patch is reloaded and a
                // refresh scheduled so the new vote state is redrawn.
                int chapIndex = mBook.getCurrChapIndex() + 1;
                ((ChapAdvBook) mBook).updateChapterVoted(chapIndex);
                mCore.reloadChapterPatchItem(false);
                scheduleRefresh();
            }
        } else if (msg.str1.startsWith("iReaderComment://")) {
            openOnlineBbs();
        } else if (msg.str1.startsWith(INSERT_AD_TAG)) {
            // Clicks on the insert ad are forwarded only while freeInsertAd is false.
            if (!freeInsertAd) {
                mPresenter.clickAd(mInsertAdView, msg.str1);
            }
        } else if (msg.str1.startsWith(CHAPTER_END_AD_TAG)) {
            if (!hasChapterEndAd) {
                mPresenter.clickAd(mBottomAdView, msg.str1);
            }
        } else {
            linkHandler.gotoLink(getActivity(), mBook, msg.str1);

            // Video ad links are opened first and reported afterwards as type 1, with the same
            // position id format as chapter ads.
            if (msg.str1.startsWith(VIDEO_AD_TAG)) {
                ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());
                params.put("p1", Account.getInstance().getUserID());
                params.put("user", Account.getInstance().getUserName());
                params.put("type", String.valueOf(1));
                params.put("adid", adId);
                params.put("posid", mBook.getBookItem().mBookID + "_pos_" + mBook.getCurrChapIndex());
                AdManager.getInstance().reportAdLog(getActivity(), 1, params);
            }
        }
    }

    private final void startAudioPlayback(JNIMessageStrs msg, Rect rect) {
        // audioPlayer is cleared on dismiss so the fragment does not hold a closed player.
        audioPlayer = new AudioPlayer(getActivity(), mContainerLayout, mBook);
        audioPlayer.setonAudioViewStateChangeListener(new AudioPlayer.AudioViewStateListener() {
            @Override
            public void onAudioViewDismiss() {
                audioPlayer = null;
            }

            @Override
            public void onAudioViewShow() {
            }
        });
        audioPlayer.playAudioAsync(msg.str1);
    }

    private final void startVideoPlayback(JNIMessageStrs msg, Rect rect) {
        // Any running player is stopped first, so at most one video player overlays the page.
        stopVideoPlayer();
        videoPlayer = new PageSwitcher(getActivity(), mBook, mContainerLayout, rect);
        videoPlayer.setVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onPlayStart() {
            }

            @Override
            public void onPlayPause() {
            }

            @Override
            public void onPlayExit() {
                videoPlayer = null;
                if (mReadWidget != null) {
                    mReadWidget.showReadingPendantView();
                }
            }
        });
        // The reading pendant is hidden while video plays and shown again from onPlayExit.
        if (mReadWidget != null) {
            mReadWidget.hideReadingPendantView();
        }
        videoPlayer.showVideo(msg.str1);
    }

    private final void showActionDetail(JNIMessageStrs msg, Rect rect) {
        if (msg != null) {
            showTaggingView(msg.str1, rect, null);
        }
    }

    private final void showAction(JNIMessageStrs msg, Rect rect) {
        showLinkTag(msg.str1, rect);
    }

    private final void handleImageMessage(JNIMessageStrs msg, Rect rect) {
    }

    /**
     * Reuses one lazily created Rect rather than allocating a new one per call.
     */
    private final void setMarginRect(int left, int top, int right, int bottom) {
        if (mContentRect == null) {
            mContentRect = new Rect();
        }
        mContentRect.left = left;
        mContentRect.top = top;
        mContentRect.right = right;
        mContentRect.bottom = bottom;
    }

    private final void keepScreenOn() {
        mActivity.mForceScreenOn = true;
        // Removes the pending screen-off runnable so an earlier timeout cannot turn the screen off
        // after it has been forced on.
        if (getHandler() != null) {
            getHandler().removeCallbacks(mActivity.mOffScreenRunnable);
        }
        mActivity.setScreenOn();
    }

    private final void stopAutoRead() {
        mCore.mIsAutoScrolling = false;
        mActivity.mForceScreenOn = false;
        mActivity.restScreenOn();
        APP.showToast(com.vellelor.xincao.midu.R.string.auto_read_quit);
        mControl.dissmiss(900000001);
        mActivity.offScreenOn();
        // Analytics errors are swallowed so they cannot interrupt leaving auto read.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("tg", String.valueOf(0));
            // Logged value is 101 minus the configured speed. For example, speed 30 is logged as
            // 71.
            map.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", map);
        } catch (Exception e) {

        }
        // The navigation bar is closed after 300 ms rather than immediately.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(BookBrowserFragment.this.getActivity());
            }
        }, 300);
    }

    private final void stopAutoScroll() {
        mCore.onStopAutoScroll();
    }

    private final void gotoTtsPosition(JNIMessageStrs msg, int type, int yHole) {
        mTTSController.onGoto(msg, type, yHole);
    }

    private final void loadChapterListAsync(int bookId) {
        // A book id of 0 keeps the id already on the book item.
        if (bookId != 0)
            mBook.getBookItem().mBookID = bookId;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker thread, because the fragment may be closing by the
                // time this runs.
                if (mBook != null && !isFinishing())
                    mBook.getChapterList(false);
            }
        });
    }

    /**
     * Online books are opened through turnToChapter. For local books, a chapter file already on
     * disk is appended to the core synchronously; otherwise a download is started behind a
     * cancellable progress dialog.
     */
    private final void downloadOrOpenChapter(int bookId, int chapterIndex) {
        if (isOnlineBook()) {
            turnToChapter(bookId, chapterIndex);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError zlError = new ZLError();
                boolean appendChapResult = mCore.appendChap(chapPathName, mBook.getBookItem().mType, zlError);
                mCore.notifyDownLoadChapFinish(appendChapResult);
                if (EpubFileChecker.shouldCollect(mPath)) {
                    // Error code 205 is excluded from the open-book report.
                    if (!appendChapResult && zlError.code != 205) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("book_id", getBookId());
                        map.put("bookPath", mPath);
                        String tempPath = chapPathName;
                        // When a sibling ".error" file exists, its path is reported instead of the
                        // chapter path.
                        if (FILE.isExist(tempPath + ".error"))
                            tempPath += ".error";
                        map.put("chapPath", tempPath);
                        map.put("scene_reason_code", String.valueOf(zlError.code));
                        map.put("error_msg", "on onJNIEventDownChapByTurn::" + zlError.toString());
                        map.put("scene_reason", String.valueOf(4));
                        ReportManager.report(ReportField.OPEN_BOOK, map);
                    }
                }
            } else {
                // Stored for the effect-mode-3 index lookup in handleMessageLink.
                this.mChapterIndex = chapterIndex;
                // Any task for the same path is cancelled before a new one starts, so the chapter
                // is not downloaded twice.
                ChapDownloadManager.getInstance().cancelTask(chapPathName);
                ChapDownloadManager.getInstance().startTask(bookId, chapterIndex, 0);
                showProgressDialog(APP.getString(com.vellelor.xincao.midu.R.string.tip_book_chap_loading), new CancelDownloadCallback(), chapPathName);
            }
        }
    }

    /**
     * Same as downloadOrOpenChapter, except that without a network the download is not attempted,
     * and queued downloads for the book are cleared before a new one starts.
     */
    private final void loadChapterOnScroll(int bookId, int chapterIndex) {
        LOG.E("LOG", "CHapID:" + chapterIndex);
        if (isOnlineBook()) {
            turnToChapter(bookId, chapterIndex);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError zlError = new ZLError();
                boolean appendChapResult = mCore.appendChap(chapPathName, mBook.getBookItem().mType, zlError);
                mCore.notifyDownLoadChapFinish(appendChapResult);
                if (EpubFileChecker.shouldCollect(mPath)) {
                    if (!appendChapResult && zlError.code != 205) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("book_id", getBookId());
                        map.put("bookPath", mPath);
                        String tempPath = chapPathName;
                        if (FILE.isExist(tempPath + ".error"))
                            tempPath += ".error";
                        map.put("chapPath", tempPath);
                        map.put("scene_reason_code", String.valueOf(zlError.code));
                        map.put("error_msg", "on onJNIEventDownChapByScroll::" + zlError.toString());
                        map.put("scene_reason", String.valueOf(4));
                        ReportManager.report(ReportField.OPEN_BOOK, map);
                    }
                }
            } else {
                if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                    APP.showToast(com.vellelor.xincao.midu.R.string.chapter_accept_fail);
                    // Auto scroll is stopped and the core is told the chapter failed, so the
                    // scroll does not wait on a download that never starts.
                    mCore.onStopAutoScroll();
                    mCore.notifyDownLoadChapFinish(false);
                } else {
                    this.mChapterIndex = chapterIndex;
                    ChapDownloadManager.getInstance().clearWaitingTasks(bookId, 1);
                    ChapDownloadManager.getInstance().cancelTask(chapPathName);
                    // The dialog receives the path returned by startTask, so a cancel targets the
                    // task actually started.
                    chapPathName = ChapDownloadManager.getInstance().startTask(bookId, chapterIndex, 0);
                    showProgressDialog(APP.getString(com.vellelor.xincao.midu.R.string.tip_book_chap_loading), new CancelDownloadCallback(), chapPathName);
                }
            }
        }
    }

    /**
     * Same as loadChapterOnScroll, except that without a network TTS is paused instead of stopping
     * auto scroll.
     */
    private final void loadChapterOnTts(int bookId, int chapterIndex) {
        LOG.E("LOG", "CHapID:" + chapterIndex);
        if (isOnlineBook()) {
            turnToChapter(bookId, chapterIndex);
        } else {
            String chapPathName = PATH.getChapPathName(bookId, chapterIndex);
            if (FILE.isExist(chapPathName)) {
                ZLError zlError = new ZLError();
                boolean appendChapResult = mCore.appendChap(chapPathName, mBook.getBookItem().mType, zlError);
                mCore.notifyDownLoadChapFinish(appendChapResult);
                if (EpubFileChecker.shouldCollect(mPath)) {
                    if (!appendChapResult && zlError.code != 205) {
                        ArrayMap<String, String> map = new ArrayMap<>();
                        map.put("book_id", getBookId());
                        map.put("bookPath", mPath);
                        String tempPath = chapPathName;
                        if (FILE.isExist(tempPath + ".error"))
                            tempPath += ".error";
                        map.put("chapPath", tempPath);
                        map.put("scene_reason_code", String.valueOf(zlError.code));
                        map.put("error_msg", "on onJNIEventDownChapByTTS::" + zlError.toString());
                        map.put("scene_reason", String.valueOf(4));
                        ReportManager.report(ReportField.OPEN_BOOK, map);
                    }
                }
            } else {
                if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                    APP.showToast(com.vellelor.xincao.midu.R.string.chapter_accept_fail);
                    mTTSController.pause();
                } else {
                    this.mChapterIndex = chapterIndex;
                    ChapDownloadManager.getInstance().clearWaitingTasks(bookId, 1);
                    ChapDownloadManager.getInstance().cancelTask(chapPathName);
                    chapPathName = ChapDownloadManager.getInstance().startTask(bookId, chapterIndex, 0);
                    showProgressDialog(APP.getString(com.vellelor.xincao.midu.R.string.tip_book_chap_loading), new CancelDownloadCallback(), chapPathName);
                }
            }
        }
    }

    /**
     * chapter is one below the number used by PATH and ReadOrderDispatcher, so every path,
     * download and notification uses chapter + 1. For example, chapter 4 reads and downloads the
     * file of chapter 5.
     */
    private void turnToChapter(final int bookId, final int chapter) {
        String path = PATH.getSerialEpubChapPathName(bookId, chapter + 1);
        // An already downloaded chapter needs no fee request.
        if (FILE.isExist(path)) {
            if (!mIsBookOpened) {
                exitReader();
            } else {
                drmErrorTag = "onSerialEpubJNITurnChap.isExist";
                notifyChapterDownloaded(bookId, chapter + 1, false);
                refreshFeeHtml(chapter + 1);
            }
            return;
        }

        OpenBookSilentUploader.getInstance().clearErrorRecord();
        OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,onSerialEpubJNITurnChap,bookId=" + bookId + ",chapter=" + (chapter + 1));
        // The chapter being downloaded, or -1 when none is pending. It is cleared both in the task
        // callback and on cancel.
        mDownloadChapId = chapter + 1;
        ReadOrderDispatcher.getInstance().chapFee(bookId, chapter + 1, (new TaskObserver() {
            @Override
            public void update(TaskObservable observable, boolean success, Object data) {
                mDownloadChapId = -1;
                APP.hideProgressDialog();
                boolean isSuccess = success;
                if (success) {
                    String path = PATH.getSerialEpubChapPathName(bookId, chapter + 1);
                    // A successful task is not enough; the chapter counts as loaded only if its
                    // file now exists.
                    isSuccess = FILE.isExist(path);
                    if (isSuccess) {
                        if (!mIsBookOpened) {
                            exitReader();
                        } else {
                            drmErrorTag = "onSerialEpubJNITurnChap.chapFee";
                            notifyChapterDownloaded(bookId, chapter + 1, false);
                            refreshFeeHtml(chapter + 1);
                        }
                    }
                }

                if (!isSuccess) {
                    if (!mIsBookOpened) {
                        // Once the user has cancelled, the open failure is not marked again. The
                        // fragment still finishes.
                        if (!hasReported2) {
                            String dataStr = "on onSerialEpubJNITurnChap -- taskFinish=" + success;
                            if (!success) {
                                dataStr += ", data=" + (data == null ? "null" : data.toString());
                            }

                            markOpenFailed(9, null, dataStr + "::");
                        }
                        finish();
                    } else {
                        APP.showToast(getResources().getString(com.vellelor.xincao.midu.R.string.chapter_accept_fail));
                        mCore.onStopAutoScroll();
                        mCore.notifyDownLoadChapFinish(false);
                    }


                    if (null != mReadMenuBar && mReadMenuBar.isShown()) {
                        mReadMenuBar.refreshChapUI();
                    }

                }
            }
        }), false);

        showProgressDialog(AppStrings.STR_OPENING_TIP, new ReadOrderDispatcher.FrontTaskCancelListener() {
            @Override
            public void onCancel(Object obj) {
                // Set before the task reports back, so its failure branch skips markOpenFailed.
                hasReported2 = true;
                super.onCancel(obj);
                mCore.onStopAutoScroll();
                mCore.notifyDownLoadChapFinish(false);
                mDownloadChapId = -1;
            }
        }, null);
    }

    public final void onJNIEventDownChapByCache(int chapId) {
        mBook.downLoadChapByCache(chapId);
    }

    private final void jumpToChapter(int bookId, int chapterIndex) {
        loadDrmChapter(bookId, chapterIndex, false);
    }

    private final void loadChapter(int bookId, int chapterIndex) {
        loadDrmChapter(bookId, chapterIndex, true);
    }

    /**
     * isTokenExpire is true when reached through loadChapter and false through jumpToChapter. The
     * progress dialog appears only once the book is open, and hasReported2 is reset so that this
     * request can report its own failure.
     */
    private final void loadDrmChapter(final int bookId, final int chapterIndex, boolean isTokenExpire) {
        boolean forbiddenDrm = false;
        if (mIsBookOpened) {
            hasReported2 = false;
            showProgressDialog(getResources().getString(com.vellelor.xincao.midu.R.string.opening_tip), new ReadOrderDispatcher.FrontTaskCancelListener() {
                @Override
                public void onCancel(Object obj) {
                    hasReported2 = true;
                    super.onCancel(obj);
                }
            }, null);
        }
        mBook.getBookItem().mBookID = bookId;
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            hideProgressDialog();
            failWithCode(6);
            getHandler().sendEmptyMessage(405);
        } else {
            if (isOnlineBook()) {
                // A second request for the chapter whose token last succeeded fails with code 8
                // rather than fetching again. For a local book, any request after the first
                // success fails the same way, because mDrmForbidden stays set.
                if (mDrmChapterId == chapterIndex) {
                    forbiddenDrm = true;
                }
            } else {
                forbiddenDrm = this.mDrmForbidden;
            }

            // With no network, code 6 is used and the forbidden check is never reached. Code 8
            // applies only when online.
            if (forbiddenDrm) {
                hideProgressDialog();
                failWithCode(8);
                getHandler().sendEmptyMessage(405);

                String path = mPath;
                if (EpubFileChecker.shouldCollect(path)) {
                    ZLError error;
                    ArrayMap<String, String> data = new ArrayMap<>();
                    data.put("book_id", String.valueOf(bookId));
                    data.put("bookPath", path);
                    if (isOnlineBook()) {
                        // Serialized books report the core's last error, local books its open
                        // error. For serialized books the message joins both errors with
                        // drmErrorTag.
                        error = mCore.getLastError();
                        data.put("serialized_epub_mark", String.valueOf(1));
                        data.put("chapter_id", String.valueOf(chapterIndex));
                    } else {
                        error = mCore.getOpenError();
                    }
                    if (error != null) {
                        data.put("scene_reason_code", String.valueOf(error.code));
                        String errMsg = error.toString();
                        if (isOnlineBook()) {
                            errMsg = "getLastError=" + errMsg + " ; " + "getOpenError=" + (mCore.getOpenError() == null ? "" : mCore.getOpenError().toString()) + " ; " + drmErrorTag;
                        }

                        data.put("error_msg", errMsg);
                    }

                    data.put("scene_reason", String.valueOf(3));
                    // "1" marks a failure that happened while the book was opening. Those failures
                    // go to ReportManager, while failures in an already open book go to the silent
                    // uploader.
                    data.put("isOpenBook", mIsBookOpened ? "0" : "1");
                    if (mIsBookOpened) {
                        OpenBookSilentUploader.getInstance().post(data);
                    } else {
                        ReportManager.report(ReportField.OPEN_BOOK, data);
                    }
                }
            } else {
                OpenBookSilentUploader.getInstance().addErrorRecord("chapFee,onJNIEventDRMTokenInner,bookId=" + bookId + ",chapter=" + chapterIndex);
                final DrmTokenTask task = new DrmTokenTask(bookId, chapterIndex, isTokenExpire);
                TaskManager.getInstance().startFrontTask(task, new TaskObserver() {
                    @Override
                    public void update(TaskObservable taskObservable, boolean success, Object msg) {
                        hideProgressDialog();
                        if (success) {
                            try {
                                if (isOnlineBook()) {
                                    // This chapter id is what makes a repeat request for the same
                                    // chapter fail as forbidden.
                                    mDrmChapterId = chapterIndex;

                                    if (mIsBookOpened) {
                                        drmErrorTag = "onJNIEventDRMTokenInner,chapterId=" + chapterIndex;
                                        notifyChapterDownloaded(bookId, chapterIndex, true);
                                    } else {
                                        handleBookOpened(chapterIndex);
                                    }
                                } else {
                                    mDrmForbidden = true;
                                    getHandler().sendEmptyMessage(410);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                getHandler().sendEmptyMessage(405);
                            }
                        } else if (msg instanceof DrmResultInfo) {
                            DrmResultInfo info = (DrmResultInfo) msg;
                            // Code 20708 goes to handleDrmError instead of the generic failure
                            // path.
                            if (20708 == info.code) {
                                handleDrmError(info);
                            } else {
                                failWithMessage(info.code, info.msg);

                                getHandler().sendEmptyMessage(405);

                                // Nothing is reported after the user has cancelled (hasReported2),
                                // or for codes -9527, 20704, 20706 and 20707.
                                if (!hasReported2 && EpubFileChecker.shouldCollect(mPath)
                                        && info.code != -9527 && info.code != 20706
                                        && info.code != 20707 && info.code != 20704) {
                                    ArrayMap<String, String> data = new ArrayMap<>();
                                    data.put("book_id", getBookId());
                                    if (isOnlineBook()) {
                                        data.put("serialized_epub_mark", String.valueOf(1));
                                        data.put("chapter_id", String.valueOf(chapterIndex));
                                    }

                                    data.put("bookPath", mPath);
                                    data.put("scene_reason_code", String.valueOf(info.code));
                                    data.put("error_msg", info.msg);
                                    data.put("scene_reason", String.valueOf(2));
                                    data.put("isOpenBook", mIsBookOpened ? "0" : "1");
                                    if (mIsBookOpened) {
                                        OpenBookSilentUploader.getInstance().post(data);
                                    } else {
                                        ReportManager.report(ReportField.OPEN_BOOK, data);
                                    }
                                }
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Tries the server timestamp first and falls back to the device clock. Returns true only if
     * one of them was accepted (result 0). result starts at -1, so a null or empty timestamp goes
     * straight to the fallback.
     */
    private boolean setDrmTimeStamp(String timestamp, String cscene) {
        String timeStampTag = "";
        boolean setTimeStampSucc = false;
        int result = -1;
        if (!StringChecks.isEmptyNull(timestamp)) {
            result = core.setMemTime(timestamp);
            if (result != 0) {
                timeStampTag += "setMemTime=" + result + ",timeStamp=" + timestamp;
            }
        }

        if (result != 0) {
            // The core takes seconds. 123456789 ms becomes 123456.
            long time = System.currentTimeMillis() / 1000;
            result = core.setPhoneCurtTime(time);
            if (result != 0) {
                timeStampTag += " ; " + "setPhoneCurtTime=" + result + ",curTime=" + time;
            }
        }

        if (result == 0) {
            if (isOnlineBook()) {
                if (!mIsBookOpened) {
                    exitReader();
                }
            } else {
                getHandler().sendEmptyMessage(410);
            }
            setTimeStampSucc = true;
        } else {
            failWithCode(7);
            getHandler().sendEmptyMessage(406);
            // The tag collects every failed attempt, separated by " ; ", plus the stored service
            // time and the calling scene.
            timeStampTag += " ; " + "SPtime=" + SPHelper.getInstance().getString("DRM_CORE_PREFIX_EpubServiceTime", "") + " ; " + cscene;
            ArrayMap<String, String> data = new ArrayMap<>();
            data.put("book_id", getBookId());
            data.put("bookPath", mPath);
            data.put("error_msg", timeStampTag);
            data.put("scene_reason", String.valueOf(8));
            data.put("isOpenBook", mIsBookOpened ? "0" : "1");
            if (mIsBookOpened) {
                OpenBookSilentUploader.getInstance().post(data);
            } else {
                ReportManager.report(ReportField.OPEN_BOOK, data);
            }
        }

        return setTimeStampSucc;
    }

    /**
     * Without a network, only the device clock is tried. If mIsFeeChecking is set, the call fails
     * with code 7 and nothing is fetched.
     */
    private final void requestDrmTimeStamp() {
        LOG.E("LOG", "down DRM TimeStamp");
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            setDrmTimeStamp(null, "NET_TYPE_INVALID=true");
        } else if (mIsFeeChecking) {
            failWithCode(7);
            getHandler().sendEmptyMessage(406);
        } else {
            DRMHelper drmHelper = new DRMHelper();
            drmHelper.setDRMTimeStampListener(new DrmTimeStampListener() {
                @Override
                public void onError(final String data) {
                    // Listener callbacks are moved to the UI thread before touching the handler
                    // and dialogs.
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a non-empty error payload starts the device-clock fallback. The
                            // payload is cut to 500 characters for the report.
                            if (!TextUtils.isEmpty(data)) {
                                setDrmTimeStamp(null, "onError=" + (data.length() > 500 ? data.substring(0, 500) : data));
                            }
                        }
                    });
                }

                @Override
                public void onComplete(final String timeStamp) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A successful timestamp leaves mIsFeeChecking true, so any later call
                            // takes the code 7 branch.
                            mIsFeeChecking = setDrmTimeStamp(timeStamp, "onComplete");
                        }
                    });
                }
            });
            drmHelper.getTimeStamp();
        }
    }

    private final void handleHighLightClick(int highLightId) {
        LOG.I("LOG", "----------onJNIEventHighLightClick-----------");
        mBookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
        // No menu is shown when the highlight id is not in the database or the content area is
        // unknown.
        if (mBookHighLight == null || mContentRect == null) {
            return;
        }

        TwoPointF p = new TwoPointF();
        // The menu is anchored to the corners of the content area.
        p.mPoint1 = new PointF(this.mContentRect.left, this.mContentRect.top);
        p.mPoint2 = new PointF(this.mContentRect.right, this.mContentRect.bottom);
        showHighlightMenu(p, true, true);
    }

    private final void addHighLightMark(int belongChapter, int markId, int chapterId, Rect contentRect) {
        showIdeaDialog(contentRect, true, belongChapter, chapterId, markId);
    }

    private final void addHighLightView() {
        mBookHighLight = null;
        // The overlay is sized to the book view's measured size and uses the book view's parent as
        // its container.
        mViewHighLight = new ViewHighLight(getActivity().getApplicationContext(), getHandler(), mHighLighter, mCore, true, mBookView.getMeasuredWidth(),
                mBookView.getMeasuredHeight());
        ViewGroup rootView = (ViewGroup) mBookView.getParent();
        // -1, -1 is MATCH_PARENT for width and height.
        WindowManager.LayoutParams layout = new WindowManager.LayoutParams(-1, -1);
        // Without a parent the overlay is built but never shown.
        if (rootView != null) {
            rootView.addView(mViewHighLight, layout);
            mViewHighLight.invalidate();
        }
    }

    private final void removeHighLightView() {
        if (mViewHighLight != null) {
            ViewGroup rootView = (ViewGroup) mViewHighLight.getParent();
            if (rootView != null) rootView.removeView(mViewHighLight);
            mControl.dissmiss(900000003);
        }
        // Cleared even when no overlay was present.
        mViewHighLight = null;
    }

    private final void logVisibilityChange(boolean visible) {
        LOG.E("LOG", "setVisibility:" + visible);
    }

    /**
     * The stored count stops at 3. A stored 3 becomes 4 here and is not saved.
     */
    private final void increaseScrollLongCount() {
        int count = SPHelperTemp.getInstance().getInt("SCROLL_LONG", 0);
        count++;
        if (count <= 3) {
            SPHelperTemp.getInstance().setInt("SCROLL_LONG", count);
        }
    }

    private final void refreshInfobarAndFonts() {
        mCore.onRefreshInfobar();
        // Only ZY epub books check for unsupported fonts.
        if (mBook.isZYEpub()) {
            String[] mLostFonts = mCore.getUnSupportFonts();
            TypefaceManager.getInstance().fixZYFontName(mLostFonts);
            if (mLostFonts != null) {
                for (int i = 0; i < mLostFonts.length; i++) {
                    LOG.E("LOG", "unsp font:" + mLostFonts[i]);
                }
            }
            showLostFontsDialog(mLostFonts);
        }
        // Signals that pagination has ended.
        if (mDividePageCallback != null) mDividePageCallback.onEnd();
    }

    private final void onDividePageStart() {
        if (mDividePageCallback != null) mDividePageCallback.onStart();
    }

    private final void onDividePageProgress(int progress) {
        if (mDividePageCallback != null) mDividePageCallback.onChange(progress);
    }

    /**
     * Refreshes chapter-dependent state after the core reports a page change.
     */
    private final void handleReachEnd(boolean reachEnd) {
        // Sticky: once any call passes true, reachedEnd stays true.
        reachedEnd |= reachEnd;
        if (mNavigationCallback != null) {
            mNavigationCallback.onNavigationSuccess();
        }

        if (mTTSController.isTTSVaild()) {
            mTTSController.updateTTSNotification();
        }

        if (mGalleryManager != null) {
            mGalleryManager.dismiss();
        }

        if (mBook instanceof ChapAdvBook) {
            ((ChapAdvBook) mBook).tryLoadNextChapFoot();
        }

        // Idea counts and the read widget reload only when the 1-based chapter id changes, not on
        // every page turn.
        if (mCurChapterId != mCore.getChapIndexCur() + 1) {
            mCurChapterId = mCore.getChapIndexCur() + 1;
            mIdeaManager.loadNumAndContent(mCurChapterId, mIdeaNumLoadListener);
            if (mReadWidget != null)
                mReadWidget.refresh(getCurrChapterIndex());
        }


        int chapIndex = mBook.getCurrChapIndex();
        if (curChapIndex != chapIndex) {
            // mDrmChapterId is 1-based like mCurChapterId. It resets to -1 once the reader is
            // on another chapter.
            if (mDrmChapterId > -1 && mDrmChapterId != chapIndex + 1) {
                mDrmChapterId = -1;
            }

            curChapIndex = chapIndex;
            onJNIEventDownChapByCache(curChapIndex);
        }

        // While TTS is reading, chapter time is counted in the backup task instead of mReadDuration.
        if (mTTSController != null && mTTSController.isTTSStatus()) {
            mTTSReadDuration.appendChapter(String.valueOf(getCurChapterItemId()));
        } else {
            mReadDuration.appendChapter(String.valueOf(getCurChapterItemId()));
        }

        if (mCore.isHtmlFeePageCur()) {
            Map<String, String> hashMap = new ArrayMap<>();
            hashMap.put("page_type", "reading");
            // Concatenating with "" turns a null name or id into the text "null" rather than
            // throwing.
            hashMap.put("page_name", mBook.getBookItem().mName + "");
            hashMap.put("page_key", mBook.getBookItem().mBookID + "");
            hashMap.put("cli_res_type", "show");
            hashMap.put("block_type", "inset_page");
            hashMap.put("block_name", "章节插页");
            BEvent.showEvent(hashMap, true, null);
        }

        if (mPresenter != null && mBottomAdView != null) {
            mPresenter.loadAdChapterEnd(mBottomAdView);
        }

    }

    /**
     * Builds the selection menu below the first selection point. At density 2, hei is 120px, so y
     * = mPoint1.y + 60. With a 600px view, 350dp (700px) exceeds the width, so wid = 600 - 20 =
     * 580. Then twice the left screen padding is subtracted: with 16px padding, wid = 548.
     */
    private final void showHighlightMenu(TwoPointF twoPointF, final boolean enableFocus, boolean isClick) {


        int width = mBookView.getMeasuredWidth();
        int height = mBookView.getMeasuredHeight();
        int padding = Util.dipToPixel(getActivity().getApplicationContext(), 10);
        int hei = Util.dipToPixel(getActivity().getApplicationContext(), 60);
        int deltaY = hei / 2;
        int finDeltaY = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        int x = Util.dipToPixel(getActivity().getApplicationContext(), 5);
        float y = twoPointF.mPoint1.y + (float) deltaY;
        int wid = Util.dipToPixel(getActivity().getApplicationContext(), 350) > width ? width - padding : Util.dipToPixel(getActivity().getApplicationContext(), 350);
        int removeWid = ScreenUtil.getPaddingArray()[0] * 2;
        wid -= removeWid;
        Map<String, String> map = new ArrayMap<>();
        // "1" marks a menu opened by a click, "0" one opened otherwise.
        map.put("tg", isClick ? "1" : "0");
        BEvent.event("ps_menu", map);
        final WindowReadHighlight win = new WindowReadHighlight(getActivity().getApplicationContext(), twoPointF, x, (int) y, wid, hei, 0);
        win.noPaddingTop = true;
        win.setDictGuide(SPHelperTemp.getInstance().getBoolean("guideDict", false));
        int hightColor;
        // Editing an existing highlight always shows the eraser and keeps that highlight's color.
        // A fresh selection shows the eraser only when it overlaps an existing highlight, and it
        // uses the saved color preference.
        if (mBookHighLight != null) {
            win.setShowRubber(true);
            hightColor = mBookHighLight.color;
        } else {
            if (mCore.isHighlightOverlap(0) || mCore.isHighlightOverlap(1)) {
                win.setShowRubber(true);
            }
            hightColor = SPHelper.getInstance().getInt("HighlightColor", -36352);
        }

        win.setPaintColor(hightColor);
        if (enableFocus) {
            win.enableFocus();
        } else {
            win.disableFocus();
        }

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Reacts only to this window closing. Highlight mode is exited only for menus
                // opened with focus.
                if (id == win.getId()) {
                    if (enableFocus) {
                        mHighLighter.clearPicture();
                        mCore.exitHighlight();
                    }

                    if (mGuideManager != null && mGuideManager.getGuideSN() == 9527) {
                        mGuideManager.dismiss();
                    }
                }

            }
        });
        // Final copy so the click listener can capture the color chosen above.
        final int finHightColor = hightColor;
        win.setListener(new WindowReadHighlight.OnHighlightClickListener() {
            @Override
            public void onClick(int id) {
                // Menu ids map to actions. Ids not listed are ignored.
                switch (id) {
                    case 0:
                        BookBrowserFragment.this.addHighlight();
                        break;
                    case 1:
                        BookBrowserFragment.this.applyBackgroundColor(-36352);
                        break;
                    case 2:
                        BookBrowserFragment.this.applyBackgroundColor(-11093194);
                        break;
                    case 3:
                        BookBrowserFragment.this.applyBackgroundColor(-12408335);
                        break;
                    case 4:
                        BookBrowserFragment.this.applyBackgroundColor(-6004769);
                        break;
                    case 5:
                        BEvent.event("ps_delete");
                        BookBrowserFragment.this.removeHighlight();
                        ArrayMap<String, String> hashMap = new ArrayMap<>();
                        hashMap.put("bid", BookBrowserFragment.this.getBookId());
                        hashMap.put("cid", String.valueOf(BookBrowserFragment.this.getCurChapterItemId()));
                        BEvent.event("read_cachuhuaxian", hashMap);
                        break;
                    case 6:
                        BookBrowserFragment.this.editIdea();
                        ArrayMap<String, String> hashMap2 = new ArrayMap<>();
                        hashMap2.put("way", "0");
                        BEvent.event("ps_note", hashMap2);
                        break;
                    case 7:
                        BEvent.event("ps_copy");
                        BookBrowserFragment.this.copyHighlight();
                        break;
                    case 8:
                        BEvent.event("ps_error_correct");
                        BookBrowserFragment.this.showErrorReportDialog();
                        break;
                    case 9:
                        String shareContent = "";
                        String ideaText = "";
                        int noteType = -1;
                        // An existing highlight shares its stored summary and remark. A fresh
                        // selection shares the core's selected text with no idea text and note
                        // type -1.
                        shareContent = mBookHighLight != null ? mBookHighLight.summary : mCore.getHighlightContent(-1, 0);
                        if (mBookHighLight != null) {
                            noteType = mBookHighLight.mIdea.noteType;
                            ideaText = mBookHighLight.remark;
                        }
                        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                            shareContent = core.convertStrFanJian(shareContent, 1);
                        }
                        shareNote(shareContent, ideaText, noteType);
                        break;
                    case 10:
                        // Status 2 or 3 prompts an update and status 1 opens the plugin. In every
                        // case the selection is cleared and the newest plugin version is stored.
                        if (WindowReadHighlight.mInstallDictStatus == 3 || WindowReadHighlight.mInstallDictStatus == 2) {
                            alertDictUpdate();
                        } else if (WindowReadHighlight.mInstallDictStatus == 1) {
                            openDictPlugin();
                        }
                        BookBrowserFragment.this.clearHighlight();
                        double dictVersion = PluginUtil.getPluginNewestVersion("plugin_dict2");
                        SPHelperTemp.getInstance().seFloat("plugin_dict2_version", (float) dictVersion);
                        BEvent.event("dict");
                        break;
                    case 11:
                        BookBrowserFragment.this.applyHighlightColorEvent(finHightColor, false);
                        ArrayMap<String, String> hashMap3 = new ArrayMap<>();
                        hashMap3.put("bid", BookBrowserFragment.this.getBookId());
                        hashMap3.put("cid", String.valueOf(BookBrowserFragment.this.getCurChapterItemId()));
                        BEvent.event("read_huaxian", hashMap3);
                }
            }
        });
        // The text is fixed when the menu opens, and the dictionary links below search this
        // captured value.
        final String finalShareContent = mBookHighLight != null ? mBookHighLight.summary : mCore.getHighlightContent(-1, 0);
        win.setDictListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    // A null selection is searched as an empty string.
                    String str = finalShareContent == null ? "" : finalShareContent;
                    String url = null;
                    // The tag must parse as an int, otherwise parseInt throws. Tags 3, 4 and 5
                    // pick the search site. Tag 5 uses the dictionary engine when one is loaded
                    // and falls back to Baike.
                    int id = Integer.parseInt(v.getTag().toString());
                    if (id == 5) {
                        if (mDictPlugin != null && mDictPlugin.getDictEngine() != null) {
                            BEvent.event("youdao_inquiry");
                            url = DictPlugin.generateYdaoSearchUrl(str);
                        } else {
                            BEvent.event("baike_inquiry");
                            url = DictWrapper.generateBaikeSearchUrl(str);
                        }
                    } else if (id == 4) {
                        url = DictWrapper.generateIcibaSearchUrl(str);
                    } else if (id == 3) {
                        BEvent.event("baike_inquiry");
                        url = DictWrapper.generateBaikeSearchUrl(str);
                    }

                    OnlineUrlLauncher.startOnlineURLWith(BookBrowserFragment.this.getActivity(), url);
                    Util.overridePendingTransition(BookBrowserFragment.this.getActivity(), R.anim.options_panel_enter, 0);

                }
            }
        });
        mControl.show(900000003, win);

        String mDictString = finalShareContent;
        // toLowerCase on null content throws. That is caught, so the text passed on stays the
        // unchanged content.
        if (isDictPluginInstalled() || isDict2PluginInstalled()) {
            try {
                mDictString = finalShareContent.toLowerCase();
            } catch (Throwable throwable) {
            }

            win.setDictText(mDictString, mDictPlugin != null ? mDictPlugin.getDictEngine() : null);
        }

        win.setParams(x, (int) y, wid, hei, twoPointF, width, height, 0, finDeltaY, padding);
    }

    /**
     * Only footer button 11 starts the dictionary plugin. Any other button just closes the dialog.
     */
    public void alertDictUpdate() {
        String title = getString(R.string.ask_tital);
        String message = getString(R.string.dict_dlg_has_update_message);
        APP.showDialog_custom(title, message, R.array.alert_btn_tip_update_tts, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                if (which != 1 && which == 11) {
                    Plugin.startPluginDICT(getActivity());
                }

            }
        }, true, null);
    }

    private void openDictPlugin() {
        String mFullPath = FileDownloadConfig.getDownloadFullPath("plugin_dict2");
        // An existing download task for the plugin path counts as installing, so the plugin is
        // started without asking.
        FileDownload downloadThread = FileDownloadManager.getInstance().getTask(mFullPath);
        boolean mIsDownloading = false;
        if (downloadThread != null) {
            mIsDownloading = true;
        }
        if (mIsDownloading) {
            Plugin.startPluginDICT(getActivity());
        } else {
            String title = getString(R.string.dict_dlg_restmind_title);
            String message = getString(R.string.dict_dlg_notinstall_message);
            APP.showDialog_custom(title, message, R.array.alert_btn_tip_install_dict, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object obj) {
                    // Button 1 and any button other than 11 dismiss the dialog without installing.
                    if (which != 1) {
                        boolean confirmed = which == 11;
                        if (confirmed) {
                            BEvent.event("instal_dict");
                            Plugin.startPluginDICT(getActivity());
                        }
                    }
                }
            }, true, null);
        }

    }

    /**
     * getTranslationX and getTranslationY exist only from API 11.
     */
    @TargetApi(11)
    private float getTranslation(View view, boolean isX) {
        return isX ? view.getTranslationX() : view.getTranslationY();
    }

    private final void showLinkTag(String link, final Rect inActionRect) {
        final int marginUD = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        final int marginLR = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        // Tag width cap is the display width minus four vertical margins. For example, 1080 - (30
        // << 2) = 960.
        final int tagmaxwidth = DeviceInfor.DisplayWidth(getActivity()) - (marginUD << 2);
        final TaggingViewExtended taggingView = new TaggingViewExtended(getActivity(), link, tagmaxwidth, marginUD, marginLR);
        taggingView.setOnClickLinkListener(new TaggingViewExtended.OnLinkClickListener() {
            @Override
            public void OnClickLink(String url) {
                // Closes the popup shown under the same id 900000002 before following the link.
                BookBrowserFragment.this.mControl.dissmiss(900000002);
                BookBrowserFragment.this.linkHandler.gotoLink(BookBrowserFragment.this.getActivity(), BookBrowserFragment.this.mBook, url);
            }
        });
        // Once the content has been measured, place it in a popup above (or below) the tapped area.
        taggingView.setOnLoadListener(new TaggingViewExtended.OnLoadListener() {
            @Override
            public void onLoadFinish(int width, int height) {
                ((ViewGroup) taggingView.getParent()).removeView(taggingView);
                taggingView.setVisibility(0);
                // The popup may never be wider than the cap used when the view was first attached.
                if (width > tagmaxwidth) {
                    width = tagmaxwidth;
                }
                float centerRateY = 1.0f;
                int screenW = BookBrowserFragment.this.mBookView.getMeasuredWidth();
                int screenH = BookBrowserFragment.this.mBookView.getMeasuredHeight();
                TaggingLayout layout = new TaggingLayout(BookBrowserFragment.this.getActivity());
                int w = width + (marginUD * 2);
                int h = (marginLR * 2) + height + layout.getTriangleHeight();
                int win_h = h;
                int win_w = w;
                // Centres the window horizontally over the tapped area, 5 px above its top edge.
                int win_x = inActionRect.left + ((inActionRect.right - inActionRect.left) / 2) - (w / 2);
                int win_y = inActionRect.top - h - 5;
                int triangleWidth = layout.getTriangleWidth();
                // Clamps to the screen: a negative x snaps to one margin, and a right overflow is
                // pulled back with one margin of gap.
                if (win_x < 0) {
                    win_x = marginUD;
                } else if (win_x + w > screenW) {
                    win_x = (screenW - w) - marginUD;
                }
                // Triangle offset from the window's left edge, so its tip points at the area's
                // centre even after clamping.
                int triangleSlide = inActionRect.left + ((inActionRect.right - inActionRect.left) / 2) - ((triangleWidth / 2) + win_x);
                layout.setTriangle(triangleSlide, true);
                if (win_y < 0) {
                    int wintop = inActionRect.top - 5;
                    int winbottom = screenH - inActionRect.bottom - 5;
                    if (wintop < winbottom) {
                        win_y = inActionRect.bottom;
                        centerRateY = 0.0f;
                        layout.setTriangle(triangleSlide, false);
                        // Height is capped to the room available. The ScrollView lets taller
                        // content scroll instead of running off screen.
                        win_h = winbottom > h ? h : winbottom;
                    } else {
                        win_h = wintop > h ? h : wintop;
                        win_y = inActionRect.top - win_h;
                    }
                }
                ScrollView scollView = new ScrollView(BookBrowserFragment.this.getActivity());
                scollView.setLayoutParams(new WindowManager.LayoutParams(width, -2));
                scollView.addView(taggingView);
                scollView.setVerticalScrollBarEnabled(false);
                layout.addView(scollView);
                layout.setBackgroundColor(0);
                layout.setPadding(marginUD, marginLR, marginUD, marginLR);
                WindowSite win = new WindowSite(BookBrowserFragment.this.getActivity().getApplicationContext(), win_x, win_y, win_w, win_h);
                // Horizontal pivot as a fraction of window width. For example, centre 500, win_x
                // 300, w 400 gives 0.5. Vertical pivot is 1 above the area and 0 below it.
                float centerRateX = (inActionRect.left + ((inActionRect.right - inActionRect.left) / 2) - win_x) * 1.0f / w;
                win.setWindowPivotY(centerRateY, centerRateX);
                win.setBodyView(layout);
                BookBrowserFragment.this.mControl.show(900000002, win);
            }
        });
        if (!(this == null || getActivity().getWindow() == null)) {
            // The view is first attached invisibly at the cap width so it can load and measure.
            // onLoadFinish then receives the real size.
            getActivity().addContentView(taggingView, new LinearLayout.LayoutParams(tagmaxwidth, -2));
        }
        taggingView.setVisibility(4);
        taggingView.loadUrlData();
    }

    private final void showTaggingView(String tag, Rect inActionRect, View.OnClickListener listener) {
        Rect rect = inActionRect;
        float centerRateY = 1.0f;
        int screenW = this.mBookView.getMeasuredWidth();
        int screenH = this.mBookView.getMeasuredHeight();
        int marginUD = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        int marginLR = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        int tagmaxwidth = DeviceInfor.DisplayWidth(getActivity()) - (marginUD << 2);
        TaggingLayout layout = new TaggingLayout(getActivity());
        TaggingView taggingView = new TaggingView(getActivity().getApplicationContext(), tag, tagmaxwidth);
        // The size is read straight after construction, so unlike link tags no load callback or
        // temporary attachment is needed.
        int w = taggingView.mWidth + (marginUD * 2);
        int h = taggingView.mHeight + (marginLR * 2) + layout.getTriangleHeight();
        int win_h = h;
        int win_w = w;
        int win_x = rect.left + ((rect.right - rect.left) / 2) - (w / 2);
        // Same placement rules as link tags: centred above the area with a 5 px gap, then clamped
        // to the screen width.
        int win_y = (rect.top - h) - 5;
        int triangleWidth = layout.getTriangleWidth();
        if (win_x < 0) {
            win_x = marginUD;
        } else if (win_x + w > screenW) {
            win_x = (screenW - w) - marginUD;
        }
        int triangleSlide = rect.left + ((rect.right - rect.left) / 2) - ((triangleWidth / 2) + win_x);
        layout.setTriangle(triangleSlide, true);
        // Not enough room above: flip below the area or shrink to the larger side.
        if (win_y < 0) {
            int wintop = rect.top - 5;
            int winbottom = screenH - rect.bottom - 5;
            if (wintop < winbottom) {
                win_y = rect.bottom;
                centerRateY = 0.0f;
                layout.setTriangle(triangleSlide, false);
                win_h = winbottom > h ? h : winbottom;
            } else {
                win_h = wintop > h ? h : wintop;
                win_y = rect.top - win_h;
            }
        }
        ScrollView scollView = new ScrollView(getActivity());
        scollView.setLayoutParams(new WindowManager.LayoutParams(tagmaxwidth, -2));
        scollView.addView(taggingView);
        scollView.setVerticalScrollBarEnabled(false);
        layout.addView(scollView);
        layout.setBackgroundColor(0);
        layout.setPadding(marginUD, marginLR, marginUD, marginLR);
        // A null listener leaves the tag without click handling.
        if (listener != null) {
            taggingView.setOnClickListener(listener);
        }
        WindowSite win = new WindowSite(getActivity().getApplicationContext(), win_x, win_y, win_w, win_h);
        float centerRateX = (rect.left + ((rect.right - rect.left) / 2) - win_x) * 1.0f / w;
        win.setWindowPivotY(centerRateY, centerRateX);
        win.setBodyView(layout);
        this.mControl.show(900000002, win);
    }

    private final void showIdeaDialog(Rect actionRect, boolean isFromParagraphClick, int actionId, int chapterId, int markType) {
        mFontSizeLevel = 1;
        int num = 0;
        ArrayList<com.torbedor.iReader.idea.bean.IdeaItem> poplistItems = null;
        if (isFromParagraphClick) {
            if (markType == 1) {
                BookHighLight highLight = com.torbedor.iReader.DB.DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                // A highlight that is not found maps to group id -1 for both the count and the
                // list query.
                double d1 = highLight == null ? -1 : highLight.getGroupId();
                num = mIdeaManager.getParagraphIdeaNum(chapterId, d1, (highLight));
                poplistItems = mIdeaManager.getParagraphIdeaList(chapterId, d1, (highLight));
            } else if (markType == -3 && !mIdeaManager.isExistsParagraphIdea(chapterId, actionId)) {
                num = mIdeaManager.getParagraphIdeaNum(chapterId, actionId, (null));
                poplistItems = mIdeaManager.getParagraphIdeaList(chapterId, actionId, (null));
            }
        } else {
            if (mIdeaManager != null) {
                // The core's chapter indexes are shifted by one before querying ideas, so index 0
                // is queried as chapter id 1.
                int minChapID = mCore.getPageMinChapterIndex() + 1;
                int maxChapID = mCore.getPageMaxChapterIndex() + 1;
                float minPercent = mCore.getPageMinPercentInChapter();
                float maxPercent = mCore.getPageMaxPercentInChapter();
                // When the page spans two chapters, only the first chapter is queried, from its
                // start percent to its end (1.0).
                if (maxChapID != minChapID) {
                    maxPercent = 1F;
                }

                // With the bottom info bar off and a book that is not a fine book, num is forced
                // to 0, so nothing is shown. The list is still fetched.
                if (!com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getReadConfig().mEnableShowBottomInfobar
                        && !mBook.isFineBook()) {
                    num = 0;
                } else {
                    num = mIdeaManager.getPercentIdeaNum(minChapID, minPercent, maxPercent);
                }
                poplistItems = mIdeaManager.getPercentIdeaList(minChapID, minPercent, maxPercent);
            }
        }

        // Everything below runs only for a nonzero count. It builds the popup, opens it and starts
        // loading.
        if (num != 0) {
            final int poplistItemSize = poplistItems == null ? 0 : poplistItems.size();
            float pivotY = 1;
            final int screenH = mBookView.getMeasuredHeight();

            final int marginLR = getResources().getDimensionPixelSize(R.dimen.padding_margin_15)
                    + com.torbedor.iReader.tools.ScreenUtil.getPaddingArray()[0];
            final int marginTB = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
            final int layoutW = mBookView.getMeasuredWidth() - marginLR * 2;

            int finalW = layoutW;
            final int defaultOpenHeight = Util.dipToPixel(getActivity(), 54);
            final int bottomClickHeight = Util.dipToPixel(getActivity(), 50);
            final int avatarIconHeight = Util.dipToPixel(getActivity(), 24);

            int mArrowWidth;
            int layoutH;
            final int devideViewHeight = 0;

            boolean isNight = com.torbedor.iReader.read.Config.ConfigMgr.getInstance().getGeneralConfig().mEnableNight;

            final IdeaListView mListView = new IdeaListView(getActivity());
            final View footView = View.inflate(getActivity(), R.layout.dialog_idea_list_view_foot_layout, null);

            mListView.setId(R.id.idea_dialog_listView);
            mListView.setDividerHeight(0);
            mListView.setCacheColorHint(Color.TRANSPARENT);
            mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            mListView.setVerticalScrollBarEnabled(false);

            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

            mListView.addFooterView(footView);

            final IdeaAdapter mIdeaAdapter = new IdeaAdapter(poplistItems, isNight, isFromParagraphClick);
            mListView.setAdapter(mIdeaAdapter);

            // The footer starts in its loading state only when there are items already. An empty
            // list uses the centre tip text for that instead.
            if (poplistItemSize > 0) {
                showFootLoading(mListView, footView);
            }
            final Bitmap mTriangleBitmapUp = VolleyLoader.getInstance().get(getActivity(),
                    R.drawable.idea_triangle_on);
            Bitmap mTriangleBitmapDown = VolleyLoader.getInstance().get(getActivity(),
                    R.drawable.idea_triangle_down);

            // The shade is 10/23 of the up triangle's height, and triangleTempH is 3/23 of it. For
            // a 46 px triangle these are 20 px and 6 px.
            final int shadeHeight = (int) (mTriangleBitmapUp.getHeight() * 10.f / 23);
            final StringBuilder uuids = new StringBuilder();
            com.torbedor.iReader.idea.bean.IdeaItem item;
            // The user's own private ideas are subtracted from num. The unique ids of own public
            // ideas are joined with commas, for example "a,b" after the trailing comma is dropped.
            // Other users' ideas change neither.
            for (int i = 0; i < poplistItemSize; i++) {
                item = poplistItems.get(i);
                if (!item.isOrthersIdea()) {
                    if (item.isPrivate()) {
                        num--;
                    } else {
                        uuids.append(item.getUnique());
                        uuids.append(",");
                    }
                }
            }
            if (uuids.length() > 0)
                uuids.deleteCharAt(uuids.length() - 1);
            boolean isShowUpdateAnim = poplistItemSize > 0;
            final int listViewHeight;
            // An empty list gets a fixed 54 dp body. Otherwise the height comes from IdeaViewUtil
            // with a limit argument of 3 at the popup width.
            if (!isShowUpdateAnim) {
                listViewHeight = defaultOpenHeight;
            } else {
                listViewHeight = IdeaViewUtil.getIdeaLimitListViewHeight(mListView, mIdeaAdapter, 3,
                        layoutW);
            }
            final boolean isAboveDirection;
            finalW = layoutW;
            mArrowWidth = mTriangleBitmapDown.getWidth();
            final int triangleTempH = (int) (mTriangleBitmapUp.getHeight() * 3.f / 23);
            // This first estimate uses the down triangle. The branch below recomputes it with the
            // up triangle plus shade height.
            layoutH = listViewHeight + marginTB + mTriangleBitmapDown.getHeight() + triangleTempH + bottomClickHeight;
            final TextView centerTipText = new TextView(getActivity());
            centerTipText.setGravity(Gravity.CENTER);
            centerTipText.setTextSize(13.5f);
            centerTipText
                    .setTextColor(isNight ? APP.getResources().getColor(R.color.color_dark_text_primary)
                            : APP.getResources().getColor(R.color.color_common_text_primary));

            int finalH;
            int mTopMargin;
            final RelativeLayout rootView = new RelativeLayout(getActivity());
            RelativeLayout bgContentView = new RelativeLayout(getActivity());
            bgContentView.setId(R.id.idea_dialog_bg_context_view);
            ImageView arrow = new ImageView(getActivity());
            arrow.setId(R.id.idea_dialog_arrow_icon);

            // Bottom bar of the popup: a divider line and the "write an idea" entry
            RelativeLayout bottomClickLayout = new RelativeLayout(getActivity());
            View divideLine = new View(getActivity());
            divideLine.setBackgroundColor(getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams divideLineRl = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            bottomClickLayout.addView(divideLine, divideLineRl);

            TextView mClickWriteTextView = new TextView(getActivity());
            mClickWriteTextView.setTextSize(14f);
            mClickWriteTextView.setSingleLine();
            mClickWriteTextView.setGravity(Gravity.CENTER_VERTICAL);
            final String bottomTipText = getResources().getString(R.string.idea_list_bottom_tip);
            mClickWriteTextView.setText(bottomTipText);
            mClickWriteTextView
                    .setTextColor(isNight ? APP.getResources().getColor(R.color.bookshelf_idea_night_click_color)
                            : APP.getResources().getColor(R.color.color_common_text_tertiary));
            RelativeLayout.LayoutParams clickWriteRl = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, bottomClickHeight);
            clickWriteRl.addRule(RelativeLayout.CENTER_VERTICAL);
            clickWriteRl.leftMargin = Util.dipToPixel(getActivity(), 12);
            clickWriteRl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int drawableSize = Util.dipToPixel(getContext(), 20);
            Drawable writeIconDrawable = getResources().getDrawable(R.drawable.icon_idea_bottom_write);
            writeIconDrawable.setBounds(0, 0, drawableSize, drawableSize);
            mClickWriteTextView.setCompoundDrawablePadding(Util.dipToPixel(getContext(), 5));
            mClickWriteTextView.setCompoundDrawables(writeIconDrawable, null, null, null);
            bottomClickLayout.addView(mClickWriteTextView, clickWriteRl);
            final ArrayList<com.torbedor.iReader.idea.bean.IdeaItem> writeItems = poplistItems;
            mClickWriteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIdeaWriteDialog(writeItems, isFromParagraphClick, bottomTipText, actionId, markType);
                }
            });

            // Paragraph popups with ideas also get an "all ideas" entry on the right
            if (num > 0 && isFromParagraphClick) {
                LinearLayout allIdeaLayout = new LinearLayout(getActivity());
                allIdeaLayout.setPadding(Util.dipToPixel2(getActivity(), 15), 0, Util.dipToPixel2(getActivity(), 15), 0);
                allIdeaLayout.setId(R.id.idea_dialog_bottom_all_idea);
                allIdeaLayout.setGravity(Gravity.CENTER);
                ImageView mAllIdeaIcon = new ImageView(getActivity());
                mAllIdeaIcon.setImageResource(R.drawable.icon_for_all_idea);
                mAllIdeaIcon.setPadding(0, Util.dipToPixel2(getActivity(), 1), 0, 0);
                allIdeaLayout.addView(mAllIdeaIcon);
                TextView mAllIdeaTextView = new TextView(getActivity());
                mAllIdeaTextView.setTextSize(14f);
                mAllIdeaTextView.setSingleLine();
                mAllIdeaTextView.setGravity(Gravity.CENTER_VERTICAL);
                mAllIdeaTextView.setPadding(Util.dipToPixel(getActivity(), 6), 0, 0, 0);
                mAllIdeaTextView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
                // Up to 15 ideas shows a fixed label. Above that, the label carries the formatted
                // count.
                if (num <= 15) {
                    mAllIdeaTextView.setText(getResources().getString(R.string.idea_list_bottom_all_text));
                } else {
                    mAllIdeaTextView.setText(String.format(getResources().getString(R.string.idea_list_bottom_text),
                            Util.getFormatNum(num)));
                }
                allIdeaLayout.addView(mAllIdeaTextView);
                RelativeLayout.LayoutParams allIdeaRl = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, bottomClickHeight);
                allIdeaRl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                bottomClickLayout.addView(allIdeaLayout, allIdeaRl);
                final ArrayList<com.torbedor.iReader.idea.bean.IdeaItem> allIdeaItems = poplistItems;
                allIdeaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Util.inQuickClick suppresses rapid repeat taps.
                        if (!Util.inQuickClick()) {
                            String value = "";
                            if (isFromParagraphClick) {
                                if (markType == 1) {
                                    BookHighLight highLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                                    if (highLight != null) {
                                        // BigDecimal prints the double group id without exponent
                                        // notation. For example, 1.0E10 becomes 10000000000.
                                        value = String.valueOf(new BigDecimal(highLight.getGroupId()));
                                    } else if (allIdeaItems != null && allIdeaItems.size() > 0) {
                                        value = String.valueOf(new BigDecimal(allIdeaItems.get(0).getGroupId()));
                                    }
                                } else if (markType == -3) {
                                    value = String.valueOf(new BigDecimal(actionId));
                                }
                            }
                            // With no value, no page is opened, but the popup is still dismissed
                            // and the click is still recorded.
                            if (!TextUtils.isEmpty(value)) {
                                Intent intent = new Intent(getActivity(), ActivityOnline.class);
                                intent.putExtra("url", URL.appendURLParam(String.format(URL.URL_IDEA_NOTE_LIST,
                                        mBook.getBookItem().mBookID, chapterId, value)));
                                // The note list is opened with request code 4099.
                                startActivityForResult(intent, 4099);
                                Util.overridePendingTransition(getActivity(), R.anim.push_left_in,
                                        R.anim.push_left_out);
                            }
                            mControl.dissmiss(900000002);
                            ArrayMap<String, String> map = new ArrayMap<String, String>();
                            map.put("page_type", "reading");
                            map.put("page_name", "书籍阅读页");
                            map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                            map.put("cli_res_type", "total_note");
                            map.put("cli_res_name", "全部想法");
                            map.put("block_name", "想法弹窗");
                            map.put("block_type", "window");
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                });
                View divide = new View(getActivity());
                divide.setBackgroundColor(app.color.ThemeColorHelper.getAlphaColor(getResources().getColor(R.color.colorPrimaryDark),
                        0.15f));
                RelativeLayout.LayoutParams divideRl = new RelativeLayout.LayoutParams(
                        Math.min(2, Util.dipToPixel(getActivity(), 1)), ViewGroup.LayoutParams.MATCH_PARENT);
                divideRl.topMargin = Util.dipToPixel(getActivity(), 8);
                divideRl.bottomMargin = divideRl.topMargin;
                divideRl.addRule(RelativeLayout.LEFT_OF, allIdeaLayout.getId());
                bottomClickLayout.addView(divide, divideRl);
            }

            RelativeLayout.LayoutParams arrowRl;
            // Open below the anchor when there is more room below it than above it
            if (actionRect.top - marginTB < screenH - actionRect.bottom - marginTB) {
                // This flag is true in this branch, where the popup sits under the anchor with the
                // up arrow on its top edge and scales from its top (pivotY 0).
                isAboveDirection = true;
                layoutH = listViewHeight + marginTB + mTriangleBitmapUp.getHeight() + shadeHeight + bottomClickHeight;
                mArrowWidth = mTriangleBitmapUp.getWidth();
                mTopMargin = 0 + actionRect.bottom;
                pivotY = 0.f;
                // The height is capped at the space left below the anchor, less marginTB, so the
                // popup never runs past the bottom of the view.
                if (screenH - actionRect.bottom - marginTB > layoutH) {
                    finalH = layoutH;
                } else {
                    finalH = screenH - actionRect.bottom - marginTB;
                }

                arrow.setImageResource(isNight ? R.drawable.idea_triangle_night_on
                        : R.drawable.idea_triangle_on);
                arrowRl = new RelativeLayout.LayoutParams(
                        mTriangleBitmapUp.getWidth(), mTriangleBitmapUp.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The arrow is centred on the anchor's horizontal middle, moved into popup
                // coordinates by subtracting marginLR, then clamped 4 dp inside each popup edge.
                // For an anchor spanning 100 to 300, a 30 px arrow and marginLR 60, the margin is
                // 100 + 100 - 15 - 60 = 125.
                arrowRl.leftMargin = Math.min(
                        Math.max(
                                Util.dipToPixel(getActivity(), 4),
                                (actionRect.left + ((actionRect.right - actionRect.left) / 2) - mArrowWidth / 2 - marginLR)),
                        finalW - mArrowWidth - Util.dipToPixel(getActivity(), 4));
                arrowRl.topMargin = 0;

                bgContentView.addView(arrow, arrowRl);

                // The list gets whatever height remains after marginTB, the bottom bar, the shade
                // and the up arrow. A clamped finalH therefore shrinks the list first.
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB
                        - bottomClickHeight - shadeHeight - mTriangleBitmapUp.getHeight());
                otherRl.setMargins(0, mTriangleBitmapUp.getHeight() + 0 + devideViewHeight, 0, 0);
                bgContentView.addView(mListView, otherRl);

                RelativeLayout bottomView = new RelativeLayout(getActivity());
                bottomView.setId(R.id.idea_dialog_bottom_click_layout_up);
                otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomClickHeight);
                otherRl.leftMargin = Util.dipToPixel(getActivity(), 3);
                otherRl.rightMargin = Util.dipToPixel(getActivity(), 3);
                otherRl.bottomMargin = shadeHeight - devideViewHeight;
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                bottomView.addView(bottomClickLayout, otherRl);

                otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                                + bottomClickHeight + devideViewHeight);
                // This pins the bottom bar container to the bottom of the content area, whose
                // height is finalH - marginTB.
                otherRl.topMargin = finalH
                        - bottomClickHeight
                        - getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                        - marginTB - devideViewHeight;
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                bgContentView.addView(bottomView, otherRl);

                View topFadeView = new View(getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer
                        : R.drawable.idea_day_top_layer);
                otherRl = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                otherRl.topMargin = mTriangleBitmapUp.getHeight() + 0 + devideViewHeight;
                otherRl.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl);

                otherRl = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, avatarIconHeight);
                // The tip text is centred vertically in the area between the arrow and the bottom
                // bar.
                otherRl.topMargin = (mTriangleBitmapUp.getHeight() / 2)
                        + (finalH - marginTB - bottomClickHeight - devideViewHeight) / 2 - otherRl.height / 2;
                otherRl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl);

                bgContentView
                        .setBackgroundResource(isNight ? R.drawable.idea_content_night_on
                                : R.drawable.idea_content_on);

                // The content is finalH - marginTB tall with a marginTB bottom margin, so the root
                // is finalH tall, matching the window height.
                otherRl = new RelativeLayout.LayoutParams(-1, finalH - marginTB + 0);
                otherRl.bottomMargin = marginTB;
                rootView.addView(bgContentView, otherRl);

                // Only the below-anchor layout with no items gives the bottom bar its own
                // background.
                if (poplistItemSize == 0) {
                    bottomClickLayout.setBackgroundResource(isNight
                            ? R.drawable.shape_bookshelf_idealist_bottom_bg_night
                            : R.drawable.shape_bookshelf_idealist_bottom_bg);
                }
            } else {
                isAboveDirection = false;
                // Above the anchor, the height is capped at the space above it, less marginTB. The
                // top margin then makes the popup end at the anchor's top edge.
                finalH = actionRect.top - marginTB > layoutH ? layoutH : actionRect.top - marginTB;
                mTopMargin = actionRect.top - finalH;
                RelativeLayout listRelativeLayout = new RelativeLayout(getActivity());
                listRelativeLayout.setId(R.id.idea_dialog_out_list_control);
                // devideViewHeight is the constant 0, so it adds nothing in these sums. Keep both
                // branches in step if it ever changes.
                RelativeLayout.LayoutParams otherRl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB
                        - bottomClickHeight - mTriangleBitmapDown.getHeight() - devideViewHeight);
                otherRl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                otherRl.topMargin = triangleTempH + devideViewHeight;
                listRelativeLayout.addView(mListView, otherRl);

                RelativeLayout.LayoutParams otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB
                        - bottomClickHeight - mTriangleBitmapDown.getHeight());
                bgContentView.addView(listRelativeLayout, otherRl2);

                RelativeLayout bottomView = new RelativeLayout(getActivity());
                bottomView.setId(R.id.idea_dialog_bottom_click_layout_down);
                otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomClickHeight);
                otherRl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                otherRl2.bottomMargin = mTriangleBitmapDown.getHeight() - devideViewHeight;
                otherRl2.leftMargin = Util.dipToPixel(getActivity(), 3);

                if (isNight) {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3) - devideViewHeight;
                } else {
                    otherRl2.rightMargin = Util.dipToPixel(getActivity(), 3);
                }
                bottomView.addView(bottomClickLayout, otherRl2);

                arrow.setImageResource(isNight ? R.drawable.idea_triangle_night_down
                        : R.drawable.idea_triangle_down);
                arrowRl = new RelativeLayout.LayoutParams(
                        mTriangleBitmapDown.getWidth(), mTriangleBitmapDown.getHeight());
                arrowRl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                arrowRl.leftMargin = Math.min(Math.max(Util.dipToPixel(getActivity(), 4),
                        (actionRect.left + ((actionRect.right - actionRect.left) / 2) - mArrowWidth / 2 - marginLR)),
                        finalW - mArrowWidth - Util.dipToPixel(getActivity(), 4));

                // In this layout the down arrow belongs to the bottom view, beneath the bottom
                // bar, rather than to the content view.
                bottomView.addView(arrow, arrowRl);

                RelativeLayout.LayoutParams otherRl3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_bottom_margin)
                                + bottomClickHeight + mTriangleBitmapDown.getHeight() + devideViewHeight);
                // This places the bottom view flush with the bottom of the content area, finalH -
                // marginTB tall.
                otherRl3.topMargin = finalH - otherRl3.height - marginTB;
                otherRl3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                bgContentView.addView(bottomView, otherRl3);

                View topFadeView = new View(getActivity());
                topFadeView.setBackgroundResource(isNight ? R.drawable.idea_night_top_layer
                        : R.drawable.idea_day_top_layer);
                RelativeLayout.LayoutParams otherRl4 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.item_idea_top_margin));
                otherRl4.addRule(RelativeLayout.ALIGN_TOP, R.id.idea_dialog_listView);
                otherRl4.topMargin = triangleTempH + devideViewHeight;
                otherRl4.leftMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                otherRl4.rightMargin = getResources().getDimensionPixelSize(R.dimen.item_idea_content_padding);
                bgContentView.addView(topFadeView, otherRl4);

                otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, avatarIconHeight);
                otherRl2.topMargin = (finalH - marginTB
                        - bottomClickHeight - mTriangleBitmapDown.getHeight()) / 2 - otherRl2.height / 2 + 0;
                otherRl2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                bgContentView.addView(centerTipText, otherRl2);

                bgContentView
                        .setBackgroundResource(isNight ? R.drawable.idea_content_night_down
                                : R.drawable.idea_content_down);

                otherRl2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, finalH - marginTB);
                otherRl2.topMargin = marginTB;
                rootView.addView(bgContentView, otherRl2);
            }
            final boolean isUpDirection = isAboveDirection;
            centerTipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFontSizeLevel = 1;
                    // The tip is disabled before loading so repeated taps cannot start parallel
                    // loads. It shows the loading text only when the list is still empty.
                    centerTipText.setEnabled(false);
                    if (mListView.getAdapter().getCount() > 0) {
                        centerTipText.setText("");
                    } else {
                        centerTipText.setText(getResources().getString(
                                R.string.idea_loading_tip));
                    }
                    loadMoreIdeaData(mListView, centerTipText, isFromParagraphClick, actionId,
                            chapterId, markType, uuids.toString(), isUpDirection, footView);
                }
            });
            // The first load starts immediately with the tip disabled. The loading text appears
            // only when no items were passed in.
            centerTipText.setEnabled(false);
            if (poplistItemSize == 0) {
                centerTipText.setText(getResources().getString(R.string.idea_loading_tip));
            }

            loadMoreIdeaData(mListView, centerTipText, isFromParagraphClick, actionId, chapterId, markType, uuids.toString(),
                    isAboveDirection, footView);
            final WindowIdea win;
            // The extra false argument is passed only when there are no items, that is, when
            // isShowUpdateAnim is false.
            if (!isShowUpdateAnim) {
                win = new WindowIdea(getActivity().getApplicationContext(),
                        marginLR, mTopMargin, finalW, finalH, false);
            } else {
                win = new WindowIdea(getActivity().getApplicationContext(),
                        marginLR, mTopMargin, finalW, finalH);
            }
            bottomWindow = win;
            // Bottom adjustment applies only to popups opened from the bottom bar, never to
            // paragraph popups. Both fields are cleared again in onClosed.
            mBottomAdjustEnabled = !isFromParagraphClick;
            win.noPaddingTop = true;

            win.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {

                }

                @Override
                public void onClosed(int id) {
                    scheduleRefresh();

                    if (mIdeaManager != null)
                        mIdeaManager.cancelLoadList(!isFromParagraphClick);
                    bottomWindow = null;
                    mBottomAdjustEnabled = false;
                }
            });

            // The pivot is the arrow's centre as a fraction of the popup width, so the popup
            // scales out from the arrow tip. With leftMargin 125, a 30 px arrow and layoutW 600,
            // it is (125 + 15) / 600 ≈ 0.233. Integer division halves the arrow width before the
            // float conversion.
            float pivotX = (arrowRl.leftMargin + mArrowWidth / 2) * 1f / layoutW;
            win.setWindowPivotY(pivotY, pivotX);
            win.setBodyView(rootView);
            // The id 900000002 is the same one the all-ideas click passes to dissmiss.
            mControl.show(900000002, win);
            final boolean isUpIcon = isAboveDirection;
            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    if (!mHasReported) {
                        // Another page is loaded when the last visible row is within three of the
                        // end and the footer's root is visible. Paging stops while mHasReported is
                        // true.
                        if (firstVisibleItem + visibleItemCount >= totalItemCount - 3) {
                            if (mListView.getFooterViewsCount() > 0) {
                                View view1 = footView.findViewById(R.id.root_view);
                                if (view1.getVisibility() == View.VISIBLE) {
                                    loadMoreIdeaData(mListView, centerTipText, isFromParagraphClick, actionId,
                                            chapterId, markType, uuids.toString(), isUpIcon, footView);
                                }
                            }
                        }
                    }
                }
            });

            // Paragraph and bottom-bar entries report the same click with a different note_type
            // and a different visit event.
            if (isFromParagraphClick) {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "想法入口");
                map.put("note_type", "number");
                BEvent.clickEvent(map, true, null);
                BEvent.event("visitCtt_d");
            } else {
                ArrayMap<String, String> map = new ArrayMap<String, String>();
                map.put("page_type", "reading");
                map.put("page_name", "书籍阅读页");
                map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
                map.put("cli_res_type", "entre_note");
                map.put("cli_res_name", "想法入口");
                map.put("note_type", "bottom");
                BEvent.clickEvent(map, true, null);
                BEvent.event("visitCtt_b");
            }
        }
    }

    private void loadAvatarImage(final ImageView writeIcon, final String avarStr) {
        // The default avatar stays if the load fails or is never started.
        writeIcon.setImageResource(R.drawable.idea_default_avatar);
        final String pathStr = PATH.getUsrHeadPicPath(avarStr);
        writeIcon.setTag(R.id.bitmap_str_key, pathStr);
        // The load starts only when the signed-in account has an avatar value; otherwise the
        // default image remains.
        if (!StringUtil.isEmptyNull(Account.getInstance().getUserAvatar())) {
            VolleyLoader.getInstance().get(avarStr, pathStr, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isRecycle(response.mBitmap)) {
                        // The view may have been given another avatar path before this response
                        // arrives. The bitmap is applied only if the cache key still equals the
                        // current tag, and only if it has not been recycled.
                        if (response.mCacheKey.equals(writeIcon.getTag(R.id.bitmap_str_key))) {
                            writeIcon.setImageBitmap(response.mBitmap);
                        }
                    }
                }

            });
        }
    }

    private void showIdeaWriteDialog(final ArrayList<IdeaItem> paragraphIdeaItem4
            , final boolean isFromParagraphClick, final String descText, final int actionId, final int markType) {
        final int finalParagraphId;
        String selectTxt;
        boolean isPrivate, initRemarkEmpty;
        String remarkSty = "";
        if (isFromParagraphClick) {
            int paragraphId = -1;
            // markType 1 means actionId is a highlight key id, and its group id is the paragraph.
            // If that highlight is gone, the first idea's group id is used. markType -3 means
            // actionId is the paragraph id itself. Any other value leaves -1.
            if (markType == 1) {
                BookHighLight paragraphHighLight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                if (paragraphHighLight != null) {
                    paragraphId = (int) paragraphHighLight.getGroupId();
                } else if (paragraphIdeaItem4 != null && paragraphIdeaItem4.size() > 0) {
                    paragraphId = (int) paragraphIdeaItem4.get(0).getGroupId();
                }
            } else if (markType == -3) {
                paragraphId = actionId;
            }
            finalParagraphId = paragraphId;
            mCore.highlightParagraph(paragraphId);
            selectTxt = mCore.getHighlightContent(-1, 0);
            remarkSty = mIdeaManager.getParagraphMergeRemark(mCore.getHighlightParagraphChapterIndex() + 1, paragraphId);
            initRemarkEmpty = TextUtils.isEmpty(remarkSty);
            isPrivate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;

            ArrayMap<String, String> params = new ArrayMap();
            params.put("way", "1");
            BEvent.event("ps_note", params);
        } else {
            finalParagraphId = -1;
            selectTxt = mCore.getPageContent();
            isPrivate = ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself;
            initRemarkEmpty = true;

            ArrayMap<String, String> params = new ArrayMap();
            params.put("way", "1");
            BEvent.event("bkmu_idea", params);
        }

        // The last flag is true only when the book item exists and has a positive book ID.
        Bundle bundle = IdeaDialog.initBundle(selectTxt, descText, remarkSty, isPrivate
                , mBook != null && mBook.getBookItem() != null && mBook.getBookItem().mBookID > 0);

        addIdeaToBundle(bundle);

        // These keep the privacy flag and the empty-remark state as they were when the dialog
        // opened. They are passed to saveIdeaNote along with the choice made in the dialog.
        boolean isPrivateForSave = isPrivate;
        boolean remarkEmptyForSave = initRemarkEmpty;

        mIdeaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDoneListener() {
            @Override
            public void onDone(String summary, String desc, boolean isOnlyForSelf) {
                updateIdeaText(summary, desc, isOnlyForSelf);

                if (isFromParagraphClick) {
                    // -36352 is used when no highlight color has been saved.
                    int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
                    boolean hasRemark = false;
                    long id;
                    if (mBook instanceof BaseLocalBook) {
                        // The highlight is created from the core's current paragraph highlight, so
                        // the paragraph the dialog was opened for is selected again first.
                        mCore.highlightParagraph(finalParagraphId);
                        //插入新的笔记
                        mBookHighLight = ((BaseLocalBook) mBook).createBookHighlight(null, color, false);

                        if (mBookHighLight != null && mBookHighLight.hasRemark) {
                            hasRemark = true;
                        } else {
                            hasRemark = false;
                        }
                        id = mHighlightId = mBookHighLight.id;
                        // An id of -1 means no new row was stored. The existing row is found by
                        // the key bookID + "_" + start + end, with the two positions joined
                        // without a separator. Its id and remark are then copied onto the new
                        // highlight.
                        if (id == -1) {
                            String uniuqid = mBook.getBookItem().mBookID + "_" + mCore.getHighlightPosition(true) + mCore.getHighlightPosition(false);
                            BookHighLight oldhighLight = DBAdapter.getInstance().queryHighLightByUnique(mBook.getBookItem().mBookID, uniuqid);
                            if (oldhighLight != null) {
                                id = oldhighLight.id;
                                mBookHighLight.id = id;
                                if (mBookHighLight != null)
                                    mBookHighLight.remark = oldhighLight.remark;
                                DBAdapter.getInstance().updateHighLight(mBookHighLight);
                            }
                        }
                    } else {
                        id = mHighlightId = mBook.createBookHighlight(summary, color);
                    }
                    // 刷新
                    refreshPage(true);
                    // 任务
                    TaskMgr.getInstance().addFeatureTask(16);

                    // The row is re-read so highLight matches what is stored. The literal "remark"
                    // only flags that a remark exists; it is not the remark text.
                    if (id != -1) {
                        mBookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(id);
                        if (hasRemark && mBookHighLight != null) {
                            mBookHighLight.remark = "remark";
                        }
                        saveIdeaNote(summary, isOnlyForSelf, desc, isPrivateForSave, remarkEmptyForSave);
                    }
                } else {
                    // In page mode, an empty summary adds nothing.
                    if (!TextUtils.isEmpty(summary)) {
                        addPercentIdea(summary, desc, isOnlyForSelf);
                    }
                }
            }
        }, bundle);
        mIdeaDialog.show();
        // 900000002 is the window that resizeIdeaListView looks up as a WindowIdea; it is
        // dismissed once the dialog is shown.
        mControl.dissmiss(900000002);

        ArrayMap<String, String> params = new ArrayMap();
        params.put("page_type", "reading");
        params.put("page_name", "书籍阅读页");
        params.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
        params.put("cli_res_type", "take_note");
        params.put("cli_res_name", "写想法");
        params.put("block_type", "window");
        params.put("block_name", "想法弹窗");
        BEvent.clickEvent(params, true, null);
    }

    public void loadMoreIdeaData(final ListView ideaList, final TextView descTV, final boolean isFromParagraphClick
            , final int actionId, final int chapterId, final int markType, final String uuidStr
            , final boolean isUpIcon, final View footView) {

        // This is set before the first page is requested, so it is already true even if that load
        // fails.
        mHasReported = true;
        final IdeaLoadCallback listener = new IdeaLoadCallback(ideaList, descTV, getResources(), footView, isFromParagraphClick);
        loadIdeaPage(isFromParagraphClick, actionId, chapterId, markType, uuidStr, listener);

        // The retry hook reuses the same listener, so a reloaded page is delivered to the same
        // list and foot view.
        listener.setUpdateListener(new IdeaListCallback() {
            @Override
            public void updateListViewUI(ListView ideaList, ArrayList<IdeaItem> arrayList) {
                resizeIdeaListView(ideaList, isUpIcon);
            }

            @Override
            public void loadMoreAgain() {
                // The next loadIdeaPage call post-increments mFontSizeLevel, so stepping it back
                // first makes a retry request the same page that failed rather than skip it. For
                // example, after page 2 fails the counter is 3; it drops to 2, page 2 is requested
                // again, and the counter returns to 3.
                mFontSizeLevel--;
                // The foot view goes back to its loading state before the retry; its fail text is
                // hidden but keeps its space.
                footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.VISIBLE);
                footView.findViewById(R.id.idea_list_view_foot_fail_txt).setVisibility(View.INVISIBLE);
                loadIdeaPage(isFromParagraphClick, actionId, chapterId, markType, uuidStr, listener);
            }
        });
    }

    private void loadIdeaPage(boolean isFromParagraphClick, int actionId, int chapterId, int markType, String uuidStr, IdeaLoadCallback listener) {
        if (isFromParagraphClick) {
            double paragraphId = -1;
            BookHighLight bookHighlight = null;
            if (markType == 1) {
                bookHighlight = DBAdapter.getInstance().queryHighLightByKeyID(actionId);
                paragraphId = bookHighlight.getGroupId();
            } else if (markType == -3) {
                paragraphId = actionId;
            }
            mIdeaManager.loadParagraphIdeaList(chapterId, paragraphId
                    , bookHighlight, mFontSizeLevel++, 15, uuidStr, listener);
        } else {
            // mIdeaManager takes chapter indexes one higher than the core's, the same shift applied
            // in showIdeaWriteDialog.
            int chapterMinIndex = mCore.getPageMinChapterIndex() + 1;
            int chapterMaxIndex = mCore.getPageMaxChapterIndex() + 1;
            float minPercent = mCore.getPageMinPercentInChapter();
            float maxPercent = mCore.getPageMaxPercentInChapter();
            // When the page spans two chapters, only the first chapter's index is passed on, so
            // the range is stretched to the end of that chapter instead of using a percent from
            // the next one.
            if (chapterMaxIndex != chapterMinIndex) {
                maxPercent = 1f;
            }
            mIdeaManager.loadPercentIdeaList(chapterMinIndex, minPercent, maxPercent
                    , mFontSizeLevel++, 3, uuidStr, listener);
        }

        // mFontSizeLevel starts at 1 and has already been incremented above, so the load event is
        // sent only for the second and later pages. The first call requests 1 and leaves 2, which
        // sends nothing; the next requests 2, leaves 3 and sends it.
        if (mFontSizeLevel > 2) {
            ArrayMap<String, String> params = new ArrayMap();
            params.put("page_type", "reading");
            params.put("page_name", "书籍阅读页");
            params.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
            params.put("cli_res_type", "load");
            params.put("cli_res_name", "加载");
            params.put("block_type", "window");
            params.put("block_name", "想法弹窗");
            BEvent.clickEvent(params, true, null);
        }
    }

    private synchronized void resizeIdeaListView(ListView mListView, final boolean isUpIcon) {
        // This is the book view width minus the dialog's side margin, not a margin.
        final int leftAndRightMargin = mBookView.getMeasuredWidth() - getResources().getDimensionPixelSize(R.dimen.dialog_idea_lr_margin);
        final int topAndBottomMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_10);
        int limitHeight, disParityHeight;
        IdeaAdapter adapter = null;
        if (mListView.getAdapter() instanceof IdeaAdapter) {
            adapter = (IdeaAdapter) mListView.getAdapter();
        } else if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (IdeaAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter();
        }
        int initHeight = Util.dipToPixel(getActivity(), 54);
        if (adapter != null && adapter.getCount() != 0) {
            // The measure width passed is twice (book view width minus the dialog margin). For
            // example, 1080 - 60 = 1020 gives 2040.
            limitHeight = IdeaViewUtil.getIdeaLimitListViewHeight(mListView, adapter
                    , 3, leftAndRightMargin << 1);
        } else {
            limitHeight = initHeight;
        }

        // Nothing is resized unless the idea window is showing and really is a WindowIdea.
        if (mControl.isShowing(900000002)) {
            AbsWindow win = mControl.getWindow(900000002);
            if (win != null && win instanceof WindowIdea) {

                WindowIdea winIdea = (WindowIdea) win;
                View rootView = winIdea.getChildAt(0);
                int margingTop;
                View bgContentView = rootView.findViewById(R.id.idea_dialog_bg_context_view);
                View listViewConrol = bgContentView.findViewById(R.id.idea_dialog_out_list_control);
                // The growth is measured from the 54dp base height, not from the current height.
                // An empty adapter gives 0, so the views keep their size.
                disParityHeight = limitHeight - initHeight;
                // Growing downward keeps topMargin, so the bottom edge is clamped to the book
                // view. For example, with topMargin 900, height 500, growth 300 and view height
                // 1600, the bottom would reach 1700, so growth is cut to 1600 - 1400 = 200.
                if (isUpIcon) {
                    // 如果超出屏幕,只增长到屏幕底部
                    int rootViewHeight = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin + disParityHeight + ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).height;
                    int mBookViewHeight = mBookView.getMeasuredHeight();
                    if (rootViewHeight >= mBookViewHeight) {
                        disParityHeight = mBookViewHeight - (((RelativeLayout.LayoutParams) rootView.getLayoutParams()).height + ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin);
                    }
                } else {
                    // 超出屏幕上方: (如果上方的高度,不足上次的高度差,那么展示到屏幕最顶端)
                    if (disParityHeight > ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin) {
                        disParityHeight = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
                    }
                }
                // 重新设置Params
                if (!isUpIcon) {
                    margingTop = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin - disParityHeight;
                } else {
                    margingTop = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).topMargin;
                }
                // New params are built, so only size, leftMargin and topMargin carry over. Any
                // other rule or margin set on the old params is dropped.
                RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(rootView.getWidth(), rootView.getHeight() + disParityHeight);
                listParams.leftMargin = ((RelativeLayout.LayoutParams) rootView.getLayoutParams()).leftMargin;
                listParams.topMargin = margingTop;
                rootView.setLayoutParams(listParams);

                RelativeLayout.LayoutParams bgContentParams = new RelativeLayout.LayoutParams(bgContentView.getWidth(), bgContentView.getHeight() + disParityHeight);
                bgContentView.setLayoutParams(bgContentParams);
                // Only the downward layout has the list control, and its height changes with the
                // same growth.
                if (!isUpIcon) {
                    if (listViewConrol != null) {
                        bgContentParams = new RelativeLayout.LayoutParams(listViewConrol.getWidth(), listViewConrol.getHeight() + disParityHeight);
                        listViewConrol.setLayoutParams(bgContentParams);
                    }
                }

                // The list itself always grows by the same amount as its container, so the rows
                // fit without a gap.
                ViewGroup.LayoutParams listViewParams = mListView.getLayoutParams();
                listViewParams.height = mListView.getHeight() + disParityHeight;
                mListView.setLayoutParams(listViewParams);
                // 设置动画
                if (isUpIcon) {
                    final View viewClick = bgContentView.findViewById(R.id.idea_dialog_bottom_click_layout_up);
                    if (bgContentView != null && viewClick != null) {
                        // Only the bottom click bar moves, by the growth, while the background
                        // grows from its current height, over 300 ms.
                        animateViewFrames(new View[]{bgContentView, viewClick}
                                , new int[]{bgContentView.getHeight(), 0}                   //Height
                                , new int[]{(bgContentView.getHeight() + disParityHeight), 0}   //toHeight
                                , new int[]{0, ((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin}
                                , new int[]{0, (((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin
                                        + disParityHeight)}
                                , 300);
                    }
                } else {
                    final View viewClick = bgContentView.findViewById(R.id.idea_dialog_bottom_click_layout_down);
                    if (bgContentView != null && viewClick != null && listViewConrol != null) {
                        // In the downward case, the background's top offset animates back by the
                        // growth, and the click bar drops by the same amount.
                        animateViewFrames(new View[]{bgContentView, viewClick, listViewConrol}
                                , new int[]{bgContentView.getHeight(), 0, listViewConrol.getHeight()} //Height
                                , new int[]{(bgContentView.getHeight() + disParityHeight), 0, listViewConrol.getHeight() + disParityHeight}  //toHeight
                                , new int[]{(((RelativeLayout.LayoutParams) bgContentView.getLayoutParams()).topMargin + disParityHeight + topAndBottomMargin)
                                        , ((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin, 0}
                                , new int[]{(((RelativeLayout.LayoutParams) bgContentView.getLayoutParams()).topMargin + topAndBottomMargin)
                                        , (((RelativeLayout.LayoutParams) viewClick.getLayoutParams()).topMargin + disParityHeight), 0}
                                , 300);
                    }
                }
            }
        }
    }

	/**
	 * Animates each target's topMargin and height from start to end values over time milliseconds.
	 * Does nothing when targets is null.
	 */
	private void animateViewFrames(final View[] targets, final int[] starts, final int[] ends, final int[] startTops,
			final int[] endTops, final int time) {
		if (targets != null) {
			final Method setFrameMethod = Util.getMethod(View.class, "setFrame", int.class, int.class,
					int.class, int.class);
			final ValueAnimator animator = ValueAnimator.ofFloat(0, 1.0f);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@TargetApi(11)
				@Override public void onAnimationUpdate(ValueAnimator animation) {
					final float interpolation = (Float) animation.getAnimatedValue();
					for (int i = 0; i < targets.length; i++) {
						View v = targets[i];
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
						// When the start and end are both 0, topMargin is left untouched; height
						// below follows the same rule. All five arrays are read by the same index,
						// so none may be shorter than targets.
						if (startTops[i] != 0 || endTops[i] != 0) {
							float height = interpolation * (endTops[i] - startTops[i]);
							if (height > 0) {
								// A positive fractional step is rounded up so the view moves from
								// the first frames. With startTop 10, endTop 20 and interpolation
								// 0.05, the step is 0.5, then 1.5, so topMargin is 11 instead of
								// 10. A whole step, such as 10.0 at the end, is left alone, so the
								// last value lands exactly on endTop.
								if (height % 1.0f != 0) {
									height += 1.0f;// 当height为0.5时，如果不加上1.0f，最终得到的值height为0，并且等同于endTop
								}
							}
							params.topMargin = (int) (startTops[i] + height);
						}
						if (starts[i] != 0 || ends[i] != 0) {
							float height = interpolation * (ends[i] - starts[i]);
							if (height > 0) {
								if (height % 1.0f != 0) {
									height += 1.0f;// 当height为0.5时，如果不加上1.0f，最终得到的值height为0，并且等同于end
								}
							}
							params.height = (int) (starts[i] + height);
						}
						// Sets the frame directly through the hidden View.setFrame. When no such
						// method is found, only the layout params change.
						try {
							if (setFrameMethod != null) {
								setFrameMethod.invoke(v, v.getLeft(), params.topMargin, v.getRight(),
										params.topMargin + params.height);
							}
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			});

			animator.setDuration(time).start();
		}
	}

	/**
	 * Returns the list's IdeaAdapter, unwrapping the HeaderViewListAdapter that ListView puts
	 * around it once headers or footers are added. With any other adapter, a new IdeaAdapter that
	 * is not attached to the list is returned.
	 */
	private IdeaAdapter getAdapterFor(final ListView listView, boolean fromParagraph) {
		IdeaAdapter adapter = new IdeaAdapter(null, false, fromParagraph);
		if (listView.getAdapter() instanceof IdeaAdapter) {
			adapter = (IdeaAdapter) listView.getAdapter();
		} else if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			adapter = (IdeaAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		}
		return adapter;
	}

	private void showFootLoading(ListView listView, View footView) {
		// Acts only when the list has exactly one footer. If the loading image has no
		// AnimationDrawable, the footer is removed.
		if (listView.getFooterViewsCount() == 1) {
			footView.findViewById(R.id.root_view).setVisibility(View.VISIBLE);
			TextView loadText = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
			loadText.setVisibility(4);
			ImageView loadImg = (ImageView) footView.findViewById(R.id.idea_list_view_foot_loading_img);
			loadImg.setVisibility(View.VISIBLE);
			Drawable drawable = loadImg.getDrawable();
			if ((drawable != null && drawable instanceof AnimationDrawable)) {
				AnimationDrawable animFrame = (AnimationDrawable) drawable;
				animFrame.start();
			} else {
				listView.removeFooterView(footView);
			}
		}
	}

	private void showFootError(ListView listView, View footView, String msg) {
		if (listView.getFooterViewsCount() > 0) {
			footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
			TextView loadText = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
			loadText.setVisibility(View.VISIBLE);
			loadText.setText(msg);
		}
	}

	private void showFootRetry(ListView listView, final View footView, final IdeaListCallback updateUIListener) {
		if (listView.getFooterViewsCount() > 0) {
			footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
			TextView loadText = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
			loadText.setVisibility(View.VISIBLE);
			loadText.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Tapping the failure text retries through the callback. With no callback, it
					// just hides the footer.
					if (updateUIListener != null) {
						updateUIListener.loadMoreAgain();
					} else {
						footView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	private void clearHighlight() {
		mBookHighLight = null;
		refreshPage(true);
	}

	/**
	 * Clears the drawn highlight and leaves highlight mode in the core. A redraw is scheduled only
	 * when partRefresh is true.
	 */
	private void refreshPage(boolean partRefresh) {
		mControl.dissmiss(900000003);
		mHighLighter.clearPicture();
		mCore.exitHighlight();
		if (partRefresh) {
			scheduleRefresh();
		}
	}

	/**
	 * Posts the report as a UTF-8 body. EVENT_ON_ERROR shows the failure toast.
	 * EVENT_ON_FINISH_STRING counts as success only when the reply contains "ok" in any letter
	 * case. The highlight is cleared right away, without waiting for a reply.
	 */
	private void reportError(final int errtype, String info) {
		String bookName = mBook.getBookItem().mName;
		StringBuffer param = new StringBuffer();
		param.append("time=");
		param.append(System.currentTimeMillis());
		param.append("&user=");
		param.append(Account.getInstance().getUserName());
		param.append("&book=");
		param.append(bookName);
		param.append("&bookid=");
		param.append(mBook.getBookItem().mBookID);
		param.append("&chap=0");
		param.append("&type=");
		param.append(errtype);
		param.append("&message=");
		param.append(info);

		HttpChannel findErrHttpChannel = new HttpChannel();
		findErrHttpChannel.setOnHttpEventListener(new HttpEventListener() {
			@Override public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object param) {
				switch (eventType) {
					case HttpConstants.EVENT_ON_ERROR: {
						APP.showToast(R.string.feedback_false);
						break;
					}
					case HttpConstants.EVENT_ON_FINISH_STRING: {
						String result = (String) param;
						if (result.toLowerCase().indexOf("ok") >= 0) {
							APP.showToast(R.string.feedback_ok);
						} else {
							APP.showToast(R.string.feedback_false);
						}
						break;
					}
				}
			}
		});
		try {
			findErrHttpChannel.getUrlString(URL.appendURLParam(URL.URL_FIND_ERROR),
					param.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			LOG.E("ireader2", "findErrHttpChannel getBytes error");
		}
		clearHighlight();
	}

	/**
	 * Copies the saved highlight's summary, or the current selection when none is saved, converted
	 * by convertStrFanJian when mLanguage is set. Clipboard errors are swallowed, and the
	 * highlight is cleared either way.
	 */
	private void copyHighlight() {
		String text;
		if (mBookHighLight != null) {
			text = mBookHighLight.summary;
		} else {
			text = mCore.getHighlightContent(-1, 0);
		}

		if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
			text = core.convertStrFanJian(text, 1);
		}
		try {
			ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(text);
			APP.showToast(getResources().getString(R.string.content_copy));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		clearHighlight();
	}

	/**
	 * When nothing is selected, a highlight is first created in the stored HighlightColor. The
	 * highlight is then reread by key so the dialog starts from the stored remark.
	 */
	private void editIdea() {
		long keyID;
		if (mBookHighLight == null) {// 首先添加一个空想法，并单独保存一个刚添加的highlight的id
			int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
			mHighlightId = mBook.createBookHighlight(null, color);
			keyID = mHighlightId;
		} else {
			keyID = mBookHighLight.id;
		}
		TaskMgr.getInstance().addFeatureTask(16);
		mBookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
		refreshPage(true);
		if (mBookHighLight == null && mHighlightId <= 0) {
			APP.showToast(R.string.add_bookNote_isExist);
		} else {
			final String remark = mBookHighLight.remark;
			String summary = mBookHighLight.summary;
			if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
				summary = core.convertStrFanJian(summary, 1);
			}
			final boolean initRemarkEmpty = TextUtils.isEmpty(remark);
			// A highlight with no remark takes the default privacy from the read config; one with
			// a remark keeps its own flag.
			boolean isPrivate = (initRemarkEmpty || mBookHighLight == null) ? ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself : mBookHighLight.isPrivate();
			// Only a book with a positive id counts as online.
			boolean isOnline = (mBook == null || mBook.getBookItem() == null || mBook.getBookItem().mBookID <= 0)
					? false : true;

			Bundle bundle = IdeaDialog.initBundle(summary, remark, isPrivate, isOnline);
			addIdeaToBundle(bundle);
			// The remark, privacy and emptiness at opening are captured so saveIdeaNote can
			// compare them with what the user entered.
			final boolean temPrivate = isPrivate;
			mIdeaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDoneListener() {
				@Override public void onDone(String idea, String digest, boolean onlyToMySelf) {
					// saveIdeaNote and updateIdeaText run before mHasNoIdea is read, so the event
					// type follows the text just entered.
					saveIdeaNote(idea, onlyToMySelf, remark, temPrivate, initRemarkEmpty);
					updateIdeaText(idea, digest, onlyToMySelf);
					ArrayMap<String, String> map = new ArrayMap<>();
					map.put("bid", getBookId());
					map.put("cid", String.valueOf(getCurChapterItemId()));
					map.put("type", mHasNoIdea ? "shuzhai" : "xiangfa");
					map.put("scope", onlyToMySelf ? "private" : "all");
					BEvent.event("cpl_xiangfa", map);
				}
			}, bundle);
			mIdeaDialog.show();
		}
	}

	/**
	 * Keeps the idea in bookNameStr and the digest in bookId, fields of their own (mBookId is the
	 * book's id that the requests send). mHasNoIdea is true when the idea is empty.
	 */
	private void updateIdeaText(String idea, String digest, boolean onlyToMySelf) {
		bookId = digest;
		bookNameStr = idea;
		if (TextUtils.isEmpty(bookNameStr)) {
			mHasNoIdea = true;
		} else {
			mHasNoIdea = false;
		}
	}

	private void saveIdeaNote(String idea, boolean onlyToMySelf, String remark, boolean temPrivate,
			boolean initRemarkEmpty) {
		// Nothing is saved when both texts are empty, or when the text and privacy are both
		// unchanged.
		if ((TextUtils.isEmpty(idea) && TextUtils.isEmpty(remark)) || (!TextUtils.isEmpty(idea) && idea.equals(remark)
				&& temPrivate == onlyToMySelf)) {
			return;
		}
		boolean isEmpty = TextUtils.isEmpty(idea);
		if (!TextUtils.isEmpty(idea)) {
			BEvent.event("ps_note01");
		}

		if (mBookHighLight == null) {
			mBookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(mHighlightId);
		}
		if (mBookHighLight != null && mBookHighLight.mIdea != null) {
			mBookHighLight.mIdea.noteType = onlyToMySelf ? 1 : 2;
			mBookHighLight.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(mBook.getBookItem()),
					mBookHighLight.positionS, mBookHighLight.positionE);
			// chapterId 0 marks an idea with no position yet. The chapter is stored 1-based, so
			// core index 4 becomes 5.
			if (mBookHighLight.mIdea.chapterId == 0) {// 添加想法的时候update
				mBookHighLight.mIdea.chapterId = mCore.getHighlightParagraphChapterIndex() + 1;
				mBookHighLight.mIdea.paragraphId = mCore.getHighlightParagraphID();
				mBookHighLight.mIdea.paragraphOffset = mCore.getHighlightParagraphSrcOff();
				mBookHighLight.mIdea.notesId = mBookHighLight.id;
				mBookHighLight.mIdea.chapterName = TextUtils.isEmpty(mCore.getChapterNameCur()) ?
						String.format(APP.getString(R.string.idea_from_chapter), mCore.getChapIndexCur() + 1)
						: mCore.getChapterNameCur();
				mIdeaManager.addNote(mBookHighLight);
			}
		}

		mBook.editBookHighlightRemark(mBookHighLight, idea);// 更新idea
		// Goes to the server when the idea is now public, or when a public idea that already had
		// text gets new text. Otherwise it is kept only as a local note.
		if ((!temPrivate && !TextUtils.isEmpty(idea) && !initRemarkEmpty) || (!onlyToMySelf)) {
			if (TextUtils.isEmpty(idea)) {// 如果输入的想法为空，直接删除
				// Clearing the text deletes the note only if it had text before, and lowers the
				// count only if it was public.
				if (!initRemarkEmpty) {
					mIdeaManager.deleteNote(mBookHighLight);
					if (!temPrivate) {
						mIdeaManager.updateNum(mBookHighLight, false);
					}
				}
			} else {
				if (!onlyToMySelf) {// 公开
					// Counts as newly added when public text replaces an empty remark, or when a
					// private idea turns public. uploadAdd receives the negation.
					boolean isAdd = (initRemarkEmpty && !isEmpty) || temPrivate ? true : false;
					mIdeaManager.uploadAdd(mBookHighLight, isAdd ? false : true, null);
				} else {
					// The flag is false only when the text went from empty to filled or back.
					mIdeaManager.uploadAdd(mBookHighLight, isEmpty != initRemarkEmpty ? false : true, null);
					if (!isEmpty) {
						mIdeaManager.updateNum(mBookHighLight, false);
					}
				}
			}
		} else {
			mIdeaManager.addNote(mBookHighLight);
		}

		clearHighlight();
		scheduleRefresh();
		mControl.dissmiss(900000002);
		showCircleGuide(onlyToMySelf);
	}

	private void showCircleGuide(boolean onlyToMySelf) {
		// Only public ideas raise the per-book circle_recent_count and show the circle guide.
		if (!onlyToMySelf) {
			int count = SPHelper.getInstance().getInt(
					"circle_recent_count" + mBook.getBookItem().mBookID, 0);
			SPHelper.getInstance()
					.setInt("circle_recent_count" + mBook.getBookItem().mBookID, ++count);
			if (mControl.hasShowMenu()) {
				if (mGuideManager == null) {
					mGuideManager = new GuidePopupManager();
				}
				mGuideManager.postShow(getActivity(), mContainerLayout, "guide_idea_circel_communication");
			} else {
				// With the menu closed, the guide appears only if it is still due. The menu is
				// opened, and the popup is posted 300 ms later.
				if (GuideStateHelper.needShowGuide("guide_idea_circel_communication", 1001)) {
					showMenu();
					getHandler().postDelayed(new Runnable() {
						@Override public void run() {
							if (mGuideManager == null) {
								mGuideManager = new GuidePopupManager();
							}
							mGuideManager.postShow(getActivity(), mContainerLayout,
									"guide_idea_circel_communication");
						}
					}, 300);//适当增加延时显示
				}
			}
		}
	}

	private void shareNote(String content, String sourceContent, int mNoteType) {
		// Clears the selection before the network check, so it is dropped even when sharing stops
		// early.
		clearHighlight();
		// A net type of -1 is treated as offline. The share is abandoned with a toast.
		if (HttpConstants.NET_TYPE_INVALID == DeviceInfor.getNetTypeImmediately(APP.getAppContext())) {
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
		data.page_key = mBookId;
		data.cli_res_type = "line_share";
		Util.clickEvent(data);

		EventMapData dataTheme = new EventMapData();
		dataTheme.page_type = "reading";
		dataTheme.page_name = getBookName();
		dataTheme.page_key = mBookId;
		dataTheme.cli_res_type = "line_theme";
		dataTheme.cli_res_id = String.valueOf(0);
		dataTheme.cli_res_name = "style-" + 0;
		Util.clickEvent(dataTheme);
		Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, reqNote, new ShareStatus());
	}

	private void addHighlight() {
		// Only creates a highlight when no existing one is selected. Otherwise it just leaves the
		// current selection as it is.
		if (mBookHighLight == null) {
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
		if (mBookHighLight != null) {
			mBook.deleteBookHighlight(mBookHighLight);
			if (mBookHighLight != null) {

				String uniqueId = CloudHelper.getFileUnique(mBook.getBookItem());
				// No cloud delete is queued when the book has no unique id.
				if (!StringChecks.isEmpty(uniqueId)) {
					String hLightUni = CloudHelper.getHighLight_Uni(uniqueId, mBookHighLight.positionS, mBookHighLight.positionE);
					ArrayList<String> hLightUnis = new ArrayList<String>();
					hLightUnis.add(hLightUni);
					CloudSyncManager.getInstance().tryDeleteCloud(2, uniqueId, hLightUnis);
				}

				mBookHighLight = null;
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
		if (mHighLighter != null) {
			mHighLighter.setSelectColor(selectColor);
		}

		// An existing highlight is recolored in the store, the layout core, the page and the
		// linked note. Without one, a new highlight is created on the current selection.
		if (mBookHighLight != null) {
			// 修改划线颜色
			mBook.editBookHighlightColor(mBookHighLight, selectColor);
			mCore.editHighlightItem(mBookHighLight.id, mBookHighLight.getType(), mBookHighLight.getType());
			mCore.onRefreshPage(false);
			mIdeaManager.updateNote(mBookHighLight);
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
				if (mBookHighLight != null) {
					reportError(inx, mBookHighLight.summary);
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
		return mImagePreview != null && mImagePreview.isShow();
	}

	private void applySystemBarMode() {
		// Leaves the bars alone while the menu is showing.
		boolean hasMenu = mControl.hasShowMenu();
		if (!hasMenu) {
			if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
				// 需要隐藏状态栏
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mSystemBarTintManager = SystemBarUtil.getSystemBar(getActivity(), true);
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
			mActivity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
			mActivity.restScreenOn();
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

			if (mAdProxy != null) {
				Bundle params = new Bundle();
				// The ad module may supply a rest time in minutes. It replaces the config value
				// only if it is at least MIN_INTERVAL_CREATE in ms. For example, 30 gives
				// 1,800,000 ms.
				params.putString("transact_command", "get_rest_time");
				Bundle result = mAdProxy.transact(params, null);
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
			if (minutes > 0 && !mTTSController.isTTSVaild()) {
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
		if ((arrLostFonts != null) && (mImagePreview == null) && (videoPlayer == null) && (audioPlayer == null)) {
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
		if (mSearcher != null) {
			final WindowReadSearch win = new WindowReadSearch(getActivity(), mSearcher);
			win.isImmersive = isImmersiveMode();
			win.mIsScreenPortrait = mActivity != null && APP.isScreenPortrait;
			ListenerWindowStatus listener = new ListenerWindowStatus() {
				// The reading timer is paused while search is open.
				@Override
				public void onOpened(int id) {
					// 搜索打开，暂停阅读计时
					mReadDuration.pause();
				}

				@Override
				public void onClosed(int id) {
					// 搜索关闭，恢复阅读计时
					if (id == win.getId()) {
						try {
							if (mSearcher != null) {
								mSearcher.exit();
							}
							win.hideInput();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					SystemBarUtil.closeNavigationBar(getActivity());
					mReadDuration.start();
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
					if (mSearcher != null) {
						mSearcher.exit();
					}

					// The searcher is exited and the window dismissed before jumping, even when
					// the tapped item is null.
					mControl.dissmiss(win.getId());

					SearchItem item = (SearchItem) win.mSearchBaseAdapter.getItem(position);
					if (item != null) {
						mSearcher.setSelectPosition(position);
						mCore.enterSearchHighlight(mSearcher.getSearchKeywords());
						mBook.onGotoPosition(item.mSearchPositionS);
						showSearchQuickWindow();
					}
				}
			});
		}
	}

    private void showSearchQuickWindow() {
        final WindowReadQuick quickRead = new WindowReadQuick(getActivity().getApplicationContext());
        quickRead.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Reacts only to this quick window closing. Other windows closing leave the search
                // highlight in place.
                if (quickRead.getId() == id) {
                    mCore.exitSearchHighlight();
                    scheduleRefresh();
                }
            }
        });
        quickRead.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null view is treated as a request to close the quick window.
                if (v == null) {
                    quickRead.close();
                    return;
                }
                int id = v.getId();
                if (R.id.search_quick == id) {
                    quickRead.close();
                    showSearchWindow();
                } else if (R.id.search_next == id && mSearcher != null) {
                    mSearcher.gotoNextPage();
                } else if (R.id.search_prev == id && mSearcher != null) {
                    mSearcher.gotoPrevPage();
                }
            }
        });
        mControl.show(900000002, quickRead);
        // Posted so the navigation bar is closed after the quick window has been shown.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // These branches are exclusive. In multi-window mode the preview is dismissed only when no
        // video is playing.
        if (!mActivity.isInMultiWindow()) {
            resetVideoSize();
        } else if (mPageSwitcher != null && mPageSwitcher.isPlay()) {
            mPageSwitcher.stopVideo();
        } else if (mImagePreview != null && mImagePreview.isShow()) {
            mImagePreview.dismiss();
        }

        initTouchListeners();

        getHandler().sendEmptyMessageDelayed(910038, 100);

        // Touch listeners are set up right away and again 500 ms later.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);

        if (mPageSwitcher != null) {
            mPageSwitcher.hideVideoControler(0);
        }

        //横竖屏切换的时候需要清除高亮显示
        if (mViewHighLight != null) {
            // Cleared only when a highlight view exists.
            clearHighlight();
        }

        if (mReadWidget != null) {
            mReadWidget.onConfigurationChanged(newConfig);
        }
        closeNavigationBarExt();

        // The chapter list is told about configuration changes only in multi-window mode.
        if(APP.isInMultiWindowMode){
            if (mChapterListController != null){
                mChapterListController.onConfigurationChanged(newConfig);

            }

        }

        // super is called last, after all reader state has been reset.
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);

        // Unlike onConfigurationChanged, video and image preview are handled independently here,
        // so both can be closed in the same call.
        if (mPageSwitcher != null && mPageSwitcher.isPlay()) {
            mPageSwitcher.stopVideo();
        }

        if (mImagePreview != null && mImagePreview.isShow()) {
            mImagePreview.dismiss();
        }

        refreshMultiWindowControl();

        if (mReadWidget != null) {
            mReadWidget.onCustomMultiWindowChanged(isInMultiWindowMode);
        }

        if (mIdeaDialog != null && mIdeaDialog.isShowing()) {
            mIdeaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
        VideoAdManager.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    private void refreshMultiWindowControl() {
        // Does nothing while no window is shown by mControl.
        if(mControl != null && mControl.hasShowWindow()){
            mControl.resetByMultiWindow(isImmersiveMode());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }

    private void openSendGift() {
        Bundle bundle = new Bundle();
        if (mBook != null && mBook.getBookItem() != null && mBook.getBookItem() != null) {
            bundle.putString("id", String.valueOf(mBook.getBookItem().mBookID));
            bundle.putInt("chapterId", mBook.getCurrChapIndex());
            bundle.putInt("fromType", 2);
            bundle.putString("name", mBook.getBookItem().mName);
            GiftEventTracker.clickGiftMenu(String.valueOf(mBook.getBookItem().mBookID), mBook.getBookItem().mName);
        }
        // When the book or its item is null the bundle stays empty, yet the gift page is still
        // opened as long as an activity is attached.
        if (getActivity() != null) {
            UrlRouter.startActivityOrFragmentForResult(true, getActivity(), UrlRouter.makePluginUrl("pluginwebdiff_freebookstore2") + "/SendGiftFragment", bundle, 8457, true);
        }
    }

    /**
     * 举报
     */
    private void reportBook() {
        String bookName = getBookName();
        String bookChapter = getCurChapterName();
        String bookContent = mCore.getPageContent();

        Map<String, String> params = new HashMap<>();
        params.put("bid", getBookId());		// 书籍id
        params.put("bname", bookName);			// 书籍名称
        params.put("btype", "1");
        // Sent as a sorted parameter string in postData, not as URL query parameters.
        params.put("cid", String.valueOf(getCurChapterItemId()));		// 章节id 注意不是CurChapterIndex
        params.put("cname", bookChapter);		// 章节名
        params.put("content", bookContent);		// 举报的内容

        Bundle bundle = new Bundle();
        bundle.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bundle.putString("postData", Util.getSortedParamStr(params));
        bundle.putBoolean("newActivity", true);

        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = getBookName();
        mapData.page_key = getBookId();
        mapData.cli_res_type = "report";
        mapData.cli_res_name = "举报";
        mapData.block_id = "window";
        mapData.block_pos = "查看更多弹窗";
        // The click event is logged before the report page opens, so it is recorded even if
        // opening fails.
        Util.clickEvent(mapData);

        UrlRouter.startActivityOrFragmentForResult(true, getActivity(), URL.URL_BOOK_REPORT, bundle, -1, true);
    }

    /**
     * 读完本书
     */
    private void onReadFinished(boolean isFree) {
        // Any failure while logging the finish event is swallowed, so the jump to more books still
        // happens.
        try {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            map.put("bid", String.valueOf(mBook.getBookItem().mBookID));
            map.put("cid", String.valueOf(core.getPositionChapIndex(mCore.getPosition())));
            BEvent.event("bkov01", map);
        } catch (Exception e) {
        }

        try {
            // 更多书籍URL
            String moreBook = URL.appendURLParam(URL.URL_MORE_BOOK_FREE + mBook.getBookItem().mBookID + "&bn=" + URLEncoder.encode(mBook.getBookItem().mName, "UTF-8"));
            // The navigation URL is cleared on every call and filled only when mSaveOnlineNaviUrl
            // is set. The flag is then reset, so it applies to one finish only.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (mSaveOnlineNaviUrl) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = moreBook;
            }
            mSaveOnlineNaviUrl = false;

            OnlineUrlLauncher.startURL(moreBook, "");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void showVipDialog(final boolean isSuperVip, final int isVipUser, final int isVipBook) {
        // Posted to the UI thread, so this may be called from any thread. It assumes the host
        // activity is an ActivityBase.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ActivityBase activity = (ActivityBase) getActivity();
                AlertDialogController dilog = activity.getAlertDialogController();
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(viewGroup);
                TextView messageView = (TextView) viewGroup.findViewById(R.id.alert_vip_buy);

                dilog.setListenerResult(new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int which, Object msg) {
                        switch (which) {
                            case 11: { // 确认按钮
                                // Bitwise AND of the two ints. With 0/1 flags, vBuy is 1 only when
                                // both are 1 (1 & 1 = 1, 1 & 0 = 0).
                                onPackOrder(isVipUser & isVipBook);

                                if (!isSuperVip) { //vip
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                } else {//svip
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }
                                break;
                            }

                            case 12:
                                // 取消按钮
                                if (isSuperVip) {
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId();
                                    mapData.cli_res_type = "cancel";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }

                                break;
                        }
                    }

                });

                messageView.setText(isSuperVip ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip));
                dilog.showDialog(getActivity(), viewGroup,
                        isSuperVip ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title),
                        getString(R.string.cancel), getString(R.string.vip_buy_yes), true);

                // The exposure event is logged after showDialog, once per call. Clicks are logged
                // separately in the listener above.
                if (!isSuperVip) {
                    //vip
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getBookName();
                    eventMapData.page_key = mPresenter.getBookId();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "vip购买书籍弹窗";
                    Util.showEvent(eventMapData);
                } else {
                    //svip
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "reading";
                    eventMapData.page_name = mPresenter.getBookName();
                    eventMapData.page_key = mPresenter.getBookId();
                    eventMapData.cli_res_type = "expose";
                    eventMapData.block_type = "window";
                    eventMapData.block_name = "svip购买书籍弹窗";
                    Util.showEvent(eventMapData);
                }
            }

        });
    }

    public void onPackOrder(int vBuy) {
        // Same as a normal book order, using client_bkOrder rather than client_downchapter.
        onPackOrder(vBuy, false);
    }

    /**
     * 打包订购
     */
    public void onPackOrder(int vBuy, boolean isDownLoadChap) {
        // A net type of -1 aborts before any state is changed or an activity is started.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);

        String url = null;
        int currentBookId = mCore.getBookProperty().getBookId();
        if (isOnlineBook()) {
            int p_c_id = mBook.getCurrChapIndex() + 1;
            if (mCore.isHtmlFeePageCur()) {
                p_c_id = mBook.getCurrChapIndex() + 1;
            }
            // Walks forward from the current chapter and stops at the first one that
            // needDownloadChap reports, or at the chapter count. p_c_id is one ahead of the
            // zero-based index it checks. Example: current index 4 gives p_c_id 5, which checks
            // index 4. If indexes 4 and 5 are present and 6 is missing, the loop stops with cid=7.
            for (; mBook.getChapterCount() > p_c_id; p_c_id++) {
                boolean isMissHtml = ((SerialEpubBook) mBook).needDownloadChap(p_c_id - 1);
                if (isMissHtml) {
                    break;
                }
            }

            // Set only for online books. The local branch leaves mPackOrdering untouched.
            mPackOrdering = true;
            // isDownLoadChap only changes the pk value in the online URL. Local books always send
            // client_bkOrder.
            String param = isDownLoadChap ? "client_downchapter" : "client_bkOrder";
            url = URL.URL_PACKORDER + "&bid=" + currentBookId + "&cid=" + p_c_id + "&pk=" + param + "&pca=ReadMenu&vBuy=" + vBuy;

        } else {
            int chapId = core.getPositionChapIndex(mCore.getPosition()) + 1;
            String chapDir = PATH.getChapDir();
            File p = new File(chapDir);
            // Local books need the chapter directory to exist. Otherwise a failure toast is shown
            // and nothing is launched.
            if (!p.exists()) {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }
            // Moves past chapters that are not missing, and past missing chapters whose file
            // already exists under the chapter directory. It stops at the first missing chapter
            // with no file, or at the chapter count.
            for (; mBook.getChapterCount() > chapId; ) {
                String bookPath = PATH.getChapPathName(currentBookId, chapId);
                LOG.I("LOG", "bookID:" + currentBookId + " chapID:" + chapId);
                boolean isMissHtml = mCore.isMissingChap(chapId);
                if (isMissHtml) {
                    if (new File(bookPath).exists()) {
                        chapId++;
                    } else {
                        break;
                    }
                } else {
                    chapId++;
                }
            }

            // The server receives chapId + 1, not chapId. Example: position chapter index 2 starts
            // chapId at 3. If chapter 3 is missing and has no file, cid=4 is sent.
            url = URL.URL_PACKORDER + "&bid=" + currentBookId + "&cid=" + (chapId + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + vBuy;
        }
        // The reorder callback is registered before the fee activity starts.
        BookCityWindowManager.getInstance().setIJSReOrderCallbk(mReOrderCallback);
        intent.putExtra("feeUrl", url);
        startActivityForResult(intent, 4096);

        // overridePendingTransition takes effect only after the activity has been started, so it
        // must follow startActivityForResult.
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);

        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "reading");
        map.put("page_key", mBookId);
        map.put("cli_res_type", "buy");
        BEvent.clickEvent(map, true, null);
    }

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
                        if (mHighLighter != null && mBook != null)
                        {
                            mHighLighter.setBookMarks(mBook.getBookMarkList());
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

        if (compare >= 0 || (mTTSController != null && mTTSController.getTTSStatus() == TTSStatus.Play))
        {
            return;
        }

        if (isFinishing())
        {
            return;
        }

        View vv = (View) mContainerLayout.getParent();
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

        mActivity.getAlertDialogController().setListenerResult(new IDefaultFooterListener()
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
        mActivity.getAlertDialogController().showDialog(getActivity(), v1, APP.getString(R.string.syc_read_progress), R.array.alert_btn_d, false, false);
    }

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
            if (mGuideManager == null)
            {
                mGuideManager = new GuidePopupManager();
            }
            mGuideManager.postShow(getActivity(), mContainerLayout, "guideOld19");
        }
    }

    /**
     * 阅读时,退出前判断是否有离线缓存任务在执行
     */
    private boolean confirmExitWithDownloads()
    {
        BookItem bookItem = mBook == null ? null : mBook.getBookItem();
        String fileName = bookItem == null ? String.valueOf(this.hashCode()) : bookItem.mFile;
        String taskKey = SerialEpubHelper.getPackDownloadPurchasedTaskKey(bookItem == null ? "0" : bookItem.mBookID + "");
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
                            exitReader();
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
        mCommonWindow = new CommonWindow(getActivity());
        mCommonWindow.setSize(3);
        mCommonWindow.setAnimationListener(mWindowAnimationListener);
        mCommonWindow.setIClickCloseIconListener(new DismissCallback()
        {
            @Override
            public void doDimiss()
            {
                BookCityWindowManager.getInstance().dismissWindow(4, mCommonWindow);
            }
        });
        mWindowWebView = mCommonWindow.getWebView();
        mWindowWebView.setmIWbViewProgListener(mProgressChangeListener);
        mWindowWebView.loadUrl(url);
        BookCityWindowManager.getInstance().setIJSBkrdMazineCallBack(mMagazineCallback);
        FrameLayout.LayoutParams layoutParameter = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The window is added hidden, and BookCityWindowManager is what makes it visible.
        mCommonWindow.setVisibility(View.GONE);
        getActivity().addContentView(mCommonWindow, layoutParameter);
        BookCityWindowManager.getInstance().showWindow(4, mCommonWindow);
    }

    private void removeWebWindow()
    {
        if (mCommonWindow != null && mCommonWindow.getParent() != null)
        {
            ViewGroup oldParent = (ViewGroup) mCommonWindow.getParent();
            oldParent.removeView(mCommonWindow);
        }
        // Clearing the JS callback stops magazine callbacks from reaching a window that has been
        // removed.
        mCommonWindow = null;
        mWindowWebView = null;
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
            IdeaCount = mIdeaManager.getPercentIdeaNum(chapStart + 1, percentStart, percentEnd);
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
        mReadDuration.event(false);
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
                mActivity.showSystemStatusBar();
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

    private boolean isSerialEpub() {
        return mBook instanceof SerialEpubBook;
    }

    private boolean isFinishing() {
        return getActivity() == null || getActivity().isFinishing();
    }

    /** For a book that is open already, what the core's open message runs. */
    private void initAfterBookOpened() {
        handleBookOpened(getCurrChapterIndex());
    }

    private void refreshAfterBookOpened() {
        scheduleRefresh();
    }

    /** Hands the book's catalog to the core again: a serial epub's, or an ebk3's. */
    private void updateCatalog() {
        if (isOnlineBook()) {
            loadCatalog();
        } else {
            fillCatalog();
        }
    }

    private boolean isCatalogSupported() {
        return isSerialEpub() || mBook instanceof Ebk3Book;
    }

    /** Text the core hands over: copied to the clipboard, or shared as a note. */
    private void handleTextAction(String text, boolean share, boolean copy) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (copy) {
            ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(text);
            APP.showToast(getResources().getString(R.string.content_copy));
        }
        if (share) {
            shareNote(text, "", -1);
        }
    }

    /** At the book's first page a tip; past its last page the end of reading. */
    private void onBookBoundary(boolean isEnd) {
        if (isEnd) {
            onReachChapterEnd(false);
        } else {
            showFirstPageTip();
        }
    }

    /** At a chapter's edge the chapter beyond it is fetched ahead. */
    private void onChapterBoundary(boolean isNext) {
        onJNIEventDownChapByCache(mBook.getCurrChapIndex() + (isNext ? 1 : -1));
    }

    private void switchChapter(int direction) {
        if (direction < 0) {
            mBook.onPrevChap();
        } else {
            mBook.onNextChap();
        }
    }

    private void onChapterTurnEnd() {
        onJNIEventDownChapByCache(mBook.getCurrChapIndex());
    }

    private void onPageTurnBegin() {
        dismissPagePopups();
    }

    private void onPageTurnEnd() {
        if (mReadMenuBar != null) {
            mReadMenuBar.refreshChapUI();
        }
    }

    private void onLayoutFinished() {
        scheduleRefresh();
    }

    private void onNeedChapterFee(int chapIndex) {
        downloadOrOpenChapter(getBookIdValue(), chapIndex);
    }

    /** A local book's chapter is bought through the book's own link. */
    private void onNeedBuyChapter(int chapIndex) {
        linkHandler.gotoLink(getActivity(), mBook, "iReaderEpub://book?bookid=" + getBookIdValue());
    }

    private void onPageCountChanged(int pageCount) {
        if (mReadMenuBar != null) {
            mReadMenuBar.refreshChapUI();
        }
    }

    private void onReadPositionReady() {
        saveBookReadPercent();
    }

    /** The popups over the page (ideas, notes, the highlight menu) go when the page changes. */
    private void dismissPagePopups() {
        mControl.dissmiss(900000002);
        mControl.dissmiss(900000003);
    }

    private void onPageChanged(boolean reachEnd) {
        handleReachEnd(reachEnd);
    }

    private void onTtsFinished() {
        mTTSController.stop(BID.TTSStopBy.reachEnd, true);
    }

    /** Turns buying the next chapters automatically on or off for this book. */
    private void showAutoBuySetting() {
        int bookId = getBookIdValue();
        boolean autoOrder = !FeeManager.isAutoOrder(bookId);
        FeeManager.getInstance().setAutoOrderBookID(bookId, autoOrder);
        FeeManager.getInstance().updateCurrAutoOrderBook();
        mBook.getBookItem().mAutoOrder = autoOrder ? 1 : 0;
        APP.showToast(autoOrder ? R.string.win_auto_buy_on : R.string.win_auto_buy_off);
    }

    /** The contents window, on its bookmarks and notes tab. */
    private void showCloudMarks() {
        WindowUIChapList.gTabIndex = 0;
        showContentsWindow(false);
    }

    /**
     * plugin_dict2 is preferred. plugin_dict is created and checked only when dict2 is not
     * installed, so dictPlugin2 stays null otherwise.
     */
    private void initDictPlugins()
    {
        mDictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2PluginInstalled())
        {
            mDictPlugin.initDict();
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
        return mDictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && mDictPlugin.isInstall(0.0, false);
    }

    @Override
    public JNIHtmlItem onLoadFeeHtml(int chapIndex)
    {
        JNIHtmlItem item = null;
        if (isFeePageSwitch || mBook.getCurrChapIndex() == chapIndex)
        {
            if (isOnlineBook() && !mBook.isFineBook())
            {
                SerialEpubBook book = (SerialEpubBook) mBook;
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

    public boolean isFineBook() {
        return mBook != null && mBook.isFineBook();
    }

    /**
     * The navigation bar is closed only when none of the four listed windows is showing.
     */
    public void closeNavigationBarExt() {
        if (! (mControl.isShowing(900000001)
            || mControl.isShowing(900000000)
            || mControl.isShowing(800000000)
            || mControl.isShowing(900000004))) {
            SystemBarUtil.closeNavigationBar(getActivity());
        }
    }

    @Override
    public JNIHtmlItem onLoadPagePatchHtml(int chapterIndex, int pageIndex, boolean isChapterLastPage, boolean isNextFlip) {
        int mode = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        // True when the page-turn mode matches none of the three configured effect values. Parsing
        // the string resources throws if a value is not numeric.
        boolean isPageTurnType = !(mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_page_value))
            || mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_full_value))
            || mode == Integer.parseInt(APP.getString(R.string.pageturn_effect_null_value)));

        JNIHtmlItem ad = null;
        // Inserted pages are only offered when every layout condition holds and the mode is one of
        // those three effects. Otherwise null is returned and no patch page is added.
        if (ConfigMgr.getInstance().getReadConfig().mScreenDirection
            == 0 && !mCore.mIsAutoScrolling
            && !ConfigMgr.getInstance().getReadConfig().mIsVLayout && !APP.isInMultiWindowMode
            && !isPageTurnType) {
            if (mPresenter != null) {
                LOG.D("ad_html_insert",
                    "章节: chapterIndex " + chapterIndex + " 页码: pageIndex " + pageIndex
                        + " 章节的最后一页 ? isChapterLastPage " + isChapterLastPage + " 翻到上一页 ? " + isNextFlip
                        + " 插页? " + isAdInsertLoaded);
                // The insert ad request is skipped while isAdInsertLoaded is set.
                if (!isAdInsertLoaded) {
                    mPresenter.loadAdInsert(mInsertAdView, chapterIndex, pageIndex, isChapterLastPage, isNextFlip);
                }
                // Free-insert status overrides the presenter's placement rule.
                if (mPresenter.isShowAdInsert(mAdProxy, chapterIndex, pageIndex, isChapterLastPage, isNextFlip)
                    && !isFreeInsertAd()) {

                    ad = mPresenter.getAdInsertHtml(mInsertAdView);
                }
            }
        }

        return ad;
    }

    /**
     * 获取章节尾部的AD数据
     */
    @Override
    public List<JNIChapterPatchItem> loadChapterFooter(int chapter) {
        List<JNIChapterPatchItem> list = null;
        // The list comes from the current ad view before loadAdChapterEnd runs, so a freshly
        // loaded ad is only used on a later call. Returns null when no chapter-end ad applies.
        if (mPresenter.isShowAdChapterEnd(mAdProxy, chapter)) {
            list = mPresenter.getAdChapterEndHtml(mBottomAdView);
            if (mBottomAdView != null) {
                mPresenter.loadAdChapterEnd(mBottomAdView);
            }
        }
        return list;
    }

    /**
     * Fine books are skipped. The reload is posted to the handler, so it runs later. -1 means the
     * current chapter index and -2 passes null. Any other value is taken as 1-based: 5 reloads
     * index 4.
     */
    public void refreshFeeHtml(final int chapter) {
        if (!mBook.isFineBook()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    int[] chaps;
                    if (chapter == -1) {
                        chaps = new int[] { mBook.getCurrChapIndex() };
                    } else if (chapter == -2) {
                        chaps = null;
                    } else {
                        chaps = new int[] { chapter - 1 };
                    }
                    // The page is redrawn only when the core reports that a fee page was reloaded.
                    if (mCore.reloadFeeHtml(chaps)) {
                        mCore.onRefreshPage(true);
                    }
                }
            });
        }
    }

    /**
     * Returns true so the back press is consumed after finish().
     */
    @Override
    public boolean onBackPress() {
        finish();
        return true;
    }

    /**
     * 生成重命名前后两个文件状态的记录信息
     *
     * @param fileZeroPath 第一个文件的路径
     * @param fileOnePath  第二个文件的路径
     * @param isPreRename  是否是重命名前记录
     */
    private String buildRenameLog(String fileZeroPath, String fileOnePath, boolean isPreRename) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append((isPreRename) ? "Rename Before, " : "Rename After, ");

        File fileZero = new File(fileZeroPath);
        stringBuilder.append("fileZero=");
        if (isPreRename) {
            stringBuilder.append(fileZeroPath);
        }

        stringBuilder.append(", isHidden=");
        stringBuilder.append(fileZero.isHidden());
        stringBuilder.append(", exists=");
        stringBuilder.append(fileZero.exists());
        stringBuilder.append(", canRead=");
        stringBuilder.append(fileZero.canRead());
        stringBuilder.append(", canWrite=");
        stringBuilder.append(fileZero.canWrite());

        File fileOne = new File(fileOnePath);
        stringBuilder.append(" ； fileNew=");
        if (isPreRename) {
            stringBuilder.append(fileOnePath);
        }

        stringBuilder.append(", isHidden=");
        stringBuilder.append(fileOne.isHidden());
        stringBuilder.append(", exists=");
        stringBuilder.append(fileOne.exists());
        stringBuilder.append(", canRead=");
        stringBuilder.append(fileOne.canRead());
        stringBuilder.append(", canWrite=");
        stringBuilder.append(fileOne.canWrite());

        return stringBuilder.toString();
    }

    /**
     * The ids and the needErrorInfo flag are ignored. The core is always told the download
     * succeeded.
     */
    private void notifyChapterDownloaded(int bookId, int chapterId, boolean needErrorInfo) {
        mCore.notifyDownLoadChapFinish(true);
    }

    /**
     * There are two paths. An online book with auto-order on is charged silently through chapFee
     * with an observer. Every other case shows a dialog whose buttons are handled by the listener
     * set below.
     */
    private void handleDrmError(final DrmResultInfo resultInfo) {
        APP.hideProgressDialog();
        if (isOnlineBook() && FeeManager.isAutoOrder(resultInfo.bookId)) {
            TaskObserver taskObserver = new TaskObserver() {

                @Override
                public void update(TaskObservable observable, boolean success, Object obj) {
                    APP.hideProgressDialog();
                    if (success) {
                        if (!mIsBookOpened) {
                            exitReader();
                        } else if (mBook != null && mBook.getBookItem() != null) {
                            loadDrmChapter(mBook.getBookItem().mBookID, resultInfo.chapterId, true);
                        } else {
                            drmErrorTag = "MSG_BOOKOPEN_DRM_ERROR_NEED_BUY.isAutoOrder";
                            notifyChapterDownloaded(resultInfo.bookId, resultInfo.chapterId, false);
                            refreshFeeHtml(resultInfo.chapterId);
                        }
                    } else {
                        mCore.onStopAutoScroll();
                        mCore.notifyDownLoadChapFinish(false);
                    }
                }
            };
            OpenBookSilentUploader.getInstance().addErrorRecord(
                "chapFee,handleDrmErrorNeedBuy,isAutoOrder,bookId=" + resultInfo.bookId + ",chapter="
                    + resultInfo.chapterId);
            ReadOrderDispatcher.getInstance().chapFee(resultInfo.bookId, resultInfo.chapterId, taskObserver, false);
        } else {
            String msgStr;
            if (StringChecks.isEmptyNull(resultInfo.msg)) {
                msgStr = getString(R.string.tip_openbook_fail_drm_usr_invalid);
            } else {
                msgStr = resultInfo.msg;
            }

            // The listener is installed before showDialog, so button events reach it. It reads
            // mIsKnowOnlyDialog, which is set further down before the dialog is shown.
            ActivityBase activity = (ActivityBase) getActivity();
            activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int event, Object obj) {
                    // Event 13 branches on mStatus. Statuses other than 1 and 3 take this read
                    // path. Status 1 or 3 falls to the VIP branch below.
                    if (event == 13 && 1 != resultInfo.mStatus
                        && 3 != resultInfo.mStatus) {
                        Map<String, String> etrack = new ArrayMap<>();
                        etrack.put("page_type", "reading");
                        etrack.put("page_key", getBookId());
                        etrack.put("page_name", getBookName());
                        etrack.put("cli_res_type", "read");
                        etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                        etrack.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(etrack, true, null);
                        if (isOnlineBook()) {
                            // A position built from zeros is stored as the open position before
                            // exiting. If createPosition returns null, the stored position is left
                            // as it was.
                            String mPosition = core.createPosition(0, 0, false);
                            if (mPosition != null) {
                                mBook.setOpenBookPosition(mPosition);
                            }
                            exitReader();
                        } else {
                            // Only local books of default type 5 are reopened. Other local types
                            // just log the click.
                            if (mBook.getDefaultBookType() == 5) {
                                BookBrowserFragment.this.mActivity.reOpenBook(mBook.getBookItem().mBookID, mPath);
                            }
                        }
                    } else if (event == 13) {
                        Map<String, String> etrack = new ArrayMap<>();
                        etrack.put("page_type", "reading");
                        etrack.put("page_key", getBookId());
                        etrack.put("page_name", getBookName());
                        etrack.put("cli_res_type", "buy_vip");
                        etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                        etrack.put("cli_res_name", "drm弹窗");
                        BEvent.clickEvent(etrack, true, null);
                        // mDrmChapterId is only recorded for online books. resumeDrm reads it once
                        // the user returns from the VIP page.
                        isVipPending = true;
                        if (isOnlineBook()) {
                            mDrmChapterId = resultInfo.chapterId;
                        }
                        String url = URL.appendURLParamNoSign(MineUrls.URL_VIP);
                        url = Util.pinUrlParam(url, "pk=CLI_my_vip&pca=reading");
                        OnlineUrlLauncher.startOnlineURL(getActivity(), url, false, false);
                    } else {
                        // In a single-button dialog, event 11 is the "know" button, so it is only
                        // logged and never starts a purchase.
                        boolean isBuyEvent = (event == 11);
                        if (isBuyEvent && !mIsKnowOnlyDialog) {
                            Map<String, String> etrack = new ArrayMap<>();
                            etrack.put("page_type", "reading");
                            etrack.put("page_key", getBookId());
                            etrack.put("page_name", getBookName());
                            etrack.put("cli_res_type", "buy");
                            etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                            etrack.put("cli_res_name", "drm弹窗");
                            BEvent.clickEvent(etrack, true, null);
                            // With no network, the error code is reported. The reader closes only
                            // for a local book or a book that has not opened yet, so an opened
                            // online book stays on screen.
                            if (Device.getNetType() == -1) {
                                failWithCode(10);
                                if (!isOnlineBook() || !mIsBookOpened) {
                                    finish();
                                }
                            } else {
                                // For online books the purchase goes through chapFee with a null
                                // observer, so this method does not see the result. mDrmChapterId
                                // keeps the chapter for resumeDrm.
                                isBuyInProgress = true;
                                if (isOnlineBook()) {
                                    mDrmChapterId = resultInfo.chapterId;
                                    APP.showProgressDialog(APP.getString(R.string.loading_order),
                                        new ReadOrderDispatcher.FrontTaskCancelListener() {

                                            @Override
                                            public void onCancel(Object object) {

                                                super.onCancel(object);
                                                // Cancelling the order dialog closes the reader only
                                                // if the book never opened.
                                                if (!mIsBookOpened) {
                                                    finish();
                                                }
                                            }
                                        }, null);
                                    OpenBookSilentUploader.getInstance().addErrorRecord(
                                        "chapFee,handleDrmErrorNeedBuy,showDialog,bookId=" + resultInfo.bookId
                                            + ",chapter=" + resultInfo.chapterId);
                                    ReadOrderDispatcher.getInstance()
                                        .chapFee(resultInfo.bookId, resultInfo.chapterId, null, false);
                                } else {
                                    // A local book is sent to its own book link rather than
                                    // charged per chapter.
                                    isAdLoaded = true;
                                    if (mBook != null && mBook.getBookItem() != null) {
                                        String url = "iReaderEpub://book?bookid=" + mBook.getBookItem().mBookID;
                                        linkHandler.gotoLink(getActivity(), mBook, url);
                                    }
                                }
                            }
                        } else {
                            if (isBuyEvent && mIsKnowOnlyDialog) {
                                Map<String, String> etrack = new ArrayMap<>();
                                etrack.put("page_type", "reading");
                                etrack.put("page_key", getBookId());
                                etrack.put("page_name", getBookName());
                                etrack.put("cli_res_type", "know");
                                etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                etrack.put("cli_res_name", "drm弹窗");
                                BEvent.clickEvent(etrack, true, null);
                            } else {
                                Map<String, String> etrack = new ArrayMap<>();
                                etrack.put("page_type", "reading");
                                etrack.put("page_key", getBookId());
                                etrack.put("page_name", getBookName());
                                etrack.put("cli_res_type", "cancel");
                                etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
                                etrack.put("cli_res_name", "drm弹窗");
                                BEvent.clickEvent(etrack, true, null);
                            }

                            // For cancel or "know", the reader closes when the book is local or
                            // has not opened yet. Either way TTS is stopped as a fee stop and a
                            // visible menu bar refreshes its chapter state.
                            if (!isOnlineBook() || !mIsBookOpened) {
                                finish();
                            }
                            if (mTTSController != null) {
                                mTTSController.stop(BID.TTSStopBy.fee, true);
                            }
                            if (mReadMenuBar != null && mReadMenuBar.isShown()) {
                                mReadMenuBar.refreshChapUI();
                            }
                        }

                    }
                }
            });

            String leftText = getString(R.string.btn_cancel);
            String midText = "";
            String rightText = getString(R.string.drm_error_dialog_positive);
            // This flag is reset on every call so a previous status 3 dialog does not leave the
            // "know" handling active.
            mIsKnowOnlyDialog = false;
            if (1 == resultInfo.mStatus) {
                midText = getString(R.string.drm_error_dialog_neutral);
            } else if (3 == resultInfo.mStatus) {
                leftText = "";
                midText = "";
                rightText = getString(R.string.drm_error_dialog_single_btn);
                mIsKnowOnlyDialog = true;
            } else if (!mIsBookOpened && !mBook.getBookItem().isMagazine()) {
                midText = getString(R.string.drm_error_dialog_free_read);
            }

            Map<String, String> etrack = new ArrayMap<>();
            etrack.put("page_type", "reading");
            etrack.put("page_key", getBookId());
            etrack.put("page_name", getBookName());
            etrack.put("cli_res_type", "expose");
            etrack.put("cli_res_id", String.valueOf(resultInfo.msgType));
            etrack.put("cli_res_name", "drm弹窗");
            BEvent.showEvent(etrack, true, null);

            activity.getAlertDialogController().showDialog(activity, msgStr, getString(R.string.ask_tital), leftText,
                midText, rightText, true, false);
        }
    }

    /**
     * Online books either finish opening at mDrmChapterId or reload that chapter. mDrmChapterId is
     * -1 if no buy or VIP step stored one. Local books post handler message 410 instead.
     */
    private void resumeDrm() {
        if (isOnlineBook()) {
            if (!mIsBookOpened) {
                handleBookOpened(mDrmChapterId);
            } else {
                OpenBookSilentUploader.getInstance().clearErrorRecord();
                OpenBookSilentUploader.getInstance()
                    .addErrorRecord("chapFee,resumeDrm,bookId=" + getBookIdValue() + ",chapter=" + mDrmChapterId);
                loadDrmChapter(getBookIdValue(), mDrmChapterId, true);
            }
        } else {
            getHandler().sendEmptyMessage(410);
        }
    }

    private void addIdeaToBundle(Bundle idearBundle) {
        if (mBook != null && mBook.getBookItem() != null) {
            IdeaDialog.addToBundle(idearBundle, String.valueOf(mBook.getBookItem().mBookID), mBook.getBookItem().mName);
        }
    }

    public void alertDeleteBook() {
        // The flag is set before the dialog is shown, so repeated calls while it is up return
        // early.
        if (isDeleteDialogShowing == true) {
            return;
        }
        // The dialog appears only when this per-book preference was set to true. Removing the key
        // makes later calls read false.
        final boolean isCanShow = BookSpHelper.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIdValue(), false);
        // It applies only to serialized EPUB books that are not fine books, and only inside an
        // ActivityBase.
        if (!isCanShow || (getActivity() == null) || !(getActivity() instanceof ActivityBase) || !(mBook instanceof SerialEpubBook) || (mBook.isFineBook())) {
            return;
        }
        isDeleteDialogShowing = true;
        ActivityBase activity = (ActivityBase) getActivity();
        AlertDialogController controller = activity.getAlertDialogController();
        final ViewGroup view = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
        Util.applyAlertDialogCenterMargin(view);

        TextView tv = (TextView) view.findViewById(R.id.delete_content_show);
        tv.setText(R.string.read_chap_error_delete_content);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.delete_source_checkbox);
        // The click has already toggled the box, so "unshow" is reported when it becomes checked.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
            }
        });
        View checkBoxContainer = view.findViewById(R.id.checkbox_container);
        checkBoxContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The container toggles the box itself, so "unshow" is reported before the toggle,
                // when the box is about to become checked.
                if (!checkBox.isChecked()) {
                    reportClickEvent("unshow");
                }
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        IDefaultFooterListener listener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object c) {
                // Event 1 is ignored. Event 11 is the confirm button, and every other event counts
                // as cancel.
                if (event == 1) {
                    return;
                }
                if (event == 11) {
                    // On confirm the reader closes first, then the downloaded ".zycp" chapter
                    // files in the book directory are deleted.
                    finish();
                    final File file = new File(PATH.getSerialEpubBookDir(getBookIdValue()));
                    if (file.isDirectory()) {
                        File[] listFiles = file.listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String filename) {
                                return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                            }
                        });
                        for (File f : listFiles) {
                            f.delete();
                            if (file.isFile() && file.exists()) {
                                file.delete();
                            }
                        }

                    }
                    BookSpHelper.getInstance().removeKey("chapter_content_delete_dialog" + getBookIdValue());
                    reportClickEvent("confirm");
                } else {
                    boolean isChecked = checkBox.isChecked();
                    // Cancel keeps the content. The prompt is suppressed for this book only when
                    // the box is checked.
                    if (isChecked) {
                        // 选中的话，保持不在弹删除提示
                        BookSpHelper.getInstance().removeKey("chapter_content_delete_dialog" + getBookIdValue());
                    }
                    reportClickEvent("cancel");
                }
            }
        };
        controller.setListenerResult(listener);
        controller.showDialogSingle(getActivity(), view, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);
    }

    /**
     * No event is sent when the book or its item is missing.
     */
    private void reportClickEvent(String res_type) {
        if ((mBook == null) || (mBook.getBookItem() == null)) {
            return;
        }
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", "reading");
        map.put("page_name", mBook.getBookItem().mName);
        map.put("page_key", String.valueOf(mBook.getBookItem().mBookID));
        map.put("cli_res_type", res_type);
        BEvent.clickEvent(map, true, null);
    }

    /**
     * The caller's array is kept by reference, so later changes to it are seen here.
     */
    public void setDiffScreenPaddingArray(int[] diffPadding) {
        mPadding = diffPadding;
    }

    public void saveBookReadPercent() {
        if (mBook != null) {
            // The book is saved with both arguments at 0.
            mBook.save(0.0F, 0.0F);
        }
    }

    public ArrayList<View> getTopView() {
        ArrayList<View> topView = new ArrayList<>();
        if (mReadMenuBar != null) {
            View topBarView = mReadMenuBar.getTopView();
            if (topBarView != null) {
                topView.add(topBarView);
            }
        }
        return topView;
    }

    public ArrayList<View> getBottomViews() {
        ArrayList<View> bottomView = new ArrayList<>();
        if (mReadMenuBar != null) {
            View bottomBarView = mReadMenuBar.getBottomView();
            if (bottomBarView != null) {
                bottomView.add(bottomBarView);
            }

        }

        if (mBaseWindow != null) {
            View windowBarView = mBaseWindow.getBottomView();
            if (windowBarView != null) {
                bottomView.add(windowBarView);
            }
        }
        if (mAutoScrollWindow != null) {
            View autoScrollBarView = mAutoScrollWindow.getBottomView();
            if (autoScrollBarView != null) {
                bottomView.add(autoScrollBarView);
            }
        }

        if (extraWindowB != null) {
            View windowBarView = extraWindowB.getBottomView();
            if (windowBarView != null) {
                bottomView.add(windowBarView);
            }
        }
        if (mBackgroundThemeWindow != null) {
            View backgroundThemeBarView = mBackgroundThemeWindow.getBottomView();
            if (backgroundThemeBarView != null) {
                bottomView.add(backgroundThemeBarView);
            }

        }
        if (mCurrentWindow != null) {
            View currentWindowBarView = mCurrentWindow.getBottomView();
            if (currentWindowBarView != null) {
                bottomView.add(currentWindowBarView);
            }
        }
        if (brightnessWindow != null) {
            View brightnessWindowBarView = brightnessWindow.getBottomView();
            if (brightnessWindowBarView != null) {
                bottomView.add(brightnessWindowBarView);
            }
        }
        // Callers get null, not an empty list, when no bar view is present. getTopView, by
        // contrast, returns an empty list.
        if (bottomView.size() <= 0) {
            bottomView = null;
        }

        return bottomView;
    }

    public void onGlobalLayoutChanged(View root) {
        if ((root == null) || (root.findViewById(android.R.id.content) == null)) {
            return;
        }
        if ((bottomWindow == null) || (bottomWindow.getBottomView() == null)) {
            return;
        }
        if (!mBottomAdjustEnabled) {
            return;
        }
        // autoScrollState holds the gap between the window bottom and its bottom view, captured on
        // the first layout. A value of 0 means not yet captured, so a real gap of 0 is re-measured
        // each time.
        if (autoScrollState == 0) {
            autoScrollState = bottomWindow.getBottom() - bottomWindow.getBottomView().getBottom();
        }
        int curBottom = bottomWindow.getBottomView().getBottom();
        // The bottom view is moved so the original gap is kept. With a 1920 window bottom and an
        // 1800 view bottom, the gap is 120. If the window bottom later becomes 1800, the target is
        // 1680 and the view is offset by -120.
        int toBottom = bottomWindow.getBottom() - autoScrollState;
        bottomWindow.getBottomView().offsetTopAndBottom(toBottom - curBottom);
    }

    @Override
    public byte[] loadToken(int bookId, int chapterindex) {
        // This may be called from a non-UI thread. The token is returned at once, while
        // drmErrorTag is written later on the UI thread, so it can lag behind the returned token.
        final StringBuilder tempSb = new StringBuilder();
        byte[] ret = DrmTokenTask.getDrmToken(bookId, chapterindex, tempSb);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drmErrorTag = tempSb.toString();
            }
        });

        return ret;
    }

    public ChapPackDownloadTask.ProgressListener getChapPackDownloadListener() {
        return mChapterListController != null ? mChapterListController.getChapPackDownloadListener() : null;
    }

    public TaskObserver getChapPackDownloadObserver() {
        return mChapterListController != null ? mChapterListController.getChapPackDownloadObserver() : null;
    }

    /**
     * A book counts as unavailable when it or its item is missing, when it is a fine book, when
     * mBookOverStatus is 1, or when its id is 0.
     */
    private boolean isBookUnavailable() {
        return mBook == null || mBook.getBookItem() == null ||
                mBook.isFineBook() || mBook.getBookItem().mBookOverStatus == 1
                || mBook.getBookItem().mBookID == 0;
    }

    // 处理章节包计费信息：已全部下载则直接订购，否则发起章节包下载
    private void handleChapPackFee(Message msg) {
        // The dialog id 900000008 is only dismissed before ordering, so the pack order runs with
        // that dialog closed.
        if (isOnlineBook() == false) {
            return;
        }
        if (msg.obj != null && msg.obj instanceof ChapPackFeeInfo) {

            ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) msg.obj;
            // A start index above the end index means the server returned no chapters to sell. The
            // user sees a failure toast, and the order still goes ahead when the start lies within
            // the catalog.
            if (chapPackInfo.startIndex > chapPackInfo.endIndex) {
                APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));

                int maxIndex = mCore.getCatalogCount();
                if (maxIndex > 0 && chapPackInfo.startIndex <= maxIndex) {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    onPackOrder(0, true);
                }

            } else {
                boolean isNeedOrder = true;

                //已经下载的不在购买
                if (!StringChecks.isEmptyNull(chapPackInfo.assetInfo)) {
                    try {
                        String[] arrayAsset = chapPackInfo.assetInfo.split(",");
                        boolean isExistAll = true;
                        for (String zipText : arrayAsset) {
                            String[] split = zipText.split("-");
                            // Entries that do not split into exactly two parts are skipped. Ranges
                            // that end before startIndex are also skipped.
                            if (split.length == 2) {
                                int chapterEndIndex = Integer.parseInt(split[1].trim());
                                if (chapterEndIndex >= chapPackInfo.startIndex) {
                                    int chapterStartIndex = Integer.parseInt(split[0].trim());
                                    if (chapterStartIndex <= chapterEndIndex) {
                                        // The check starts at whichever is later, the range start
                                        // or startIndex. For "1-5,6-10" with startIndex 4, the
                                        // first range checks chapters 4 and 5, then 6 to 10 are
                                        // checked.
                                        int index = chapterStartIndex > chapPackInfo.startIndex ? chapterStartIndex :
                                                chapPackInfo.startIndex;
                                        // isExistAll标识index 到 chapterEndIndex中是否有章节不存在
                                        for (int i = index; i <= chapterEndIndex; i++) {
                                            // needDownloadChap takes a 0-based index, so 1-based
                                            // chapter i maps to i - 1.
                                            if (((SerialEpubBook) mBook).needDownloadChap(i - 1)) {
                                                isExistAll = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (!isExistAll) {
                                        break;
                                    }
                                }
                            }
                        }
                        // This is only reached when parsing succeeds. A NumberFormatException from
                        // a bad range leaves isNeedOrder true, so a bad assetInfo leads to a
                        // download rather than a direct order.
                        isNeedOrder = !isExistAll;
                    } catch (Exception e) {
                    }
                }
                // Every listed chapter from startIndex on is already on disk, so the pack is
                // ordered without downloading again.
                if (!isNeedOrder) {
                    if (mControl != null && mControl.isShowing(900000008)) {
                        mControl.dissmiss(900000008);
                    }
                    onPackOrder(0, true);
                } else {
                    String strUrl = "";
                    ReadOrderDispatcher.getInstance().dispatchChapPackDownload(1, strUrl, chapPackInfo, getChapPackDownloadObserver(), getChapPackDownloadListener());
                }
            }
        }
    }

    private void requestChapPackDownload() {
        if (!isOnlineBook()) {
            return;
        }
        // This runs only while a batch order is pending for an online book.
        if (!batchOrderPending) {
            return;
        }
        if (mBook == null) {
            return;
        }
        // A pack download already registered for purchased chapters or for the reader blocks a
        // second one, so the same book never has two pack downloads queued.
        String taskKey = SerialEpubHelper.getPackDownloadPurchasedTaskKey(getBookId());
        BaseTask purchasedTask = TaskManager.getInstance().getTask(taskKey);
        if (purchasedTask != null) {
            return;
        }

        String key = SerialEpubHelper.getPackDownloadReaderTaskKey(getBookId());
        BaseTask readerTask = TaskManager.getInstance().getTask(key);
        if (readerTask != null) {
            return;
        }

        int chapIdx = mBook.getCurrChapIndex();
        // This finds the first chapter from the current one that still needs downloading. If none
        // does, chapIdx ends at getChapterCount().
        for (; chapIdx < mBook.getChapterCount(); chapIdx++) {
            if (((SerialEpubBook) mBook).needDownloadChap(chapIdx)) {
                break;
            }
        }

        int bookId = getBookIdValue();
        String bookName = getBookName();
        // Chapter indexes are 0-based here but 1-based in ChapPackFeeInfo. With index 7 missing,
        // the request starts at chapter 8.
        int requestStartChapId = chapIdx + 1;
        ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
        chapPackInfo.bookId = bookId;
        chapPackInfo.bookName = bookName;
        chapPackInfo.startIndex = requestStartChapId;
        String strUrl = URL.URL_EBK3_KEY_DOWNLOAD + getBookId();
        strUrl = URL.appendURLParam(strUrl);
        ReadOrderDispatcher.getInstance().dispatchChapPackDownload(1, strUrl, chapPackInfo, getChapPackDownloadObserver(), getChapPackDownloadListener());
    }

    private void insertChapPageAdv() {
        LOG.D("chapad2", "insertChapPageAdv mIsChapPageAdvInserted: " + isChapPageAdvInserted);
        // The ad loader is created at most once per fragment, because the flag is set before
        // loading and never cleared here.
        if (isChapPageAdvInserted || (mBook == null) || (mBook.getBookItem() == null)) {
            LOG.D("chapad2", "insertChapPageAdv not valid, so return");
            return;
        }
        isChapPageAdvInserted = true;
        ChapterAdvLoader chapPageAdvManger = new ChapterAdvLoader(mCore, mBook.getBookItem().mBookID);
        chapPageAdvManger.loadChapterAdv();
    }

    private void reportChapAdShow(String adId) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + mBook + " adId: " + adId);
        if ((mBook == null) || (mBook.getBookItem() == null)) {
            return;
        }
        String bookId = "" + mBook.getBookItem().mBookID;
        String bookName = mBook.getBookItem().mName;
        Map<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page_type", "reading");
        eventMap.put("page_name", bookName);
        eventMap.put("page_key", bookId);
        eventMap.put("cli_res_type", "show");
        eventMap.put("block_type", "ad");
        eventMap.put("block_id", adId);
        BEvent.showEvent(eventMap, true, null);
        LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adId);
    }

    @Override
    public void activeAdImageRect(final RectF rf) {
        // A null rect is ignored. The rect is stored at once, while the container is laid out
        // later on the UI thread, with float edges truncated to int.
        if (rf != null) {
            mAdRect = rf;
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdLayout.layout((int) rf.left, (int) rf.top, (int) rf.right, (int) rf.bottom);

                }
            });
        }
    }

    public RectF getAdRF() {
        return mAdRect;
    }
}

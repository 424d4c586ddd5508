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
import com.torbedor.iReader.idea.IdeaDataLoader;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.local.ui.ActivityLocalImage;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.DictPluginLoader;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Core.Class.OpenBookInfo;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TTSPlayer;
import com.torbedor.iReader.task.ReadTask;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.MagazineJsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.ReOrderJsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.WebProgressListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowAnimationListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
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

import engine.EngineHelper;
import ideadb.LocalIdeaDao;
import relation.RelationLoader;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements
		JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader,
		GlobalObserver.EpubFontSwitchObserver, ZyBookBrowser {

	/** Refreshes the page when the idea counts of the current chapter have been loaded. */
	private static class IdeaNumLoadListener implements IdeaManager.OnNumLoadListener {
		private WeakReference<BookBrowserFragment> mFragmentRef;

		public IdeaNumLoadListener(BookBrowserFragment fragment) {
			mFragmentRef = new WeakReference<>(fragment);
		}

		@Override
		public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterIds) {
			if (mFragmentRef != null && mFragmentRef.get() != null && mFragmentRef.get().mCore != null
					&& chapterIds.contains(mFragmentRef.get().mCurChapterId)) {
				mFragmentRef.get().mCore.applyConfigChange();
				mFragmentRef.get().refreshView();
			}
		}
	}

	class JsKeys {
		static final String CALLBACK = "callback";
		static final String DATA = "data";
		static final String BEFORE_CLOSE = "before_close";
		static final String LOCATION = "location";
	}

	public interface IdeaListCallback {
		public void loadMoreAgain();

		public void updateListViewUI(ListView listview,
									 ArrayList<IdeaItem> ideaData);
	}

	/** Sets the hidden WindowManager.LayoutParams.buttonBrightness field through reflection. */
	static class ButtonBrightnessCompat {
		private static Field sButtonBrightnessField;

		static boolean init() {
			boolean supported = true;
			if (sButtonBrightnessField == null) {
				try {
					sButtonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
					return supported;
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
				supported = false;
			}
			return supported;
		}

		static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float value) {
			if (sButtonBrightnessField != null) {
				try {
					sButtonBrightnessField.setFloat(layoutParams, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class FinishOnCancelListener implements APP.CancelCallback {
		@Override
		public void onCancel(Object param) {
			handleExit(2);
			getActivity().finish();
		}
	}

	public static final String DICT = "dict";
	public static final String DICT_PPL_NAME = "dict.utf8.xdb";
	public static boolean mLoadChaping;
	public static boolean mIsNeedRefresh = false;
	private static long sLastRecordTime = -1L;
	private HighLighter mHighLighter;
	private Searcher mSearcher;
	private TTSPlayer mTtsPlayer;
	private ReadController mReadController;
	private ReadStateHelper mReadStateHelper;
	private boolean mIsPaused;
	private CountDownTimer mCountDownTimer;
	private View.OnKeyListener mKeyListener;
	private JNIDividePageCallback mDividePageCallback;
	private JNINavigationCallback mNavigationCallback;
	private BroadcastReceiver mReceiver;
	private GestureDetector mGestureDetector;
	private PageSwitcher mPageSwitcher;
	private ReadProgressRecorder mProgressRecorder;
	private ReadViewHelper mReadViewHelper;
	private ViewHighLight mViewHighLight;
	private FrameLayout mContainerLayout;
	private EngineHelper mEngineHelper;
	private LayoutInflater mInflater;
	private boolean mIsIdeaLoaded;
	private IdeaDataLoader mIdeaDataLoader;
	private Relation mRelation;
	private IdeaNumLoadListener mIdeaNumLoadListener;
	private boolean mDrmFailed;
	private int mDrmFailChapterId;
	private boolean mIsKnowOnlyDialog;
	private boolean mIsHighlightMenuShow;
	private boolean mIsMine;
	private boolean mIsFineBook;
	private DictPlugin mDictPlugin;
	private DictPluginLoader mDictPluginLoader;
	private boolean mIsVisible;
	private float mBrightness;
	private int mDrmGotoPosition;
	private Activity_BookBrowser_TXT mActivity;
	private View mContentView;
	private boolean mIsDialogShowing;
	private IReadWidget mReadWidget;
	private AbsWindow mMenuWindow;
	private AbsWindow mSettingWindow;
	private AbsWindow mExtraWindow;
	private String mBookName;
	private String mChapterTitle;
	private WindowBase mBaseWindow;
	private WindowCustomBackgroundTheme mBackgroundThemeWindow;
	private AbsWindow mCurrentWindow;
	private ChapterFeeController mFeeController;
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
	private IdeaManager mIdeaManager;
	private boolean mHasRightAd;
	private boolean mIsAdImgLoaded;
	private CommonWindow mCommonWindow;
	private WindowWebView mWindowWebView;
	private boolean mIsBookOpened;
	private ReadTask mReadTask;
	private ReadTask mExtraReadTask;
	private AdProxy mAdProxy;
	private IAdView mAdView;
	private FrameLayout mAdContainer;
	private IAdView mBottomAdView;
	private IAdView mInsertAdView;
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
	private BookHighLight mBookHighLight;
	private long mHighlightId;
	public AbstractBook mBook;
	public BookView mBookView;
	public ConfigChanger mConfigChanger;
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
	private MotionEvent mDownEvent = null;
	public MotionEvent mMutilDownEventGallery = null;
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
	private int mCurChapterId = -1;
	private int mCurPageIndex = -1;
	private boolean mIsFirstPage = false;
	private boolean mIsLastPage = false;
	private int mPendingChapterId = -1;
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
	private ReOrderJsCallback mReOrderCallback = new ReOrderJsCallback() {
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
	private WindowAnimationListener mWindowAnimationListener = new WindowAnimationListener() {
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
								onWindowDismissed();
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
								CommonWindowManager.getInstance().dismissWindow(4, mCommonWindow);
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
	private WebProgressListener mProgressChangeListener = new WebProgressListener() {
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
	private RelationLoader.OnRelationLoadListener mRelationListener = new RelationLoader.OnRelationLoadListener() {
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
								bean = LocalIdeaDao.getInstance().query(unique);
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

	public BookBrowserFragment() {
		setPresenter(new BookBrowserPresenter(this));
	}
}

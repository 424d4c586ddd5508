package com.torbedor.iReader.read.ui;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.guide.GuidePopupManager;
import com.torbedor.iReader.guide.GuideStateHelper;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.read.Book.BookBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import app.cloud.sync.CloudHelper;
import app.reader.list.ChapterListController;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter>
		implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver,
		BookBrowserCallback {
	private IdeaManager ideaManager;
	private boolean hasNoIdea = true;
	private ViewHighLight viewHighLight;
	private HighLighter highLighter;
	private BookBrowserHelper browserHelper;
	private ChapterListController chapterListController;
	private boolean stateFlag;
	private float ratioValue;
	private boolean modeFlag;
	private boolean optionFlag;
	public BookBase mBook;
	public LayoutCore mCore;
	boolean pendingFlag = false;

	/**
	 * Holds the fragment weakly so a pending count load does not keep a closed reader alive.
	 */
	private static class NumLoadedListener implements IdeaManager.OnNumLoadedListener {
		private WeakReference<BookBrowserFragment> fragmentRef;

		public NumLoadedListener(BookBrowserFragment fragment) {
			fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
		}

		/**
		 * Refreshes only when the loaded chapter ids include the chapter being read. A collected
		 * fragment, or one with no core, is ignored.
		 */
		@Override public void onNumLoaded(boolean isPercent, ArrayList<Integer> chapterId) {
			if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().mCore == null) {
				return;
			}
			if (!chapterId.contains(fragmentRef.get().currentChapterId)) {
				return;
			}
			fragmentRef.get().mCore.applyConfigChange();
			fragmentRef.get().scheduleRefresh();
		}
	}

	static class ButtonBrightnessHelper {
		private static Field buttonBrightnessField;

		/**
		 * The field is looked up by reflection and cached. A failed lookup is not cached, so every
		 * later call tries again and returns false.
		 */
		static boolean isButtonBrightnessSupported() {
			if (buttonBrightnessField == null) {
				try {
					Class cla = Class.forName("android.view.WindowManager$LayoutParams");
					buttonBrightnessField = cla.getField("buttonBrightness");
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
		 * Does nothing until isButtonBrightnessSupported has found the field. Reflection errors
		 * are only printed.
		 */
		static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
			if (buttonBrightnessField != null) {
				try {
					buttonBrightnessField.setFloat(lp, value);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class CancelExitListener implements APP.ProgressCancelListener {
		@Override public void onCancel(Object dialog) {
			// Cancelling the progress dialog ends with code 2 and closes the host activity.
			failWithCode(2);
			getActivity().finish();
		}
	}

	class BundleKeys {
		final static String callbackKey = "callback";
		final static String dataKey = "data";
		final static String beforeCloseKey = "before_close";
		final static String locationKey = "location";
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
							((RelativeLayout.LayoutParams) params).topMargin = (int) (startTops[i] + height);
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

	public interface IdeaListCallback {
		void updateListViewUI(ListView listView, ArrayList<IdeaItem> nets);

		void loadMoreAgain();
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
		highLight = null;
		refreshPage(true);
	}

	/**
	 * Clears the drawn highlight and leaves highlight mode in the core. A redraw is scheduled only
	 * when partRefresh is true.
	 */
	private void refreshPage(boolean partRefresh) {
		mControl.dissmiss(900000003);
		highLighter.clearPicture();
		mCore.exitHighlight();
		if (partRefresh) {
			scheduleRefresh();
		}
	}

	/**
	 * Posts the report as a UTF-8 body. Event 0 shows the failure toast. Event 5 counts as success
	 * only when the reply contains "ok" in any letter case. The highlight is cleared right away,
	 * without waiting for a reply.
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
					case 0: {
						APP.showToast(R.string.feedback_false);
						break;
					}
					case 5: {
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
		if (highLight != null) {
			text = highLight.summary;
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

	private IdeaDialog ideaDialog;
	private GuidePopupManager guideHelper;
	private long highLightId;
	private BookHighLight highLight;
	private FrameLayout frameLayout;
	private String bookNameStr;
	private String bookId;

	/**
	 * When nothing is selected, a highlight is first created in the stored HighlightColor. The
	 * highlight is then reread by key so the dialog starts from the stored remark.
	 */
	private void editIdea() {
		long keyID;
		if (highLight == null) {// 首先添加一个空想法，并单独保存一个刚添加的highlight的id
			int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
			highLightId = mBook.createBookHighlight(null, color);
			keyID = highLightId;
		} else {
			keyID = highLight.id;
		}
		TaskMgr.getInstance().addFeatureTask(16);
		highLight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
		refreshPage(true);
		if (highLight == null && highLightId <= 0) {
			APP.showToast(R.string.add_bookNote_isExist);
		} else {
			final String remark = highLight.remark;
			String summary = highLight.summary;
			if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
				summary = core.convertStrFanJian(summary, 1);
			}
			final boolean initRemarkEmpty = TextUtils.isEmpty(remark);
			// A highlight with no remark takes the default privacy from the read config; one with
			// a remark keeps its own flag.
			boolean isPrivate = (initRemarkEmpty || highLight == null) ? ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself : highLight.isPrivate();
			// Only a book with a positive id counts as online.
			boolean isOnline = (mBook == null || mBook.getBookItem() == null || mBook.getBookItem().mBookID <= 0)
					? false : true;

			Bundle bundle = IdeaDialog.initBundle(summary, remark, isPrivate, isOnline);
			addIdeaToBundle(bundle);
			// The remark, privacy and emptiness at opening are captured so saveIdeaNote can
			// compare them with what the user entered.
			final boolean temPrivate = isPrivate;
			ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.DoneListener() {
				@Override public void onDone(String idea, String digest, boolean onlyToMySelf) {
					// saveIdeaNote and updateIdeaText run before hasNoIdea is read, so the event
					// type follows the text just entered.
					saveIdeaNote(idea, onlyToMySelf, remark, temPrivate, initRemarkEmpty);
					updateIdeaText(idea, digest, onlyToMySelf);
					ArrayMap<String, String> map = new ArrayMap<>();
					map.put("bid", getBookId());
					map.put("cid", String.valueOf(getCurChapterItemId()));
					map.put("type", hasNoIdea ? "shuzhai" : "xiangfa");
					map.put("scope", onlyToMySelf ? "private" : "all");
					BEvent.event("cpl_xiangfa", map);
				}
			}, bundle);
			ideaDialog.show();
		}
	}

	/**
	 * Keeps the idea in bookNameStr and the digest in bookId. hasNoIdea is true when the idea is
	 * empty.
	 */
	private void updateIdeaText(String idea, String digest, boolean onlyToMySelf) {
		bookId = digest;
		bookNameStr = idea;
		if (TextUtils.isEmpty(bookNameStr)) {
			hasNoIdea = true;
		} else {
			hasNoIdea = false;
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

		if (highLight == null) {
			highLight = DBAdapter.getInstance().queryHighLightByKeyID(highLightId);
		}
		if (highLight != null && highLight.mIdea != null) {
			highLight.mIdea.noteType = onlyToMySelf ? 1 : 2;
			highLight.unique = CloudHelper.getHighLight_Uni(CloudHelper.getFileUnique(mBook.getBookItem()),
					highLight.positionS, highLight.positionE);
			// chapterId 0 marks an idea with no position yet. The chapter is stored 1-based, so
			// core index 4 becomes 5.
			if (highLight.mIdea.chapterId == 0) {// 添加想法的时候update
				highLight.mIdea.chapterId = mCore.getHighlightParagraphChapterIndex() + 1;
				highLight.mIdea.paragraphId = mCore.getHighlightParagraphID();
				highLight.mIdea.paragraphOffset = mCore.getHighlightParagraphSrcOff();
				highLight.mIdea.notesId = highLight.id;
				highLight.mIdea.chapterName = TextUtils.isEmpty(mCore.getChapterNameCur()) ?
						String.format(APP.getString(R.string.idea_from_chapter), mCore.getChapIndexCur() + 1)
						: mCore.getChapterNameCur();
				ideaManager.addNote(highLight);
			}
		}

		mBook.editBookHighlightRemark(highLight, idea);// 更新idea
		// Goes to the server when the idea is now public, or when a public idea that already had
		// text gets new text. Otherwise it is kept only as a local note.
		if ((!temPrivate && !TextUtils.isEmpty(idea) && !initRemarkEmpty) || (!onlyToMySelf)) {
			if (TextUtils.isEmpty(idea)) {// 如果输入的想法为空，直接删除
				// Clearing the text deletes the note only if it had text before, and lowers the
				// count only if it was public.
				if (!initRemarkEmpty) {
					ideaManager.deleteNote(highLight);
					if (!temPrivate) {
						ideaManager.updateNum(highLight, false);
					}
				}
			} else {
				if (!onlyToMySelf) {// 公开
					// Counts as newly added when public text replaces an empty remark, or when a
					// private idea turns public. uploadAdd receives the negation.
					boolean isAdd = (initRemarkEmpty && !isEmpty) || temPrivate ? true : false;
					ideaManager.uploadAdd(highLight, isAdd ? false : true, null);
				} else {
					// The flag is false only when the text went from empty to filled or back.
					ideaManager.uploadAdd(highLight, isEmpty != initRemarkEmpty ? false : true, null);
					if (!isEmpty) {
						ideaManager.updateNum(highLight, false);
					}
				}
			}
		} else {
			ideaManager.addNote(highLight);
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
				if (guideHelper == null) {
					guideHelper = new GuidePopupManager();
				}
				guideHelper.postShow(getActivity(), frameLayout, "guide_idea_circel_communication");
			} else {
				// With the menu closed, the guide appears only if it is still due. The menu is
				// opened, and the popup is posted 300 ms later.
				if (GuideStateHelper.needShowGuide("guide_idea_circel_communication", 1001)) {
					showMenu();
					getHandler().postDelayed(new Runnable() {
						@Override public void run() {
							if (guideHelper == null) {
								guideHelper = new GuidePopupManager();
							}
							guideHelper.postShow(getActivity(), frameLayout,
									"guide_idea_circel_communication");
						}
					}, 300);//适当增加延时显示
				}
			}
		}
	}
}

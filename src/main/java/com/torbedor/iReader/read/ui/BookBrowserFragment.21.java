package com.torbedor.iReader.read.ui;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchLoadCallback;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BaseLocalBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.IdeaViewUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowIdea;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * <p><b>Package:</b>
 * com.torbedor.iReader.read.ui </p>
 * <p><b>Description:</b> 书籍浏览器 </p>
 */

public class BookBrowserFragment extends BaseFragment<BookBrowserPresenter> implements JNIChapterPatchLoadCallback, JNIEventCallback, JNITokenLoader
        , GlobalObserver.EpubFontSwitchObserver, BookBrowserCallback {

    private PageSwitcher pageSwitcher;
    private IdeaDialog ideaDialog;
    private boolean isFineBookFlag;
    private boolean mPendingFlag;
    /**
     * 当前选中的高亮选中的,新建想法高亮选中需要修改的对象
     **/
    private BookHighLight highLight;
    private long highLightId;
    /**
     * core对象，成员变量
     */
    public LayoutCore mCore;
    public BookView mBookView;
    public AbstractBook mBook;
    private boolean hasReported = false;
    private int mFontSizeLevel = 1;
    boolean mActionFlag = false;

    class BundleKeys {
        static final String locationKey = "location";
        static final String beforeCloseKey = "before_close";
        static final String dataKey = "data";
        static final String callbackKey = "callback";

        BundleKeys() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    public interface IdeaListCallback {
        void loadMoreAgain();

        void updateListViewUI(ListView listView, ArrayList<IdeaItem> ideas);
    }

    private IdeaManager ideaManager;

    private void loadAvatarImage(final ImageView writeIcon, final String avarStr) {
        // The default avatar stays if the load fails or is never started.
        writeIcon.setImageResource(R.drawable.idea_default_avatar);
        final String pathStr = PATH.getUsrHeadPicPath(avarStr);
        writeIcon.setTag(R.id.bitmap_str_key, pathStr);
        // The load starts only when the signed-in account has an avatar value; otherwise the
        // default image remains.
        if (!StringUtil.isEmptyNull(Account.getInstance().getUserAvatar())) {
            VolleyLoader.getInstance().get(avarStr, pathStr, new ImageListener() {
                {
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                    if (Boolean.FALSE) {
                        System.out.println(Predicate.class);
                    }
                }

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
            remarkSty = ideaManager.getParagraphMergeRemark(mCore.getHighlightParagraphChapterIndex() + 1, paragraphId);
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

        ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.OnDoneListener() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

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
                        highLight = ((BaseLocalBook) mBook).createBookHighlight(null, color, false);

                        if (highLight != null && highLight.hasRemark) {
                            hasRemark = true;
                        } else {
                            hasRemark = false;
                        }
                        id = highLightId = highLight.id;
                        // An id of -1 means no new row was stored. The existing row is found by
                        // the key bookID + "_" + start + end, with the two positions joined
                        // without a separator. Its id and remark are then copied onto the new
                        // highlight.
                        if (id == -1) {
                            String uniuqid = mBook.getBookItem().mBookID + "_" + mCore.getHighlightPosition(true) + mCore.getHighlightPosition(false);
                            BookHighLight oldhighLight = DBAdapter.getInstance().queryHighLightByUnique(mBook.getBookItem().mBookID, uniuqid);
                            if (oldhighLight != null) {
                                id = oldhighLight.id;
                                highLight.id = id;
                                if (highLight != null)
                                    highLight.remark = oldhighLight.remark;
                                DBAdapter.getInstance().updateHighLight(highLight);
                            }
                        }
                    } else {
                        id = highLightId = mBook.createBookHighlight(summary, color);
                    }
                    // 刷新
                    refreshPage(true);
                    // 任务
                    TaskMgr.getInstance().addFeatureTask(16);

                    // The row is re-read so highLight matches what is stored. The literal "remark"
                    // only flags that a remark exists; it is not the remark text.
                    if (id != -1) {
                        highLight = DBAdapter.getInstance().queryHighLightByKeyID(id);
                        if (hasRemark && highLight != null) {
                            highLight.remark = "remark";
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
        ideaDialog.show();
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

    static class ButtonBrightnessHelper {
        /*
         * 当前 API版本不支持buttonBrightness，兼容处理
         */
        private static Field buttonBrightnessField;

        ButtonBrightnessHelper() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        static boolean isButtonBrightnessSupported() {
            // A failed lookup leaves the field null, so every later call tries the reflection
            // lookup again. A successful one is cached for all instances.
            if (buttonBrightnessField == null) {
                try {
                    Class<?> clazz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clazz.getField("buttonBrightness");
                    return true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                return true;
            }
        }

        /**
         * This does nothing unless isButtonBrightnessSupported has already found the field.
         * Reflection errors are printed and the value is left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams layoutParams, float buttonBrightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(layoutParams, buttonBrightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class CancelExitListener implements APP.ProgressCancelListener {

        CancelExitListener() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onCancel(Object obj) {
            // Cancelling the progress reports failure code 2 before the activity is closed.
            failWithCode(2);
            getActivity().finish();
        }

    }

    public void loadMoreIdeaData(final ListView ideaList, final TextView descTV, final boolean isFromParagraphClick
            , final int actionId, final int chapterId, final int markType, final String uuidStr
            , final boolean isUpIcon, final View footView) {

        // This is set before the first page is requested, so it is already true even if that load
        // fails.
        hasReported = true;
        final IdeaLoadCallback listener = new IdeaLoadCallback(ideaList, descTV, getResources(), footView, isFromParagraphClick);
        loadIdeaPage(isFromParagraphClick, actionId, chapterId, markType, uuidStr, listener);

        // The retry hook reuses the same listener, so a reloaded page is delivered to the same
        // list and foot view.
        listener.setUpdateListener(new IdeaListCallback() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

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
            ideaManager.loadParagraphIdeaList(chapterId, paragraphId
                    , bookHighlight, mFontSizeLevel++, 15, uuidStr, listener);
        } else {
            // ideaManager takes chapter indexes one higher than the core's, the same shift applied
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
            ideaManager.loadPercentIdeaList(chapterMinIndex, minPercent, maxPercent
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
        IdeaListAdapter adapter = null;
        if (mListView.getAdapter() instanceof IdeaListAdapter) {
            adapter = (IdeaListAdapter) mListView.getAdapter();
        } else if (mListView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (IdeaListAdapter) ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter();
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
}

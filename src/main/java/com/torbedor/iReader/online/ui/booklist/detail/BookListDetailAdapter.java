/*
 * Binds each book in a book list to a row view in one of two modes, fixed at construction. In edit
 * mode the row shows the book's introduction, which can be edited in place whenever the hosting
 * ActivityDetailEdit is not in normal status, and the row offers deletion. In browse mode the row
 * has an expandable introduction and buttons to open the book's details, add it to the bookshelf
 * or add it to another book list. getView fills a recycled ViewHolder and loads the cover through
 * VolleyLoader, then bindListeners wires the clicks for the current mode. Unsaved introduction
 * edits live in each book's temp fields until notifyDataSetChanged clears them. A successful
 * server delete is handed to mDeleteHandler, which updates local state.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpChannelListener;

import app.jsbridge.JsBridge;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The adapter is typed on BeanDetailBook, so mBookList entries are read as books, while the
 * constructor accepts a list of AbsBeanDetail and hands it to the base class.
 */
public class BookListDetailAdapter extends BaseBookListAdapter<BeanDetailBook> {
    private float mDensity;
    private static final int MSG_DELETE_BOOK = 0;
    private static final int DEFAULT_MARGIN = Util.dipToPixel2(APP.getAppContext(), 13);
    private Activity mActivity;
    /**
     * deleteBook sends this handler each book the server confirmed as removed. The handler drops
     * the book from mBookList, shows a success toast and clears the book's id from
     * PluginUtil.booklistAddedMap.
     */
    private Handler mDeleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DELETE_BOOK:
                    BeanDetailBook book = (BeanDetailBook) msg.obj;
                    mBookList.remove(book);
                    String deleteToastStr = APP.getString(R.string.delete_bookNote_SUCC);
                    APP.showToast(deleteToastStr);
                    // Only when the host is ActivityDetailEdit are its static edit flags set and
                    // its notifyBookAdapter called. Removing the book from mBookList above does
                    // not by itself notify the list.
                    if (mActivity != null && mActivity instanceof ActivityDetailEdit) {
                        ActivityDetailEdit.mIsEdited = true;
                        ActivityDetailEdit.mIsEditBook = true;
                        ((ActivityDetailEdit) mActivity).notifyBookAdapter();
                    }
                    // The null check guards only the map removal; mBookList.remove above runs with
                    // whatever msg.obj held.
                    if (book != null) {
                        PluginUtil.booklistAddedMap.remove(book.mBookId);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Built once from the activity and reused for every add-to-bookshelf request.
     */
    private ProgressDialogHelper mProgressDialog;

    /**
     * Chooses edit mode (true) or browse mode (false) for the adapter's whole lifetime.
     */
    private boolean mIsFromEdit;
    private CoverFragmentManager mFragmentManager;
    /**
     * When true, getView copies a book's pending draft (temp.tempIntruduce) into mBookIntruduce
     * before binding, but only if temp.isUpdate is set for that book.
     */
    private boolean mIsUpdateData;
    /**
     * Refreshed from the edit activity on each notifyDataSetChanged. getView treats STATUS_NORMAR
     * as read-only display and any other status as in-place editing.
     */
    public ActivityDetailEdit.Status mCurrentStatus = ActivityDetailEdit.Status.STATUS_NORMAR;
    /**
     * Set through setDeatilType. A value of 1 hides the referee line; any other value fills it.
     */
    private int mDetailType;

    /**
     * Callback set on the ViewEditText. The implementation in getView records the typed text as
     * the book's draft introduction.
     */
    interface TextChangeListener {
        /**
         * 内容改变
         */
        public void callTextChange(View view, CharSequence str);
    }

    /**
     * mIsFromEdit fixes the mode, and mDensity is read once from the application's display
     * metrics. bookListId is handed to the base constructor.
     */
    public BookListDetailAdapter(CoverFragmentManager fragmentManager, ArrayList<AbsBeanDetail> bookList, Activity activity,
                                 boolean isFromEdit, String bookListId) {
        super(activity, bookList, bookListId);
        mFragmentManager = fragmentManager;
        mActivity = activity;
        mIsFromEdit = isFromEdit;
        mDensity = APP.getAppContext().getResources().getDisplayMetrics().density;
        mProgressDialog = new ProgressDialogHelper(mActivity);
    }

    /**
     * These three overrides only delegate to the base adapter.
     */
    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * The status is read before super.notifyDataSetChanged so that rows rebuilt from this call see
     * the activity's current edit status.
     */
    @Override
    public void notifyDataSetChanged() {
        if (mActivity != null && mActivity instanceof ActivityDetailEdit) {
            mCurrentStatus = ((ActivityDetailEdit) mActivity).getCurrentStatus();
        }

        super.notifyDataSetChanged();

        // Clearing the drafts is posted instead of done inline, so it runs later on the
        // application handler. Until it runs, a row bound with mIsUpdateData set can still copy
        // its draft into mBookIntruduce.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            public void run() {
                if (mBookList != null) {
                    BeanDetailBook bookDetailBean = null;
                    // Each non-null book gets its draft flag reset and its draft text emptied;
                    // null entries are skipped.
                    for (int i = 0; i < mBookList.size(); i++) {
                        bookDetailBean = mBookList.get(i);
                        if (bookDetailBean != null) {
                            bookDetailBean.temp.isUpdate = false;
                            bookDetailBean.temp.tempIntruduce = "";
                        }
                    }
                }
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new view is inflated only when convertView is null, and its child
        // views are cached in a ViewHolder stored as the view's tag.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.booklist_detail_item, null);
            viewHolder.coverImage = (ImageView) convertView.findViewById(R.id.book_cover_iv);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.book_name_tv);
            viewHolder.authorText = (TextView) convertView.findViewById(R.id.book_author_tv);
            viewHolder.refereeText = (TextView) convertView.findViewById(R.id.book_referee_tv);
            viewHolder.likeNumberText = (TextView) convertView.findViewById(R.id.book_like_number);
            viewHolder.introduceText = (ExpandableTextView) convertView.findViewById(R.id.book_intruduce_tv);
            viewHolder.expandTextView = (TextView) convertView.findViewById(R.id.expand_gather_tv);
            viewHolder.introduceEditText = (ViewEditText) convertView.findViewById(R.id.book_intruduce_etv);
            viewHolder.addToShelfText = (ViewCenterDrawableTV) convertView.findViewById(R.id.book_add_to_bookshelf_tv);
            viewHolder.addToBooklistText = (TextView) convertView.findViewById(R.id.book_add_to_booklist_tv);
            viewHolder.addBookLayout = (LinearLayout) convertView.findViewById(R.id.add_book_ll);
            viewHolder.bookLayout = (LinearLayout) convertView.findViewById(R.id.book_ll);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every bind starts with a fresh DrawableCover around the placeholder bitmap. The cover
        // code below relies on coverImage holding a DrawableCover, and this line guarantees it.
        Bitmap def = VolleyLoader.getInstance().get(mActivity, R.drawable.booklist_channel_cover);
        DrawableCover defDrawable = new DrawableCover(mActivity, null, def, null, -1);
        viewHolder.coverImage.setImageDrawable(defDrawable);
        // A null entry leaves the row with only the placeholder cover and whatever text the
        // recycled view already held.
        final BeanDetailBook book = mBookList.get(position);

        if (book != null) {
            // Draft text replaces the saved introduction only when the caller enabled it through
            // setUpdateData and the book actually has a pending edit.
            if (mIsUpdateData && book.temp.isUpdate) {
                String intruduce = book.temp.tempIntruduce;
                book.mBookIntruduce = intruduce;
            }

            viewHolder.nameText.setText(PATH.getBookNameNoQuotation(book.mBookName));
            // The author is inserted into a format string and the result is parsed as HTML, so the
            // format resource can carry markup around the name.
            String text = String.format(APP.getString(R.string.booklist_author_format), book.mAuthor);
            viewHolder.authorText.setText(Html.fromHtml(text));

            if (mDetailType == 1) {
                viewHolder.refereeText.setVisibility(View.GONE);
            } else {
                String refereeStr = String.format(APP.getString(R.string.booklist_referee_format), book.mReferee);
                viewHolder.refereeText.setText(Html.fromHtml(refereeStr));
            }

            // Edit mode: the introduction is either read-only text or an edit box, depending on
            // mCurrentStatus.
            if (isFromEdit()) { // 列表编辑界面查看推荐书单
                viewHolder.introduceText.setFromDeail(false);
                // In normal status an empty introduction is replaced by a prompt to write one,
                // drawn in the accent color; real text is drawn in the tertiary color.
                if (mCurrentStatus == ActivityDetailEdit.Status.STATUS_NORMAR) {
                    viewHolder.introduceText.setVisibility(View.VISIBLE);
                    viewHolder.introduceEditText.setVisibility(View.GONE);
                    String intruduce = book.mBookIntruduce;
                    if (TextUtils.isEmpty(intruduce)) {
                        viewHolder.introduceText.setText(APP.getString(R.string.booklist_detail_write_description));
                        viewHolder.introduceText.setTextColor(APP.getResources().getColor(
                                R.color.color_common_text_accent));
                    } else {
                        viewHolder.introduceText.setText(intruduce);
                        viewHolder.introduceText.setTextColor(APP.getResources().getColor(
                                R.color.color_common_text_tertiary));
                    }
                } else {
                    viewHolder.addBookLayout.setVisibility(View.GONE);
                    viewHolder.introduceText.setVisibility(View.GONE);
                    viewHolder.introduceEditText.setVisibility(View.VISIBLE);

                    final String intruduce = book.mBookIntruduce;
                    // The draft wins whenever temp.isUpdate is set; otherwise the saved
                    // introduction is used. For example, saved "abc" with a draft "abcd" shows
                    // "abcd", while an empty saved text with no draft shows "".
                    String content = "";
                    if (TextUtils.isEmpty(intruduce) && !book.temp.isUpdate) {
                        content = "";
                    } else if (TextUtils.isEmpty(intruduce) && book.temp.isUpdate) {
                        content = book.temp.tempIntruduce;
                    } else if (!TextUtils.isEmpty(intruduce) && book.temp.isUpdate) {
                        content = book.temp.tempIntruduce;
                    } else if (!TextUtils.isEmpty(intruduce)) {
                        content = book.mBookIntruduce;
                    }

                    // The listener is detached before setText and attached again afterwards.
                    // Otherwise the text loaded here would be reported through the recycled view's
                    // previous listener, which captured a different book.
                    viewHolder.introduceEditText.setListener(null);
                    viewHolder.introduceEditText.clearFocus();
                    viewHolder.introduceEditText.setText(content);
                    // On touch down the parent is told not to intercept, so the edit box keeps the
                    // gesture instead of the list taking it as a scroll; this is released on up.
                    // Returning false lets the edit box handle the event as usual.
                    viewHolder.introduceEditText.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    break;

                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                            return false;
                        }
                    });

                    // The introduceText tag serves as a one-shot Boolean flag. When it is true,
                    // the cursor is placed after the last character, and the tag is then cleared
                    // so this happens on one bind only.
                    if (viewHolder.introduceText.getTag() != null && (Boolean) viewHolder.introduceText.getTag()
                            && viewHolder.introduceEditText.getText() != null) {
                        String str = viewHolder.introduceEditText.getText().toString();
                        viewHolder.introduceEditText.setSelection(str.length());
                    }

                    viewHolder.introduceText.setTag(null);

                    // The new text is compared with the introduction captured at bind time. When
                    // the saved text is empty, any non-empty input becomes the draft and empty
                    // input clears it. Otherwise the draft is cleared only when equals reports a
                    // match and is stored in every other case.
                    viewHolder.introduceEditText.setListener(new TextChangeListener() {
                        @Override
                        public void callTextChange(View view, CharSequence str) {
                            if (TextUtils.isEmpty(intruduce)) {
                                if (TextUtils.isEmpty(str)) {
                                    book.temp.isUpdate = false;
                                    book.temp.tempIntruduce = "";
                                } else {
                                    book.temp.isUpdate = true;
                                    book.temp.tempIntruduce = str.toString();
                                }
                            } else {
                                if (intruduce.equals(str)) {
                                    book.temp.isUpdate = false;
                                    book.temp.tempIntruduce = "";
                                } else {
                                    book.temp.isUpdate = true;
                                    book.temp.tempIntruduce = str.toString();
                                }
                            }
                            // The limit toast appears only while the box has focus, so text set
                            // without the user typing does not trigger it. For example, a
                            // 100-character input shows the format string filled with 100.
                            if (str.length() >= 100) {
                                if (view.isFocused()) {
                                    String string = APP.getString(R.string.booklist_detail_add_most_number);
                                    String formatStringN = String.format(string, Integer.valueOf(100));
                                    CharSequence sequence = Html.fromHtml(formatStringN);
                                    APP.showToast(sequence);
                                }
                            }
                        }
                    });
                }

                // In edit mode likeNumberText is emptied but kept visible, because bindListeners
                // makes it the delete button.
                viewHolder.addBookLayout.setVisibility(View.GONE);
                viewHolder.likeNumberText.setText("");
                viewHolder.likeNumberText.setVisibility(View.VISIBLE);
            } else {
                // 最多显示240个字符
                if (book.mBookIntruduce.length() >= 240) {
                    String introduce = book.mBookIntruduce.substring(0, 240);
                    book.mBookIntruduce = introduce;
                }
                book.mBookIntruduce = book.mBookIntruduce.replace("\r\n", "");
                viewHolder.introduceText.setText(book.mBookIntruduce);
                viewHolder.introduceText.setPadding(0, 0, 0, 0);
                // Expansion state is stored per book, so a recycled row restores the line limit
                // and the label that match the book now bound to it.
                if (book.mIsExpanded) {
                    viewHolder.introduceText.setMaxLines(ExpandableTextView.MAX_LINE_NUM);
                    viewHolder.expandTextView.setText(APP.getString(R.string.booklist_detail_up));
                } else {
                    viewHolder.introduceText.setMaxLines(ExpandableTextView.MIN_LINE_NUM);
                    viewHolder.expandTextView.setText(APP.getString(R.string.booklist_detail_deploy));
                }
                viewHolder.introduceText.setIsExpanded(book.mIsExpanded);
                viewHolder.expandTextView.setVisibility(View.VISIBLE);
                // When the book cannot be added, the shelf button takes a disabled icon and color.
                // Its click handler checks canAddToShelf again, so the appearance is not the only
                // guard.
                if (book.canAddToShelf() == false) {
                    Drawable bookShelfDrawable = APP.getAppContext().getResources()
                            .getDrawable(R.drawable.booklist_add_to_bookshelf_unable);
                    bookShelfDrawable.setBounds(0, 0, bookShelfDrawable.getIntrinsicWidth(),
                            bookShelfDrawable.getIntrinsicHeight());
                    viewHolder.addToShelfText.setTextColor(APP.getResources().getColor(
                            R.color.color_common_text_disable));
                    viewHolder.addToShelfText.setCompoundDrawables(bookShelfDrawable, null, null, null);
                } else {
                    Drawable bookShelfDrawable = APP.getAppContext().getResources()
                            .getDrawable(R.drawable.booklist_add_to_bookshelf);
                    bookShelfDrawable.setBounds(0, 0, bookShelfDrawable.getIntrinsicWidth(),
                            bookShelfDrawable.getIntrinsicHeight());
                    viewHolder.addToShelfText.setTextColor(APP.getResources().getColor(
                            R.color.color_common_text_secondary));
                    viewHolder.addToShelfText.setCompoundDrawables(bookShelfDrawable, null, null, null);
                }
            }
            // The cache key is derived from the cover URL. A live cached bitmap is set directly; a
            // missing or recycled one starts an asynchronous load.
            String cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mBookCoverUrl);
            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
            // 获取DrawableCover
            Drawable drawable = viewHolder.coverImage.getDrawable();
            if (drawable != null && drawable instanceof DrawableCover) {
                final DrawableCover mDrawableCover = (DrawableCover) drawable;
                if (BitmapUtil.isRecycle(bitmap)) {
                    // 设置显示封面的默认背景
                    mDrawableCover.resetAnim(viewHolder.coverImage);
                    // The tag records which cover this row currently wants. Both callbacks compare
                    // against it, so a reply for a book whose row has since been recycled for
                    // another book is ignored.
                    viewHolder.coverImage.setTag(R.id.bitmap_str_key, cacheKey);
                    final ViewHolder holder = viewHolder;
                    VolleyLoader.getInstance().get(book.mBookCoverUrl, cacheKey, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            // Errors without a matching key are dropped; otherwise the default
                            // book cover replaces the loading placeholder.
                            if (error == null || !error.mCacheKey.equals(holder.coverImage.getTag(R.id.bitmap_str_key)))
                                return;
                            // 设置默认封面 释放cover临时图
                            Bitmap def = VolleyLoader.getInstance().get(mActivity, R.drawable.book_cover_default);
                            mDrawableCover.resetDefaultBitmap(def);
                            mDrawableCover.invalidateSelf();
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // A reply carrying a recycled bitmap is ignored, which leaves the
                            // placeholder animation in place.
                            if (BitmapUtil.isRecycle(response.mBitmap))
                                return;

                            if (response.mCacheKey.equals(holder.coverImage.getTag(R.id.bitmap_str_key))) {
                                mDrawableCover.setCoverAnim(response.mBitmap, holder.coverImage);
                                mDrawableCover.invalidateSelf();
                            }
                        }
                    });
                } else {// 图片存在
                    mDrawableCover.setCover(bitmap);
                    mDrawableCover.invalidateSelf();
                }
            }
            // Listeners are rebound on every bind because they capture the book and position of
            // this particular bind.
            bindListeners(viewHolder, book, position);
        }

        return convertView;
    }

    /**
     * Only the views that belong to the adapter's mode get listeners. The mode never changes, so
     * the views of the other mode stay hidden or inert.
     */
    private void bindListeners(final ViewHolder viewHolder, final BeanDetailBook book, final int position) {
        if (isFromEdit()) { // 列表编辑界面查看推荐书单
            viewHolder.introduceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null && mActivity instanceof ActivityDetailEdit) {
                        ((ActivityDetailEdit) mActivity).showBookEdit(book);
                    }
                }
            });

            // In edit mode likeNumberText serves as the delete button and opens a confirmation
            // dialog first.
            viewHolder.likeNumberText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDeleteDialog(book, position);
                }
            });

            viewHolder.coverImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openBookDetail(book);
                }
            });

        } else {
            viewHolder.bookLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openBookDetail(book);
                }
            });

            viewHolder.addToShelfText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (book.canAddToShelf() == false) {
                        return;
                    }

                    addToBookshelf(book);
                }
            });

            viewHolder.addToBooklistText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addToBooklist(book);
                }
            });

            // Toggles the introduction and reads the resulting state back into the book so it
            // survives recycling. The label is updated and a click event is reported with tg set
            // to "1" for expanded or "0" for collapsed.
            viewHolder.expandTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    viewHolder.introduceText.changeExpandStatus();
                    book.mIsExpanded = viewHolder.introduceText.isExpanded();
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    if (book.mIsExpanded) {
                        viewHolder.expandTextView.setText(APP.getString(R.string.booklist_detail_up));
                        map.put("tg", "1");
                    } else {
                        viewHolder.expandTextView.setText(APP.getString(R.string.booklist_detail_deploy));
                        map.put("tg", "0");
                    }
                    BEvent.event("bklistRecom_click", map);
                }
            });
        }
    }

    /**
     * Picks one of several routes. An ISBN book opens web variant 2 inside the edit activity and
     * variant 1 elsewhere. Any other book opens variant 2 inside the edit activity; elsewhere it
     * opens a native detail fragment when a fragment manager exists and localDataSwitch (default
     * "Y") equals "Y" ignoring case, and web variant 1 otherwise.
     */
    private void openBookDetail(BeanDetailBook book) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("bklist", mBookListId);
        if (book.isISBN()) {
            if (mActivity != null && mActivity instanceof ActivityDetailEdit) {
                BookListHelper.goToISBNBookDetailWeb2(book.mBookId);
            } else {
                BookListHelper.goToISBNBookDetailWeb1(book.mBookId);
            }
            eventMap.put("ISBN", book.mBookId);
        } else {
            if (mActivity != null && mActivity instanceof ActivityDetailEdit) {
                BookListHelper.goToBookDetailWeb2(book.mBookId);
            } else {
                String localDataSwitch = SPHelper.getInstance().getString("localDataSwitch", "Y");
                if (mFragmentManager != null && "Y".equalsIgnoreCase(localDataSwitch)) {
                    // The detail fragment is loaded by class name after a plugin is loaded. Any
                    // Throwable is reported through CrashHandler and falls back to the web page.
                    // An empty book id opens nothing, but the event below is still sent.
                    try {
                        PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_freebookdetail");
                        ClassLoader cl = IreaderApplication.getInstance().getClassLoader();
                        Class<?> bookDetailFragmentClz = cl
                                .loadClass("com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment");
                        if (!StringUtil.isEmptyNull(book.mBookId)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("key", "17B" + book.mBookId);
                            bundle.putString("pk", "BL" + book.mBookId);
                            mFragmentManager.startFragment((BaseFragment) bookDetailFragmentClz.newInstance(), bundle);
                        }
                    } catch (Throwable e) {
                        CrashHandler.throwCustomCrash(e);
                        BookListHelper.goToBookDetailWeb1(book.mBookId);
                    }
                } else {
                    BookListHelper.goToBookDetailWeb1(book.mBookId);
                }
            }
            eventMap.put("bid", book.mBookId);
        }
        // Every view event carries the list id and ismine "1", plus either the ISBN id or the book
        // id.
        eventMap.put("ismine", "1");
        BEvent.event("bookView", eventMap);
    }

    /**
     * ISBN books are identified to the server by getISBNId and other books by mBookId; the list
     * comes from mBookListId.
     */
    private void deleteBook(final BeanDetailBook book, final int position) {
        BookListDetailRequest request = new BookListDetailRequest();
        String bookId;
        if (book.isISBN()) {
            bookId = book.getISBNId();
        } else {
            bookId = book.mBookId;
        }
        request.requestDeleteBookInBookList(mBookListId, bookId, new HttpChannelListener() {
            @Override
            public void onHttpEvent(int msgType, Object obj) {
                // Only EVENT_ON_FINISH_STRING (response) and EVENT_ON_ERROR (failure) are
                // handled; other message types are ignored.
                // A response counts as success only for code 0. Otherwise the server's msg is
                // shown, and any parse error gives the generic failure toast.
                switch (msgType) {
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        try {
                            if (obj != null) {
                                String json = (String) obj;
                                JSONObject object = new JSONObject(json);
                                int code = object.getInt("code");
                                // Local removal is not done here but posted to mDeleteHandler,
                                // along with the book and its position.
                                int CODE_OK = 0;
                                if (code == CODE_OK) {
                                    Message message = Message.obtain();
                                    message.what = MSG_DELETE_BOOK;
                                    message.obj = book;
                                    message.arg1 = position;
                                    mDeleteHandler.sendMessage(message);
                                } else {
                                    // A missing msg field throws a JSONException, which the catch
                                    // below turns into the generic failure toast.
                                    String msg = object.getString("msg");
                                    APP.showToast(msg);
                                }
                            } else {
                                String deleteToastStr = APP.getString(R.string.booklist_detail_delete_fail);
                                APP.showToast(deleteToastStr);
                            }
                        } catch (Exception e) {
                            String deleteToastStr = APP.getString(R.string.booklist_detail_delete_fail);
                            APP.showToast(deleteToastStr);
                        }
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        String deleteToastStr = APP.getString(R.string.booklist_detail_delete_fail);
                        APP.showToast(deleteToastStr);
                        break;
                }
            }
        });
    }

    /**
     * Logs the click, then opens the add-to-list dialog with a single id: the ISBN id for ISBN
     * books and the book id otherwise.
     */
    private void addToBooklist(BeanDetailBook book) {
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put("page", "1");
        BEvent.event("bklistPlus_click", eventMap);

        if (book.isISBN()) {
            APP.showAdd2BookListDialog(new String[]{book.getISBNId()}, null);
        } else {
            APP.showAdd2BookListDialog(new String[]{String.valueOf(book.mBookId)}, null);
        }
    }

    private void addToBookshelf(final BeanDetailBook book) {
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("page", String.valueOf(1));
        BEvent.event("bkshelfAdding", map);

        // The dialog is dismissed on EVENT_ON_FINISH_STRING and EVENT_ON_ERROR. An
        // EVENT_ON_FINISH_STRING reply with a null body closes it without any toast.
        mProgressDialog.showDialog(APP.getAppContext().getResources().getString(R.string.bksh_dialog_processing), null);
        BookListDetailRequest request = new BookListDetailRequest();
        // The server's reply must hold a "command" object. That object is flagged
        // jsonClientAddToBookshelfOnly and handed to the JS bridge's download2. Bad JSON or a
        // missing command gives the failure toast.
        request.requestBookDownInfo(book.mBookId, new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpRequest, int msgType, Object obj) {
                switch (msgType) {
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        mProgressDialog.dismissDialog();
                        if (obj != null) {
                            try {
                                String json = (String) obj;
                                JSONObject object = new JSONObject(json);
                                object = object.getJSONObject("command");
                                object.put("jsonClientAddToBookshelfOnly", true);
                                JsBridge.mJSBookProtocol.download2(object, false, false, false);
                            } catch (Exception e) {
                                String deleteToastStr = APP.getString(R.string.booklist_detail_add_shelf_fail);
                                APP.showToast(deleteToastStr);
                            }
                        }
                        break;
                    case HttpConstants.EVENT_ON_ERROR:
                        String deleteToastStr = APP.getString(R.string.booklist_detail_add_shelf_fail);
                        APP.showToast(deleteToastStr);
                        mProgressDialog.dismissDialog();
                        break;
                }
            }
        });
    }

    private boolean isFromEdit() {
        return mIsFromEdit;
    }

    /**
     * Controls whether getView copies pending drafts into the saved introduction; see
     * mIsUpdateData.
     */
    public void setUpdateData(boolean isUpdateData) {
        mIsUpdateData = isUpdateData;
    }

    /**
     * Only footer event 11 starts deletion; any other event closes the dialog without a request.
     */
    private void showDeleteDialog(final BeanDetailBook book, final int position) {
        final String title = APP.getString(R.string.remove_book);
        final String fileDelete = APP.getString(R.string.file_delete);
        APP.showDialog(title, fileDelete, new IDefaultFooterListener() {

            @Override
            public void onEvent(int what, Object arg1) {
                if (what == 11) {
                    deleteBook(book, position);
                }
            }
        }, null);
    }

    /**
     * One holder per inflated row, attached as the row's tag so that findViewById runs only once
     * per row.
     */
    static class ViewHolder {
        private ExpandableTextView introduceText;
        private TextView expandTextView;
        private ViewEditText introduceEditText;
        private TextView likeNumberText;
        private TextView nameText;
        private TextView authorText;

        private TextView refereeText;
        private ViewCenterDrawableTV addToShelfText;
        private TextView addToBooklistText;
        private LinearLayout addBookLayout;
        private LinearLayout bookLayout;
        private ImageView coverImage;
        private String extraText;
    }

    /**
     * Takes effect on the next bind, so it needs a refresh of the list to change rows already
     * shown.
     */
    public void setDeatilType(int detailType) {
        mDetailType = detailType;
    }
}

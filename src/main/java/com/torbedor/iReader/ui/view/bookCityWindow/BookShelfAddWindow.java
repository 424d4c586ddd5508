/*
 * A popup laid over the current activity's decor view that offers up to three recommended books to
 * add to the shelf. tryShowDaily and tryShowFirst read a stored window config, show only while the
 * current time is strictly inside its start and end times, and clear expired configs. showBookJson
 * saves the id and user mode, then fetchSendBook requests the book list. A code-0 reply is parsed
 * and handed to showBookWindow on the UI thread. showBookWindow records the showing, builds the
 * view hidden, attaches it, sets pendingShow and calls postShow; show fades it in and dismiss
 * fades it out, removes it and calls recycleView.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.BookSpHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.TaskStorage;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpConstants;
import com.torbedor.net.HttpEventListener;
import app.popup.FragmentWindow;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 书架推荐书籍弹窗
 */
public class BookShelfAddWindow extends FragmentWindow {

    // 首次弹窗任务文件的后缀
    public static final String SHOW_FIRST_FILE_SUFFIX = "oduf";
    public static final String IREADER_RUN_TIMES = "RunTimes" + Device.APP_UPDATE_VERSION;


    /*真正显示的弹窗*/
    private View bookWindowView;
    /*dialog显示容器*/
    private ViewGroup decorView;

    /**
     * Id of the config now being shown, set in showBookJson before the fetch and read again in
     * showBookWindow when the reply arrives.
     */
    private int showId;

    /**
     * Bit position of the old-user flag above the config id; with showId 5 and an old user the
     * combined id is 5 | (1 << 30) = 1073741829, and shifting that right by 30 gives back 1.
     */
    public static final int MODE_SHIFT = 30;
    public static final int SHOW_FIRST = 0;
    public static final int SHOW_DAILY = 1;
    /**
     * Preference key that gets the value OLD_USER_AND_FIRST_SHOW (3) when a first-show window is
     * displayed.
     */
    public static final String OLD_USR_AND_FIRST_SHOW = "oldUsrAndFirstShow";

    /*window回收回调 */
    private RecycleListener recycleListener;

    /**
     * Set true only after showBookWindow has built and attached the view, so reallyShow has
     * nothing to post before that.
     */
    private boolean pendingShow;

    /**
     * True when the window came from tryShowFirst; showBookWindow uses it to choose between
     * first-show and daily bookkeeping.
     */
    private boolean isOldUser; // 是否为老用户首次弹窗

    public static final int IS_OLD_USER = 1;
    public static final int OLD_USER_AND_FIRST_SHOW = 3; // 老用户 && 首次弹窗

    public BookShelfAddWindow(BaseFragment baseFragment) {
        super(baseFragment);
    }

    /**
     * 尝试弹出每日弹窗
     */
    public void tryShowDaily() {
        // queryFirstPriorityData picks a single config from the message stored under "10"; a null
        // result means there is nothing to show or clean up.
        String data = TaskStorage.getInstance().getMsg("10");
        JSONObject toShowjObj = BookCityWindowUtil.queryFirstPriorityData(data);
        if (toShowjObj != null) {
            TimedWindowConfig bean = new TimedWindowConfig();
            bean.json2Obj(toShowjObj);
            long currentTime = System.currentTimeMillis();
            // The comparisons are strict: with start 1000 and end 2000, time 1500 shows, 2500
            // marks the daily message done through updateDailyMsg, 500 waits, and exactly 1000 or
            // 2000 does nothing.
            if (currentTime > bean.startTime && currentTime < bean.endTime) {
                showBookJson(toShowjObj, false);
            } else if (currentTime > bean.endTime) {
                BookCityWindowUtil.updateDailyMsg(bean.id);
            } else if (currentTime < bean.startTime) {
                //还没到时间 不做任何事情
            }
        }
    }

    /**
     * 尝试弹出首次弹窗
     */
    public void tryShowFirst() {
        // The first-show config sits under "10" plus the "oduf" suffix, and only element 0 of its
        // array is used; missing or malformed data or an empty array throws, the error is printed,
        // and nothing shows.
        String data = TaskStorage.getInstance().getMsg("10" + SHOW_FIRST_FILE_SUFFIX);
        try {
            JSONArray jsonArray = new JSONArray(data);
            JSONObject obj = jsonArray.getJSONObject(0);
            TimedWindowConfig bean = new TimedWindowConfig();
            bean.json2Obj(obj);
            long currentTime = System.currentTimeMillis();
            if (currentTime > bean.startTime && currentTime < bean.endTime) {
                showBookJson(obj, true);
            } else if (currentTime > bean.endTime) {
                //删除文件
                BookCityWindowUtil.deleteTaskFile("10" + SHOW_FIRST_FILE_SUFFIX);
            } else if (currentTime < bean.startTime) {
                //还没到时间 不做任何事情
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知真正去显示
     */
    public void reallyShow() {
        // Lets the caller retry a show that postShow skipped, as long as the view has already been
        // attached.
        if (pendingShow) {
            postShow();
        }
    }

    //解析弹窗配置并请求推荐书籍
    private void showBookJson(JSONObject json, boolean isOldUser) {
        // The decor view of the current activity hosts the popup; if there is no current activity,
        // the config is dropped without a request.
        if (APP.getCurrActivity() != null) {
            decorView = (ViewGroup) APP.getCurrActivity().getWindow().getDecorView();
            TimedWindowConfig bkBean = new TimedWindowConfig();
            bkBean.json2Obj(json);
            // Both fields must be set before the asynchronous fetch, because showBookWindow reads
            // them only when the reply comes back.
            this.isOldUser = isOldUser;
            showId = bkBean.id;
            fetchSendBook(String.valueOf(bkBean.id));
        }
    }

    public boolean canGoBack() {
        return bookWindowView != null && bookWindowView.isShown();
    }

    /**
     * Takes the back press whenever the window is visible, even when the quick-click guard skips
     * the dismiss, so the press never falls through to the page behind.
     */
    public boolean goBack() {
        if (bookWindowView != null && bookWindowView.isShown()) {
            if (!Util.inQuickClick()) {
                postDismiss();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isShowing() {
        return bookWindowView != null && bookWindowView.isShown();
    }

    public void setIRecyleBkWDCListener(RecycleListener iRecyleBkWDCListener) {
        recycleListener = iRecyleBkWDCListener;
    }

    /**
     * Clearing bookWindowView makes isShowing and canGoBack return false. The recycle listener
     * fires once and is then unregistered, and the manager's bookshelf JS callback is cleared.
     */
    private void recycleView() {
        bookWindowView = null;
        if (recycleListener != null) {
            recycleListener.onRecyle();
            this.setIRecyleBkWDCListener(null);
        }

        BookCityWindowManager.getInstance().setIJSBksfCallBack(null);
    }

    @Override
    public void show() {
        // The view was attached as GONE, so this 200 ms fade-in is what makes it visible, and an
        // expose event is logged each time.
        if (bookWindowView != null) {
            //得到透明度渐变的动画
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(200);
            bookWindowView.startAnimation(alphaAnimation);
            bookWindowView.setVisibility(View.VISIBLE);
            Map<String, String> map = new ArrayMap<>();
            map.put("page_type", "bookshelf");
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "书架推荐书籍弹窗");
            BEvent.showEvent(map, true, null);
        }
    }

    @Override
    public void dismiss() {
        // Acts only while the view is attached to the decor view, so a repeated dismiss after
        // removal does nothing.
        if (decorView != null && bookWindowView != null && null != bookWindowView.getParent()) {
            //得到透明度渐变的动画
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
            // Keeps the view fully transparent after the fade ends, until the posted removal takes
            // it out.
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The removal is posted to the handler so it runs after the animation callback
                    // has returned, not while the view is still inside its own animation.
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            decorView.removeView(bookWindowView);
                            recycleView();
                        }
                    });
                }
            });

            alphaAnimation.setDuration(200);
            bookWindowView.startAnimation(alphaAnimation);
        }
    }

    @Override
    public int getPriority() {

        return 5;
    }

    @Override
    public void postShow() {
        // A call that comes too soon after another click is dropped; pendingShow stays true, so
        // reallyShow can post it again later.
        if (!Util.inQuickClick())
            super.postShow();
    }

    @Override
    public void postDismiss() {
        super.postDismiss();
    }

    @Override
    public boolean canShow() {
        return true;
    }

    private void showBookWindow(final BookGroup bookShelfSendBookBean) {
        // Nothing happens, not even bookkeeping, when the bean is null or the reply had no "books"
        // array.
        if (bookShelfSendBookBean != null && bookShelfSendBookBean.mBookItems != null) {
            // The shown date and the first-show or daily bookkeeping below are recorded even when
            // the book list turns out empty and no view is built.
            SPHelperTemp.getInstance().setString("window_showed_time", "" + Util.getCurrDate());
            int id = isOldUser ? showId | (IS_OLD_USER << MODE_SHIFT) : showId;
            // First-show path: it stores flag 3, deletes the first-show task file so tryShowFirst
            // finds nothing next time, and logs pop04. The daily path logs pop05 and marks the
            // daily message done.
            if ((id >> MODE_SHIFT) == IS_OLD_USER) {
                SPHelperTemp.getInstance().setInt(OLD_USR_AND_FIRST_SHOW, OLD_USER_AND_FIRST_SHOW);
                BookCityWindowUtil.deleteTaskFile("10" + SHOW_FIRST_FILE_SUFFIX);

                BEvent.event("pop04", "1");
            } else {
                BookCityWindowUtil.setDailyEvent("pop05", id);
                BookCityWindowUtil.updateDailyMsg(id);
            }

            // An empty list ends here, with the bookkeeping already done and no window shown.
            if (bookShelfSendBookBean.mBookItems.size() > 0) {
                bookWindowView = View.inflate(APP.getAppContext(), R.layout.bookshelf_add_book, null);
                // An empty click listener makes the overlay take taps, so they do not reach the
                // views underneath.
                bookWindowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                //设置各个文字及点击事件
                TextView titleView = (TextView) bookWindowView.findViewById(R.id.add_book_title);
                TextView descView = (TextView) bookWindowView.findViewById(R.id.add_book_se_text);
                if (!TextUtils.isEmpty(bookShelfSendBookBean.mTitle)) {
                    titleView.setText(bookShelfSendBookBean.mTitle);
                }
                if (!TextUtils.isEmpty(bookShelfSendBookBean.mDesc)) {
                    descView.setText(bookShelfSendBookBean.mDesc);
                }

                final TextView leftTextView = (TextView) bookWindowView.findViewById(R.id.left_book_name);
                final TextView middleTextView = (TextView) bookWindowView.findViewById(R.id.middle_book_name);
                final TextView rightTextView = (TextView) bookWindowView.findViewById(R.id.right_book_name);

                final AnimImageView leftIv = (AnimImageView) bookWindowView.findViewById(R.id.left_image_view);
                final AnimImageView middleIv = (AnimImageView) bookWindowView.findViewById(R.id.middle_image_view);
                final AnimImageView rightIv = (AnimImageView) bookWindowView.findViewById(R.id.right_image_view);

                // All three cover views draw cover and surrounding shadows at a height-to-width
                // ratio of 4:3.
                leftIv.setIsDrawCoverShadow(true);
                leftIv.setIsDrawAroundShadow(true);
                leftIv.setHWRatio(4 / 3f);
                middleIv.setIsDrawCoverShadow(true);
                middleIv.setIsDrawAroundShadow(true);
                middleIv.setHWRatio(4 / 3f);
                rightIv.setIsDrawCoverShadow(true);
                rightIv.setIsDrawAroundShadow(true);
                rightIv.setHWRatio(4 / 3f);

                final View addBookBtn = bookWindowView.findViewById(R.id.cloud_btn_know);
                final View leftBookContainer = bookWindowView.findViewById(R.id.left_book_container);
                final View middleBookContainer = bookWindowView.findViewById(R.id.middle_book_container);
                final View rightBookContainer = bookWindowView.findViewById(R.id.right_book_container);
                final ImageView leftCheckImage = (ImageView) bookWindowView.findViewById(R.id.left_check_image);
                final ImageView middleCheckImage = (ImageView) bookWindowView.findViewById(R.id.middle_check_image);
                final ImageView rightCheckImage = (ImageView) bookWindowView.findViewById(R.id.right_check_image);
                // Shared by the three book containers. It toggles the tapped slot's check tag and
                // icon, then greys the add button when no slot is checked and restores the blue
                // style otherwise.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView imageView = leftCheckImage;
                        switch (v.getId()) {
                            case R.id.left_book_container:
                                imageView = leftCheckImage;
                                break;
                            case R.id.middle_book_container:
                                imageView = middleCheckImage;
                                break;
                            case R.id.right_book_container:
                                imageView = rightCheckImage;
                                break;
                        }
                        //选中事件
                        if (imageView.getTag() != null && (boolean) imageView.getTag()) {
                            imageView.setImageResource(R.drawable.bookshelf_edit_unselected);
                            imageView.setTag(false);
                        } else {
                            imageView.setImageResource(R.drawable.bookshelf_edit_selected);
                            imageView.setTag(true);
                        }

                        // The casts depend on all three tags having been set before any listener
                        // is attached, which happens just below.
                        boolean leftCheck = (boolean) leftCheckImage.getTag();
                        boolean middleCheck = (boolean) middleCheckImage.getTag();
                        boolean rightCheck = (boolean) rightCheckImage.getTag();
                        if (!leftCheck && !middleCheck && !rightCheck) {
                            //全部取消选中
                            addBookBtn.setBackgroundResource(R.drawable.bg_shape_ring_cannot_click);
                        } else {
                            addBookBtn.setBackgroundResource(R.drawable.bg_shape_ring_blue_selector);
                        }
                    }
                };

                // The left slot always starts checked. The middle and right slots become checked
                // only when their books exist, so hidden slots stay unchecked and never count as
                // selected.
                leftCheckImage.setTag(true);
                middleCheckImage.setTag(false);
                rightCheckImage.setTag(false);

                leftBookContainer.setOnClickListener(onClickListener);

                // Index 0 exists because the list size was checked above; any books after the
                // third are ignored.
                leftTextView.setText(bookShelfSendBookBean.mBookItems.get(0).mBookName);
                final String leftCover = bookShelfSendBookBean.mBookItems.get(0).mBookCover;
                if (!TextUtils.isEmpty(leftCover)) {
                    String leftCoverPath = FileDownloadConfig.getDownloadFullIconPath(leftCover);
                    // The cover is loaded by its URL with a local download path; on error the view
                    // keeps its default image, and recycled bitmaps are skipped.
                    VolleyLoader.getInstance().get(leftCover, leftCoverPath, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            if (!BitmapUtil.isRecycle(response.mBitmap)) {
                                leftIv.setImageBitmap(response.mBitmap, true);
                            }
                        }
                    });
                }
                // The middle slot is shown and made clickable only when there are at least two
                // books.
                if (bookShelfSendBookBean.mBookItems.size() > 1) {
                    middleCheckImage.setTag(true);
                    middleBookContainer.setOnClickListener(onClickListener);
                    middleBookContainer.setVisibility(View.VISIBLE);
                    middleTextView.setText(bookShelfSendBookBean.mBookItems.get(1).mBookName);
                    final String middleCover = bookShelfSendBookBean.mBookItems.get(1).mBookCover;
                    if (!TextUtils.isEmpty(middleCover)) {
                        String middleCoverPath = FileDownloadConfig.getDownloadFullIconPath(middleCover);
                        VolleyLoader.getInstance().get(middleCover, middleCoverPath, new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                if (!BitmapUtil.isRecycle(response.mBitmap)) {
                                    middleIv.setImageBitmap(response.mBitmap, true);
                                }
                            }
                        });
                    }
                }
                // The right slot is shown and made clickable only when there are at least three
                // books.
                if (bookShelfSendBookBean.mBookItems.size() > 2) {
                    rightCheckImage.setTag(true);
                    rightBookContainer.setOnClickListener(onClickListener);
                    rightBookContainer.setVisibility(View.VISIBLE);
                    rightTextView.setText(bookShelfSendBookBean.mBookItems.get(2).mBookName);
                    final String rightCover = bookShelfSendBookBean.mBookItems.get(2).mBookCover;
                    if (!TextUtils.isEmpty(rightCover)) {
                        String rightCoverPath = FileDownloadConfig.getDownloadFullIconPath(rightCover);
                        VolleyLoader.getInstance().get(rightCover, rightCoverPath, new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                if (!BitmapUtil.isRecycle(response.mBitmap)) {
                                    rightIv.setImageBitmap(response.mBitmap, true);
                                }
                            }
                        });
                    }
                }
                // When no slot is checked, the tap does nothing. With no network, a toast appears
                // and the window stays open. Otherwise each checked book is opened, the window is
                // dismissed and a join_bookshelf click is logged.
                addBookBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Util.inQuickClick()) {
                            boolean leftCheck = (boolean) leftCheckImage.getTag();
                            boolean middleCheck = (boolean) middleCheckImage.getTag();
                            boolean rightCheck = (boolean) rightCheckImage.getTag();
                            if (!leftCheck && !middleCheck && !rightCheck) {
                                //不做任何事情，直到用户选中
                            } else {
                                //执行选中书籍的动作
                                if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                                    APP.showToast(R.string.online_net_error_tip);
                                } else {
                                    JavascriptAction javascriptAction = new JavascriptAction();
                                    // The size checks keep the get calls in range, along with the
                                    // check tags.
                                    if (bookShelfSendBookBean.mBookItems.size() > 0 && leftCheck) {
                                        openBookItem(javascriptAction, bookShelfSendBookBean.mBookItems.get(0));
                                    }
                                    if (bookShelfSendBookBean.mBookItems.size() > 1 && middleCheck) {
                                        openBookItem(javascriptAction, bookShelfSendBookBean.mBookItems.get(1));
                                    }
                                    if (bookShelfSendBookBean.mBookItems.size() > 2 && rightCheck) {
                                        openBookItem(javascriptAction, bookShelfSendBookBean.mBookItems.get(2));
                                    }
                                    postDismiss();
                                    Map<String, String> map = new ArrayMap<>();
                                    map.put("page_type", "bookshelf");
                                    map.put("cli_res_type", "join_bookshelf");
                                    map.put("block_type", "window");
                                    map.put("block_name", "书架推荐书籍弹窗");
                                    BEvent.clickEvent(map, true, null);
                                }
                            }
                        }
                    }
                });
                // Closes the window without adding books and logs a close click, subject to the
                // quick-click guard.
                bookWindowView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!Util.inQuickClick()) {
                            postDismiss();
                            Map<String, String> map = new ArrayMap<>();
                            map.put("page_type", "bookshelf");
                            map.put("cli_res_type", "close");
                            map.put("block_type", "window");
                            map.put("block_name", "书架推荐书籍弹窗");
                            BEvent.clickEvent(map, true, null);
                        }
                    }
                });
                // The view stays hidden until show fades it in, and it is attached only when
                // showBookJson found a decor view.
                bookWindowView.setVisibility(View.GONE);
                if (decorView != null) {
                    decorView.addView(bookWindowView);
                }
                // pendingShow is set before postShow, so reallyShow can still trigger the show if
                // this postShow is dropped.
                pendingShow = true;
                postShow();
            }
        }
    }

    /**
     * A per-book preference flag keyed by the book id is set before the book's action string runs
     * through JavascriptAction.
     */
    private void openBookItem(JavascriptAction jsAction, BookGroup.BookItem bookItem) {
        BookSpHelper.getInstance().setBoolean("sp_key_bk_wd_origin_" + bookItem.mBookId, true);
        jsAction.do_command(bookItem.mAction);
    }

    //获取发送的书籍列表
    private void fetchSendBook(String id) {
        // The id, user name and sign parameters added by addSignParam are appended to the URL as
        // key=value pairs, one after another.
        String url = URL.appendURLParamNoSign(URL.URL_BOOKSHELF_SEND_BOOK);
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put("id", id);
        postData.put("usr", Account.getInstance().getUserName());
        AccountLoginBase.addSignParam(postData);
        for (String key : postData.keySet()) {
            url = url + "&" + key + "=" + postData.get(key);
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseHttpRequest httpClient, int eventType, Object obj) {
                switch (eventType) {
                    // Only EVENT_ON_FINISH_STRING is handled. Every other event type is ignored,
                    // so no window appears.
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        if (obj != null) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) obj);
                                // A missing code counts as -1, so only an explicit 0 builds a
                                // window; any parse failure, such as a missing body or a null
                                // array element, is swallowed.
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    final BookGroup bookShelfSendBookBean = new BookGroup();
                                    JSONObject bodyJson = jsonObject.optJSONObject("body");
                                    bookShelfSendBookBean.mId = bodyJson.optString("id");
                                    bookShelfSendBookBean.mTitle = bodyJson.optString("title");
                                    bookShelfSendBookBean.mDesc = bodyJson.optString("desc");
                                    JSONArray booksArray = bodyJson.optJSONArray("books");
                                    // Without a "books" array, mBookItems stays null and
                                    // showBookWindow then does nothing.
                                    if (booksArray != null) {
                                        bookShelfSendBookBean.mBookItems = new ArrayList<BookGroup.BookItem>();
                                        for (int i = 0; i < booksArray.length(); i++) {
                                            BookGroup.BookItem bookItem = new BookGroup.BookItem();
                                            JSONObject json = booksArray.optJSONObject(i);
                                            bookItem.mBookId = json.optString("id", "");
                                            bookItem.mBookName = json.optString("name");
                                            bookItem.mBookCover = json.optString("cover");
                                            bookItem.mAction = json.optString("action");
                                            bookShelfSendBookBean.mBookItems.add(bookItem);
                                        }
                                    }
                                    // Parsing happens in the HTTP callback, and all view work is
                                    // posted to the UI thread.
                                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showBookWindow(bookShelfSendBookBean);
                                        }
                                    });
                                }
                            } catch (Exception e) {

                            }
                        }
                        break;
                }
            }
        });
        httpChannel.getUrlString(url);
    }
}

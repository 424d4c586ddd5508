/*
 * Provides the bottom input bar of a book-list detail screen: two comment fields, an entry that
 * opens a book picker, a row that shows the picked book's cover and name, and a submit flow that
 * posts the text and the picked books through BookListDetailRequest. Touching or focusing a field
 * first goes through AccountLoginHelper.checkAccountAuth, whose show and hide runnables either
 * open the keyboard on the chosen field or clear its focus. Picked books arrive when the host
 * passes the picker's result Intent to refreshView, and the shared books list then drives the
 * submit button state, the request parameters and the array handed to SubmitListener. The host is
 * expected to forward login results, onResume, onPause and multi-window changes to the matching
 * public methods.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ViewSoftKeyboard;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpConstants;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewReplenishContainer extends LinearLayout
{

    private LinearLayout replenishBottomLayout;
    private EditText commentEdit, commentEdit2;
    private TextView addBookView;
    private ImageView coverView, deleteView;
    private TextView bookNameView;
    private Button submitButton, submitButton2;
    private Activity activity;
    private ProgressDialogHelper progressDialog;
    private LinearLayout selectItemLayout;
    private BaseFragment fragment;

    /**
     * Parsed to an int for the picker Intent; the value "invalidate" blocks submitting, and an
     * empty value turns off the tracking done on the first field's touch and the second field's
     * focus.
     */
    private String bookListId;
    private String bookListName;

    private SubmitListener submitListener;
    /**
     * Sent as the parent id with every submit; it stays the empty string until setParentId is
     * called.
     */
    private String parentId = "";

    /**
     * TYPE_COMMENT and TYPE_BOOKS are separate bits, so TYPE_BOOKS_COMMENT, 16 + 1 = 17, is the
     * same as TYPE_BOOKS | TYPE_COMMENT.
     */
    public static final int TYPE_COMMENT = 1;
    public static final int TYPE_BOOKS = 16;
    public static final int TYPE_BOOKS_COMMENT = TYPE_BOOKS + 1;
    /**
     * Computed once, when the class loads, from the application context rather than from this
     * view's context.
     */
    private static final int BUTTON_PADDING = Util.dipToPixel2(APP.getAppContext(), 15);

    /**
     * Written by submitComment and read later, inside the posted success runnable, when it is
     * passed to SubmitListener.
     */
    public int type = 0;
    /**
     * Newest pick sits at index 0 because refreshView inserts at the front; the add-book click
     * refuses a new pick once it holds 5 entries.
     */
    private ArrayList<BeanReplenishBook> books = new ArrayList<BeanReplenishBook>(); 

    private ViewSoftKeyboard softKeyboard;
    /**
     * Set to true by the setBackgroundColor override and to false by the setBackgroundDrawable
     * override; onTouchEvent reads it.
     */
    private boolean hasCustomBackground = false;

    /**
     * Keys used by buildBooksArray for the success callback; only KEY_BOOK_ID is also used by
     * buildBooksParams.
     */
    static final String KEY_NICK_NAME = "nick_name";
    static final String KEY_CMNT_ID = "cmnt_id";
    static final String KEY_NAME = "name";
    static final String KEY_BOOK_ID = "book_id";
    static final String KEY_AUTHOR = "author";

    /**
     * Every constructor ends in init, which casts the context to Activity, so inflating this view
     * with a non-Activity context throws a ClassCastException.
     */
    public ViewReplenishContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public ViewReplenishContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ViewReplenishContainer(Context context)
    {
        super(context);
        init(context);
    }

    /**
     * Inflates the layout with this view as its parent, so the child views can be looked up with
     * findViewById right after.
     */
    private void initView(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.booklist_detail_bottom_replenish, this);

        replenishBottomLayout = (LinearLayout) findViewById(R.id.replenish_bottom_ll);
        commentEdit = (EditText) findViewById(R.id.booklist_comment_et);
        submitButton = (Button) findViewById(R.id.submit_bt);
        addBookView = (TextView) findViewById(R.id.booklist_replenish_tv);

        commentEdit2 = (EditText) findViewById(R.id.booklist_comment_et2);
        submitButton2 = (Button) findViewById(R.id.submit_bt2);

        selectItemLayout = (LinearLayout) findViewById(R.id.booklist_select_item_new_ll);
        coverView = (ImageView) findViewById(R.id.cover_iv);
        bookNameView = (TextView) findViewById(R.id.book_name_tv);
        deleteView = (ImageView) findViewById(R.id.delete_iv);
        coverView.setImageResource(R.drawable.cover_default_share);

        // The submit button starts disabled; only updateSubmitState enables it, once there is text
        // or a picked book.
        setSubmitEnabled(false);

        // Uses the activity field, which is why init has to assign it before calling this method.
        progressDialog = new ProgressDialogHelper(activity);

        softKeyboard = (ViewSoftKeyboard)findViewById(R.id.booklist_view_softkeyboard);
    }

    /**
     * The order matters: activity is needed by initView, and bindListeners needs the views that
     * initView looks up.
     */
    private void init(Context context)
    {
        this.activity = (Activity) context;
        initView(context);
        bindListeners();
        mWaitingAuth = false;
    }

    /**
     * Swaps the background drawable along with the enabled flag so the disabled look matches the
     * state.
     */
    private void setSubmitEnabled(boolean eableFlag)
    {
        if (eableFlag)
        {
            submitButton.setEnabled(true);
            submitButton.setBackgroundResource(R.drawable.booklist_submit_selector);
        }
        else
        {
            submitButton.setEnabled(false);
            submitButton.setBackgroundResource(R.drawable.booklist_submit_unable);
        }
        // Padding is set again after the background, because setting a background drawable can
        // replace the view's padding with the drawable's own padding.
        submitButton.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
    }

    /**
     * Tells the three clickable views apart by comparing references, not ids.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if (view == addBookView)
            {
                if (books != null && books.size() >= 5)
                {
                    APP.showToast(APP.getString(R.string.booklist_detail_most_5_books));
                    return;
                }
                Intent intent = new Intent(activity, ActivityBookListAddBook.class);
                // A null or non-numeric bookListId leaves this at 0, and 0 is what goes into the
                // Intent.
                int bookListIdInt = 0;
                try
                {
                    bookListIdInt = Integer.parseInt(bookListId);
                }
                catch (Exception e)
                {

                }
                intent.putExtra("BOOK_LIST_ID", bookListIdInt);
                intent.putExtra("FROM_SOURCE", 1);
                intent.putExtra("BOOK_LIST_NAME", bookListName);
                // With a fragment set, the result goes to that fragment's onActivityResult instead
                // of the activity's, and either host must pass the Intent to refreshView; the
                // request code is 1 in both cases.
                if (fragment == null)
                {
                    activity.startActivityForResult(intent, 1);
                }
                else
                {
                    fragment.startActivityForResult(intent, 1);
                }
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
                return;
            }
            if (view == submitButton)
            {
                submitComment(commentEdit);
                return;
            }
            if (view == submitButton2)
            {
                submitComment(commentEdit2);
                return;
            }
        }
    };

    private boolean isCommentEdit;
    private boolean showInput;
    private boolean mWaitingAuth;
    private Runnable showInputRunnable;
    private Runnable hideInputRunnable;

    /**
     * Saves which field asked and whether to open the keyboard, so the shared runnables can read
     * these fields when AccountLoginHelper runs one of them.
     */
    public void checkAccountAuth(boolean isCommentEtv, boolean show)
    {
        isCommentEdit = isCommentEtv;
        showInput = show;
        mWaitingAuth = true;
        AccountLoginHelper.checkAccountAuth("booklist", getShowInputRunnable(), getHideInputRunnable(), "", "", "", null);
    }

    /**
     * Acts only if a check started here is still pending; after a successful login it runs the
     * check again with show set to true.
     */
    public void handleAccountAuthAfterLogin(boolean isSuccess)
    {
        if (mWaitingAuth)
        {
            mWaitingAuth = false;
            if (isSuccess)
            {
                checkAccountAuth(isCommentEdit, true);
            }
        }
    }

    /**
     * Built once and reused; it reads isCommentEdit and showInput when it runs, so the most recent
     * checkAccountAuth call decides which field gets the keyboard.
     */
    private Runnable getShowInputRunnable()
    {
        if (showInputRunnable == null)
        {
            showInputRunnable = new Runnable()
            {

                @Override
                public void run()
                {
                    mWaitingAuth = false;
                    // For the first field the keyboard always opens; showInput only matters for
                    // the second field.
                    if (isCommentEdit && commentEdit != null)
                    {
                        showSoftInput(commentEdit);
                    }
                    else if (!isCommentEdit && commentEdit2 != null)
                    {
                        if (showInput)
                        {
                            showSoftInput(commentEdit2);
                        }
                    }
                }
            };
        }
        return showInputRunnable;
    }

    /**
     * Also built once; clears focus on the field that asked and shows a toast.
     */
    private Runnable getHideInputRunnable()
    {
        if (hideInputRunnable == null)
        {
            hideInputRunnable = new Runnable()
            {

                @Override
                public void run()
                {
                    mWaitingAuth = false;
                    if (isCommentEdit && commentEdit != null)
                    {
                        commentEdit.clearFocus();
                    }
                    else if (!isCommentEdit && commentEdit2 != null)
                    {
                        commentEdit2.clearFocus();
                    }
                    APP.showToast(R.string.open_book_drm_no_net);
                }
            };
        }
        return hideInputRunnable;
    }

    private void bindListeners()
    {
        submitButton.setOnClickListener(clickListener);
        submitButton2.setOnClickListener(clickListener);
        addBookView.setOnClickListener(clickListener);

        commentEdit.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    // Every time the first field gains focus the account check runs again.
                    checkAccountAuth(true, true);
                }
            }
        });
        commentEdit.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN is consumed only when there is a book-list id, so the EditText
                    // does not handle the touch itself and the keyboard opens only through the
                    // show runnable; with no id the touch falls through to the EditText.
                    if (!TextUtils.isEmpty(bookListId))
                    {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The page value is 0, 1 or 2 depending on the host activity; for any
                        // other host the map has no page entry.
                        if (getContext() instanceof ActivityOnline)
                        {
                            map.put("page", String.valueOf(0));
                        }
                        else if (getContext() instanceof ActivityComment)
                        {
                            map.put("page", String.valueOf(1));
                        }
                        else if (getContext() instanceof ActivityCommentDetail)
                        {
                            map.put("page", String.valueOf(2));
                        }
                        map.put("bklist", bookListId);
                        BEvent.event("cmt_write", map);
                        checkAccountAuth(true, true);
                        return true;
                    }
                    break;
                default:
                    break;
                }
                return false;
            }

        });
        commentEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after)
            {

            }

            @Override
            public void afterTextChanged(Editable text)
            {
                updateSubmitState();
                // Shows the 300-character notice on each edit once the text reaches 300, but only
                // while this field has focus.
                if (text.length() >= 300 && commentEdit.isFocused())
                {
                    APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.booklist_detail_add_most_number), 300)));
                }
            }
        });

        // The listener is empty, but setting it makes the layout clickable, so taps on the
        // picked-book row stop there.
        selectItemLayout.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
            }
        });
        commentEdit2.setOnFocusChangeListener(new OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // On the second field the account check and the tracking event only happen when a
                // book-list id is set.
                if (hasFocus && !TextUtils.isEmpty(bookListId))
                {
                    checkAccountAuth(false, true);
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (getContext() instanceof ActivityOnline)
                    {
                        map.put("page", String.valueOf(0));
                    }
                    else if (getContext() instanceof ActivityComment)
                    {
                        map.put("page", String.valueOf(1));
                    }
                    else if (getContext() instanceof ActivityCommentDetail)
                    {
                        map.put("page", String.valueOf(2));
                    }
                    map.put("bklist", bookListId);
                    BEvent.event("cmt_write", map);
                }
            }
        });
        // Unlike the first field, every ACTION_DOWN here is consumed and starts the account check,
        // whether or not an id is set.
        commentEdit2.setOnTouchListener(new OnTouchListener()
        {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    checkAccountAuth(false, true);
                    return true;
                default:
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Enables submit when the trimmed text is non-empty or at least one book is picked; for
     * example, "  " with no books disables it, and the same text with one book enables it. Only
     * the first submit button is updated.
     */
    private void updateSubmitState()
    {
        String content = commentEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(content))
        {
            setSubmitEnabled(true);
        }
        else if (books == null || books.size() == 0)
        {
            setSubmitEnabled(false);
        }
        else
        {
            setSubmitEnabled(true);
        }
    }

    public void setBookListIdAndName(String mId, String mName)
    {
        bookListName = mName;
        bookListId = mId;
    }

    /**
     * Reads the picker result extras into a new book; a book whose id is already in the list makes
     * the method return with nothing changed.
     */
    public void refreshView(Intent data)
    {
        try
        {
            BeanReplenishBook book = new BeanReplenishBook();
            book.mBookName = data.getStringExtra("bookName");
            book.mAuthor = data.getStringExtra("bookAuthor");
            book.mBookId = data.getStringExtra("bookId");
            book.mCoverUrl = data.getStringExtra("coverUrl");

            if (books != null)
            {
                for (BeanReplenishBook bean : books)
                {
                    if (bean != null && bean.mBookId.equals(book.mBookId))
                    {
                        return;
                    }
                }
            }
            // The new book goes to the front and the row shows only that newest book, while older
            // picks stay in the list and are still submitted.
            books.add(0, book);
            selectItemLayout.setVisibility(View.VISIBLE);
            replenishBottomLayout.setVisibility(View.GONE);
            bookNameView.setText(books.get(0).mBookName);
            String strCoverURL = null;
            if (!TextUtils.isEmpty(book.mCoverUrl))
            {
                strCoverURL = book.mCoverUrl;
            }
            else
            {
                // With no cover URL in the Intent, the URL is built by appending the book id to
                // the cover download URL.
                strCoverURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.mBookId);
            }

            // The cache file name is the MD5 of name plus id; storing it as a tag lets the image
            // callbacks ignore answers for a book that has since been replaced in the row.
            String filePath = PATH.getCoverDir() + MD5.md5(book.mBookName + book.mBookId) + ".jpg";
            coverView.setTag(R.id.bitmap_str_key, filePath);
            VolleyLoader.getInstance().get(strCoverURL, filePath, new ImageListener()
            {
                @Override
                public void onErrorResponse(ErrorVolley error)
                {
                    if (error != null)
                    {
                        // The default cover is shown only if the failed request's cache key still
                        // matches the current tag.
                        if (error.mCacheKey.equals(coverView.getTag(R.id.bitmap_str_key)))
                        {
                            Bitmap bitmap = VolleyLoader.getInstance().get(coverView.getContext(), R.drawable.book_cover_default);
                            coverView.setImageBitmap(bitmap);
                        }
                    }
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate)
                {

                    // Skips recycled bitmaps and results for a cover that is no longer the one
                    // being shown.
                    if (!BitmapUtil.isRecycle(response.mBitmap) && response.mCacheKey.equals(coverView.getTag(R.id.bitmap_str_key)))
                    {
                        coverView.setImageBitmap(response.mBitmap);
                    }

                }
            });
            // The delete icon clears every picked book, not only the one shown.
            deleteView.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    resetBooks();
                }
            });
            // Goes through the setBackgroundColor override, so hasCustomBackground becomes true
            // and the container starts consuming touches.
            this.setBackgroundColor(APP.getResources().getColor(R.color.book_list_replenish_bg));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Restores the plain input bar; the null background drawable resets hasCustomBackground
     * through the override, so touches reach the normal handling again.
     */
    protected void resetBooks()
    {
        if (books != null)
        {
            books.clear();
        }
        bookNameView.setText("");
        replenishBottomLayout.setVisibility(View.VISIBLE);
        selectItemLayout.setVisibility(View.GONE);
        setBackgroundDrawable(null);
    }

    /**
     * Runs only when BookListHelper.checkNetWork() returns false; otherwise the method returns
     * without doing anything.
     */
    private void submitComment(final EditText editText)
    {
        if (!BookListHelper.checkNetWork())
        {
            // A book-list id of "invalidate" shows the deleted-comment toast and stops before any
            // request.
            if ("invalidate".equals(bookListId))
            {
                APP.showToast(APP.getString(R.string.booklist_detail_comment_has_delete));
                return;
            }
            String strParams = "";
            String content = editText.getText().toString().trim();
            type = 0;
            if (books != null && books.size() > 0)
            {
                // Picked books go to the server as a JSON string with book_id, book_name and
                // book_author for each entry.
                strParams = buildBooksParams(books);
                type = TYPE_BOOKS;
            }
            // This empty-text check only applies while type is still 0, that is, when no books are
            // selected for this submit.
            if (type == 0 && TextUtils.isEmpty(content))
            {
                APP.showToast(APP.getString(R.string.booklist_detail_comment_can_not_empty));
                return;
            }
            // With books attached the result is 16 | 1 = 17, which equals TYPE_BOOKS_COMMENT;
            // without books it is 0 | 1 = 1, which is TYPE_COMMENT. The field is reset to 0 at the
            // start of each submit.
            type |= TYPE_COMMENT;
            progressDialog.showDialog(APP.getString(R.string.booklist_detail_sumbit), null);

            HashMap<String, String> map = new HashMap<String, String>();
            // The tracking event records whether there was text (tg 1 or 0) and how many books
            // were attached (num).
            if (!TextUtils.isEmpty(content))
            {
                map.put("tg", String.valueOf(1));
            }
            else
            {
                map.put("tg", String.valueOf(0));
            }
            if (books != null)
            {
                map.put("num", String.valueOf(books.size()));
            }
            else
            {
                map.put("num", String.valueOf(0));
            }
            BEvent.event("bookAdd_submit", map);

            BookListDetailRequest request = new BookListDetailRequest();
            request.requestSubmitComment(bookListId, content, strParams, parentId, new HttpChannelListener()
            {
                @Override
                public void onHttpEvent(int statusCode, Object obj)
                {
                    switch (statusCode)
                    {
                    // The dialog is dismissed before the reply is parsed, so it closes on both
                    // success and server-side failure.
                    case HttpConstants.EVENT_ON_FINISH_STRING:
                        try
                        {
                            Thread.sleep(600L);
                        }
                        catch (InterruptedException e1)
                        {
                            e1.printStackTrace();
                        }
                        progressDialog.dismissDialog();
                        if (obj != null)
                        {
                            String strJSONRet = (String) obj;
                            try
                            {
                                final JSONObject json = new JSONObject(strJSONRet);
                                int code = json.getInt("code");
                                // A code of 0 means success; the cmt_submit tracking event is only
                                // sent for the first field.
                                if (code == 0)
                                {
                                    if (editText != commentEdit2)
                                    {
                                        if(editText == commentEdit){
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            if (getContext() instanceof ActivityOnline)
                                            {
                                                map.put("page", String.valueOf(0));
                                            }
                                            else if (getContext() instanceof ActivityComment)
                                            {
                                                map.put("page", String.valueOf(1));
                                            }
                                            else if (getContext() instanceof ActivityCommentDetail)
                                            {
                                                map.put("page", String.valueOf(2));
                                            }
                                            map.put("isok", String.valueOf(1));
                                            BEvent.event("cmt_submit", map);
                                        }
                                    }
                                    APP.showToast(APP.getString(R.string.booklist_detail_sumbit_send));
                                    // The new comment's id is read from body.id and later copied
                                    // into every picked book.
                                    JSONObject obj2 = json.getJSONObject("body");
                                    final String commentId = obj2.getString("id");
                                    // View.post queues this work on the view's message queue, so
                                    // the listener call and text clearing run on the main thread.
                                    post(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            if (submitListener != null)
                                            {
                                                fillCommentId(commentId);
                                                JSONArray des = buildBooksArray(books);
                                                submitListener.onSumbitSucess(json, type, des);
                                            }

                                            // Only a submit from the second field also clears the
                                            // picked books; a submit from the first field empties
                                            // the text and keeps the books.
                                            if (editText == commentEdit2)
                                            {
                                                editText.setText("");
                                                resetBooks();
                                            }
                                            else if (editText == commentEdit)
                                            {
                                                editText.setText("");
                                            }
                                        }
                                    });
                                }
                                else
                                {
                                    // On a non-zero code the server's msg is shown as the toast
                                    // and the listener gets onSumbitFail.
                                    if (editText != commentEdit2)
                                    {
                                        if(editText == commentEdit){
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            if (getContext() instanceof ActivityOnline)
                                            {
                                                map.put("page", String.valueOf(0));
                                            }
                                            else if (getContext() instanceof ActivityComment)
                                            {
                                                map.put("page", String.valueOf(1));
                                            }
                                            else if (getContext() instanceof ActivityCommentDetail)
                                            {
                                                map.put("page", String.valueOf(2));
                                            }
                                            map.put("isok", String.valueOf(0));
                                            BEvent.event("cmt_submit", map);
                                        }
                                    }
                                    String msg = json.getString("msg");
                                    APP.showToast(msg);
                                    notifySubmitFail();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // A transport error dismisses the dialog, notifies the listener and shows the
                    // generic failure toast.
                    case HttpConstants.EVENT_ON_ERROR:
                        progressDialog.dismissDialog();
                        notifySubmitFail();
                        APP.showToast(APP.getString(R.string.booklist_detail_sumbit_fail));
                        break;
                    default:
                        break;
                    }
                }
            });
        }

    }

    /**
     * Gives each picked book the same comment id and the current account's nickname, so the
     * success array can be built from them.
     */
    private void fillCommentId(String commentId)
    {
        for (BeanReplenishBook des : books)
        {
            des.mCommentId = commentId;
            des.mNickName = Account.getInstance().getNickName();
        }
    }

    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        hasCustomBackground = true;
    }

    @Override
    public void setBackgroundDrawable(Drawable d)
    {
        super.setBackgroundDrawable(d);
        hasCustomBackground = false;
    }

    // Consume touches while the selected-book background is shown
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return hasCustomBackground || super.onTouchEvent(event);
    }

    /**
     * Does nothing if no listener has been set.
     */
    private void notifySubmitFail()
    {
        if (submitListener != null)
        {
            submitListener.onSumbitFail();
        }

    }

    /**
     * onSumbitSucess gets the server's JSON, a type of 1 or 17, and the array from
     * buildBooksArray, which may be null if building it failed.
     */
    public static interface SubmitListener
    {
        public void onSumbitFail();

        public void onSumbitSucess(JSONObject json, int type, JSONArray data);
    }

    /**
     * Returns the empty string if building the JSON throws; an empty list gives "[]".
     */
    private String buildBooksParams(ArrayList<BeanReplenishBook> books)
    {
        String result = "";
        try
        {
            JSONArray array = new JSONArray();
            for (BeanReplenishBook bean : books)
            {
                JSONObject json = new JSONObject();
                json.put(KEY_BOOK_ID, bean.mBookId);
                json.put("book_name", bean.mBookName);
                json.put("book_author", bean.mAuthor);
                array.put(json);
            }
            result = array.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses different keys from buildBooksParams (name and author) and adds cmnt_id and nick_name;
     * returns null if building the JSON throws.
     */
    private JSONArray buildBooksArray(ArrayList<BeanReplenishBook> books)
    {
        JSONArray result = null;
        try
        {
            result = new JSONArray();
            for (BeanReplenishBook bean : books)
            {
                JSONObject json = new JSONObject();
                json.put(KEY_BOOK_ID, bean.mBookId);
                json.put(KEY_NAME, bean.mBookName);
                json.put(KEY_AUTHOR, bean.mAuthor);
                json.put(KEY_CMNT_ID, bean.mCommentId);
                json.put(KEY_NICK_NAME, bean.mNickName);
                result.put(json);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Returns the first field's raw text, without trimming.
     */
    public String getEditContent()
    {
        return commentEdit.getText().toString();
    }

    public void setParentId(String commentId)
    {
        this.parentId = commentId;
    }

    public void setFragment(BaseFragment baseFragment)
    {
        fragment = baseFragment;
    }

    public void setISumbitListener(SubmitListener sumbitListener)
    {
        submitListener = sumbitListener;
    }

    /**
     * View.GONE gives the first field a 15dp left margin and View.VISIBLE gives 10dp;
     * View.INVISIBLE leaves the current margin as it is.
     */
    public void setReplenishVisibility(int visible)
    {
        addBookView.setVisibility(visible);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) commentEdit.getLayoutParams();
        if (visible == View.GONE)
        {
            layoutParams.leftMargin = Util.dipToPixel2(getContext(), 15);
        }
        else if (visible == View.VISIBLE)
        {
            layoutParams.leftMargin = Util.dipToPixel2(getContext(), 10);
        }
        commentEdit.setLayoutParams(layoutParams);
    }

    public void setEditHit(String simpleName)
    {
        commentEdit.setHint(simpleName);
    }

    /**
     * Changing the text fires the TextWatcher, so the submit button state is updated too.
     */
    public void setEtvText(String string)
    {
        commentEdit.setText(string);
    }

    /**
     * The ViewSoftKeyboard helper is prepared with the target field before focus is requested;
     * focusable-in-touch-mode is turned on because requestFocus fails in touch mode for a view
     * without it.
     */
    public void showSoftInput(EditText edit)
    {
        if (softKeyboard != null)
        {
            softKeyboard.setEditText(edit);
            softKeyboard.handleBeforeShowSoftInput();
        }
        edit.setFocusableInTouchMode(true);
        edit.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(edit, 0);
    }

    /**
     * Passed on only when the layout contains the soft-keyboard widget.
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        if(softKeyboard!=null){
            softKeyboard.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }
    
    /**
     * The host activity or fragment has to call this and onPause so the soft-keyboard widget
     * follows the lifecycle.
     */
    public void onResume()
    {
        if (softKeyboard != null)
        {
            softKeyboard.onResume();
        }
    }

    public void onPause()
    {
        if (softKeyboard != null)
        {
            softKeyboard.onPause();
        }
    }

}

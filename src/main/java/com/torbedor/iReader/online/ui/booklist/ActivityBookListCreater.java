/*
 * Lets the user create an online book list in one of two modes, chosen by the integer extra
 * CREATER_TYPE. In create mode the list is made from a typed name, or from a local bookshelf
 * folder together with that folder's stored books. In request mode it is made from a typed name
 * and description. Every create-mode path goes through createBookList, which calls BookListManager
 * and then reports back on the main thread through a CreateCallback. Sensitive-word rejections are
 * kept per folder row in folderStates and shown by the list adapter. A rejected folder row turns
 * its button into a rename action that opens FolderNameDialogHelper.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.BookListActivityLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.net.HttpConstants;

import app.booklist.service.BookListManager;
import app.booklist.service.ValueResult;
import floatview.AudioPlayEntryUtils;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * A single layout holds both the create and the request panels, and onCreate shows only the one
 * that createType selects.
 */
public class ActivityBookListCreater extends ActivityBase {

    /**
     * Intent extra key, also used as the saved-state key. Its value must be TYPE_CREATE or
     * TYPE_REQUEST, or the activity finishes at once.
     */
    public static final String CREATER_TYPE = "CreateType";
    public static final int TYPE_CREATE = 0;
    public static final int TYPE_REQUEST = 1;

    /**
     * The field starts at 0, which equals TYPE_CREATE. So when there is no intent, create mode is
     * used and saved state is never read, because only -1 triggers the fallback.
     */
    private int createType;

    private View createView;
    private View autoCreateView;
    private View autoEmptyView;
    private View requestView;

    private TextView filterPromptView;
    private View clearView;

    private EditText inputView;
    private ListView folderListView;
    /**
     * Starts as an empty array rather than null, so every length check and adapter call works when
     * the database returns no folders.
     */
    private String[] folderNames = new String[0];
    private TextView submitView;
    private EditText requestNameInput;
    private EditText requestDescInput;
    private TextView requestSubmitView;

    private String emptyText = "";

    private PlayTrendsView trendsView;

    /**
     * Stays null until the adapter's getCount first runs. Entries are matched by position only
     * (see FolderState.equals), so each row has at most one entry.
     */
    private ArrayList<FolderState> folderStates = null;//文件夹创建booklist提示信息+创建状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            createType = intent.getIntExtra(CREATER_TYPE, -1);
        }
        // Saved state is consulted only when the intent existed but lacked the extra, since
        // getIntExtra returns -1 only in that case.
        if (createType == -1 && savedInstanceState != null) {
            createType = savedInstanceState.getInt(CREATER_TYPE);
        }
        setContentView(R.layout.book_list__create_book_list_view);
        // Folder names come from the local database's classification list. A null or empty result
        // leaves folderNames empty, and that later switches the UI to the empty-folder view.
        LinkedList<String> classfis = DBAdapter.getInstance().queryAllClassfy();
        if (classfis != null && !classfis.isEmpty()) {
            folderNames = classfis.toArray(new String[]{});
        }

        // The soft-input mode depends on whether any folder exists, so the keyboard behaves
        // differently when only the name input is usable.
        if (folderNames.length == 0) {
            getWindow().setSoftInputMode(36);
        } else {
            getWindow().setSoftInputMode(34);
        }

        createView = findViewById(R.id.book_list__create_book_list_view__create_book_list);
        inputView = (EditText) createView.findViewById(R.id.book_list__create_manipulative__input_view);
        inputView.addTextChangedListener(inputWatcher);
        // The keyboard's done action follows the same path as the submit button. A trimmed empty
        // name only shows a toast, and true is returned for the done action so the IME does not
        // handle it again.
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String name = inputView.getText().toString().trim();
                    if (TextUtils.isEmpty(name)) {
                        APP.showToast(R.string.book_list_general__input_null);
                    } else {
                        UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputView);
                        createBookList(name, name, false, new CreateCallback() {
                            @Override
                            public void onSucess() {
                            }

                            @Override
                            public void onError(int errCode, String msg) {
                                // The range is inclusive at both ends, eight codes in all. For
                                // example, 31215 shows the inline prompt under the input, while
                                // 31221 falls through to a toast.
                                if (errCode >= 31213 && errCode <= 31220) {
                                    //包含敏感词提示
                                    showFilterPrompt(filterPromptView, msg);
                                } else {
                                    APP.showToast(msg);
                                }
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });
        // Screen gestures are turned off while a finger is down on the input and back on when it
        // lifts. Returning false lets the EditText still receive the touch for focus and cursor
        // placement. A cancelled touch is not handled here.
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setGuestureEnable(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        setGuestureEnable(true);
                        break;
                }
                return false;
            }
        });
        clearView = createView.findViewById(R.id.book_list__create_manipulative__clear_view);
        // Emptying the text also fires inputWatcher, which hides this clear button and any visible
        // filter prompt.
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.setText("");
            }
        });
        filterPromptView = (TextView) createView.findViewById(R.id.booklist_filter_prompt_create_booklist);
        submitView = (TextView) createView.findViewById(R.id.book_list__create_manipulative__submit_view);
        // Same flow as the editor action: the name is trimmed, an empty name gives a toast, and
        // hasBook is false, so no local book ids are attached.
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = inputView.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    APP.showToast(R.string.book_list_general__input_null);
                } else {
                    UiUtil.hideVirtualKeyboard(ActivityBookListCreater.this, inputView);
                    createBookList(name, name, false, new CreateCallback() {
                        @Override
                        public void onSucess() {

                        }

                        @Override
                        public void onError(int errCode, String msg) {
                            if (errCode >= 31213 && errCode <= 31220) {
                                //包含敏感词提示
                                showFilterPrompt(filterPromptView, msg);
                            } else {
                                APP.showToast(msg);
                            }
                        }
                    });
                }
            }
        });

        autoCreateView = findViewById(R.id.book_list__create_book_list_view__create_auto);
        autoEmptyView = findViewById(R.id.book_list__create_book_list_view__create_auto_empty);
        folderListView = (ListView) createView.findViewById(R.id.book_list__create_book_list_view__folder_list);
        // A row click is checked for network before anything else. It then creates a list named
        // after the folder, with the folder's books. A sensitive-word error here is recorded on
        // the row through updateFolderState rather than shown under the main input.
        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                    APP.showToast(R.string.tip_net_error);
                } else {
                    BaseAdapter baseAdapter = (BaseAdapter) folderListView.getAdapter();
                    String name = (String) baseAdapter.getItem(position);
                    if (!TextUtils.isEmpty(name)) {
                        createBookList(name, name, true, new CreateCallback() {
                            @Override
                            public void onSucess() {

                            }

                            @Override
                            public void onError(int errCode, String msg) {
                                if (errCode >= 31213 && errCode <= 31220) {
                                    updateFolderState(msg, position);
                                } else {
                                    APP.showToast(msg);
                                }
                            }
                        });
                    }
                }
            }
        });
        folderListView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Recycled rows keep whatever text, color and visibility they were last given.
                // That is why the prompt, label and color are reset to defaults below on every
                // bind before any saved state is applied.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ActivityBookListCreater.this).inflate(R.layout.book_list__create_book_list__auto_create_item_view, parent, false);
                }
                TextView folderNameView = (TextView) convertView.findViewById(R.id.book_list__create_book_list__auto_create_item_title_text);
                folderNameView.setText(folderNames[position]);

                final TextView filterPromptTv = (TextView) convertView.findViewById(R.id.booklist_filter_prompt_create_booklist_folder);
                filterPromptTv.setVisibility(View.GONE);

                final TextView create = (TextView) convertView.findViewById(R.id.book_list__create_book_list__auto_create_item_create_button);
                create.setText(APP.getString(R.string.book_list__general__create_to_book_list));
                create.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                // The tag carries the folder name, so the click handler reads the name from the
                // button rather than from folderNames.
                create.setTag(folderNames[position]);
                create.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Device.getNetType() == HttpConstants.NET_TYPE_INVALID) {
                            APP.showToast(R.string.tip_net_error);
                            return;
                        }
                        // If this row already has a recorded rejection whose updatePosition
                        // matches, the click opens the rename dialog instead of resubmitting the
                        // same rejected name.
                        if (folderStates != null) {
                            for (final FolderState bean : folderStates) {
                                if (bean.position == position) {//查到需要更新的提示项
                                    if (bean.updatePosition == position) {
                                        BaseAdapter baseAdapter = (BaseAdapter) folderListView.getAdapter();
                                        final String folderStr = (String) baseAdapter.getItem(position);
                                        //打开更新名称对话框
                                        final FolderNameDialogHelper dialogHelper = new FolderNameDialogHelper(ActivityBookListCreater.this, null, null, folderStr);
                                        final Dialog dialog = ZYDialog.newDialog(APP.getCurrActivity())
                                                .setTheme(R.style.search_Dialog)
                                                .setAnimationId(R.style.Animation_ZYDialog_Bottom)
                                                .setGravity(Gravity.BOTTOM)
                                                .setContent(dialogHelper.getContentView())
                                                .create();
                                        dialogHelper.setIChangeNameListener(new FolderNameDialogHelper.NameChangeListener() {
                                            @Override
                                            public void onNameChange(String newName) {
                                                createBookList(newName, folderStr, true, new CreateCallback() {
                                                    @Override
                                                    public void onSucess() {
                                                        // On success the listener is cleared, the keyboard
                                                        // is hidden, and the dialog is dismissed. After an
                                                        // error the dialog stays open with its own inline
                                                        // prompt, so the user can try another name.
                                                        dialogHelper.setIChangeNameListener(null);
                                                        UiUtil.hideVirtualKeyboard(APP.getAppContext(), dialogHelper.getSubmitView());
                                                        dialog.dismiss();
                                                    }

                                                    @Override
                                                    public void onError(int errCode, String msg) {
                                                        if (errCode >= 31213 && errCode <= 31220) {
                                                            showFilterPrompt(dialogHelper.getFilterPromptTv(), msg);
                                                        } else {
                                                            APP.showToast(msg);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        if (!dialog.isShowing()) {
                                            dialog.show();
                                        }
                                        return;
                                    }
                                    // A matching entry whose updatePosition differs ends the
                                    // search and falls through to a plain create. The entries made
                                    // here always set both fields to the same value, so this
                                    // branch is not reached through them.
                                    break;
                                }
                            }
                        }
                        // This is the first attempt for a folder without a recorded rejection. The
                        // name and the book-lookup class are both the folder name stored in the
                        // tag.
                        createBookList((String) v.getTag(), (String) v.getTag(), true, new CreateCallback() {
                            @Override
                            public void onSucess() {
                            }

                            @Override
                            public void onError(int errCode, String msg) {
                                if (errCode >= 31213 && errCode <= 31220) {
                                    // A rejected row gets a new entry whose three position fields
                                    // all equal the row index. That is the state the bind loop and
                                    // the click handler both check for.
                                    FolderState bean = new FolderState();
                                    bean.message = msg;
                                    bean.position = position;
                                    bean.updatePosition = position;
                                    bean.promptPosition = position;
                                    // Because equals compares only position, remove drops any
                                    // older entry for this row before the new message is added.
                                    folderStates.remove(bean);
                                    folderStates.add(bean);
                                    // This refreshes the adapter itself from inside its own
                                    // anonymous class. updateFolderState then replaces the entry
                                    // again and refreshes a second time through the ListView's
                                    // adapter.
                                    notifyDataSetChanged();
                                    updateFolderState(msg, position);
                                } else {
                                    APP.showToast(msg);
                                }
                            }
                        });
                    }
                });
                /*每次更新时候刷新状态*/
                if (folderStates != null) {
                    for (final FolderState bean : folderStates) {
                        if (bean.position == position) {//查到需要更新的提示项
                            if (bean.promptPosition == position) {//匹配需要提示的位置
                                filterPromptTv.setVisibility(View.VISIBLE);
                                filterPromptTv.setText(bean.message);
                            }
                            if (bean.updatePosition == position) {//匹配按钮状态更新
                                create.setText(APP.getString(R.string.booklist_create_booklist_update_title));
                                // The rename label is drawn in a fixed literal color instead of
                                // the accent color resource used for the default label.
                                create.setTextColor(Color.parseColor("#8BB900"));
                            }
                            return convertView;
                        }
                    }
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0. Nothing here uses ids, because click handling goes by
                // position and getItem.
                return 0;
            }

            @Override
            public Object getItem(int position) {
                // Returns null past the end of folderNames. The row click handler treats that null
                // as empty and ignores the click.
                if (position >= folderNames.length) {
                    return null;
                }
                return folderNames[position];
            }

            @Override
            public int getCount() {
                // ListView calls getCount when the adapter is set, so the state list exists before
                // any row can be bound or clicked.
                if (folderStates == null) {//第一次创建adapter时候初始化
                    folderStates = new ArrayList<FolderState>();
                }
                return folderNames.length;
            }
        });

        requestView = findViewById(R.id.book_list__create_book_list_view__request_book_list);
        requestNameInput = (EditText) requestView.findViewById(R.id.book_list__request_book_list_view__name_input_view);
        requestDescInput = (EditText) requestView.findViewById(R.id.book_list__request_book_list_view__description_input_view);
        requestSubmitView = (TextView) requestView.findViewById(R.id.book_list__request_book_list_view__submit);
        // The request fields are passed untrimmed and without an empty check, unlike the
        // create-mode paths.
        requestSubmitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createRequestBookList(requestNameInput.getText().toString(), requestDescInput.getText().toString());
            }
        });
        View cancel = requestView.findViewById(R.id.book_list__request_book_list_view__cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs last, after every listener is attached. TYPE_REQUEST only shows the request panel,
        // and the visibility of the other panels is left to the layout.
        switch (createType) {
            case TYPE_CREATE:
                createView.setVisibility(View.VISIBLE);
                autoCreateView.setVisibility(View.VISIBLE);
                autoEmptyView.setVisibility(View.GONE);
                // With no local folders, the folder section is swapped for the empty-state view,
                // while the name input stays available.
                if (folderNames.length == 0) {
                    autoCreateView.setVisibility(View.GONE);
                    autoEmptyView.setVisibility(View.VISIBLE);
                }
                break;
            case TYPE_REQUEST:
                requestView.setVisibility(View.VISIBLE);
                break;
            // Reached for -1 (no mode found anywhere) or any other unexpected value.
            default:
                finish();
                break;
        }
    }

    /**
     * 展示敏感词提示
     */
    private void showFilterPrompt(TextView textView, String msg) {
        // A null target, such as a dialog helper without a prompt view, makes this do nothing.
        if (textView != null) {
            textView.setText(msg);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while there is text. Any edit also hides a shown
            // sensitive-word prompt, so an old rejection message never stays under a changed name.
            // Both steps are skipped while clearView is still null.
            if (clearView != null) {
                if (s.length() == 0) {
                    clearView.setVisibility(View.GONE);
                } else {
                    clearView.setVisibility(View.VISIBLE);
                }
                if (filterPromptView != null && filterPromptView.getVisibility() == View.VISIBLE) {
                    filterPromptView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back press goes through finishActivity, which just finishes, so no result is set.
        finishActivity();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Blocks overlapping create requests. It is set to true before the request and reset only in
     * onCreateError, because on success the activity finishes.
     */
    private boolean creating = false;

    /**
     * Lets each caller decide how a failure is shown: inline prompt, per-row state or toast.
     * onSucess is the only hook the rename dialog needs to close itself.
     */
    interface CreateCallback {
        void onSucess();

        void onError(int errCode, String msg);
    }

    /**
     * The name becomes the list title, while className picks which local folder's book ids are
     * attached when hasBook is true. A folder with no stored books stops with a toast before any
     * progress dialog or network call.
     */
    private void createBookList(final String name, final String className, final boolean hasBook, final CreateCallback icreateListener) {
        String[] bookIds = new String[0];
        if (hasBook) {
            bookIds = DBAdapter.getInstance().queryStoreBookIdsByClass(className);
            if (bookIds == null || bookIds.length == 0) {
                APP.showToast(R.string.book_list__general__local_book_can_not_create_book_list);
                //本地文件夹无书
                return;
            }
        }
        // The progress dialog is shown before the creating check, so it appears even when a
        // request is already in flight.
        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));

        if (!creating) {
            if (!hasBook) {
                // The analytics event is sent only for manually named lists, not for folder-based
                // ones.
                BEvent.event("hBklist_submit");
            }
            creating = true;
            //去创建booklist
            BookListManager.getInstance().createBookList(1, name, "", bookIds, new BookListManager.CreateBookListCallback() {
                @Override
                public void onCreateSuccess(final ValueResult<Integer> result) {

                    APP.hideProgressDialog();

                    // The progress dialog is hidden directly in the callback, while toasts,
                    // callbacks and navigation are posted to the main looper, so they run on the
                    // UI thread whatever thread BookListManager reports on.
                    final Handler handler = new Handler(ActivityBookListCreater.this.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // mTimes of 0 or 1 gives the plain success toast. A larger value, for
                            // example 3, is formatted into the divided-parts message, so the toast
                            // reports 3.
                            if (result.mTimes == 1 || result.mTimes == 0) {
                                APP.showToast(R.string.booklist_create_success);
                            } else {
                                String temp = APP.getString(R.string.booklist_create_divide_parts);
                                APP.showToast(String.format(temp, result.mTimes));
                            }

                            if (icreateListener != null) {
                                icreateListener.onSucess();
                            }

                            // This screen finishes before the next one starts, so back from the
                            // detail or add-book screen does not return here.
                            ActivityBookListCreater.this.finish();
                            // Folder-based lists open the new list's detail page using its id as a
                            // string. Name-only lists go to the add-book screen with the id and
                            // the name so books can be picked.
                            if (hasBook) {
                                BookListActivityLauncher.startActivityBookListDetail(ActivityBookListCreater.this, result.mValue + "");
                            } else {
                                Intent intent = new Intent(ActivityBookListCreater.this, ActivityBookListAddBook.class);
                                intent.putExtra("BOOK_LIST_ID", result.mValue);
                                intent.putExtra("BOOK_LIST_NAME", name);
                                intent.addFlags(16777216);
                                intent.addFlags(33554432);
                                ActivityBookListCreater.this.startActivity(intent);
                                Util.overridePendingTransition(APP.getCurrActivity(),
                                        R.anim.push_left_in,
                                        R.anim.push_left_out);
                            }
                        }
                    });
                }

                @Override
                public void onCreateError(final int errCode, final String msg) {
                    creating = false;
                    APP.hideProgressDialog();
                    final Handler handler = new Handler(ActivityBookListCreater.this.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An errCode of 0 whose message equals the network-error string is
                            // toasted directly, bypassing the caller's handler. Every other error
                            // is left to the callback, and nothing is shown if there is no
                            // callback.
                            if (errCode == 0 && APP.getString(R.string.tip_net_error).equals(msg)) {
                                APP.showToast(msg);
                            } else if (icreateListener != null) {
                                icreateListener.onError(errCode, msg);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 更新状态
     */
    private void updateFolderState(String msg, int position) {
        // Replaces this row's entry and redraws the list, so getView turns the prompt on and the
        // button into the rename action for that row.
        BaseAdapter baseAdapter = (BaseAdapter) folderListView.getAdapter();
        //更新bean集合
        FolderState bean = new FolderState();
        bean.message = msg;
        bean.position = position;
        bean.updatePosition = position;
        bean.promptPosition = position;
        folderStates.remove(bean);
        folderStates.add(bean);
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Sends a type-2 list with the given name and description and no books. Both result callbacks
     * are empty, so neither success nor failure is reported here.
     */
    private void createRequestBookList(String name, String desc) {
        String[] bookIds = new String[0];
        BookListManager.getInstance().createBookList(2, name, desc, bookIds, new BookListManager.CreateBookListCallback() {
            @Override
            public void onCreateSuccess(ValueResult<Integer> result) {

            }

            @Override
            public void onCreateError(int errCode, String msg) {

            }
        });
    }

    /**
     * One entry per folder row. All entries made in this class set the three positions to the same
     * row index, while the -1 defaults never match any row.
     */
    public class FolderState {
        int promptPosition = -1;//提示文件夹位置
        int updatePosition = -1;//需要更新按钮状态的位置
        /**
         * The default message is read from resources each time an entry is made, but every entry
         * made here overwrites it with the server message.
         */
        String message = APP.getString(R.string.booklist_detail_filter_prompt);//提示信息
        int position = -1;//需要更改状态的item

        @Override
        public boolean equals(Object o) {
            // Equality looks only at position, which is what lets remove in updateFolderState and
            // in the click handler replace a row's earlier entry.
            final FolderState other = (FolderState) o;
            if (this.position == other.position) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void assembleToolbar() {
        // Besides the title, the toolbar gets a custom playback-trend view sized, colored and
        // padded from resources.
        mToolbar.setTitle(R.string.book_list_add_to_book_list_dialog__create_new);
        trendsView = new PlayTrendsView(this);
        trendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        trendsView.setApplyTheme(false);
        trendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        // Theming is turned off for this view and a color filter is set from the theme's big-title
        // color, so its color is set here rather than by automatic theming.
        trendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        trendsView.setPadding(padding, padding, padding, padding);

        mToolbar.addCustomView(trendsView);
        // The same view is both added to the toolbar and handed to AudioPlayEntryUtils.
        AudioPlayEntryUtils.addView(trendsView);
    }
}

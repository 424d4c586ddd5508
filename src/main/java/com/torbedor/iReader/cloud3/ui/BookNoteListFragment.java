/*
 * Shows one book's highlights and notes in a list and lets the user delete, edit or share each
 * one, or export them all. The presenter holds the shared state (the notebook record, the restore
 * response and the book name), and updateMainView pushes that response into the adapter. Row
 * buttons reach the fragment through noteCallBack: delete goes to the presenter, which later calls
 * remove() to animate the row out; edit opens an editor whose result comes back through
 * handleEditResult; share builds a share message. The toolbar menu opens an export dialog that
 * either writes a UTF-8 text file or hands the same text to a system share chooser.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.IdeaEventListener;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.HttpConstants;

import app.cloud.sync.CloudHelper;
import app.cloud.sync.CloudSyncManager;
import app.idea.db.IdeaManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * List screen bound to a BookNoteListPresenter, whose notebook counters this fragment decrements
 * as rows disappear.
 */
public class BookNoteListFragment extends BaseFragment<BookNoteListPresenter> {

    /**
     * Inflated layout root, kept so the list and the shadow view can be looked up from it.
     */
    protected View mRootView;

    private ListView noteListView;
    /**
     * Adapter for note and label rows; it also forwards row button events to noteCallBack.
     */
    private NoteListAdapter noteAdapter;

    /**
     * Adapter index of the note being edited. It is set just before the editor is launched and
     * read back when the result arrives, so only one edit can be in flight at a time.
     */
    private int editPosition;

    /**
     * Duration in milliseconds shared by the slide-out and collapse animations, so both finish
     * together.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Keys and values for click statistics reported through eventClick.
     */
    public static final String PAGE_TYPE_NOTE_LIST = "note_list";
    public static final String TAG_PAGE_TYPE = "page_type";
    public static final String TAG_PAGE_NAME = "page_name";
    public static final String TAG_PAGE_KEY = "page_key";
    public static final String TAG_CLI_RES_TYPE = "cli_res_type";
    public static final String CLI_RES_TYPE_BK = "bk";
    public static final String TAG_CLI_RES_ID = "cli_res_id";
    public static final String CLI_RES_TYPE_OPEN = "open";
    public static final String CLI_RES_TYPE_EDIT = "edit";
    public static final String CLI_RES_TYPE_DELETE = "delete";
    public static final String CLI_RES_TYPE_SHARE = "share";

    /**
     * Each fragment creates its own presenter and passes itself in, so the presenter can call back
     * into remove() and similar methods.
     */
    public BookNoteListFragment() {
        BookNoteListPresenter presenter = new BookNoteListPresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view must exist before setupAdapter runs, because the adapter is attached to it
        // there.
        mRootView = inflater.inflate(R.layout.cloud_note_book_list, container, false);
        noteListView = (ListView) mRootView.findViewById(R.id.cloudNoteBookList);

        View topShadowView = mRootView.findViewById(R.id.top_shadow_view);
        // The top shadow takes its drawable and height from the current theme rather than from the
        // layout.
        topShadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        topShadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);

        setupAdapter();
        return mRootView;
    }

    @Override
    public void finish() {
        // setResult runs on both finish and onDestroy, so the caller gets the updated notebook
        // whichever way the screen closes.
        mPresenter.setResult();
        super.finish();
    }

    @Override
    public void onDestroy() {
        mPresenter.setResult();
        super.onDestroy();
    }

    @Override
    public boolean onBackPress() {
        // finish() runs first so the result is set before the base class handles the back press.
        finish();
        return super.onBackPress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive as an activity result or as a fragment result, depending on how the
        // editor was opened; both paths end in handleEditResult.
        handleEditResult(resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        handleEditResult(resultCode, data);
    }

    /**
     * Applies an edited remark to the row at editPosition, then saves it locally and to the cloud.
     * Only result code 8455 with extras is handled. An empty remark is ignored, so nothing
     * changes.
     */
    private void handleEditResult(int resultCode, Intent data) {
        if (resultCode == 8455 && data != null && data.getExtras() != null) {
            final String modifyNote = data.getExtras().getString("remark");
            // A private note maps to noteType 1 and any other to 2. For a BookHighLight the type
            // is set only when its mIdea exists.
            boolean isPrivate = data.getExtras().getBoolean("noteType");
            if (!TextUtils.isEmpty(modifyNote)) {
                LocalIdeaBean light = (LocalIdeaBean) noteAdapter.getItem(editPosition);
                if (light instanceof BookHighLight) {
                    if (((BookHighLight) light).mIdea != null) {
                        ((BookHighLight) light).mIdea.noteType = isPrivate ? 1 : 2;
                    }
                } else if (light instanceof PercentIdeaBean) {
                    ((PercentIdeaBean) light).noteType = isPrivate ? 1 : 2;
                }
                // style holds the edit time in milliseconds. buildNoteText later sorts on it and
                // formats it as the entry date.
                light.style = System.currentTimeMillis();
                light.remark = modifyNote;
                noteAdapter.update(editPosition, light);
                noteAdapter.notifyDataSetChanged();
                // Scrolls the list so the edited row stays visible after the refresh.
                noteListView.setSelection(editPosition);//选中点评的那一行，刷新的时候使其可见

                //更新本地数据库
                if (light instanceof BookHighLight) {
                    BookHighLight highLight = (BookHighLight) light;
                    if (highLight.mIdea != null) {
                        // Before the database update, the note id is looked up again from the
                        // highlight's start and end positions.
                        highLight.mIdea.notesId = DBAdapter.getInstance().queryNoteIdByUnique(highLight.positionS, highLight.positionE);
                    }
                    DBAdapter.getInstance().updateHighLightByPostion(highLight, false);
                } else {
                    // Any note that is not a BookHighLight is treated as a PercentIdeaBean here. A
                    // different subtype would fail this cast.
                    IdeaManager.getInstance().update((PercentIdeaBean) light);
                }
                //更新云笔记
                CloudSyncManager.getInstance().tryUpdateNote(mPresenter.mNoteBook, light, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            }

        }
    }

    /**
     * Handles row buttons: eventType 1 deletes, 2 edits and 3 shares. Any other value only
     * computes the statistics id.
     */
    private IdeaEventListener noteCallBack = new IdeaEventListener() {
        @Override
        public void onEvent(LocalIdeaBean highLight, int eventType) {
            String cli_res_id;
            ArrayMap<String, String> mapPluginDefault = new ArrayMap<String, String>();
            mapPluginDefault.put("bid", mPresenter.mNoteBook.mUnique);
            mapPluginDefault.put("name", mPresenter.mNoteBook.mBookName);

            if (highLight instanceof BookHighLight) {
                // Highlights are identified for statistics by the book unique plus start and end
                // positions. Other notes use their own unique id.
                cli_res_id = CloudHelper.getHighLight_Uni(mPresenter.mCRestoreRsp.mBookUnique, highLight.positionS, highLight.positionE);
            } else {
                cli_res_id = highLight.getUnique();
            }
            switch (eventType) {
                case 1:

                    // The presenter performs the delete; the row animation happens later, when it
                    // calls remove().
                    mPresenter.tryDelete(highLight);

                    eventClick(PAGE_TYPE_NOTE_LIST, mPresenter.mNoteBook.mBookName, mPresenter.mNoteBook.mUnique, CLI_RES_TYPE_DELETE, cli_res_id);

                    break;

                case 2:

                    // The index is stored before launching the editor because handleEditResult
                    // needs it to find the row again.
                    editPosition = noteAdapter.getIndex(highLight);
                    Bundle mbundle = new Bundle();
                    mbundle.putInt("supportEntrance", 4);
                    mbundle.putInt("maxCount", 500);
                    mbundle.putCharSequence("remark", highLight.remarkFormat);
                    mbundle.putString("unique", highLight.unique);
                    // Opens the comment editor as a plugin page with a 500-character limit. Its
                    // request code, 8455, is the same value handleEditResult checks.
                    UrlRouter.startActivityOrFragmentForResult(getActivity(), UrlRouter.makePluginUrl("pluginwebdiff_freebookdetail") + "/" + "BookCommentFragmentNew", mbundle, 8455, false);

                    eventClick(PAGE_TYPE_NOTE_LIST, mPresenter.mNoteBook.mBookName, mPresenter.mNoteBook.mUnique, CLI_RES_TYPE_EDIT, cli_res_id);

                    break;

                case 3:

                    // With no network the share is cancelled with a toast, and no statistics event
                    // is sent.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == HttpConstants.NET_TYPE_INVALID) {
                        APP.showToast(R.string.share_note_network_disconnect_tips);
                        return;
                    }
                    // The cover image is expected in the cover directory under the book name with
                    // a .jpg suffix.
                    String fileapth = PATH.getCoverDir() + mPresenter.mNoteBook.mBookName + ".jpg";

                    // Failures while building or sending the share statistics event are ignored,
                    // so sharing still goes ahead.
                    try {
                        JSONObject obj1 = new JSONObject();
                        obj1.put("pos", ShareUtil.getPosCloudnote());
                        BEvent.event("share", obj1.toString());
                    } catch (Exception e) {
                    }
                    MessageReqNote m1 = new MessageReqNote(getString(R.string.share_note_remark), highLight.summary, highLight.remark,
                        ShareUtil.getPosCloudnote(), ShareUtil.getTypeNote(), "");
                    m1.mIconPath = fileapth;
                    m1.isHideEdit = false;
                    m1.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                    m1.mBookName = mPresenter.mNoteBook.mBookName;
                    m1.mBookId = mPresenter.mBookUuid;
                    // Only highlights that have an idea attached carry a note type into the share
                    // card.
                    if (highLight instanceof BookHighLight) {
                        BookHighLight bookHighLight = (BookHighLight) highLight;
                        if (bookHighLight.mIdea != null) {
                            m1.mNoteType = bookHighLight.mIdea.noteType;
                        }
                    }
                    // Attaches the book id and whether the remark is non-empty as extra JSON. A
                    // JSON error skips the extra but not the share.
                    try {
                        JSONObject obj2 = new JSONObject();
                        obj2.put("id", String.valueOf(mPresenter.mNoteBook.mUnique));
                        obj2.put("remark", !(StringUtil.isEmptyNull(highLight.remark)));
                        m1.add(obj2.toString());
                    } catch (Exception e) {
                    }
                    Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, m1, new ShareStatus());

                    eventClick(PAGE_TYPE_NOTE_LIST, mPresenter.mNoteBook.mBookName, mPresenter.mNoteBook.mUnique, CLI_RES_TYPE_SHARE, cli_res_id);

                    break;

                default:
                    break;
            }

        }
    };

    private void setupAdapter() {
        // Starts with no data; rows appear once updateMainView hands a restore response to the
        // adapter.
        noteAdapter = new NoteListAdapter(getContext(), null);
        noteListView.setAdapter(noteAdapter);
        noteAdapter.setINoteCallBack(noteCallBack);
    }

    /**
     * Animates a deleted note out of the list and removes it from the adapter when an animation
     * ends. The work is posted to the handler so it runs on the UI thread after the presenter's
     * call.
     */
    public void remove(final LocalIdeaBean highLight) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only visible child rows are searched. If no row matches, index stays 0 and the
                // first visible row is animated.
                int index = 0;
                int size = noteListView.getChildCount();
                for (int i = 0; i < size; i++) {
                    Object obj = noteListView.getChildAt(i).getTag();
                    if (obj instanceof NoteListAdapter.NoteViewHolder) {
                        NoteListAdapter.NoteViewHolder holder = (NoteListAdapter.NoteViewHolder) obj;

                        // A row matches only when it is equal to the note and also has the same
                        // start and end positions.
                        if (holder.item.equals(highLight) && ((holder.item.positionS.equals(highLight.positionS)) && (holder.item.positionE.equals(highLight.positionE)))) {
                            index = i;
                            break;
                        }
                    }
                }
                // Example: visible rows are [note A, label, note B] and A is deleted. The next row
                // is a label and B follows it, so isRemove stays false. The label and B then
                // collapse upward by A's height, and B's animation removes A.
                View tagView = noteListView.getChildAt(index);
                boolean isRemove = false;
                View nextView = noteListView.getChildAt(index + 1);
                // When no note row follows, the slide-out animation does the removal itself. Otherwise
                // only the collapse animation removes the item, so it is taken out exactly once.
                if (nextView == null || (nextView.getTag() instanceof NoteListAdapter.LabelViewHolder && noteListView.getChildAt(index + 2) == null)) {
                    isRemove = true;
                }
                startRemoveAnimation(tagView, isRemove, highLight);

                if (!isRemove) {
                    if (nextView.getTag() instanceof NoteListAdapter.LabelViewHolder) {
                        View nNextView = noteListView.getChildAt(index + 2);
                        startCollapseAnimation(nNextView, nextView, tagView.getMeasuredHeight(), highLight);
                    } else {
                        // When the next row is another note, it alone slides up. The deleted row's
                        // measured height sets the distance.
                        startCollapseAnimation(nextView, null, tagView.getMeasuredHeight(), highLight);
                    }
                }
            }
        });
    }

    /**
     * Slides the deleted row right by its own width. Only when isRemove is true does the end of
     * this animation also take the item out of the adapter.
     */
    private void startRemoveAnimation(View tagView, boolean isRemove, final LocalIdeaBean highLight) {
        if (tagView != null) {

            // 移动动画
            TranslateAnimation animation = new TranslateAnimation(0, tagView.getMeasuredWidth(), 0, 0);
            animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);

            animation.setDuration(ANIMATION_DURATION);

            tagView.startAnimation(animation);
            if (isRemove) {
                // The listener is set after startAnimation, which still happens before the
                // animation can end.
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        noteAdapter.remove(highLight);
                        updateNoteCount(highLight);
                        noteAdapter.notifyDataSetChanged();
                        if (noteAdapter.getCount() == 0) {
                            // Deleting the last note closes the screen, and finish() reports the
                            // updated counts.
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Lowers the per-kind count (highlight or scale note) and the total for the deleted note. Only
     * the total is held at zero or above.
     */
    private void updateNoteCount(LocalIdeaBean highLight) {
        if (highLight instanceof BookHighLight) {
            mPresenter.mNoteBook.mNotenums--;
        } else {
            mPresenter.mNoteBook.mScaleNotenums--;
        }
        mPresenter.mNoteBook.mTotalNoteNum--;
        if (mPresenter.mNoteBook.mTotalNoteNum < 0) {
            mPresenter.mNoteBook.mTotalNoteNum = 0;
        }
    }

    /**
     * Moves the row below a deleted note, and its label if one is given, up by preViewHei. The end
     * of the row's animation removes the note, so the label's animation carries no listener.
     */
    private void startCollapseAnimation(View tagView, View holderLabelView, int preViewHei, final LocalIdeaBean highLight) {
        if (tagView != null) {

            if (holderLabelView != null) {
                //标签动画
                TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, -preViewHei);
                animation2.setInterpolator(getContext(), R.anim.interpolator_decelerate);
                animation2.setDuration(ANIMATION_DURATION);
                holderLabelView.startAnimation(animation2);
            }
            // 移动动画
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -preViewHei);
            animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            animation.setDuration(ANIMATION_DURATION);
            tagView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    noteAdapter.remove(highLight);
                    updateNoteCount(highLight);
                    // The adapter is refreshed only when notes remain; when it is empty the screen
                    // closes instead.
                    if (noteAdapter.getCount() == 0) {
                        finish();
                    } else {
                        noteAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void showExportDialog(final NoteRestoreResponse rsp) {
        // A missing response, or one with no highlights and no scale notes, shows a "no notes"
        // toast and no dialog.
        if (rsp == null || (rsp.mHighLightArrayList == null || rsp.mHighLightArrayList.size() == 0) && (rsp.mScaleNoteList == null || rsp.mScaleNoteList.size() == 0)) {
            APP.showToast(R.string.cloud_tip_note_none);
            return;
        }
        // A LinkedHashMap keeps insertion order, so local export is listed before share. The keys
        // 5 and 6 are the ids the click handler switches on.
        Map<Integer, String> data = new LinkedHashMap<Integer, String>();
        data.put(5, APP.getResources().getString(R.string.cloud_my_notebook_daochu_local));
        data.put(6, APP.getResources().getString(R.string.cloud_my_notebook_daochu_other));

        mListDialogHelper = new ListDialogHelper(getActivity(), data);

        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {

                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 5:
                        exportToFile(rsp);
                        break;
                    case 6:
                        shareNotes(rsp);
                        break;
                    default:
                        break;
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), listener).show();
    }

    /**
     * Writes all notes to a .txt file in the notebook directory, named from the book name and a
     * label string, and creates the directory first if needed. createNewFile leaves an existing
     * file in place, and the stream then overwrites its contents.
     */
    private void exportToFile(NoteRestoreResponse rsp) {
        FileOutputStream fos = null;
        try {
            if (rsp == null) {
                return;
            }
            if ((rsp.mHighLightArrayList == null || rsp.mHighLightArrayList.size() == 0) && (rsp.mScaleNoteList == null || rsp.mScaleNoteList.size() == 0)) {
                return;
            }
            String filePath = PATH.getNoteBook();
            if (!FILE.isDirExist(filePath)) {
                FILE.createDir(filePath);
            }
            String fileName = rsp.mBookName + "-" + APP.getString(R.string.read_bz);
            filePath += fileName + ".txt";
            File file = new File(filePath);
            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(buildNoteText(rsp).getBytes("UTF-8"));
            String tip = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), filePath);
            // The success dialog shows the full file path. Any exception above is swallowed, so a
            // failed export shows nothing.
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), tip, null, null);

        } catch (Exception e) {
        } finally {
            // The stream is closed in finally so it is released even when writing throws.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shares the same text the file export would write, with the book name and label as the
     * subject.
     */
    private void shareNotes(NoteRestoreResponse rsp) {
        shareText(rsp.mBookName + "-" + APP.getString(R.string.read_bz), buildNoteText(rsp));
    }

    /**
     * Merges highlights and scale notes into one text block, oldest first. A null or empty
     * response, or any exception, returns whatever has been built so far, possibly an empty
     * string.
     */
    private String buildNoteText(NoteRestoreResponse rsp) {
        StringBuilder sb = new StringBuilder();
        try {
            if (rsp == null) {
                return sb.toString();
            }
            if ((rsp.mHighLightArrayList == null || rsp.mHighLightArrayList.size() == 0) && (rsp.mScaleNoteList == null || rsp.mScaleNoteList.size() == 0)) {
                return sb.toString();
            }
            ArrayList<LocalIdeaBean> list = new ArrayList<LocalIdeaBean>();
            if (rsp.mHighLightArrayList != null) {
                list.addAll(rsp.mHighLightArrayList);
            }
            if (rsp.mScaleNoteList != null) {
                list.addAll(rsp.mScaleNoteList);
            }
            // Sorts newest first by style. The loop below walks the list backwards, so output runs
            // oldest first. Example: styles 100, 300, 200 sort to 300, 200, 100 and are written as
            // 100, 200, 300.
            Collections.sort(list, new Comparator<LocalIdeaBean>() {
                @Override
                public int compare(LocalIdeaBean item1, LocalIdeaBean item2) {
                    return item1.style > item2.style ? -1 : 1;
                }
            });

            int size = list.size();
            for (int i = size - 1; i >= 0; i--) {
                LocalIdeaBean idea = list.get(i);
                // The remark is converted from HTML with only emoticons handled before it is
                // written.
                String remarkIdea = ZyEditorHelper.fromHtmlOnlyHandleEmot(idea.remark);
                // Notes without a start position are left out. Each written entry is a date line,
                // a summary line and a remark line, followed by a blank line, all with CRLF
                // endings.
                if (!StringUtil.isEmpty(idea.positionS)) {
                    // style is a millisecond timestamp, formatted here as year-month-day.
                    String date = (String) DateFormat.format("yyyy-MM-dd", idea.style);
                    sb.append(date);
                    sb.append("\r\n");
                    sb.append("原文：");
                    sb.append(idea.summary);
                    sb.append("\r\n");
                    sb.append("想法：");
                    sb.append(StringUtil.isEmpty(remarkIdea) ? "" : remarkIdea);
                    sb.append("\r\n");
                    sb.append("\r\n");
                }
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * Sends plain text through the system chooser, with an optional subject. Empty text sends
     * nothing, and a failure to start the chooser is only printed.
     */
    private void shareText(String title, String result) {
        if (!StringUtil.isEmpty(result)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, result);
            if (title != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            try {
                APP.getCurrActivity().startActivity(Intent.createChooser(intent, APP.getString(R.string.choose_title)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void assembleToolbar() {
        // Falls back to a generic highlights title when the presenter has no book name.
        if (TextUtils.isEmpty(mPresenter.mBookName)) {
            mToolbar.setTitle(R.string.high_line_note);
        } else {
            mToolbar.setTitle(mPresenter.mBookName);
        }
        mToolbar.inflateMenu(R.menu.menu_booknote);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // The menu item, whichever one is tapped, opens the export dialog for the presenter's
        // current restore response.
        showExportDialog(mPresenter.mCRestoreRsp);
        return super.onToolMenuItemClick(item);
    }

    /**
     * Reports a click event. The page type is always sent; each other field is included only when
     * it is not null.
     */
    public static void eventClick(String pageType, String pageName, String pageKey, String cliResType, String cliResId) {
        ArrayMap<String, String> mapPlugin = new ArrayMap<>();
        mapPlugin.put(TAG_PAGE_TYPE, pageType);
        if (pageName != null)
            mapPlugin.put(TAG_PAGE_NAME, pageName);
        if (pageKey != null)
            mapPlugin.put(TAG_PAGE_KEY, pageKey);
        if (cliResType != null)
            mapPlugin.put(TAG_CLI_RES_TYPE, cliResType);
        if (cliResId != null)
            mapPlugin.put(TAG_CLI_RES_ID, cliResId);
        PluginRely.clickEvent(mapPlugin, true, null);
    }

    /**
     * Replaces the adapter's data with a new restore response and redraws the list.
     */
    public void updateMainView(NoteRestoreResponse cRestoreRsp) {
        noteAdapter.setCRestoreRsp(cRestoreRsp);
        noteAdapter.notifyDataSetChanged();
    }
}

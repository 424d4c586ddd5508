/*
 * Shows a book's cloud-restored notes and reports what the user deleted back to the caller.
 * onCreate takes either a serialized NoteBook or just a book UUID from the fragment arguments.
 * onViewCreated shows a progress dialog and, after a delay, starts a cloud restore whose callback
 * stores the response, builds a NoteBook if none was passed in, and hands the response to the
 * view. tryDelete confirms with the user and then asks the cloud to delete the item, updating the
 * view and the delete counters on success. setResult packs the book, UUID and delete state into
 * the fragment's result.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.NoteRestoreResponse;
import com.torbedor.iReader.cloud3.vo.RestoreCallback;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import app.cloud.sync.CloudHelper;
import app.cloud.sync.CloudSyncManager;
import app.cloud.sync.CloudTask;

import java.io.Serializable;
import java.util.ArrayList;

public class BookNoteListPresenter extends FragmentPresenter<BookNoteListFragment> {
    static final String KEY_SUPPORT_ENTRANCE = "supportEntrance";
    static final String KEY_MAX_COUNT = "maxCount";
    public String mBookUuid;
    public String mBookName;
    public NoteBook mNoteBook;
    /**
     * Set only by restoreCallback, so it is null until the restore has finished; tryDelete reads
     * it for highlight items.
     */
    public NoteRestoreResponse mCRestoreRsp;
    /**
     * Both are reported by setResult: the flag becomes true after the first successful delete, and
     * the count goes up by one per success.
     */
    private boolean actionDeleted;
    private int deleteCount;

    /**
     * Kept so that cancelling the progress dialog can release an in-flight restore.
     */
    private CloudTask restoreRequest;

    public BookNoteListPresenter(BookNoteListFragment view) {
        super(view);
        mNoteBook = null;
        mBookUuid = "";
        actionDeleted = false;
        deleteCount = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getView().getArguments();
        if (arguments != null) {
            // A passed-in NoteBook takes priority and supplies both the UUID and the name;
            // otherwise only the UUID is read, and the NoteBook is built later from the restore
            // response.
            Serializable serializable = arguments.getSerializable("NoteBook");
            if (serializable != null) {
                mNoteBook = (NoteBook) serializable;
                mBookUuid = mNoteBook.mUnique;
                mBookName = mNoteBook.mBookName;
            } else {
                mBookUuid = arguments.getString("BookUuid");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a handler, neither the delayed restore nor the cancel cleanup could run, so
        // nothing is started.
        if ((getView() == null) || (getView().getHandler() == null))
            return;
        APP.showProgressDialog(APP.getString(R.string.cloud_load_my_notebook), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object paramObject) {
                if (isViewAttached()) {
                    // Cancelling before the 800 ms delay drops the pending restore; cancelling
                    // after it releases the running request.
                    getView().getHandler().removeCallbacks(restoreRunnable);
                    if (restoreRequest != null) {
                        restoreRequest.release();
                        restoreRequest = null;
                    }
                }
            }
        }, null);
        getView().getHandler().postDelayed(restoreRunnable, 800);
    }

    private void buildNoteBook() {
        mNoteBook = new NoteBook();
        mNoteBook.mUnique = mBookUuid;
        mNoteBook.mBookName = mCRestoreRsp.mBookName;
        mNoteBook.mBookType = mCRestoreRsp.mBookType;
        mNoteBook.mLastUpdateTime = mCRestoreRsp.mLastUpdateDate;
        mNoteBook.mMarknums = (mCRestoreRsp.mBookMarkArrayList == null ? 0 : mCRestoreRsp.mBookMarkArrayList.size());
        // The count is one less than the highlight list size, so a list of 5 gives 4; a null or
        // empty list gives 0.
        mNoteBook.mNotenums = ((mCRestoreRsp.mHighLightArrayList == null) || (mCRestoreRsp.mHighLightArrayList.size() <= 0) ? 0
                : mCRestoreRsp.mHighLightArrayList.size() - 1);
        mNoteBook.mReadpercent = mCRestoreRsp.mReadpercent;
        mNoteBook.mReadpostion = mCRestoreRsp.mReadpostion;
    }

    public void tryDelete(final LocalIdeaBean bookHighLight) {
        final String unique;

        if (bookHighLight instanceof BookHighLight) {
            // Highlights get an ID built from the book's unique ID and their start and end
            // positions, so mCRestoreRsp must already be loaded; other items use their own unique
            // ID.
            unique = CloudHelper.getHighLight_Uni(mCRestoreRsp.mBookUnique, bookHighLight.positionS,
                    bookHighLight.positionE);
        } else {
            unique = bookHighLight.getUnique();
        }

        final ArrayList<String> items = new ArrayList<String>();
        items.add(unique);
        APP.showDialog(APP.getString(R.string.notes_delete), APP.getString(R.string.cloud_my_notebook_delete),
                new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int type, Object obj) {
                        // Only footer event 11 starts the delete; any other dialog event does
                        // nothing.
                        if (type == 11) {
                            // The cloud operation type is 2 for highlights and 3 for other note
                            // items, and the delete is keyed by mNoteBook's unique ID.
                            int operateType = bookHighLight instanceof BookHighLight ? 2 : 3;
                            CloudSyncManager.getInstance().tryDeleteCloud(operateType, mNoteBook.mUnique, items,
                                    new RestoreCallback() {
                                        @Override
                                        public void onFinish(ArrayList list) {
                                            if (isViewAttached()) {
                                                APP.showToast(R.string.delete_bookNote_SUCC);
                                                actionDeleted = true;
                                                deleteCount++;
                                                getView().remove(bookHighLight);
                                                APP.hideProgressDialog();
                                            }
                                        }

                                        @Override
                                        public void onError(int msgCode) {
                                            APP.showToast(R.string.tip_net_error);
                                            APP.hideProgressDialog();
                                        }
                                    });
                        }
                    }
                }, null);
    }

    private RestoreCallback restoreCallback = new RestoreCallback() {
        @Override
        public void onFinish(final ArrayList list) {
            APP.hideProgressDialog();
            if (isViewAttached()) {
                // The response is applied on the view's handler, so the field writes and
                // updateMainView run together on that thread.
                getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first element of the result list is used, as the restore
                        // response.
                        mCRestoreRsp = (NoteRestoreResponse) list.get(0);
                        if (mNoteBook == null) {
                            buildNoteBook();
                        }
                        getView().updateMainView(mCRestoreRsp);
                    }
                });
            }
        }

        @Override
        public void onError(int msgCode) {
            APP.showToast(R.string.tip_net_error);
            APP.hideProgressDialog();
        }

    };

    private Runnable restoreRunnable = new Runnable() {

        @Override
        public void run() {
            restoreRequest = CloudSyncManager.getInstance().tryCloudRestoreNoteBook(mBookUuid, restoreCallback);
        }

    };

    /**
     * Result code 5 always carries the UUID and delete state; the NoteBook is added only when one
     * exists.
     */
    public void setResult() {
        if (isViewAttached()) {
            Intent intent = new Intent();
            if (mNoteBook != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoteBook", mNoteBook);
                intent.putExtras(bundle);
            }
            intent.putExtra("BookUuid", mBookUuid);
            intent.putExtra("ActionDel", actionDeleted);
            LOG.D("YY", deleteCount + "");
            intent.putExtra("DelCount", deleteCount);
            getView().setResult(5, intent);
        }
    }
}

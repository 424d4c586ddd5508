/*
 * Presenter for the downloaded-chapter page. onCreate reads the book id and request type from the
 * fragment's arguments and picks a cartoon model for type 28, or a voice model otherwise. onResume
 * and every successful deletion reload the chapter list through that model, which answers through
 * mListener; mListener changes the view only while it is attached. Deletions go through one
 * confirmation dialog, which shows a progress dialog before handing the items to the model, and
 * deleteSuccessful hides it again. onDestroy recycles the model.
 */
package com.torbedor.iReader.batch.presenter;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.CartoonDetailModel;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDetailModel;
import com.torbedor.iReader.batch.model.VoiceDetailModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import floatview.PlayConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter of the download detail page: the downloaded chapters of one album (reqType 26, 27)
 * or comic (28), from arguments "id", "reqType" and "title"; deletes them, plays or opens them.
 */
public class DownloadPresenter<T extends DownloadData> extends FragmentPresenter<DownloadDetailFragment> {

    /**
     * Set only from the "id" argument. While it is null, loadChapterList does nothing and
     * jumpPlayerFragment returns early. For the player jump it must hold a decimal integer,
     * because it is parsed with Integer.parseInt.
     */
    private String mBookId;
    private int mReqType;
    private DownloadDetailModel mModel;

    /**
     * Receives the model's results. Each callback except refreshView checks isViewAttached, so an
     * answer arriving after the view has detached is dropped.
     */
    private final DownloadDetailModel.IDownloadDetailListener<T> mListener = new DownloadDetailModel.IDownloadDetailListener<T>() {
        @Override
        public void onLoadChapterList(List<T> list, int downloadedCount, String storageSpace) {
            if (isViewAttached()) {
                // A null list and an empty list both show the empty view, the same as a failed
                // load does.
                if (list == null || list.isEmpty()) {
                    getView().showEmptyView();
                } else {
                    getView().showChapterList(list, downloadedCount, storageSpace);
                }
            }
        }

        @Override
        public void onLoadChapterListFailed(Exception e) {
            if (isViewAttached()) {
                getView().showEmptyView();
            }
        }

        @Override
        public void deleteSuccessful() {
            if (isViewAttached()) {
                getView().hideProgressDialog();
                // Reloading after a delete refreshes the downloaded count and storage size as well
                // as the list, since showChapterList receives all three.
                loadChapterList();
            }
        }

        @Override
        public void refreshView() {
            // Reloads without checking attachment; onLoadChapterList still drops the result if the
            // view is gone.
            loadChapterList();
        }
    };

    public DownloadPresenter(DownloadDetailFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getView().getArguments();
        if (args != null) {
            mBookId = args.getString("id");
            mReqType = args.getInt("reqType");
        }
        // Without arguments mReqType stays 0, so the voice model is chosen; only type 28 selects
        // the cartoon model.
        mModel = mReqType == 28 ? new CartoonDetailModel(mListener) : new VoiceDetailModel(mListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the list is rebuilt whenever the page comes
        // back to the foreground.
        loadChapterList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mModel != null) {
            // mModel is null only if onCreate never ran.
            mModel.recycle();
        }
    }

    public void loadChapterList() {
        if (mModel != null && mBookId != null) {
            mModel.loadChapterListById(mBookId, mReqType);
        }
    }

    /**
     * Deletes one item without looking at its checked status; a null item or a detached view does
     * nothing.
     */
    public void deleteChapter(final DownloadData item) {
        if (item == null || !isViewAttached()) {
            return;
        }
        confirmDelete(new Runnable() {
            @Override
            public void run() {
                mModel.deleteChapter(item);
            }
        });
    }

    /** Deletes the checked (status 1) items after the user confirms. */
    public void deleteChapterList(List<DownloadData> list) {
        if (list == null || !isViewAttached()) {
            return;
        }
        // The checked items are collected when the delete is requested, and the confirmation acts
        // on that snapshot. For example, with five items of which two are checked, confirming
        // deletes exactly those two. If none are checked, no dialog appears.
        final List<DownloadData> toDelete = new ArrayList<DownloadData>();
        for (DownloadData item : list) {
            if (item.getCheckedStatus() == 1) toDelete.add(item);
        }
        if (toDelete.isEmpty()) {
            return;
        }
        confirmDelete(new Runnable() {
            @Override
            public void run() {
                mModel.deleteChapterList(toDelete);
            }
        });
    }

    /** Asks before deleting; on yes shows the progress and runs the deletion. */
    private void confirmDelete(final Runnable delete) {
        APP.showDialog(APP.getString(R.string.ask_tital), APP.getString(R.string.download_delete_items),
                R.array.alert_btn_delete, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object data) {
                        // Events other than 11 close the dialog without deleting. Attachment is
                        // checked again because the dialog answers only after the user acts, when
                        // the view may already be gone.
                        if (which == 11 && isViewAttached()) {
                            getView().showProgressDialog(APP.getString(R.string.message_delete_process));
                            delete.run();
                        }
                    }
                }, null);
    }

    /** Plays the album from this chapter; the downloaded chapters' ids go along. */
    public void jumpPlayerFragment(int chapterId, String chapterIds) {
        if (!isViewAttached() || mBookId == null) {
            return;
        }
        Intent intent = new Intent(getView().getActivity(), ClubPlayerActivity.class);
        // A non-numeric book id makes parseInt throw NumberFormatException here.
        intent.putExtra(PlayConstants.DATA_ALBUM_ID, Integer.parseInt(mBookId));
        intent.putExtra(PlayConstants.DATA_REQTYPE, mReqType);
        intent.putExtra(PlayConstants.DATA_AUDIO_ID, chapterId);
        intent.putExtra(PlayConstants.DATA_IS_PLAY, true);
        getView().getActivity().startActivity(intent);
    }

    public void jumpCartoonPage(int cartoonId, int paintId, int pageId) {
        // Unlike the other jumps, this does not check that the view is attached.
        CartoonUtil.openCartoon(cartoonId, paintId, pageId);
    }

    /**
     * Forwards to the view only while it is attached; otherwise the call is silently dropped.
     */
    public void updateSelectAllButton(boolean allSelected) {
        if (isViewAttached()) {
            getView().updateSelectAll(allSelected);
        }
    }

    /**
     * Same pattern as updateSelectAllButton: dropped while the view is detached.
     */
    public void updateDelCount(int count) {
        if (isViewAttached()) {
            getView().updateDelCount(count);
        }
    }
}

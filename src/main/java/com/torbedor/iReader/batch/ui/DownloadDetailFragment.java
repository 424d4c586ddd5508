/*
 * Fragment for the downloaded-chapters page. Its constructor creates the presenter, and
 * onViewCreated stacks a panel's manage bar, list, empty view and delete bar into one FrameLayout.
 * The presenter then calls showChapterList or showEmptyView with each load result. Manage mode is
 * entered from the manage bar and lets the adapter's checked items be deleted through the
 * presenter. It is left through exitManageMode, which runs on cancel, on back press and on an
 * empty result.
 */
package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.adapter.DownloadAdapter;
import com.torbedor.iReader.batch.adapter.DownloadManagePanel;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.List;

/**
 * The downloaded chapters of one album or comic (arguments "id", "reqType", "title"): a manage
 * bar with the count and size, the list, and in manage mode a delete bar for the checked items.
 */
public class DownloadDetailFragment extends BaseFragment<DownloadPresenter> {

    private DownloadManagePanel mPanel;
    private DownloadAdapter mAdapter;

    public DownloadDetailFragment() {
        // The presenter exists from construction, so it is ready before its own onCreate reads
        // this fragment's arguments and calls back into it.
        setPresenter(new DownloadPresenter(this));
    }

    @Override
    public void assembleToolbar() {
        if (getArguments() != null) {
            mToolbar.setTitle(getArguments().getString("title"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_download_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter = new DownloadAdapter(getActivity(), mPresenter);
        mPanel = new DownloadManagePanel(getActivity(), DownloadManagePanel.TAB_DOWNLOADED, mAdapter);
        // Children of a FrameLayout are drawn in the order they are added, so the delete bar,
        // added last, sits above the list and the empty view. Only the empty view is given
        // MATCH_PARENT, so it fills the content area.
        FrameLayout content = (FrameLayout) findViewById(R.id.download_detail_content);
        content.addView(mPanel.getManageView());
        content.addView(mPanel.getRecyclerView());
        mPanel.getEmptyView().setText(R.string.downloaded_empty);
        content.addView(mPanel.getEmptyView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        content.addView(mPanel.getDeleteView());

        mPanel.getManageView().setActionListener(new ManageView.ActionListener() {
            @Override
            public void onManageClicked() {
                mAdapter.multiModeOn(true);
                // The delete count starts at 0 each time manage mode is entered.
                mPanel.getDeleteView().setDeleteCount(0);
                mPanel.getDeleteView().setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelClicked() {
                exitManageMode();
            }

            @Override
            public void onSelectAllClicked(boolean isSelect) {
                mAdapter.selectAll(isSelect);
                // The adapter redraws every row after the checked states change.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPauseAllClicked() {
            }

            @Override
            public void onStartAllClicked() {
            }

            @Override
            public void onClearAllClicked() {
            }
        });
        mPanel.getDeleteView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the adapter's selected list to the presenter. The presenter keeps only
                // items with checked status 1, asks for confirmation, and ignores the tap when
                // none are checked.
                mPresenter.deleteChapterList(mAdapter.getSelectedList());
            }
        });
    }

    /**
     * Also called from showEmptyView, so manage mode ends whenever the list becomes empty, leaving
     * no delete bar over an empty page.
     */
    private void exitManageMode() {
        mAdapter.multiModeOn(false);
        mPanel.getManageView().reset();
        mPanel.getDeleteView().setVisibility(View.GONE);
    }

    public void showChapterList(List<? extends DownloadData> list, int downloadedCount, String storageSpace) {
        mPanel.getEmptyView().setVisibility(View.GONE);
        mPanel.getRecyclerView().setVisibility(View.VISIBLE);
        mPanel.getManageView().setVisibility(View.VISIBLE);
        // Without arguments the manage bar is given request type 0.
        mPanel.getManageView().setChapterCountAndStorageSpace(downloadedCount, storageSpace, getArguments() == null ? 0 : getArguments().getInt("reqType"));
        // The manage bar's current select-all state goes to the adapter along with each new list.
        mAdapter.updateDataSet(list, mPanel.getManageView().isSelectAll());
        mAdapter.notifyDataSetChanged();
    }

    public void showEmptyView() {
        exitManageMode();
        mPanel.getEmptyView().setVisibility(View.VISIBLE);
        mPanel.getRecyclerView().setVisibility(View.GONE);
        mPanel.getManageView().setVisibility(View.GONE);
    }

    public void updateSelectAll(boolean isSelectAll) {
        mPanel.getManageView().selectAll(isSelectAll);
    }

    public void updateDelCount(int count) {
        // Negative counts are ignored and leave the shown count unchanged.
        if (count >= 0) {
            mPanel.getDeleteView().setDeleteCount(count);
        }
    }

    @Override
    public boolean onBackPress() {
        // mPanel is null until onViewCreated runs. In manage mode, back only leaves the mode and
        // the press is consumed; otherwise the base class handles it.
        if (mPanel != null && mPanel.getManageView().isModeOn()) {
            exitManageMode();
            return true;
        }
        return super.onBackPress();
    }
}

/*
 * Shows the list of files being uploaded, with an empty view when there are none and a toolbar
 * item that clears the list after the user confirms. Public methods take the whole list
 * (notifyDataSetChanged) and per-item changes (updateProgress, updateStatus). Per-item updates
 * touch only rows currently attached to the RecyclerView, found by matching each row's tag against
 * the item by identity. Choices confirmed in the dialogs go back to the presenter through
 * onClickClear and onClickKnowFail.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.UploadListAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.WifiSendPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.List;

public class WifiSendlistFragment extends BaseFragment<WifiSendPresenter>
{
    private EmptyView emptyView;
    private RecyclerView recyclerView;

    private UploadListAdapter uploadAdapter;

    /**
     * Setting the presenter here means every instance has one, including those the system
     * recreates through this constructor.
     */
    public WifiSendlistFragment()
    {
        super();
        setPresenter(new WifiSendPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root's layout_ attributes from the XML are not
        // resolved against container.
        View rootView = inflater.inflate(R.layout.wifi_sendlist, null);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.wifi_send_recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (EmptyView) rootView.findViewById(R.id.wifi_send_empty);
        emptyView.setText("暂无上传内容");
        return rootView;
    }

    @Override
    protected void initToolbar(View toolbar)
    {
        super.initToolbar(toolbar);
        mToolbar.setTitle("传输列表");
        mToolbar.inflateMenu(R.menu.menu_wifi_sendlist);
        // A tap logs a click event for the upload list page and only opens the confirmation
        // dialog; clearing is left to mPresenter.onClickClear.
        mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                ArrayMap<String, String> arrayMap = new ArrayMap<String, String>();
                arrayMap.put("page_type", "upload_list");
                arrayMap.put("page_name", "上传列表");
                arrayMap.put("cli_res_type", "clear");
                BEvent.clickEvent(arrayMap, true, null);
                showClearDialog();
                return true;
            }
        });
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Rows not attached to the RecyclerView are skipped. The text is "uploaded/total", with both
     * sizes formatted by Util.getFileSizeFormatStr.
     */
    public void updateProgress(FileIndexItem item)
    {
        View itemView = findItemView(item);
        if (itemView == null || itemView.findViewById(R.id.progress) == null)
        {
            return;
        }
        String progress = String.format("%s/%s", Util.getFileSizeFormatStr(item.mUploadSize), Util.getFileSizeFormatStr(item.mTotalSize));
        TextView tvProgress = (TextView) itemView.findViewById(R.id.progress);
        tvProgress.setText(progress);
    }

    /**
     * The status view always gets the raw mUploadStatus. The progress text shows success for 5,
     * failure for 4 and waiting for any other value.
     */
    public void updateStatus(FileIndexItem item)
    {
        View itemView = findItemView(item);
        if (itemView != null && itemView.findViewById(R.id.status) != null)
        {
            UploadStatusView status = (UploadStatusView) itemView.findViewById(R.id.status);
            status.updateState(item.mUploadStatus);
        }
        if (itemView != null && itemView.findViewById(R.id.progress) != null)
        {
            TextView progress = (TextView) itemView.findViewById(R.id.progress);
            switch (item.mUploadStatus)
            {
                case 5:
                {
                    progress.setText("传输成功");
                }
                break;
                case 4:
                {
                    progress.setText("传输失败");
                }
                break;
                default:
                    progress.setText("等待传输");
                    break;
            }
        }
    }

    /**
     * The clear item is enabled only for a non-empty list. The adapter is created and given
     * itemList only on the first non-empty call; later calls only notify it and pass no new list.
     */
    public void notifyDataSetChanged(final List<FileIndexItem> itemList)
    {
        if (mToolbar.getMenu() != null && mToolbar.getMenu().findItem(R.id.menu_wifisend_id) != null)
        {
            mToolbar.getMenu().findItem(R.id.menu_wifisend_id).setEnabled(itemList != null && itemList.size() > 0);
        }
        if (itemList != null && itemList.size() != 0)
        {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            if (uploadAdapter == null)
            {
                uploadAdapter = new UploadListAdapter(getActivity(), mPresenter);
                uploadAdapter.setData(itemList);
                recyclerView.setAdapter(uploadAdapter);
            } else
            {
                uploadAdapter.notifyDataSetChanged();
            }
        } else
        {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            if (uploadAdapter != null)
            {
                uploadAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares by reference (==), so the item must be the same object stored as the row's tag; it
     * returns null before onCreateView or when no attached row matches.
     */
    private View findItemView(FileIndexItem item)
    {
        if (recyclerView != null)
        {
            for (int index = 0; index < recyclerView.getChildCount(); index++)
            {
                View view = recyclerView.getChildAt(index);
                if (view.getTag() == item)
                {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * The host activity must be an ActivityBase because of the cast. Nothing is shown if it has no
     * dialog controller. Only button 11 calls mPresenter.onClickKnowFail.
     */
    public void showUploadFailDialog(String string)
    {
        String title = getResources().getString(R.string.ask_tital);
        AlertDialogController alertDialogController = ((ActivityBase) getActivity()).getAlertDialogController();
        if (alertDialogController == null)
        {
            return;
        }
        alertDialogController.showDialog(getActivity(), string, title, R.array.shelf_sync_tip, false);
        alertDialogController.setListenerResult(new IDefaultFooterListener()
        {
            public void onEvent(int i, Object obj)
            {
                switch (i)
                {
                    case 11:  //确定
                        mPresenter.onClickKnowFail();
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Only button 11 calls mPresenter.onClickClear; other buttons do nothing here.
     */
    private void showClearDialog()
    {
        String title = getResources().getString(R.string.wifi_client_upload_clear_title);
        String message = getResources().getString(R.string.wifi_client_upload_clear_content);
        APP.showDialog(title, message, R.array.alert_btn_d, new IDefaultFooterListener()
        {
            public void onEvent(int which, Object object)
            {
                switch (which)
                {
                    case 11:  //确定
                        mPresenter.onClickClear();
                    default:
                        break;
                }
            }
        }, null);
    }
}

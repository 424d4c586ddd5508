/*
 * Drives the downloaded-books list, where each row is a voice album or a cartoon, along with its
 * multi-select delete mode. Check marks live on the items themselves. Every checkbox tap, or row
 * tap in multi mode, recounts the list and pushes the delete count and select-all state to the
 * presenter. Outside multi mode, a row tap opens the album or cartoon detail through the
 * presenter. updateDataSet and selectAll change data without notifying, so callers refresh the
 * view themselves.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import app.statistics.BatchDownloadTracker;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadListPresenter;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.tools.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class DownloadRecyclerAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadItemViewHolder> {
    /**
     * These are the view type ids. An item that is neither VoiceAlbumInfo nor ParserPaints falls
     * back to the voice type.
     */
    public static final int TYPE_VOICE_LIST = 1;
    public static final int TYPE_CARTOON_LIST = 2;

    private Context context;
    private List<T> items;
    private DownloadListPresenter presenter;
    /**
     * While true, row taps update selection counts instead of opening details.
     */
    private boolean multiMode = false;
    /**
     * Only selectAll and the reset methods write this; getDelCount recounts from the items rather
     * than reading it.
     */
    private int selectedCount;

    public DownloadRecyclerAdapter(Context context, DownloadListPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    public void updateDataSet(List<T> newItems, boolean isSelectAll) {
        // On the first load, or when the old list was empty, the new list is taken as it is, with
        // the check status its items carry.
        if (items == null || items.isEmpty()) {
            items = newItems;
        } else {
            // Select-all marks every new item checked, including items that were not in the old
            // list.
            if (isSelectAll) {
                for (T data : newItems) {
                    data.setCheckStatus(1);
                }
            } else { // 选择状态沿用
                // Otherwise each new item copies the status of the first old item that checkEquals
                // matches. New items with no match keep their own status. The nested scan costs up
                // to n times m comparisons.
                for (T item : newItems) {
                    for (T oldItem : items) {
                        if (item.checkEquals(oldItem)) {
                            item.setCheckStatus(oldItem.getCheckedStatus());
                            break;
                        }
                    }
                }
            }
            items = newItems;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_VOICE_LIST;
        } else if (items.get(position) instanceof ParserPaints) {
            return TYPE_CARTOON_LIST;
        }
        return TYPE_VOICE_LIST;
    }

    @Override
    public DownloadItemViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

        DownloadItemViewHolder dataViewHolder = null;
        // Every row gets a fresh DownloadItemLayout; the view type only decides which holder wraps
        // it.
        DownloadItemLayout view = new DownloadItemLayout(context);
        switch (viewType) {
            case TYPE_CARTOON_LIST:
                dataViewHolder = new ParserPaintViewHolder(context, view);
                break;
            case TYPE_VOICE_LIST:
                dataViewHolder = new AlbumDownloadItem(context, view);
                break;
            default:
                dataViewHolder = new AlbumDownloadItem(context, view);
                break;

        }
        return dataViewHolder;
    }

    @Override
    public void onBindViewHolder(DownloadItemViewHolder holder, int position) {
        final T item = items.get(position);
        // The holder is cast to the class that onCreateViewHolder made for this view type. An item
        // of any other type is left unbound and gets no new listener.
        if (item instanceof VoiceAlbumInfo) {

            ((AlbumDownloadItem) holder).bind(holder, (VoiceAlbumInfo) item, multiMode);
            // A new listener is attached on every bind. The multiMode it reads is the field, so it
            // is checked at tap time, not at bind time.
            holder.setActionListener(new DownloadItemViewHolder.ItemActionListener<VoiceAlbumInfo>() {
                @Override
                public void onItemClicked(VoiceAlbumInfo item) {
                    if (!multiMode) {
                        // mAlbumType must parse as an int; a non-numeric value throws and the tap
                        // is ignored.
                        if (item != null && !StringUtil.isEmpty(item.mAlbumType)) {
                            try {
                                int albumType = Integer.parseInt(item.mAlbumType);
                                if (presenter != null) {
                                    presenter.jumpAlbumDetailFragment(String.valueOf(item.mVoiceAlbumId), item.mAlbumName, albumType, false);
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // In multi mode the tap only refreshes the delete count and the select-all
                        // button.
                        updateDeleteCount();
                        updateSelectAllState();
                    }
                }

                @Override
                public void onBookDeleted(VoiceAlbumInfo item) {
                    if (item != null && presenter != null) {
                        presenter.deleteBook(item);
                    }
                }

                @Override
                public void onCheckBoxClicked() {
                    updateDeleteCount();
                    updateSelectAllState();
                }
            });
        } else if (item instanceof ParserPaints) {
            ((ParserPaintViewHolder) holder).bind(holder, (ParserPaints) item, multiMode);
            holder.setActionListener(new DownloadItemViewHolder.ItemActionListener<ParserPaints>() {
                @Override
                public void onItemClicked(ParserPaints item) {
                    if (!multiMode) {
                        if (item != null) {
                            BatchDownloadTracker.clickBook(item.mCartoonId, item.mCartoonName);
                            if (presenter != null) {
                                // Cartoons open the same detail screen with a fixed album type of
                                // 28.
                                presenter.jumpAlbumDetailFragment(item.mCartoonId, item.mCartoonName, 28, false);
                            }
                        }
                    } else {
                        updateDeleteCount();
                        updateSelectAllState();
                    }
                }

                @Override
                public void onBookDeleted(ParserPaints item) {
                    if (item != null) {
                        if (presenter != null) {
                            presenter.deleteBook(item);
                        }
                        // The delete is tracked for any non-null item, even when no presenter is
                        // set.
                        BatchDownloadTracker.clickDelete();
                    }
                }

                @Override
                public void onCheckBoxClicked() {
                    updateDeleteCount();
                    updateSelectAllState();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public List<T> getList() {
        return items;
    }

    private void updateSelectAllState() {
        if (items != null) {
            boolean isAllSelected = true;
            for (T downloadItem : items) {
                // Only status 0 breaks select-all, so any non-zero status counts as selected here.
                // An empty list reports all selected.
                if (downloadItem.getCheckedStatus() == 0) {
                    isAllSelected = false;
                    break;
                }
            }
            if (presenter != null) {
                presenter.updateSelectAllButton(isAllSelected);
            }
        }
    }

    private void updateDeleteCount() {
        if (presenter != null) {
            presenter.updateDelCount(getDelCount());
        }
    }

    /**
     * Does nothing while the list is null. Turning the mode off clears every check mark and zeroes
     * the presenter's count. In both cases every row rebinds.
     */
    public void multiModeOn(boolean on) {
        if (items != null) {
            multiMode = on;
            if (!multiMode) {
                for (T item : items) {
                    item.setCheckStatus(0);
                }
                selectedCount = 0;
                presenter.updateDelCount(0);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Resets only the counter field; the items' check marks are untouched.
     */
    public void clearSelectCount() {
        selectedCount = 0;
    }


    /**
     * Sets every item to 1 or 0 and reports the count. With 5 items, selectAll(true) reports 5 and
     * selectAll(false) reports 0.
     */
    public void selectAll(boolean select) {
        selectedCount = 0;
        if (items != null) {
            for (T item : items) {
                item.setCheckStatus(select ? 1 : 0);
                if (select) {
                    selectedCount++;
                }
            }
            presenter.updateDelCount(selectedCount);
        }
    }

    /**
     * Counts only items whose status is exactly 1, so an item with status 2 is neither counted nor
     * selected for deletion.
     */
    public int getDelCount() {
        int delNum = 0;
        if (items != null) {
            for (T item : items) {
                if (item.getCheckedStatus() == 1) {
                    delNum++;
                }
            }
        }
        return delNum;
    }

    /**
     * Returns a new list in display order, so changing it does not change the adapter's items.
     */
    public List<T> getSelectedList() {
        List<T> targetList = new ArrayList<T>();
        if (items != null) {
            for (T item : items) {
                if (item.getCheckedStatus() == 1) {
                    targetList.add(item);
                }
            }
        }
        return targetList;
    }
}

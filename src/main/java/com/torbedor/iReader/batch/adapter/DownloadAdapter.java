/*
 * Feeds a RecyclerView with download entries, which may be chapters or cartoon paints. It picks a
 * holder for each entry type and turns holder callbacks into presenter calls. Selection is stored
 * on the items themselves as a check status of 1 or 0. After each check-box click, and after each
 * row click in multi mode, the adapter recounts the selection and sends the delete count and the
 * select-all flag to the presenter. multiMode decides whether a row click opens content or only
 * updates the selection, and leaving multi mode clears every check. updateDataSet carries
 * selections over a refresh by matching new items to old ones with checkEquals.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.statistics.BatchDownloadTracker;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadItemViewHolder> {

    private boolean multiMode = false;
    private List<T> items;
    private Context context;
    private DownloadPresenter presenter;
    /**
     * selectAll sets this count, and clearSelectCount and multiModeOn reset it; per-click updates
     * use getDelCount instead.
     */
    private int selectedCount;

    private static final int VIEW_TYPE_CHAPTER = 1;
    private static final int VIEW_TYPE_CARTOON = 2;

    public DownloadAdapter(Context context, DownloadPresenter presenter) {
        this.context = context;
        this.presenter = presenter;
    }

    // 记录选中状态
    public void updateDataSet(List<T> newItems, boolean isSelectAll) {
        // On the first load, or when the current list is empty, the new list is adopted as is and
        // keeps whatever check status its items arrive with.
        if (items == null || items.isEmpty()) {
            items = newItems;
            return;
        }

        // With select-all on, every new item is checked, including items that were not in the old
        // list.
        if (isSelectAll) {
            // 全选
            for (T newItem : newItems) {
                newItem.setCheckStatus(1);
            }
        } else {
            // 非全选时,逐个沿用旧数据的选中状态
            for (T newItem : newItems) {
                // Each new item is compared with the old items until the first match, so 50 new
                // against 50 old items can take up to 2500 checkEquals calls. A new item with no
                // match keeps its own status.
                for (T item : items) {
                    if (newItem.checkEquals(item)) {
                        newItem.setCheckStatus(item.getCheckedStatus());
                        break;
                    }
                }
            }
        }
        items = newItems;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        // Both VoiceAlbumInfo and any unrecognized type get the chapter layout; only CartoonPaint
        // gets the cartoon layout.
        if (item instanceof VoiceAlbumInfo) {
            return VIEW_TYPE_CHAPTER;
        } else if (item instanceof CartoonPaint) {
            return VIEW_TYPE_CARTOON;
        } else {
            return VIEW_TYPE_CHAPTER;
        }
    }

    @Override
    public DownloadItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder gets its own freshly built item layout.
        DownloadItemLayout view = new DownloadItemLayout(context);
        DownloadItemViewHolder vh = null;
        switch (viewType) {
            case VIEW_TYPE_CHAPTER:
                vh = new ChapterViewHolder(context, view);
                break;
            case VIEW_TYPE_CARTOON: {
                vh = new CartoonPaintViewHolder(context, view);
                break;
            }
            default:
                vh = new ChapterViewHolder(context, view);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(DownloadItemViewHolder holder, int position) {
        // Binding is chosen by the item's class, and the casts below assume a ChapterBean sits in
        // a ChapterViewHolder and a CartoonPaint in a CartoonPaintViewHolder.
        final T bindItem = items.get(position);
        if (bindItem instanceof ChapterBean) {
            ((ChapterViewHolder)holder).bind(holder, (ChapterBean) bindItem, multiMode);
            // The listener is set on every bind, so its callbacks act on the item now shown in
            // this holder.
            holder.setActionListener(new DownloadItemViewHolder.ItemActionListener<ChapterBean>() {
                @Override
                public void onBookDeleted(ChapterBean aBean) {
                    if (aBean != null) {
                        presenter.deleteChapter(aBean);
                    }
                }

                @Override
                public void onItemClicked(ChapterBean aItem) {
                    if (!multiMode) {
                        if (aItem != null) {
                            // 获取全部内容id
                            JSONArray idArray = new JSONArray();
                            // The cast assumes every item in the list is a ChapterBean. The ids
                            // are passed in list order together with the clicked id.
                            for (T item : items) {
                                idArray.add(((ChapterBean) item).mChapterId);
                            }
                            String chapterIds = idArray.toString();
                            presenter.jumpPlayerFragment(aItem.mChapterId, chapterIds);
                        }
                    } else {
                        // In multi mode the holder has already toggled the item, so the adapter
                        // only has to recount.
                        refreshDelCount();
                        updateSelectAllState();
                    }
                }

                @Override
                public void onCheckBoxClicked() {
                    refreshDelCount();
                    updateSelectAllState();
                }
            });
        } else if (bindItem instanceof CartoonPaint) {
            ((CartoonPaintViewHolder)holder).bind(holder, (CartoonPaint) bindItem, multiMode);
            holder.setActionListener(new DownloadItemViewHolder.ItemActionListener<CartoonPaint>() {
                @Override
                public void onBookDeleted(CartoonPaint aBean) {
                    if (aBean != null) {
                        presenter.deleteChapter(aBean);
                        BatchDownloadTracker.clickDelete(aBean.getBookId());
                    }
                }

                @Override
                public void onItemClicked(CartoonPaint aItem) {
                    if (!multiMode) {
                        // An empty cartoon id skips navigation. Otherwise the id is parsed as an
                        // int and passed with the paint id and the value 1.
                        if (aItem != null && !StringUtil.isEmptyNull(aItem.mCartoonId)) {
                            presenter.jumpCartoonPage(Integer.parseInt(aItem.mCartoonId), aItem.mPaintId, 1);
                            BatchDownloadTracker.clickOpenChapter(aItem.mCartoonId, aItem.mPaintId);
                        }
                    } else {
                        refreshDelCount();
                        updateSelectAllState();
                    }
                }

                @Override
                public void onCheckBoxClicked() {
                    refreshDelCount();
                    updateSelectAllState();
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Reports zero rows until updateDataSet has supplied a list.
        return items != null ? items.size() : 0;
    }

    /**
     * Counts items whose status is exactly 1. It reads items directly, so a list must already have
     * been set.
     */
    public int getDelCount() {
        int count = 0;
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                count ++;
            }
        }
        return count;
    }

    private void updateSelectAllState() {
        // The flag stays true only if no item has status 0, so an empty list reports select-all as
        // true.
        boolean status = true;
        for (T item : items) {
            if (item.getCheckedStatus() == 0) {
                status = false;
                break;
            }
        }
        presenter.updateSelectAllButton(status);
    }

    private void refreshDelCount() {
        presenter.updateDelCount(getDelCount());
    }

    public void clearSelectCount() {
        selectedCount = 0;
    }

    public void multiModeOn(boolean manageStatus) {
        // Before any data has arrived this returns early and leaves multiMode unchanged.
        if (items == null) {
            return;
        }
        multiMode = manageStatus;
        // 非管理模式,清空选择
        if (!manageStatus) {
            for (T item : items) {
                item.setCheckStatus(0);
            }
            selectedCount = 0;
            presenter.updateDelCount(0);
        }
        // A full refresh makes every visible row re-bind with the new mode, which updates check
        // box visibility and content offset.
        notifyDataSetChanged();
    }

    /**
     * Every item is set to the same status and the count goes to the presenter; for example, 12
     * items give 12 when selecting and 0 when clearing. Rows are not redrawn by this method.
     */
    public void selectAll(boolean isSelect) {
        selectedCount = 0;
        for (T item : items) {
            item.setCheckStatus(isSelect ? 1 : 0);
            if (isSelect) {
                selectedCount++;
            }
        }
        presenter.updateDelCount(selectedCount);
    }

    /**
     * Returns a new list holding the checked items in adapter order.
     */
    public List<DownloadData> getSelectedList() {
        List<DownloadData> idList = new ArrayList<DownloadData>();
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                idList.add(item);
            }
        }
        return idList;
    }
}

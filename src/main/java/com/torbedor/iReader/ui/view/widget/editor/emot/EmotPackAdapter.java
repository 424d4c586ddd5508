/*
 * Shows the horizontal strip of emoji pack tabs under the emoji pager and tracks which tab is
 * highlighted. Each row is built in code: a root layout holding the pack icon and a hidden "buy"
 * tag. onBindViewHolder fills in the icon and shows the tag when ZyEditorHelper.isNeedBuy says so.
 * It also colours the selected row and stores the position on the root view. A tap reads that
 * position back in onClick, moves the highlight with setSelectedItem and then tells the registered
 * listener. The update methods change the own field of matching packs in the shared list and
 * redraw only those rows.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.List;

public class EmotPackAdapter extends RecyclerView.Adapter<EmotPackAdapter.PackViewHolder> implements View.OnClickListener {

    /**
     * Pixel sizes and colours are worked out once in the constructor, so rows created later all
     * use the same values.
     */
    private int mItemWidth;
    private int mNormalColor;
    private int mSelectedColor;
    private int mTagSize;
    private int mTagTopMargin;
    private int mTagLeftMargin;

    private Context mContext;
    private OnItemClickListener mItemClickListener;
    /**
     * Starts at 0, so the first pack is highlighted before any tap or page change.
     */
    private int mSelectedIndex;
    private List<EmotPackInfo> mPacks;
    private Bitmap mBuyTagBitmap;

    EmotPackAdapter(Context context, List<EmotPackInfo> lstEmot) {
        this.mContext = context;
        this.mPacks = lstEmot;

        // Converts dp to pixels for this context, so a row is 60dp wide whatever the screen
        // density.
        mItemWidth = Util.dipToPixel2(context, 60);
        mNormalColor = APP.getResources().getColor(R.color.windowBackground);
        mSelectedColor = APP.getResources().getColor(R.color.colorPrimary);

        // Despite its name, onCreateViewHolder uses this value as the width and height of the pack
        // icon.
        mTagSize = Util.dipToPixel2(context, 23);
        mBuyTagBitmap = VolleyLoader.getInstance().get(context, R.drawable.zyeditor_pack_buytag);
        mTagTopMargin = Util.dipToPixel2(context, 1);
        // The negative left margin pulls the tag 8dp back over the icon so that it overlaps the
        // icon's corner.
        mTagLeftMargin = -Util.dipToPixel2(context, 8);
    }

    /**
     * Marks only the first pack whose id equals packId as owned (own = 1) and redraws just that
     * row. An empty list, or an id with no match, changes nothing.
     */
    public void updateItemAfterFee(int packId) {
        if (mPacks == null || mPacks.size() <= 0) {
            return;
        }

        int size = mPacks.size();
        for (int i = 0; i < size; i++) {
            if (mPacks.get(i).id == packId) {
                mPacks.get(i).own = 1;
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * For each incoming info, copies its own value to the first pack with the same id and redraws
     * that row. Ids that are not in the strip are skipped. The work is packs × infos comparisons,
     * for example 20 × 5 = 100.
     */
    public void updateItemAsset(List<EmotPackInfo> packInfos) {
        if (mPacks == null || mPacks.size() <= 0) {
            return;
        }

        if (packInfos == null || packInfos.size() <= 0) {
            return;
        }

        for (EmotPackInfo info : packInfos) {
            int size = mPacks.size();
            for (int i = 0; i < size; i++) {
                if (mPacks.get(i).id == info.id) {
                    mPacks.get(i).own = info.own;
                    notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns true only when the highlight actually moves. Both the old and the new rows are
     * redrawn so the old one loses its colour. Example: going from 0 to 3 redraws rows 0 and 3 and
     * returns true; calling it again with 3 returns false and redraws nothing.
     */
    public boolean setSelectedItem(int position) {
        boolean ret = false;
        if (mSelectedIndex != position) {
            //取消前一个表情的选中状态
            notifyItemChanged(mSelectedIndex);
            mSelectedIndex = position;
            //选中当前表情
            notifyItemChanged(mSelectedIndex);
            ret = true;
        }
        return ret;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }


    @Override
    public PackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The adapter itself is the click listener for every row. onClick tells rows apart from
        // other views by this root id.
        RelativeLayout relativeLayout = new RelativeLayout(mContext);
        relativeLayout.setId(R.id.zyeditor_emot_pack_item_layout);
        relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(mItemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        relativeLayout.setOnClickListener(this);

        ImageView imageView = new ImageView(mContext);
        imageView.setId(R.id.zyeditor_emot_pack_item_img);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mTagSize, mTagSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);
        relativeLayout.addView(imageView);

        ImageView tagView = new ImageView(mContext);
        imageView.setId(R.id.zyeditor_emot_pack_item_tag);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.topMargin = mTagTopMargin;
        layoutParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
        layoutParams.leftMargin = mTagLeftMargin;
        tagView.setLayoutParams(layoutParams);
        tagView.setImageBitmap(mBuyTagBitmap);
        // Starts hidden; onBindViewHolder shows it for packs that still need buying.
        tagView.setVisibility(View.GONE);
        relativeLayout.addView(tagView);

        // PackViewHolder finds its children by index, so the icon must be added first and the tag
        // second.
        return new PackViewHolder(relativeLayout);
    }

    @Override
    public void onBindViewHolder(PackViewHolder holder, int position) {
        ZyEditorHelper.setBitmap(holder.mImageView, false, mPacks.get(position).id, mPacks.get(position).icon);

        // Both branches set the visibility, because a recycled row may still show the tag from the
        // pack it held before.
        boolean isNeedBuy = ZyEditorHelper.isNeedBuy(mPacks.get(position));
        if (isNeedBuy) {
            holder.mViewTag.setVisibility(View.VISIBLE);
        } else {
            holder.mViewTag.setVisibility(View.GONE);
        }
        // The current position is stored on the root view; onClick reads it back.
        // notifyItemChanged rebinds the row, so the tag stays up to date.
        holder.mRootView.setTag(position);
        if (mSelectedIndex == position) {
            holder.mRootView.setBackgroundColor(mSelectedColor);
        } else {
            holder.mRootView.setBackgroundColor(mNormalColor);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero items, so the strip stays empty instead of failing.
        return mPacks == null ? 0 : mPacks.size();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.zyeditor_emot_pack_item_layout) {
            // Clicks on a root view with no Integer tag, such as a row that has not been bound
            // yet, are ignored.
            if (v.getTag() != null && v.getTag() instanceof Integer) {
                int position = (int) v.getTag();
                // The highlight is moved before the listener runs, so the listener already sees
                // the new selection.
                setSelectedItem(position);
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(v, position);
                }
            }
        }
    }

    /**
     * Returns the adapter's own list, so any change made to it also changes what the strip shows.
     */
    public List<EmotPackInfo> getDataSource() {
        return mPacks;
    }

    public class PackViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public ViewGroup mRootView;
        public ImageView mViewTag;

        public PackViewHolder(View view) {
            super(view);
            mRootView = (ViewGroup) view;
            // Index 0 is the icon and index 1 is the tag, matching the order used in
            // onCreateViewHolder.
            mImageView = (ImageView) mRootView.getChildAt(0);
            mViewTag = (ImageView) mRootView.getChildAt(1);
        }
    }

    /**
     * Gets the tapped root view and its adapter position, which is also the pack's index in the
     * data list.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int index);
    }
}

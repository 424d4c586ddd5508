/*
 * Binds one downloaded chapter row on the download management page into the shared
 * DownloadItemViewHolder layout, hiding the cover and description. bind sets padding and the
 * checkbox top margin, wires checkbox and row clicks to actionListener, shifts the content in
 * multi-select mode, and writes the chapter name and a duration/size line. The more icon opens a
 * popup at a fixed offset whose delete entry passes the chapter to onBookDeleted.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.color.ThemeColorHelper;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * @Description 下载管理页面，章节下载布局
 */
class ChapterViewHolder extends DownloadItemViewHolder<ChapterBean> {


    /**
     * Prefix of the count line, placed before the formatted duration.
     */
    private static final String durationLabel = "时长 ";

    ChapterViewHolder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }

    @Override
    void bind(final DownloadItemViewHolder holder, final ChapterBean item, final boolean isMultiModeOn) {
        // Top padding dp_16, sides dp_20, and no bottom padding.
        holder.contentLayout.setPadding(dp_20, dp_16, dp_20, 0);

        holder.coverView.setNeedVoice(false);
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(stateListDrawable);
        ((FrameLayout.LayoutParams) holder.checkBox.getLayoutParams()).topMargin = dp_20;
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // 1 for checked, 0 for unchecked, written before actionListener is notified.
                item.setCheckStatus(!isChecked ? 0 : 1);
                if (actionListener != null) {
                    actionListener.onCheckBoxClicked();
                }
            }
        });

        // 点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 多选模式
                if (isMultiModeOn) {
                    // Computed from the checkbox before toggleCheck: a box showing 1 writes 0 and
                    // then flips, keeping item and view in step.
                    item.setCheckStatus(holder.checkBox.getCheckedStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggleCheck();
                }
                if (actionListener != null) {
                    actionListener.onItemClicked(item);
                }
            }
        });
        // Restores the checkbox from the item, since a reused view may still show another
        // chapter's state.
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        if (isMultiModeOn) {
            holder.contentLayout.setTranslationX(dp_36);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(isMultiModeOn?View.VISIBLE:View.GONE);

        // Chapter rows show no description, cover or status text; the status icon is not touched
        // here.
        holder.descView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        holder.titleView.setText(item.mChapterName);
        // mDuration is divided by 1000L before formatting; for example, 125000 passes 125.
        String duration = durationLabel+ Util.getFormatDuration(item.mDuration/1000L);
        holder.countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // An empty mSize counts as 0; otherwise it is parsed with parseLong, which throws
        // NumberFormatException on a non-numeric string.
        holder.countView.setText(duration +"    "+ Util.fastFileSizeToM(StringUtil.isEmpty(item.mSize)?0:Long.parseLong(item.mSize)));
        // INVISIBLE keeps the icon's space in the row while multi-select is on.
        holder.moreIcon.setVisibility(isMultiModeOn ? View.INVISIBLE : View.VISIBLE);
        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.download_op_menu, null);
                final PopupWindow mDropdown = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                TextView delete = (TextView) popupView.findViewById(R.id.menu_delete);
                if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    delete.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                }else {
                    delete.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }
                int color = context.getResources().getColor(R.color.colorContent);
                int alphaColor = ThemeColorHelper.getAlphaColor(color, 0.65f);
                int pressAlphaColor = ThemeColorHelper.getAlphaColor(alphaColor, 0.5f);
                int shutAlphaColor = ThemeColorHelper.getAlphaColor(alphaColor, 0.3f);
                delete.setTextColor(Util.createColorStateList(alphaColor, pressAlphaColor, shutAlphaColor));
                // A non-null background is needed for outside taps to dismiss the popup on older
                // Android versions.
                mDropdown.setOutsideTouchable(true);
                mDropdown.setBackgroundDrawable(new BitmapDrawable());
                // The offset is always dp_60 left and dp_60 up, with no per-type adjustment.
                mDropdown.showAsDropDown(holder.moreIcon, -dp_60, -dp_60);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDropdown.dismiss();
                        if (actionListener != null) {
                            actionListener.onBookDeleted(item);
                        }
                    }
                });
            }
        });

        // The layout params object is changed in place; no new params are set on the view.
        ViewGroup.LayoutParams lp = holder.bottomLine.getLayoutParams();
        lp.height = DIVIDER_HEIGHT;
    }

}

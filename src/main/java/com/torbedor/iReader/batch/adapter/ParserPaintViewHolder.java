/*
 * Binds a cartoon-level download entry into the shared download item layout: cover, title, author,
 * chapter count with storage size, and a more button that opens a popup holding a delete entry.
 * Selection is stored on the item through setCheckStatus, and every user action is forwarded to
 * actionListener. In multi-select mode the content shifts right to reveal the check box and the
 * more button is hidden. A row click then toggles the item before the listener is told.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.color.ThemeColorHelper;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.cartoon.ParserPaints;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

class ParserPaintViewHolder extends DownloadItemViewHolder<ParserPaints> {

    ParserPaintViewHolder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }

    @Override
    void bind(final DownloadItemViewHolder holder, final ParserPaints item,final boolean isMultiModeOn) {
        // 禁用有声专辑的听书按钮
        holder.coverView.setNeedVoice(false);

        //整个item的点击波纹使用setBackgroundDrawable方法
        StateListDrawable background = new StateListDrawable();
        // A fresh pressed-state background is set on every bind, so a recycled row always gets the
        // highlight.
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(background);

        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // The check box has already changed its own display, so only the item needs
                // updating.
                item.setCheckStatus(isChecked ? 1 : 0);
                if (actionListener != null) {
                    actionListener.onCheckBoxClicked();
                }
            }
        });

        holder.itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isMultiModeOn) {
                    // The value is taken from the state before toggleCheck, so the item and the
                    // box end up agreeing; reversing the two lines would store the opposite value.
                    item.setCheckStatus(holder.checkBox.getCheckedStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggleCheck();
                }
                if (actionListener != null) {
                    // The listener is called in both modes and decides whether to open the item or
                    // recount the selection.
                    actionListener.onItemClicked(item);
                }
            }
        });

        // The check state is restored from the item on every bind, so a recycled row does not keep
        // another item's check state.
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        if (isMultiModeOn) { //多选模式
            // In multi mode the content slides right by dp_36 to make room for the check box.
            holder.contentLayout.setTranslationX(dp_36);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(isMultiModeOn ? View.VISIBLE : View.GONE);

        holder.coverView.bindType(2);
        holder.coverView.setVisibility(View.VISIBLE);
        // A missing cartoon id falls back to 0 for the cover URL. Integer.parseInt throws
        // NumberFormatException on an id that is not numeric.
        String coverUrl = ShelfSyncManager.getBookImageUrl(28,
                StringUtil.isEmptyNull(item.mCartoonId) ? 0 : Integer.parseInt(item.mCartoonId));
        Util.setCover(holder.coverView,coverUrl);
        if (!TextUtils.isEmpty(item.mCartoonAuthor)) {
            holder.descView.setText(item.mCartoonAuthor);
            holder.descView.setVisibility(View.VISIBLE);
        } else {
            holder.descView.setVisibility(View.GONE);
        }
        holder.titleView.setText(item.mCartoonName);
        holder.statusIcon.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        // For example, a count of 12 yields "12话" plus four spaces plus the storage size from
        // fastFileSizeToM.
        holder.countView.setText(item.count + "话" + "    " + Util.fastFileSizeToM(item.storageSpace));

        // 更多按钮
        holder.moreIcon.setVisibility(isMultiModeOn?View.INVISIBLE:View.VISIBLE);
        // INVISIBLE rather than GONE keeps the icon's space in multi mode, so the row layout does
        // not shift.
        holder.moreIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_op_menu, null);
                TextView deleteMenu = (TextView) layout.findViewById(R.id.menu_delete);
                // The delete entry's background follows the reader's night mode setting.
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    deleteMenu.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
                } else {
                    deleteMenu.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
                }

                // The text color is the content color at 0.65 alpha; the pressed and disabled
                // colors are derived from it with factors 0.5 and 0.3.
                int normalColor = ThemeColorHelper.getAlphaColor(context.getResources().getColor(R.color.colorContent), 0.65f);
                int pressColor = ThemeColorHelper.getAlphaColor(normalColor, 0.5f);
                int disableColor = ThemeColorHelper.getAlphaColor(normalColor, 0.3f);
                deleteMenu.setTextColor(Util.createColorStateList(normalColor, pressColor, disableColor));

                // The popup is focusable. Together with outside-touchable and a background
                // drawable, a tap outside it dismisses it.
                final PopupWindow mDropdown = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                mDropdown.setOutsideTouchable(true);
                mDropdown.setBackgroundDrawable(new BitmapDrawable());
                // The popup is shown relative to the more icon, shifted 60dp left and 80dp up.
                mDropdown.showAsDropDown(holder.moreIcon, -dp_60, -dp_80);

                deleteMenu.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the delete callback runs.
                        mDropdown.dismiss();

                        // 触发回调
                        if (actionListener != null) {
                            actionListener.onBookDeleted(item);
                        }
                    }
                });
            }
        });

        // The divider height is reapplied on every bind.
        holder.bottomLine.getLayoutParams().height = DIVIDER_HEIGHT;

    }


}

/*
 * Binds one audiobook album row on the download management page into the shared
 * DownloadItemViewHolder layout. bind sets a pressed background and click handlers, syncs the
 * three-state checkbox with the item's check status, shifts the content right in multi-select
 * mode, and fills the cover, title, description and the episode-count/size line. Checkbox changes
 * and row clicks go to actionListener. The more icon opens a popup whose delete entry reports the
 * album through onBookDeleted. Click listeners are set again on each bind, replacing those from
 * the row's previous item.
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
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.color.ThemeColorHelper;
import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

/**
 * @Description 下载管理页面，听书下载布局
 */
class AlbumDownloadItem extends DownloadItemViewHolder<VoiceAlbumInfo> {
    AlbumDownloadItem(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }

    @Override
    void bind(final DownloadItemViewHolder holder, final VoiceAlbumInfo item, final boolean isMultiModeOn) {
        holder.coverView.setNeedVoice(false);
        // Only the pressed state has a drawable, so the row is light grey (#f3f3f3) while pressed
        // and has no background otherwise.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(stateListDrawable);

        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // Check status is stored as an int, 1 for checked and 0 for unchecked; the
                // listener is called after the item is updated, so it sees the new value.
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
                    // The new status is computed from the checkbox before toggleCheck: a box
                    // showing 1 writes 0 to the item and then flips, so item and view stay in
                    // step. Outside multi-select the click is only forwarded.
                    item.setCheckStatus(holder.checkBox.getCheckedStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggleCheck();
                }
                if (actionListener != null) {
                    actionListener.onItemClicked(item);
                }
            }
        });
        // Restores the checkbox from the item, since a reused view may still show the previous
        // item's state.
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        if (isMultiModeOn) {
            // In multi-select the content slides right by dp_36 to make room for the checkbox; the
            // explicit 0 in the other branch undoes a shift left by an earlier bind.
            holder.contentLayout.setTranslationX(dp_36);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(isMultiModeOn?View.VISIBLE:View.GONE);

        // An empty album type counts as 0, which matches neither branch below, so the cover type
        // and description are left untouched.
        int albumType = TextUtils.isEmpty(item.mAlbumType) ? 0 : Integer.parseInt(item.mAlbumType);
        // Type 26 uses cover style 2 with the author as description; type 27 uses cover style 1
        // with the speaker text. An empty string hides the description line rather than showing a
        // blank one.
        if (albumType == 26) {
            holder.coverView.bindType(2);
            if (!TextUtils.isEmpty(item.getTingAuthor())) {
                holder.descView.setText(item.getTingAuthor());
                holder.descView.setVisibility(View.VISIBLE);
            } else {
                holder.descView.setVisibility(View.GONE);
            }
        } else if (albumType == 27) {
            holder.coverView.bindType(1);
            String combinedName = item.getAlbumSpeakerDesc();
            if (!StringUtil.isEmpty(combinedName)) {
                holder.descView.setText(combinedName);
                holder.descView.setVisibility(View.VISIBLE);
            } else {
                holder.descView.setVisibility(View.GONE);
            }
        }

        holder.coverView.setVisibility(View.VISIBLE);
        Util.setCover(holder.coverView, item.mCoverPic);
        if (TextUtils.isEmpty(item.mAlbumName)) {
            // An empty name is replaced by a single space on the item itself, so later reads of
            // mAlbumName also see the space.
            item.mAlbumName = " ";
        }
        holder.titleView.setText(item.mAlbumName);
        holder.statusIcon.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        // Episode count followed by 集, four spaces, then storageSpace converted by
        // fastFileSizeToM.
        holder.countView.setText(item.count + "集" + "    " + Util.fastFileSizeToM(item.storageSpace));
        // INVISIBLE rather than GONE keeps the icon's space in the row while multi-select is on.
        holder.moreIcon.setVisibility(isMultiModeOn ? View.INVISIBLE : View.VISIBLE);
        holder.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built anew on each tap; its delete entry picks the night or day
                // background from the general config.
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
                // Normal text is colorContent at factor 0.65; the other two states apply 0.5 and
                // 0.3 to that already reduced colour, not to the base colour.
                int alphaColor = ThemeColorHelper.getAlphaColor(color, 0.65f);
                int pressAlphaColor = ThemeColorHelper.getAlphaColor(alphaColor, 0.5f);
                int shutAlphaColor = ThemeColorHelper.getAlphaColor(alphaColor, 0.3f);
                delete.setTextColor(Util.createColorStateList(alphaColor, pressAlphaColor, shutAlphaColor));

                mDropdown.setOutsideTouchable(true);
                // An outside-touchable PopupWindow needs a non-null background for outside taps to
                // dismiss it on older Android versions; the empty BitmapDrawable supplies one.
                mDropdown.setBackgroundDrawable(new BitmapDrawable());
                // The popup sits dp_60 left of the more icon and dp_60 up; type 26 lifts it to
                // dp_80, and every other type keeps dp_60. This type comes from getType(), not
                // from the mAlbumType string parsed above.
                int ty = -dp_60;
                if (26 == item.getType()) {
                    ty = -dp_80;

                } else if (27 == item.getType()) {
                    ty = -dp_60;
                }
                mDropdown.showAsDropDown(holder.moreIcon, -dp_60, ty);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the listener runs.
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

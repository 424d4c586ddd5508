/*
 * Binds one downloaded comic chapter as a list row showing its name and file size. In multi-select
 * mode the row shows a checkbox, and the item's stored check status follows each tap. Outside that
 * mode a more icon opens a dropdown with a delete entry. Check changes, row clicks and deletes all
 * go to the inherited actionListener when one is set.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.tools.Util;

/**
 * Binds one downloaded comic chapter (CartoonPaint) as a row of the download detail list: its
 * name and size, the checkbox in multi-select mode, and a more menu with delete.
 */
class CartoonPaintViewHolder extends DownloadItemViewHolder<CartoonPaint> {

    CartoonPaintViewHolder(Context context, DownloadItemLayout itemView) {
        super(context, itemView);
    }

    @Override
    void bind(final DownloadItemViewHolder holder, final CartoonPaint item, final boolean isMultiModeOn) {
        // Only the pressed state gets a colour, so an idle row has no background drawable.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(background);

        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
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
                    // Flips the stored status from what the box shows, so 1 becomes 0 and anything
                    // else becomes 1, then toggles the box to match.
                    item.setCheckStatus(holder.checkBox.getCheckedStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggleCheck();
                }
                // The listener hears every row click, in multi-select mode or not.
                if (actionListener != null) {
                    actionListener.onItemClicked(item);
                }
            }
        });
        // Rows are reused, so the box is restored from the item on each bind.
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        // Shifts the content right by dp_36 to make room for the checkbox.
        holder.contentLayout.setTranslationX(isMultiModeOn ? dp_36 : 0);
        holder.checkBox.setVisibility(isMultiModeOn ? View.VISIBLE : View.GONE);

        // Hides the cover, description and status views, leaving just the name and size.
        holder.coverView.setVisibility(View.GONE);
        holder.descView.setVisibility(View.GONE);
        holder.statusIcon.setVisibility(View.GONE);
        holder.statusText.setVisibility(View.GONE);
        holder.titleView.setText(item.mPaintName);
        holder.countView.setText(Util.fastFileSizeToM(item.mPaintSize));

        // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift.
        holder.moreIcon.setVisibility(isMultiModeOn ? View.INVISIBLE : View.VISIBLE);
        holder.moreIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                View layout = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.download_op_menu, null);
                TextView deleteMenu = (TextView) layout.findViewById(R.id.menu_delete);
                final PopupWindow dropdown = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
                dropdown.setOutsideTouchable(true);
                // The background drawable, together with setOutsideTouchable, lets a touch outside
                // the popup dismiss it.
                dropdown.setBackgroundDrawable(new BitmapDrawable());
                // Opens dp_60 left of and dp_80 above the icon's lower-left corner.
                dropdown.showAsDropDown(holder.moreIcon, -dp_60, -dp_80);
                deleteMenu.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismisses the dropdown before the delete is reported.
                        dropdown.dismiss();
                        if (actionListener != null) {
                            actionListener.onBookDeleted(item);
                        }
                    }
                });
            }
        });
        holder.bottomLine.getLayoutParams().height = DIVIDER_HEIGHT;
    }
}

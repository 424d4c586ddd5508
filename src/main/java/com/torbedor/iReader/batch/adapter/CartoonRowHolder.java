/*
 * Builds one selectable row for a cartoon chapter in code rather than from a layout file: a check
 * box on the left, the chapter name beside it, a status label pinned to the right, and a thin
 * divider underneath. The constructor assembles the view tree once, and bindView fills it for each
 * CartoonPaint. bindView picks the status label from isBindable and isDownloaded and wires both
 * the check box and the whole row. Both click paths write the new check value into the bean's
 * mCheckStatus and broadcast an "action_cartoon_check" intent, so receivers can recount the
 * selection.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cartoon.CartoonPaint;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

class CartoonRowHolder extends ListItemViewHolder<CartoonPaint> {

    /**
     * These views are created once in the constructor and reused on every bind; context is kept
     * for string lookups during binding.
     */
    private ThreeStateCheckBox checkBox;
    private TextView nameView;
    private TextView statusView;
    private Context context;

    CartoonRowHolder(LinearLayout itemView, Context context) {
        super(itemView, context);
        this.context = context;
        RelativeLayout rlRoot = new RelativeLayout(context);
        rlRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Gives the row 10dp of space above and below its content.
        rlRoot.setPadding(0,Util.dipToPixel(context,10),0,Util.dipToPixel(context,10));
        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.id_download_iv_select);
        // The check box is 35x30 dp. The -1 passed to addRule equals RelativeLayout.TRUE, which
        // turns on the parent-relative rules.
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context,35), Util.dipToPixel(context,30)));
        ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT,-1);
        ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL,-1);
        ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context,10);
        rlRoot.addView(checkBox);

        nameView = new TextView(context);
        nameView.setId(R.id.id_download_tv_audio);
        nameView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        // A capped width, a single line and an end ellipsis keep a long name on one line and away
        // from the status label.
        nameView.setMaxWidth(context.getResources().getDimensionPixelOffset(R.dimen.download_title_max_width));
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextColor(ContextCompat.getColor(context,R.color.color_222222));
        ((RelativeLayout.LayoutParams)nameView.getLayoutParams()).rightMargin = Util.dipToPixel(context,5);
        ((RelativeLayout.LayoutParams)nameView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams)nameView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF,checkBox.getId());
        rlRoot.addView(nameView);

        LinearLayout llStatus = new LinearLayout(context);
        llStatus.setId(R.id.id_download_ll_status);
        llStatus.setOrientation(LinearLayout.HORIZONTAL);
        // This 75dp container sits below the name, so it depends on nameView's id having been set.
        llStatus.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context,75), ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams)llStatus.getLayoutParams()).addRule(RelativeLayout.BELOW,nameView.getId());
        ((RelativeLayout.LayoutParams)llStatus.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF,checkBox.getId());
        rlRoot.addView(llStatus);

        statusView = new TextView(context);
        statusView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        // The text and color set here are only the initial look; bindView overwrites both on every
        // bind.
        statusView.setText(context.getString(R.string.selections_need_to_buy));
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams)statusView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ((RelativeLayout.LayoutParams)statusView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        ((RelativeLayout.LayoutParams)statusView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.dp_12);
        rlRoot.addView(statusView);

        itemView.addView(rlRoot);

        View line = new View(context);
        // The divider is 1dp but at most 2px. For example, 1dp is 3px at density 3, which is
        // capped to 2px; at density 1 it stays 1px.
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(2,Util.dipToPixel(context,1))));
        line.setBackgroundColor(Color.parseColor("#eeeeee"));
        itemView.addView(line);

    }

    @Override
    void bindView(ListItemViewHolder holder, final CartoonPaint bean) {
        // The bean's status is restored first, so a recycled row never shows the previous bean's
        // check state.
        checkBox.setCheckStatus(bean.getCheckedStatus());

        String content = bean.mPaintName;
        nameView.setText(content);
        // There are three cases. A chapter that is neither free nor bought shows a red purchase
        // label; a usable, downloaded chapter shows a blue downloaded label; a usable chapter that
        // is not downloaded hides the label. Each branch sets visibility explicitly because the
        // row may be recycled.
        if (!isBindable(bean)) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
            statusView.setText(context.getString(R.string.selections_need_to_buy));
        } else {
            if (bean.isDownloaded()) {
                statusView.setVisibility(View.VISIBLE);
                statusView.setTextColor(Color.parseColor("#8FC2EF"));
                statusView.setText(context.getString(R.string.download_text_downloaded));
            } else {
                statusView.setVisibility(View.GONE);
            }
        }

        //整个item的点击波纹使用setBackgroundDrawable方法
        if (!checkBox.isDisabled()) {
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(background);
        } else {
            itemView.setBackgroundDrawable(null);
        }

        // The listener is replaced on every bind, so it always writes to the bean currently shown.
        checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                bean.mCheckStatus = isChecked ? 1 : 0;
                ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
            }
        });

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkBox.isDisabled()) {
                    // The new value is computed from the state before toggling. If the box reports
                    // 1, the bean becomes 0, and toggleCheck then flips the view to match. Reading
                    // the state after the toggle would store the opposite value.
                    bean.mCheckStatus = checkBox.getCheckedStatus() == 1 ? 0 : 1;
                    checkBox.toggleCheck();
                    ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
                }
            }
        });

    }

    /**
     * A chapter counts as usable when it is free or already bought; bindView shows the purchase
     * label when this returns false.
     */
    @Override
    boolean isBindable(CartoonPaint bean) {
        return bean.isFree || bean.isBuy;
    }
}

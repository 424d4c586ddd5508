/*
 * Builds a chapter row for the audiobook batch-download selection list in code and binds a
 * ChapterBean into it. The constructor creates the views once: a checkbox on the left, a title of
 * up to two lines to its right, a row below holding a downloaded icon and the duration, a purchase
 * hint after that row, and a thin divider under everything. bindView fills these views for each
 * bean and wires clicks, so that checkbox taps and row taps update the bean's mCheckStatus and
 * then broadcast action_batch_download_check through ActionManager. isBindable decides from the
 * purchase and free flags whether the purchase hint is hidden.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

/**
 * 听书章节多选 item ViewHolder 类
 */
class ChapterDownloadHolder extends ListItemViewHolder<ChapterBean> {
    /**
     * Views created in the constructor and reused by every bindView call.
     */
    private ThreeStateCheckBox checkBox;
    private TextView titleView, durationView, buyHintView;
    private ImageView statusIcon;
    private Context context;

    ChapterDownloadHolder(LinearLayout itemView, Context context) {
        super(itemView, context);
        this.context = context;

        // 10dp padding on top and bottom; horizontal spacing comes from margins on the children.
        RelativeLayout rlRoot = new RelativeLayout(context);
        rlRoot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rlRoot.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));
        {
            // checkBox
            checkBox = new ThreeStateCheckBox(context);
            // The ids are needed because RelativeLayout rules such as RIGHT_OF and BELOW refer to
            // siblings by id; without them the title and status row could not be placed relative
            // to the checkbox.
            checkBox.setId(R.id.id_download_iv_select);
            // A 35x30dp box pinned to the left and vertically centred, with a 10dp gap before the
            // title.
            checkBox.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 35), Util.dipToPixel(context, 30)));
            ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            ((RelativeLayout.LayoutParams)checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
            rlRoot.addView(checkBox);

            // titleView
            titleView = new TextView(context);
            titleView.setId(R.id.id_download_tv_audio);
            titleView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Long chapter names wrap to two lines and are cut with an ellipsis at the end.
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
            ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
            ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 6);
            ((RelativeLayout.LayoutParams)titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
            rlRoot.addView(titleView);

            LinearLayout llStatus = new LinearLayout(context);
            llStatus.setId(R.id.id_download_ll_status);
            llStatus.setOrientation(LinearLayout.HORIZONTAL);
            // The fixed 75dp width means the buy hint, placed RIGHT_OF this row, starts at the
            // same x on every row whatever the duration text length.
            llStatus.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 75), ViewGroup.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams)llStatus.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
            ((RelativeLayout.LayoutParams)llStatus.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
            rlRoot.addView(llStatus);
            {
                // 已下载图标
                statusIcon = new ImageView(context);
                statusIcon.setId(R.id.id_download_iv_status);
                // An 11dp square icon with a 3dp gap before the duration text.
                statusIcon.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 11), Util.dipToPixel(context, 11)));
                statusIcon.setImageResource(R.drawable.icon_downloaded);
                ((LinearLayout.LayoutParams)statusIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 3);
                llStatus.addView(statusIcon);

                // 时长
                durationView = new TextView(context);
                durationView.setId(R.id.id_download_tv_duration);
                durationView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 68), ViewGroup.LayoutParams.WRAP_CONTENT));
                // setTextSize(float) uses sp units, unlike the explicit dip sizes on the title and
                // the buy hint.
                durationView.setTextSize(10f);
                durationView.setTextColor(Color.parseColor("#999999"));
                llStatus.addView(durationView);
            }
            // 需购买提示
            buyHintView = new TextView(context);
            // No id is set, because no other view positions itself relative to the hint.
            buyHintView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            buyHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            buyHintView.setText(context.getString(R.string.selections_need_to_buy));
            buyHintView.setGravity(Gravity.CENTER);
            buyHintView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
            ((RelativeLayout.LayoutParams)buyHintView.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
            ((RelativeLayout.LayoutParams)buyHintView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, llStatus.getId());
            rlRoot.addView(buyHintView);
        }
        itemView.addView(rlRoot);
        {
            // line
            View line = new View(context);
            // Divider height is 1dp converted to pixels, capped at 2px: if dipToPixel returns 3 on
            // a dense screen the line is 2px, and if it returns 1 it is 1px.
            line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1))));
            line.setBackgroundColor(Color.parseColor("#eeeeee"));
            itemView.addView(line);
        }
    }

    @Override
    void bindView(ListItemViewHolder dragHolder, ChapterBean bean) {
        // A final copy lets the anonymous listeners below reach the bean.
        final ChapterBean chapterBean = bean;
        checkBox.setCheckStatus(bean.getCheckedStatus());
        // GONE removes the icon from the status row, so the duration text moves to the row's
        // start.
        statusIcon.setVisibility(bean.isDownloaded() ? View.VISIBLE : View.GONE);
        String content = bean.mChapterName;
        titleView.setText(content);

        // The downloaded_duration label followed by mDuration divided by 1000 and formatted by
        // getFormatDuration.
        String duration = context.getString(R.string.downloaded_duration) + Util.getFormatDuration(bean.mDuration / 1000);
        durationView.setText(duration);
        // The hint shows only when isBindable is false; otherwise it is INVISIBLE rather than
        // GONE, so it still takes up its place below the title.
        buyHintView.setVisibility(isBindable(chapterBean) ? View.INVISIBLE : View.VISIBLE);
        {
            // 设置点击效果
            if (!checkBox.isDisabled()) {
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
                itemView.setBackgroundDrawable(stateListDrawable);
            } else {
                itemView.setBackgroundDrawable(null);
            }
        }

        checkBox.setOnActionClickedListener(new ThreeStateCheckBox.ActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // 1 for checked, 0 for unchecked; the field is written directly, and the broadcast
                // goes out after the bean is updated.
                chapterBean.mCheckStatus = !isChecked ? 0 : 1;
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkBox.isDisabled()) {
                    // The status is computed from the checkbox before toggling: a box showing 1
                    // writes 0, then flips to unchecked, so bean and view stay in step.
                    chapterBean.mCheckStatus = checkBox.getCheckedStatus() == 1 ? 0 : 1;
                    checkBox.toggleCheck();
                    ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
                }
            }
        });
    }

    @Override
    boolean isBindable(ChapterBean bean) {
        // A chapter counts as bindable when it is bought or free (either flag equal to 1); any
        // other values, such as 0 for both, show the purchase hint.
        return bean.isBuy == 1 || bean.isFree == 1;
    }

}

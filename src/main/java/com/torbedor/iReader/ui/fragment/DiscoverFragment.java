/*
 * Shows the discover tab: a themed header, a scroll view of item rows built from DiscoverItems,
 * and an audio play entry. The root view is inflated once and reused on later onCreateView calls,
 * and the theme is reapplied each time and on theme change. Row taps are forwarded to the
 * presenter only while the fragment is resumed, after the row's focus marker is cleared. The
 * presenter also decides red-point visibility through a per-item key, which bindItemFocusView
 * stores back into the item's FocusInfo.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.discover.DiscoverItems;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DiscoverPresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.discover.DiscoverItemLineView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import floatview.AudioPlayEntryUtils;

public class DiscoverFragment extends BaseFragment<DiscoverPresenter> implements OnThemeChangedListener, ItemLineView.OnItemListener {

    private View rootView;
    private ScrollView scrollView;
    private View waveView;
    private PlayTrendsView playTrendsView;
    private ViewGroup contentLayout;
    private View scrollContent;
    private boolean resumed;

    public DiscoverFragment(){
        setPresenter(new DiscoverPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView survives view recreation, so the tree and the AudioPlayEntryUtils registration
        // happen only once. firstCreate keeps the status-bar padding from being added again on
        // each recreation, which would otherwise grow the top padding every time.
        final boolean firstCreate = rootView == null;
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_discover, container, false);
            scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);
            waveView = rootView.findViewById(R.id.tv_discover);
            scrollContent = rootView.findViewById(R.id.scroll_content);
            playTrendsView = (PlayTrendsView) rootView.findViewById(R.id.audio_playentry_discover);
            AudioPlayEntryUtils.addView(playTrendsView);
            contentLayout = (ViewGroup) rootView.findViewById(R.id.content);
        }

        if (firstCreate && ((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(),
                    scrollView.getPaddingRight(), scrollView.getPaddingBottom());
        }
        applyTheme();
        return rootView;
    }

    private void applyTheme(){
        scrollContent.setBackgroundDrawable(ThemeUtil.getContentBackground());

        final Drawable drawable;
        // The theme flag picks an animated WaveDrawable in the theme wave colour, or else a static
        // header drawable.
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate)) {
            drawable = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        } else {
            drawable = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }
        // On KitKat and older, the header view is switched to a software layer before the drawable
        // is set.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ViewCompat.setLayerType(waveView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        waveView.setBackgroundDrawable(drawable);
    }

    @Override
    public void onThemeChanged(boolean refreshTag) {
        super.onThemeChanged(refreshTag);
        applyTheme();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing resumed makes onClick ignore taps while paused.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the wave background has an animation to restart; the static drawable is left alone.
        if(waveView.getBackground() != null && waveView.getBackground() instanceof WaveDrawable){
            ((WaveDrawable)waveView.getBackground()).startAnimation();
        }
        resumed = true;
    }

    @Override
    public void onDestroy() {
        // Unregisters the play entry added in onCreateView before the fragment is torn down.
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (resumed) {
            // Only ItemLineView rows tagged with LineItemData by addItemView are handled. Other
            // views are ignored.
            if(v instanceof ItemLineView && v.getTag() != null && v.getTag() instanceof LineItemData){
                resetItemFocus((ItemLineView) v);
                mPresenter.onItemClick((LineItemData) v.getTag());
            }
        }
    }

    @Override
    public void onCheckedChanged(View v, boolean isChecked) {

    }

    /**
     * Clears the layout and rebuilds it, adding a divider after every item, including the last. An
     * empty list leaves the layout empty.
     */
    public void bindView(DiscoverItems list){
        contentLayout.removeAllViews();
        for (LineItemData data : list.mList){
            addItemView(data);
            addDivider();
        }
    }

    private void addItemView(LineItemData data){
        final DiscoverItemLineView itemView = new DiscoverItemLineView(getActivity());
        itemView.setTitle(data.title);
        // Icon precedence is a remote icon string, then a nonzero resource id, then a transparent
        // placeholder. For the remote case the transparent drawable is set first so the row has an
        // icon until setLeftIcon supplies one.
        if (!TextUtils.isEmpty(data.icon)){
            itemView.setIconDrawable(new ColorDrawable(Color.TRANSPARENT));
            itemView.setLeftIcon(data.icon);
        }else if (data.resId != 0){
            itemView.setIconDrawable(getResources().getDrawable(data.resId));
        }else {
            itemView.setIconDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        itemView.setContentDescription("ceshiyixiaha");
        itemView.setArrowDrawable(getResources().getDrawable(R.drawable.arrow_next));
        itemView.setTag(data);
        itemView.setOnItemListener(this);
        bindItemFocusView(itemView, data.focus, mPresenter.getRedPointFocusKey(data));
        // Rows are 60dp tall with 20dp side padding. Registering them as theme views lets the item
        // background selector follow theme changes.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dipToPixel2(getActivity(), 60));
        itemView.setPadding(Util.dipToPixel2(getActivity(), 20), 0, Util.dipToPixel2(getActivity(), 20), 0);
        addThemeView(itemView, "background", R.drawable.theme_item_bg_selector);
        addThemeView(itemView);
        contentLayout.addView(itemView, params);
    }

    private void addDivider(){
        final View lineView = new View(getActivity());
        lineView.setBackgroundResource(R.drawable.drawable_common_divide_line);
        // The divider is 1 pixel tall and inset 15dp on both sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = Util.dipToPixel2(getActivity(), 15);
        params.rightMargin = Util.dipToPixel2(getActivity(), 15);
        contentLayout.addView(lineView, params);
    }

    public void bindItemFocusView(final DiscoverItemLineView view, final LineItemData.FocusInfo focus, String key){
        // An empty key leaves the row untouched. Otherwise the presenter's answer is stored in
        // focus.isShow. When it is shown, style 3 shows only the red point, style 4 shows only
        // focus.paper as right text, and any other style shows neither.
        if (!TextUtils.isEmpty(key)){
            focus.isShow = mPresenter.hasShowRedPoint(key, focus);
            if (!focus.isShow){
                view.setNewRedPointVisibility(false);
                view.setRightText("");
            }else if ("focus_style_3".equals(focus.style)){
                view.setNewRedPointVisibility(true);
                view.setRightText("");
            }else if ("focus_style_4".equals(focus.style)){
                view.setNewRedPointVisibility(false);
                view.setRightText(focus.paper);
            }else {
                view.setNewRedPointVisibility(false);
                view.setRightText("");
            }
        }
    }

    private void resetItemFocus(ItemLineView view){
        view.hidFocus();
        view.setRightText("");
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

}

/*
 * Lists plugin manifests as plain text rows separated by thin dividers, and copies a row's text to
 * the clipboard on long press. Pixel sizes are computed in onCreate. The content layout is found
 * in onViewCreated before mPresenter.setData runs, so addPlugItemView has both a target layout and
 * its sizes by the time rows are appended.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgViewPresenter;

public class DgViewFragment extends BaseFragment<DgViewPresenter> implements View.OnLongClickListener {

    private LinearLayout contentLayout;
    int padding;
    int dividerHeight;


    public DgViewFragment() {
        setPresenter(new DgViewPresenter(this));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("PluginInfo");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 5dp and 0.5dp to pixels once for all rows. It needs the host activity, which is
        // available by onCreate.
        initSizes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dg_view, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentLayout = (LinearLayout) findViewById(R.id.dg_view_content_layout);
        mPresenter.setData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initSizes(){
        padding = Util.dipToPixel(getActivity(), 5);
        dividerHeight = Util.dipToPixel(getActivity(), 0.5f);
    }

    /**
     * Each manifest adds two children: its toString text with equal padding on all sides, then a
     * full-width divider dividerHeight pixels tall.
     */
    public void addPlugItemView(Plug_Manifest manifest){
        TextView textView = new TextView(getActivity());
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(manifest.toString());
        textView.setOnLongClickListener(this);
        contentLayout.addView(textView);
        View line = new View(getActivity());
        line.setBackgroundResource(R.drawable.drawable_common_divide_line);
        contentLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight));
    }

    @Override
    public boolean onLongClick(View v) {
        // The cast holds because this listener is set only on the TextViews built in
        // addPlugItemView. Returning true consumes the long press after a 30 ms vibration and a
        // toast.
        String text = ((TextView)v).getText().toString();
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setText(text);
        Vibrator vibrator = (Vibrator)APP.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
        APP.showToast("文本已复制到粘贴板");
        return true;
    }
}

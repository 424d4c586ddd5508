/*
 * Shows a full-screen page with a select button and a five-second skip countdown. The countdown
 * ending, a tap on the skip text and a tap on the button each call the presenter's onStartUse.
 * That call closes the host activity shortly afterwards.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * @description 免费使用
 */

public class SelectBookFreeFragment extends BaseFragment<SelectBookFreePresenter> implements View.OnClickListener {

    private TextView downTimeView;
    private CountDownTimer countDownTimer;


    public SelectBookFreeFragment() {
        setPresenter(new SelectBookFreePresenter(this));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.select_book_free_fragment, container, false);
        Button btnSelect = (Button)rootView.findViewById(R.id.btn_select);
        downTimeView = (TextView)rootView.findViewById(R.id.tv_down_time);
        ((RelativeLayout.LayoutParams) downTimeView.getLayoutParams()).topMargin = getIsImmersive()?Util.dipToPixel(PluginRely.getAppContext(), 15)+PluginRely.getStatusBarHeight():Util.dipToPixel(PluginRely.getAppContext(), 15);
        downTimeView.setText("跳过 5s");
        downTimeView.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        // Ticks once per second for five seconds, and onFinish takes the same presenter path as
        // the buttons.
        countDownTimer = new CountDownTimer(5 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // Rounds up so a partial second still counts, e.g. 4300 ms left gives ceil(4.3) =
                // 5, so the text shows 5s.
                downTimeView.setText("跳过 " + (int) Math.ceil((float) millisUntilFinished / 1000) + "s");
            }
            public void onFinish() {
                mPresenter.onStartUse();
            }
        };
        countDownTimer.start();

        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                // Drops rapid repeat taps. The timer is not cancelled here, so its onFinish can
                // still call onStartUse later.
                if (!Util.inQuickClick()) {
                    mPresenter.onStartUse();
                }
                break;
            case R.id.tv_down_time:
                // Cancels first so the timer's onFinish does not trigger onStartUse a second time.
                if(countDownTimer!=null){
                    countDownTimer.cancel();
                }
                mPresenter.onStartUse();
                break;
        }
    }


}

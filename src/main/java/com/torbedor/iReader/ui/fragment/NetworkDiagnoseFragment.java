/*
 * Binds the result rows, then asks the presenter to start the checks, which report back through
 * the public setters. Each setter writes one row's text as a status followed by the time in ms.
 * The settings button always acts, but the save button acts only once the presenter says the
 * checks are done.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NetworkDiagnosePresenter;

/**
 * Runs the network checks on open and shows each result in its row; the result can be saved to
 * the album once the checks are done.
 */
public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener {

    private ScrollView scrollView;
    private TextView resultText;
    private TextView dnsServerText;
    private TextView linkDnsText;
    private TextView cdnDnsText;
    private TextView httpLinkText;
    private TextView httpCdnText;
    private View settingButton;
    private View saveButton;

    public NetworkDiagnoseFragment() {
        // Set in the constructor so that BaseFragment's life-cycle calls already reach the
        // presenter from onCreate on.
        setPresenter(new NetworkDiagnosePresenter(this));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("网络诊断");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the view is not attached to the container here.
        return inflater.inflate(R.layout.fragment_network_diagnose, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollView = (ScrollView) findViewById(R.id.diagnose_scroll);
        resultText = (TextView) findViewById(R.id.diagnose_result);
        dnsServerText = (TextView) findViewById(R.id.diagnose_dns_server);
        linkDnsText = (TextView) findViewById(R.id.diagnose_link_dns);
        cdnDnsText = (TextView) findViewById(R.id.diagnose_cdn_dns);
        httpLinkText = (TextView) findViewById(R.id.diagnose_http_link);
        httpCdnText = (TextView) findViewById(R.id.diagnose_http_cdn);
        settingButton = findViewById(R.id.diagnose_net_setting);
        saveButton = findViewById(R.id.diagnose_save);
        settingButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        // Runs last because the presenter's results are written into the views found above.
        mPresenter.startTasks();
    }

    @Override
    public void onClick(View v) {
        if (v == settingButton) {
            mPresenter.jumpToNetSetting();
        } else if (v == saveButton && mPresenter.isDiagnoseFinish()) {
            // The scroll view holding every row is handed over, so the saved image can cover all
            // results.
            mPresenter.saveDiagnoseReultInGallery(scrollView);
        }
    }

    public void setDNServerSucessResult(long time, String dnsServer) {
        // Example: a time of 42 shows the server name followed by "（42ms）".
        dnsServerText.setText("DNS服务器：" + dnsServer + "（" + time + "ms）");
    }

    public void setDNSServerFailResult(long time) {
        dnsServerText.setText("DNS服务器：获取失败（" + time + "ms）");
    }

    public void setLinkDNSLookUpResult(long time, String address, boolean success) {
        linkDnsText.setText("服务域名解析：" + lookUpText(time, address, success));
    }

    public void setCDNDNSLookUpResult(long time, String address, boolean success) {
        cdnDnsText.setText("CDN域名解析：" + lookUpText(time, address, success));
    }

    public void setHttpLinkResult(long time, boolean dnsSucceed, boolean success) {
        httpLinkText.setText("服务连接：" + httpText(time, dnsSucceed, success));
    }

    public void setHttpCDNResult(long time, boolean dnsSucceed, boolean success) {
        httpCdnText.setText("CDN连接：" + httpText(time, dnsSucceed, success));
    }

    public void setDiagnoseResultInfo(boolean success) {
        resultText.setText(success ? "网络正常" : "网络异常，请检查网络设置");
    }

    private static String lookUpText(long time, String address, boolean success) {
        // Example: a failed lookup that took 35 ms reads "失败（35ms）", and the address is left out.
        return (success ? "成功 " + address : "失败") + "（" + time + "ms）";
    }

    private static String httpText(long time, boolean dnsSucceed, boolean success) {
        // Three cases: success; a failure after the name was resolved; and a failure with no
        // resolved name, which adds "（域名未解析）". dnsSucceed only matters when success is false.
        return (success ? "成功" : dnsSucceed ? "失败" : "失败（域名未解析）") + "（" + time + "ms）";
    }
}

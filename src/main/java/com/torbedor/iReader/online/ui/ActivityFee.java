package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.core.fee.FeeDownloadTask;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.xincao.midu.R;

import voice.fee.FeeResultDispatcher;

/**
 * The order page: the server's page at "feeUrl", or, when the intent has none, that of the fee
 * now running (FeeManager's current fee); its text as the fee request fetched it ("feeInfo")
 * when given, else loaded again. "start_from" tells who asked: 1 the reader, 2 elsewhere. Paying
 * happens on the page; an order that the page reports bought (601) makes the fee now running a
 * success, to be downloaded when the page that asked comes back, and ends this window with
 * RESULT_OK. An audio book's fee request ("feeKey") that the page did not report bought ends
 * cancelled.
 */
public class ActivityFee extends ActivityOnlineBase {

    private int mStartFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mStartFrom = getIntent().getIntExtra("start_from", 0);
        super.onCreate(savedInstanceState);
        String feeInfo = getIntent().getStringExtra("feeInfo");
        if (getCoverFragmentManager().getFragmentCount() == 0) {
            finish();
        } else if (!TextUtils.isEmpty(feeInfo) && getCoverFragmentManager().getTopFragment() instanceof WebFragment) {
            ((WebFragment) getCoverFragmentManager().getTopFragment()).getWebView()
                    .loadDataWithBaseURL(getIntent().getStringExtra(WebFragment.WEB_URL), feeInfo, "text/html", "utf-8", null);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 601) {
            FeeManager.getInstance().setCurrFeeSuccess();
            FeeManager.getInstance().setCurrFeeOrderRecord();
            setResult(RESULT_OK);
            finish();
        }
        return super.handleMessage(msg);
    }

    public int getStartFrom() {
        return mStartFrom;
    }

    @Override
    protected BaseFragment createFragment(Intent intent) {
        if (intent == null) {
            return null;
        }
        String feeUrl = intent.getStringExtra("feeUrl");
        if (TextUtils.isEmpty(feeUrl)) {
            FeeDownloadTask fee = FeeManager.getInstance().getCurrFee();
            feeUrl = fee == null ? null : fee.getFeeUrl();
        }
        if (TextUtils.isEmpty(feeUrl)) {
            return null;
        }
        intent.putExtra(WebFragment.WEB_URL, feeUrl);
        intent.putExtra(WebFragment.IS_HIDERIGHTICON, true);
        intent.putExtra(WebFragment.IS_LOAD, TextUtils.isEmpty(intent.getStringExtra("feeInfo")));
        return super.createFragment(intent);
    }

    @Override
    public void finish() {
        String feeKey = getIntent().getStringExtra("feeKey");
        if (feeKey != null) {
            FeeResultDispatcher.getInstance().onOrderPageClosed(feeKey);
        }
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
    }
}

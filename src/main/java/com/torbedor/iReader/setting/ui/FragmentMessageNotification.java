/*
 * The presenter made in the constructor loads the status and calls bindPrivacyStatus, and until
 * then the switch stays disabled. User toggles go to setPrivacyInfo as "1" or "0". Changes made
 * while binding are kept from being sent back.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.xincao.midu.R;

import notification.PrivacyPresenter;
import privacy.PrivacySettings;

/**
 * Message and privacy settings: whether the user gets authors' letters. The switch shows the
 * server's status once {@link PrivacyPresenter} has loaded it, and a toggle is sent back.
 */
public class FragmentMessageNotification extends BaseFragment<PrivacyPresenter> {

    private Switch mAuthorPush;
    /**
     * True only while bindPrivacyStatus sets the switch, so that programmatic change is not sent
     * to the server.
     */
    private boolean mBinding;

    public FragmentMessageNotification() {
        setPresenter(new PrivacyPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = FragmentSetting.newList(getActivity());
        mAuthorPush = new Switch(getActivity());
        mAuthorPush.setText(R.string.setting_author_push);
        mAuthorPush.setPadding(0, Util.dipToPixel2(12), 0, Util.dipToPixel2(12));
        // Disabled so that no toggle can be sent before the server's status is known.
        mAuthorPush.setEnabled(false);
        mAuthorPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!mBinding) {
                    mPresenter.setPrivacyInfo(PrivacySettings.PRIVACY_SETTING_AUTHOR_PUSH, isChecked ? "1" : "0");
                }
            }
        });
        list.addView(mAuthorPush);
        return FragmentSetting.wrap(list);
    }

    /** The author-letter status from the server: "1" on. */
    public void bindPrivacyStatus(String status) {
        // A status that arrives before onCreateView has built the switch is dropped.
        if (mAuthorPush == null) {
            return;
        }
        mBinding = true;
        // Any status other than "1", null included, shows as off; for example, "0" leaves the
        // switch unchecked.
        mAuthorPush.setChecked("1".equals(status));
        mAuthorPush.setEnabled(true);
        mBinding = false;
    }
}

/*
 * Builds a settings page with two rows: backing up the settings and backing up the shelf data.
 * Each row's click opens the matching dialog of the presenter that the fragment creates.
 * Configuration changes are passed on to that same presenter.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.vellelor.xincao.midu.R;

/**
 * Backup and restore: the settings' and the shelf's, each a dialog of {@link BackupSettingPresenter}.
 */
public class FragmentSettingBackup extends BaseFragment<BackupSettingPresenter> {

    public FragmentSettingBackup() {
        // The presenter is set in the constructor, so mPresenter is in place before the click
        // listeners built in onCreateView can call it.
        setPresenter(new BackupSettingPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = FragmentSetting.newList(getActivity());
        FragmentSetting.addRow(list, R.string.setting_soft_backUp, new View.OnClickListener() {
            public void onClick(View v) { mPresenter.backUpDialog(); }
        });
        FragmentSetting.addRow(list, R.string.setting_shelf_data_backup, new View.OnClickListener() {
            public void onClick(View v) { mPresenter.shelfBackUpDialog(); }
        });
        return FragmentSetting.wrap(list);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The presenter gets each configuration change after the fragment's own handling has run.
        mPresenter.onConfigurationChanged(newConfig);
    }
}

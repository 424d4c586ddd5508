/*
 * Edits the connection settings held on DgConfigPresenter. The two radio groups write the URL type
 * and topic type straight into presenter fields as they change. The edit boxes are read only when
 * commit is pressed and passed to saveDGConfig, while reset calls resetDgConfig; both then close
 * the screen. The "more config" tip reveals the channel, inner-version, custom-host and topic
 * rows, and whether it is still visible decides if later URL-type changes show the custom-host
 * row. Views must be bound before refreshInfo copies the presenter's current values into them.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.AppConfig;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgConfigPresenter;

public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private TextView urlTypeText;
    private TextView basePhpText;
    private TextView infoText;

    private View moreConfigTip;
    private View commitButton;
    private View resetButton;
    private RadioButton simulateRadio;
    private RadioButton huiduRadio;
    private RadioButton formalRadio;
    private View simulateLayout;
    private EditText simulateEdit;
    private View channelLayout;
    private EditText channelEdit;
    private View innerVersionLayout;
    private EditText innerVersionEdit;
    private View customHostLayout;
    private EditText customHostEdit;
    private View topicLayout;
    private RadioButton topicDebugRadio;
    private RadioButton topicFormalRadio;

    /**
     * The presenter is created here so that mPresenter exists before any lifecycle callback reads
     * its fields.
     */
    public DgConfigFragment() {
        setPresenter(new DgConfigPresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_dgconfig, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: refreshInfo dereferences the views bound here. Because the check
        // listeners are registered here first, the setChecked calls in refreshInfo also fire
        // onCheckedChanged. That writes the same URL type back to the presenter and sets the
        // simulate row's visibility to match.
        initViews();
        refreshInfo();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle("DG环境配置");
    }

    private void initViews(){
        urlTypeText = (TextView) findViewById(R.id.current_urltype);
        basePhpText = (TextView) findViewById(R.id.current_php_base);
        basePhpText.getPaint().setFlags(4);
        infoText = (TextView) findViewById(R.id.current_info);
        moreConfigTip = findViewById(R.id.more_config_tip);
        resetButton = findViewById(R.id.reset_commit);
        commitButton = findViewById(R.id.dg_commit);
        commitButton.setOnClickListener(this);
        moreConfigTip.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        RadioGroup mSwitchGroup = (RadioGroup) findViewById(R.id.switch_group);
        huiduRadio = (RadioButton) findViewById(R.id.switch_huidu);
        simulateRadio = (RadioButton) findViewById(R.id.switch_simulate);
        formalRadio = (RadioButton) findViewById(R.id.switch_formal);
        mSwitchGroup.setOnCheckedChangeListener(this);
        simulateLayout = findViewById(R.id.simulate_confiture_layout);
        simulateEdit = (EditText) findViewById(R.id.simulate_configure_edit);
        channelLayout = findViewById(R.id.channel_confiture);
        channelEdit = (EditText) findViewById(R.id.channnel_configure_edit);
        innerVersionLayout = findViewById(R.id.inner_version_config);
        innerVersionEdit = (EditText) findViewById(R.id.inner_version_edit);
        customHostLayout = findViewById(R.id.custom_host);
        customHostEdit = (EditText) findViewById(R.id.custom_host_edit);
        topicLayout = findViewById(R.id.check_topic_layout);
        topicDebugRadio = (RadioButton) findViewById(R.id.check_topic_debug);
        topicFormalRadio = (RadioButton) findViewById(R.id.check_topic_fomal);
        RadioGroup topicGroun = (RadioGroup) findViewById(R.id.check_topic_group);
        topicGroun.setOnCheckedChangeListener(this);
    }

    private void refreshInfo(){
        // An empty base PHP value hides the row instead of showing a blank line.
        if (TextUtils.isEmpty(mPresenter.mBasePhp)){
            basePhpText.setVisibility(View.GONE);
        }else {
            basePhpText.setText(mPresenter.mBasePhp);
        }
        infoText.setText("渠道：" + mPresenter.mChannel + "，内部版本号：" + mPresenter.mVersion);
        // The label is looked up in mUrlTypeMap by the current type. Only type 2 also appends the
        // channel number from mSimulateConfigure. Types other than 1, 2 and 3 check no radio and
        // show the label unchanged.
        String urlType = mPresenter.mUrlTypeMap.get(mPresenter.mUrlType);
        switch (mPresenter.mUrlType){
            case 1:
                huiduRadio.setChecked(true);
                break;
            case 2:
                simulateRadio.setChecked(true);
                urlType = urlType + "，通道号：" + mPresenter.mSimulateConfigure;
                break;
            case 3:
                formalRadio.setChecked(true);
                break;
        }
        urlTypeText.setText(urlType);
        // The topic type is read from the static AppConfig.mTopicType, not from the presenter.
        // Only 1 and 3 map to a radio, so any other value leaves both unchecked.
        switch (AppConfig.mTopicType){
            case 1:
                topicDebugRadio.setChecked(true);
                break;
            case 3:
                topicFormalRadio.setChecked(true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves both radio groups, which works because all five ids are distinct.
        // For types 1 and 2, the custom-host row is shown only if the tip has already been tapped
        // (tip GONE). Type 3 always hides it.
        switch (checkedId){
            case R.id.switch_huidu:
                mPresenter.mUrlType = 1;
                simulateLayout.setVisibility(View.GONE);
                if (moreConfigTip.getVisibility() == View.GONE){
                    customHostLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.switch_simulate:
                mPresenter.mUrlType = 2;
                simulateLayout.setVisibility(View.VISIBLE);
                if (moreConfigTip.getVisibility() == View.GONE){
                    customHostLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.switch_formal:
                mPresenter.mUrlType = 3;
                simulateLayout.setVisibility(View.GONE);
                customHostLayout.setVisibility(View.GONE);
                break;
            case R.id.check_topic_debug:
                mPresenter.mTopicType = 1;
                break;
            case R.id.check_topic_fomal:
                mPresenter.mTopicType = 3;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The raw edit strings, including empty ones, are passed unchanged to the presenter, and
        // the fragment closes right after saving.
        if (v == commitButton){
            mPresenter.saveDGConfig(simulateEdit.getText().toString(), channelEdit.getText().toString(),
                    innerVersionEdit.getText().toString(), customHostEdit.getText().toString());
            finish();
        }else if (v == resetButton){
            mPresenter.resetDgConfig();
            finish();
        }else if (v == moreConfigTip){
            // The tip hides itself, so expanding works only once. Its GONE state is what
            // onCheckedChanged later checks.
            moreConfigTip.setVisibility(View.GONE);
            channelLayout.setVisibility(View.VISIBLE);
            innerVersionLayout.setVisibility(View.VISIBLE);
            customHostLayout.setVisibility(View.VISIBLE);
            topicLayout.setVisibility(View.VISIBLE);
        }
    }
}

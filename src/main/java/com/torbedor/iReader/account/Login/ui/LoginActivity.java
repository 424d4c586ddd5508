/*
 * Hosts the login fragment in a full-screen frame and turns the login outcome into an activity
 * result. onCreate reads how the screen was launched and registers LoginBroadReceiver for the
 * login-finish broadcast. The receiver calls onFinish or onFinishWithoutAnimation, both of which
 * lead to finishLogin. finishLogin sets the result per launcher type, triggers a shelf sync when
 * the signed-in user changed, broadcasts action_login and logs the outcome. Exits that call
 * finish() instead go through the finish override, which also broadcasts action_login.
 */
package com.torbedor.iReader.account.Login.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Entrance.CloudActivityLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginHelper;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.LauncherForType;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.ShelfSyncManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import java.io.Serializable;

import voice.fee.FeeResultDispatcher;

public class LoginActivity extends ActivityBase implements LoginBroadReceiver.LoginFinishListener {
    public static final String INTENT_EXTRAS_LAUNCHER_BY = "LauncherBy"; // 进入登陆界面的通道
    public static final String INTENT_EXTRAS_LOGIN_USR = "LoginUserName"; // 界面传过来的用户名
    public static final String INTENT_EXTRAS_LOGIN_PHONE = "LoginPhoneNum"; // 界面传过来的电话号码

    public static final String INTENT_EXTRAS_LAUNCHER_FOR = "LauncherFor";

    public static final String INTENT_EXTRAS_NAME = "data";
    /**
     * RESULT_FIRST_USER + 1, i.e. 2, so a caller launched for an order can tell a cancelled login
     * from the generic RESULT_CANCELED.
     */
    public static final int RESULT_ORDER_CANCELED = Activity.RESULT_FIRST_USER + 1;

    /** 登锁启动方式 */
    private LauncherByType launcherBy;
    /** 用户登陆后跳转的方式 这个参数会传递给登陆的Fragment **/
    private LauncherForType launcherFor;

    /** 一些windows层面的数据交互 使用data域来传递 **/
    private String extraData;

    /**
     * User name at launch; compared with the name after a successful login to decide whether the
     * shelf must resync.
     */
    private String originalUserName;

    private LoginBroadReceiver loginReceiver;

    private FrameLayout contentLayout;

    /**
     * Passed unchanged from the launch extras into every action_login broadcast.
     */
    private String feeKey;

    /**
     * Set only by finishLogin; the finish override reads it, so it is false on any exit that did
     * not pass through finishLogin first.
     */
    private boolean loginSuccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentLayout = new WrapNoSaveStateFrameLayout(this);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(contentLayout);

        // 设置界面的启动方式
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            extraData = bundle.getString(INTENT_EXTRAS_NAME);
            Serializable tmpBy = bundle.getSerializable(INTENT_EXTRAS_LAUNCHER_BY);

            Serializable tmpFor = bundle.getSerializable(INTENT_EXTRAS_LAUNCHER_FOR);


            // Missing extras fall back to Unknow and LOGIN; with no extras bundle at all, both
            // fields stay null.
            this.launcherBy = tmpBy == null ? LauncherByType.Unknow : (LauncherByType) tmpBy;
            this.launcherFor = tmpFor == null ? LauncherForType.LOGIN : (LauncherForType) tmpFor;
            feeKey = bundle.getString("feeKey");
        }

        Account account = Account.getInstance();
        originalUserName = account.getUserName();
        // The fragment receives the full launch extras, including the LauncherFor value.
        LoginFragment fragment = LoginFragment.newInstance(getIntent().getExtras());

        getCoverFragmentManager().startFragment(fragment,contentLayout);
        // 用于接收登陆结束广播
        loginReceiver = new LoginBroadReceiver(this);

        IntentFilter intentFilter = new IntentFilter("MSG_NOTIFIY_LOGIN_FINISH");
        // Highest priority so this receiver gets the login-finish broadcast before others;
        // finishLogin then calls abortBroadcastImp on it.
        intentFilter.setPriority(Integer.MAX_VALUE);

        ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

   
    private void finishLogin(boolean loginSucess, boolean withAnim) {
        try {
            // A failure here is printed and ignored so the activity still finishes.
            loginReceiver.abortBroadcastImp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loginSucess) {
            // Cloud launches open the cloud shelf instead of setting a result; other launchers get
            // RESULT_OK carrying the launcher type and the data extra.
            if (launcherBy == LauncherByType.Cloud) {
                CloudActivityLauncher.startCloudShelf(this);
            } else {
                if (launcherBy == LauncherByType.SwitchUser) {
                    APP.setSwitchUser(true);
                }

                Intent mData = new Intent();
                mData.putExtra(INTENT_EXTRAS_LAUNCHER_BY, launcherBy);
                mData.putExtra(INTENT_EXTRAS_NAME, extraData);
                setResult(Activity.RESULT_OK, mData);
            }

            Account account = Account.getInstance();
            String currentUserName = account.getUserName();
            // A null starting name counts as a change, so a first login always notifies
            // ShelfSyncManager.
            if (originalUserName == null || !originalUserName.equals(currentUserName)) {
                ShelfSyncManager.getInstance().onAccountChanged(launcherBy);
            }
        } else {
            // On failure, only order launches get RESULT_ORDER_CANCELED.
            if (launcherBy == LauncherByType.ORDER) {
                setResult(RESULT_ORDER_CANCELED);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }

        loginSuccess = loginSucess;
        // Calls ActivityBase.finish directly, skipping this class's finish override, so the
        // action_login broadcast below is the one sent on this path.
        super.finish();

        Util.overridePendingTransition(this,0,R.anim.push_right_out);

        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSuccess);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        ArrayMap<String, String> map = new ArrayMap<>();
        if (loginSucess) {
            map.put("tg", "1");
        } else {
            map.put("tg", "0");
        }
        // tg is 1 for success and 0 for failure.
        BEvent.event("launchLogin.Result", map);
    }

    @Override
    public void onFinish(boolean loginSuccess) {
        finishLogin(loginSuccess, true);
    }

    @Override
    public void onFinishWithoutAnimation(boolean loginSuccess) {
        finishLogin(loginSuccess,false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the receiver registration in onCreate.
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    @Override
    public void onNavigationClick(View view) {
        super.onNavigationClick(view);
        // Reports a failed login to AccountLoginHelper after the base navigation handling.
        AccountLoginHelper.onFinish(false);
    }
    

    @Override
    public void finish() {
        super.finish();
        // Fee waiting is reset only after a successful login. The action_login broadcast is sent
        // either way, with loginSuccess false unless finishLogin set it.
        if(loginSuccess) {
            FeeResultDispatcher.getInstance().resetWaiting();
        }
        Intent intent = new Intent("action_login");
        intent.putExtra("isLogin", loginSuccess);
        intent.putExtra("feeKey", feeKey);
        sendBroadcast(intent);
        this.overridePendingTransition(0, R.anim.push_bottom_out);
    }

}

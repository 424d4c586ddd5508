/*
 * Answers the push connection library's host queries with this app's context, account, device, URL
 * and crash-handler services, mostly through one-line delegation to app singletons. loadAccount
 * sets up device data before loading the account, and showToast hands its work to the
 * application's handler instead of running it on the caller's thread.
 */
package app.push;

import android.content.Context;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.ui.view.widget.FolderNameDialogHelper;

import push.nocket.NocketHost;

public class NocketEnvironment implements NocketHost {

    public NocketEnvironment() {
    }

    @Override
    public Context getContext() {
        return IreaderApplication.getInstance();
    }

    @Override
    public void loadAccount() {
        // Device data is initialized first, then the account is loaded with the application
        // context and a null second argument.
        Device.init();
        Account.getInstance().loadAccount(getContext(), null);
    }

    @Override
    public String getUserName() {
        return Account.getInstance().getUserName();
    }

    @Override
    public int getNetType() {
        return Device.getNetType();
    }

    @Override
    public String getChannelId() {
        return Device.getP2();
    }

    @Override
    public String getVersionId() {
        return Device.getP3();
    }

    @Override
    public void pushRequest2S(String aid, String cid, int pf, String userName) {
        PushManager.getInstance().pushRequest2S(aid, cid, pf, userName);
    }

    @Override
    public String getTokenUrl() {
        return URL.URL_NOCKET_TOKEN;
    }

    @Override
    public boolean getNocketSwitch() {
        // Returns false whatever the app's settings are, so the host always reports the switch as
        // off.
        return false;
    }

    @Override
    public void wrapIgnoreThread(Thread thread) {
        CrashHandler.getInstance().wrapIgnoreThread(thread);
    }

    @Override
    public void showToast(final String text) {
        // Posting lets any thread, including a connection thread, call this; the toast is shown
        // later on the handler's thread.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                FolderNameDialogHelper.Toast(text);
            }
        });
    }

    @Override
    public String getDeviceIdPath() {
        // The device id file is a hidden dot-file in the backup directory.
        return PATH.getBackupDir() + ".nocket_device";
    }


}

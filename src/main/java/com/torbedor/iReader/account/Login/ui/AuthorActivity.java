/*
 * Runs an authorization screen for another installed app. It checks the caller's app id, package
 * name and signature, and makes sure the user is signed in, launching LoginActivity if that is
 * allowed. It then shows both apps' icons and the user's nickname and requests either an auth
 * token or an auth code for that app. Completion waits on two bits in finishFlags: one set when
 * the auth request ends, and one set by a 3-second timer or by the submit button. When both are
 * set, or on any early error or cancel, the result goes back through AccountService's shared
 * waiter, accept flag and token map, and the activity finishes.
 */
package com.torbedor.iReader.account.Login.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountService;
import com.torbedor.iReader.account.AuthCallback;
import com.torbedor.iReader.account.AuthCodeFetcher;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.account.AuthTokenRequest;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.net.HttpConstants;

public class AuthorActivity extends ActivityBase {
    public static final String INTENT_EXTRA_KEY_APP_ID = "appId";
    public static final String INTENT_EXTRA_KEY_PACKAGEMD5 = "packageSign";
    public static final String INTENT_EXTRA_KEY_PACKAGENAME = "packageName";
    public static final String INTENT_EXTRA_KEY_AUTH_FLAG = "authFlag";
    public static final String INTENT_EXTRA_KEY_SHOWLOGIN = "showLogin";

    /**
     * Values for the authFlag extra. requestAuth tests the token bit first, and because the code
     * value is zero, any flag without the token bit falls through to the code path.
     */
    public static final int FLAG_AUTH_CODE = 0x0;
    public static final int FLAG_AUTH_TOKEN = 0x1;

    private static final int ERROR_NEED_LOGIN = 6; // 需要登录账号
    private static final String TING_READER_PACKAGE = "com.torbedor.tingreader";

    /**
     * Bits OR-ed into finishFlags by markFlag; FLAG_FINISH_ALL is both of them, so 0x1 | 0x2 = 0x3
     * is what ends the screen with an accepted result.
     */
    public static final int FLAG_FINISH_TIMEOUT = 0x1;
    public static final int FLAG_FINISH_AUTH = 0x2;
    public static final int FLAG_FINISH_ALL = 0x3;

    /**
     * Completion bits from FLAG_FINISH_*; reset to 0 in onCreate and only ever grown by markFlag.
     */
    private int finishFlags;
    private String authAppId;
    private String appSignature;
    private String appPackageName;
    /**
     * Set once populateAuthorView has shown the app info; authListener uses it to decide whether a
     * need-login error may reopen the login screen.
     */
    private boolean appInfoLoaded;
    private int authFlag;
    /**
     * Result handed to AccountService. Error paths stamp an error number on it, a successful token
     * request replaces it with the returned token, and the code path fills in token and uid.
     */
    private AuthToken authToken;

    private ImageView appIconView;
    private ImageView ireaderIconView;
    private AvatartFrameView avatarView;
    private TextView nickNameView;
    private TextView appNameView;
    private Button submitButton;

    private static final String EMPTY_TEXT = "";
    private static final int MSG_AUTH_TIMEOUT = 0x00030000;
    private static final int TIMEOUT_MS = 3000;
    /**
     * Created while the activity is built, so the timeout message is handled on that thread. When
     * it fires it only sets the timeout bit, so the screen still waits for the auth bit.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_TIMEOUT:
                    markFlag(FLAG_FINISH_TIMEOUT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tapping submit sets the same bit as the timer, letting the user skip the rest of the
     * 3-second wait.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            markFlag(FLAG_FINISH_TIMEOUT);
        }
    };

    /**
     * The left header button cancels: it drops the pending timeout and finishes rejected with
     * error -10, the same as back and navigation.
     */
    private OnUiHeaderClickListener headerClickListener = new OnUiHeaderClickListener() {

        @Override
        public void onClick(Position position) {
            if (position == Position.left) {
                timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
                authToken.setErrorNo(-10);
                finishWithResult(false);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset here so every launch starts with no completion bits and no caller data.
        finishFlags = 0;
        authAppId = null;
        appSignature = null;
        appPackageName = null;
        boolean bShowLogin = true;
        authToken = new AuthToken();
        Intent intent = getIntent();
        if (intent != null) {
            authAppId = intent.getStringExtra(INTENT_EXTRA_KEY_APP_ID);
            appSignature = intent.getStringExtra(INTENT_EXTRA_KEY_PACKAGEMD5);
            appPackageName = intent.getStringExtra(INTENT_EXTRA_KEY_PACKAGENAME);
            bShowLogin = intent.getBooleanExtra(INTENT_EXTRA_KEY_SHOWLOGIN, true);
            // Missing extras default to requesting a token and to allowing the login screen.
            authFlag = intent.getIntExtra(INTENT_EXTRA_KEY_AUTH_FLAG, FLAG_AUTH_TOKEN);
        }

        setContentView(R.layout.account_author);

        appIconView = (ImageView) findViewById(R.id.icon_app);
        avatarView = (AvatartFrameView) findViewById(R.id.icon_avatar);
        ireaderIconView = (ImageView) findViewById(R.id.icon_ireader);
        appNameView = (TextView) findViewById(R.id.tex_author_app_name);
        nickNameView = (TextView) findViewById(R.id.tex_account_nick);
        submitButton = (Button) findViewById(R.id.btn_author_submit);

        // All three caller values are needed for the auth request; a missing one finishes at once
        // with error -104, before the timer is started.
        if (TextUtils.isEmpty(appPackageName) || TextUtils.isEmpty(authAppId) || TextUtils.isEmpty(appSignature)) {
            authToken.setErrorNo(-104);
            finishWithResult(false);
            return;
        }

        // The timer starts only after validation; from here on the result depends on both
        // completion bits.
        timeoutHandler.sendEmptyMessageDelayed(MSG_AUTH_TIMEOUT, TIMEOUT_MS);

        Account account = Account.getInstance();
        // Signed in with a token: go straight to showing the apps and requesting auth. Otherwise
        // the login screen opens if the caller allowed it, or the request fails with -11.
        if (account.hasAccount() && account.hasToken()) {
            populateAuthorView();

        } else if (bShowLogin) {
            startLogin();
        } else {
            authToken.setErrorNo(-11);
            finishWithResult(false);
        }
    }

    @Override
    public void onNavigationClick(View view) {
        timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
        authToken.setErrorNo(-10);
        finishWithResult(false);

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 28672 is the request code used by startLogin. Only RESULT_OK continues to the auth
            // request; anything else finishes rejected with -12.
            case 28672:
                if (resultCode == Activity.RESULT_OK) {
                    populateAuthorView();
                } else {
                    authToken.setErrorNo(-12);
                    finishWithResult(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is posted before calling super, and an IllegalStateException from super is
        // printed and ignored.
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
        }
        if (authToken != null) {
            authToken.setErrorNo(-10);
        }
        finishWithResult(false);
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void startLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra(LoginActivity.INTENT_EXTRAS_LAUNCHER_BY, LauncherByType.OpenAuthor);
        // Launched for result so onActivityResult can resume the flow; this can happen a second
        // time if the auth callback reports that login is needed.
        startActivityForResult(loginIntent, 28672);
    }

    private void populateAuthorView() {
        Drawable appIcon = null;
        Bitmap userIcon = null;
        PackageInfo appPkg = Util.getPackageInfoByPackageName(this, appPackageName);
        // The caller package must be installed on this device; otherwise error -104, as for
        // missing extras.
        if (appPkg == null || appPkg.applicationInfo == null) {
            authToken.setErrorNo(-104);
            finishWithResult(false);
            return;
        }

        String headURL = Account.getInstance().getUserAvatar();
        // Avatar bitmap requested at 48 by 48 for the user's head-picture path; a null result
        // leaves the avatar view unchanged.
        userIcon = VolleyLoader.getInstance().get(PATH.getUsrHeadPicPath(headURL), 48, 48);

        // Icon and label lookup failures are swallowed, leaving those views as they were; the auth
        // request still goes ahead.
        try {
            appIcon = appPkg.applicationInfo.loadIcon(this.getPackageManager());
            appNameView.setText(appPkg.applicationInfo.loadLabel(this.getPackageManager()));
        } catch (Exception e) {

        }
        ireaderIconView.setImageResource(R.mipmap.icon);
        nickNameView.setText(Account.getInstance().getNickName());
        if (userIcon != null) {
            avatarView.setImageBitmap(userIcon);
        }
        if (appIcon != null) {

            appIconView.setImageDrawable(appIcon);
        }

        submitButton.setOnClickListener(submitClickListener);
        // Set before requestAuth so a later failure callback can tell the app info was shown.
        appInfoLoaded = true;
        requestAuth(authAppId, appPackageName, appSignature, authFlag);
    }

    private void requestAuth(final String appId, final String appName, final String appMD5, final int authFlag) {
        // Token mode goes through AuthTokenRequest with authListener as the callback. Code mode
        // fetches on a worker thread named authCode, so markFlag and finishWithResult run on that
        // thread. The returned code is stored as the token, with the current user name as uid,
        // before the auth bit is set.
        if ((authFlag & FLAG_AUTH_TOKEN) == FLAG_AUTH_TOKEN) {
            // get auth token
            AuthTokenRequest authTokenRequest = new AuthTokenRequest();
            authTokenRequest.getAuthToken(appId, appName, appMD5, authListener);

        } else if ((authFlag & FLAG_AUTH_CODE) == FLAG_AUTH_CODE) {
            // get auth code
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AuthCodeFetcher authCodeFetcher = new AuthCodeFetcher();
                    String authCode = authCodeFetcher.getAuthCode(appId, appName, appMD5);
                    authToken.setToken(authCode);
                    authToken.setUid(Account.getInstance().getUserName());
                    markFlag(FLAG_FINISH_AUTH);
                }

            }, "authCode");
            thread.start();
        }
    }

    private AuthCallback authListener = new AuthCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(boolean bSuccess, int err, AuthToken retToken, String retMsg) {
            if (bSuccess) {
                authToken = retToken;
                markFlag(FLAG_FINISH_AUTH);
            } else {
                if (bSuccess || !appInfoLoaded || HttpConstants.NET_TYPE_INVALID == Device.getNetType()) {
                    if (retToken != null && authToken != null) {
                        authToken.setErrorNo(retToken.getErrorNo());
                    }
                    markFlag(FLAG_FINISH_AUTH);
                } else {

                    if (retToken != null && authToken != null) {
                        authToken.setErrorNo(retToken.getErrorNo());
                    }
                    if (retToken != null && retToken.getErrorNo() == ERROR_NEED_LOGIN) {

                        startLogin();
                    } else {

                        markFlag(FLAG_FINISH_AUTH);
                    }
                }

            }
        }

    };

    /**
     * Every exit of this screen ends here. Under the mWaiter lock it stores the accept flag and
     * wakes one thread waiting on mWaiter. When accepted, it also puts authToken into mTokens
     * under the caller's app id; then the activity finishes.
     */
    private void finishWithResult(boolean bAccept) {

        synchronized (AccountService.mWaiter) {

            AccountService.mAccept = bAccept;
            AccountService.mWaiter.notify();

            if (bAccept && authToken != null) {

                AccountService.mTokens.put(authAppId, authToken);
            }

        }

        finish();
    }

    /**
     * Example: auth ends first giving 0x2, then the timer adds 0x1, and 0x3 & 0x3 == 0x3 finishes
     * accepted. Once both bits are set, each further call runs finishWithResult(true) again.
     */
    private void markFlag(int flag) {
        finishFlags |= flag;
        if ((finishFlags & FLAG_FINISH_ALL) == FLAG_FINISH_ALL) {
            finishWithResult(true);
        }
    }
}

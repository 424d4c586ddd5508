/*
 * Bound service whose IAccountAuth binder lets other apps obtain the current account's identifiers
 * and auth tokens. Each call first resolves the caller's package from its pid or uid and looks up
 * that package's signature, and a caller that cannot be resolved gets null or false. Token
 * requests open AuthorActivity in a new task and block the binder thread on mWaiter until it is
 * notified, then read mAccept and the token stored in mTokens under the appId. authByToken also
 * caches accepted tokens per appId in the "auth" SharedPreferences and reuses them while they are
 * unexpired.
 */
package com.torbedor.iReader.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.account.Login.ui.AuthorActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import org.json.JSONObject;

public class AccountService extends Service {

    private static final String AUTH_PREFS_NAME = "auth";

    /**
     * A caller's signature, as returned by Util.getPackageSignatureByPackageName, must equal this
     * exact string before getTorbedorUID returns the user name; AUTH_APP_SIGN gates getUserAuth in
     * the same way.
     */
    private static final String TORBEDOR_APP_SIGN = "669f6cf679b3865988a6eb4173d0b909";
    private static final String AUTH_APP_SIGN = "7934ddf98821f51128f8cdeda3171277";

    /**
     * Results of the authorization screen: the token per appId, the monitor a blocked binder call
     * waits on, and the accept flag read after it wakes. This class only reads them, so whatever
     * finishes authorization must fill mTokens and set mAccept before notifying mWaiter.
     */
    public static ArrayMap<String, AuthToken> mTokens = new ArrayMap<String, AuthToken>();
    public static Object mWaiter = new Object();
    public static boolean mAccept;

    /**
     * Initializes app data when the service object is created, before any binder call can arrive.
     */
    public AccountService() {
        APP.initAPPData();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authBinder;
    }

    private final IAccountAuth.Stub authBinder = new IAccountAuth.Stub() {

        // One flag per binder, shared by all callers: enbaleShowLogin sets it, and it is passed to
        // AuthorActivity as "showLogin".
        private boolean showLoginEnabled = true;

        // Every stub method is synchronized on the stub, so calls run one at a time. A token call
        // waiting on mWaiter still holds the stub's lock, so other callers block until it returns.
        @Override
        public synchronized String getUID(String appId) throws RemoteException {
            return Account.getInstance().getAuthUID(appId);
        }

        @Override
        public synchronized String getUserAuth(String appId) throws RemoteException {
            String authCode = null;
            // Null when neither the pid nor the uid lookup finds a package; the method then
            // returns null.
            String packageName = getCallerPackageName();
            if (packageName != null) {
                String packageSignature = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
                if (packageSignature != null) {
                    if (AUTH_APP_SIGN.equals(packageSignature)) {
                        // Only a caller whose signature matches AUTH_APP_SIGN gets a code,
                        // requested through AuthCodeRequest with the appId, package name and
                        // signature.
                        AuthCodeRequest auther = new AuthCodeRequest();
                        authCode = auther.getAuthCode(appId, packageName, packageSignature);
                    }
                }
            }
            return authCode;
        }

        @Override
        public synchronized String getTorbedorUID(String appId) throws RemoteException {
            String authPWD = null;
            String packageName = getCallerPackageName();
            if (packageName != null) {
                String packageSignature = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
                if (packageSignature != null) {
                    if (TORBEDOR_APP_SIGN.equals(packageSignature)) {
                        authPWD = Account.getInstance().getUserName();
                    }
                }
            }
            return authPWD;
        }

        @Override
        public synchronized void enbaleShowLogin(boolean enable) throws RemoteException {
            showLoginEnabled = enable;
        }

        @Override
        public synchronized boolean authByToken(String appId, boolean forceUpdate, AuthToken token) throws RemoteException {
            boolean authed = false;
            String packageName = getCallerPackageName();
            if (packageName != null) {
                String packageSignature = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
                if (packageSignature != null) {
                    // When forceUpdate is true the cache is skipped. Otherwise a valid cached
                    // entry is copied into token and returned with no screen shown.
                    boolean tokenVaild = !forceUpdate && loadCachedToken(appId, packageName, packageSignature, token);
                    // 如果缓存有效
                    if (tokenVaild) {
                        authed = true;
                    } else {
                        Intent requestIntent = new Intent(AccountService.this, AuthorActivity.class);
                        requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        requestIntent.putExtra("appId", appId);
                        requestIntent.putExtra("packageSign", packageSignature);
                        requestIntent.putExtra("packageName", packageName);
                        requestIntent.putExtra("showLogin", showLoginEnabled);
                        // authFlag 1 marks this token flow; authByCode sends 0.
                        requestIntent.putExtra("authFlag", 1);
                        AccountService.this.startActivity(requestIntent);
                        // block auth request
                        synchronized (mWaiter) {
                            try {
                                // An interrupt is only printed and leaves tokenVaild false, as it
                                // was on entering this branch.
                                mWaiter.wait();
                                tokenVaild = mAccept;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // reset auth return code
                        if (tokenVaild) {
                            // On acceptance the stored token is copied field by field into the
                            // caller's object; a stored but invalid token passes on only its error
                            // number.
                            AuthToken authTmp = mTokens.get(appId);
                            if (authTmp != null && authTmp.isVaild()) {
                                token.setUid(authTmp.getUid());
                                token.setToken(authTmp.getToken());
                                token.setExpire(authTmp.getExpire());
                                token.setErrorNo(authTmp.getErrorNo());
                            } else if (authTmp != null) {
                                token.setErrorNo(authTmp.getErrorNo());
                            }
                        }
                        // The answer is the token's own validity, and only a valid token is
                        // written to the cache.
                        authed = token.isVaild();
                        if (authed) {
                            saveCachedToken(appId, packageName, packageSignature, token);
                        }
                    }
                }
            }
            return authed;
        }

        @Override
        public synchronized boolean authByCode(String appId, AuthToken token) throws RemoteException {
            boolean authed = false;
            String packageName = getCallerPackageName();
            if (packageName != null) {
                String packageSignature = Util.getPackageSignatureByPackageName(AccountService.this, packageName);
                if (packageSignature != null) {
                    Intent requestIntent = new Intent(AccountService.this, AuthorActivity.class);
                    requestIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    requestIntent.putExtra("appId", appId);
                    requestIntent.putExtra("packageSign", packageSignature);
                    requestIntent.putExtra("packageName", packageName);
                    requestIntent.putExtra("showLogin", showLoginEnabled);
                    // Same flow as authByToken with authFlag 0, except that nothing is read from
                    // or written to the cache.
                    requestIntent.putExtra("authFlag", 0);
                    AccountService.this.startActivity(requestIntent);
                    // block auth request
                    synchronized (mWaiter) {
                        try {
                            mWaiter.wait();
                            authed = mAccept;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // reset auth return code
                    if (authed) {
                        AuthToken tokenTmp = mTokens.get(appId);
                        if (tokenTmp != null && tokenTmp.isVaild()) {
                            token.setUid(tokenTmp.getUid());
                            token.setToken(tokenTmp.getToken());
                            token.setExpire(tokenTmp.getExpire());
                            token.setErrorNo(tokenTmp.getErrorNo());
                        } else if (tokenTmp != null) {
                            token.setErrorNo(tokenTmp.getErrorNo());
                        }

                    }
                    authed = token.isVaild();
                }
            }
            return authed;
        }

        /**
         * 获取客户端包名
         */
        private final String getCallerPackageName() {
            String packageName = Util.getPackageNameByPid(AccountService.this, getCallingPid());
            if (packageName == null) {
                // On SDK levels above 20 the lookup falls back to the calling uid when the pid
                // lookup returns null.
                if (Build.VERSION.SDK_INT > 20) {
                    packageName = Util.getPackageNameByUidForZyGame(AccountService.this, getCallingUid());
                }
            }
            return packageName;
        }

        /**
         * 读取本地缓存
         */
        private final boolean loadCachedToken(String appId, String packageName, String packageSign, AuthToken token) {
            try {
                SharedPreferences sp = AccountService.this.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE);
                // The entry for appId is a JSON string keyed by TokenKeys; when it is absent the
                // method returns false.
                String share = sp.getString(appId, null);
                // If this uid is null, uid.equals throws below, and the catch turns that into
                // false.
                String uid = Account.getInstance().getAuthUID(appId);
                if (!TextUtils.isEmpty(share)) {
                    JSONObject jTmp = new JSONObject(share);
                    String soId = jTmp.getString(TokenKeys.TOKEN_ID);
                    String sName = jTmp.getString(TokenKeys.APP_NAME);
                    String sSign = jTmp.getString(TokenKeys.APP_SIGN);
                    String sToken = jTmp.getString(TokenKeys.TOKEN_TOKEN);
                    long sExpire = jTmp.getLong(TokenKeys.TOKEN_EXPIRES);
                    // All four checks must pass: the stored uid equals the account's current auth
                    // UID for appId, the package name and signature match, and the expiry has not
                    // passed. Any mismatch falls through to false.
                    do {
                        if (!uid.equals(soId)) {
                            break;
                        }
                        if (!packageName.equals(sName)) {
                            break;
                        }
                        if (!packageSign.equals(sSign)) {
                            break;
                        }
                        if (sExpire < System.currentTimeMillis()) {
                            break;
                        }
                        token.setUid(soId);
                        token.setToken(sToken);
                        // The stored expiry is an absolute time in milliseconds, but the token
                        // gets the remaining seconds: 90,000 ms left gives 90.
                        token.setExpire((sExpire - System.currentTimeMillis()) / 1000);
                        return true;
                    } while (false);
                }
            } catch (Exception e) {

            }
            return false;
        }

        /**
         * 保存本地缓存
         */
        private final boolean saveCachedToken(String appId, String packageName, String packageSign, AuthToken token) {
            boolean cached = false;
            try {
                SharedPreferences sp = AccountService.this.getSharedPreferences(AUTH_PREFS_NAME, Context.MODE_PRIVATE);
                JSONObject json = new JSONObject();
                json.put(TokenKeys.APP_NAME, packageName);
                json.put(TokenKeys.APP_SIGN, packageSign);
                json.put(TokenKeys.TOKEN_ID, token.getUid());
                json.put(TokenKeys.TOKEN_TOKEN, token.getToken());
                // Turns relative seconds into an absolute millisecond time, with the multiply done
                // in long: an expire of 7200 stores now plus 7,200,000. loadCachedToken reverses
                // this conversion.
                long expire = System.currentTimeMillis() + (long) token.getExpire() * 1000;
                json.put(TokenKeys.TOKEN_EXPIRES, expire);
                // Overwrites any earlier entry for the same appId; authByToken does not check the
                // returned flag.
                Util.setSetting(sp, appId, json.toString());
                cached = true;
            } catch (Exception e) {

            }
            return cached;
        }

        // JSON keys of a cached entry, shared by saveCachedToken and loadCachedToken so the two
        // read and write the same fields.
        class TokenKeys {
            public static final String APP_NAME = "name";
            public static final String APP_SIGN = "sign";
            public static final String TOKEN_ID = "uid";
            public static final String TOKEN_TOKEN = "token";
            public static final String TOKEN_EXPIRES = "expires";
        }
    };

}

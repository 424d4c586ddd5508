/*
 * Acts as a process-wide singleton that gets access tokens using the login type LoginTypeHelper
 * reports, and passes results to TokenListener callbacks as JSON objects built by ResultBuilder.
 * getAccessTokenOnImplicit, getAccessTokenOnOuth and silentLogin first decrypt a token cached by
 * BookShelfManager and answer "000" at once when one exists. Otherwise they dispatch to
 * getAccessTokenByType, which calls HttpHelper.requestAccessToken for WAP and SMS or opens
 * AuthDialog for the OAuth type, or to silentLogin's loginViaWap and loginViaSms. Successful
 * network results are written back through saveLoginInfo, so later calls can be answered from the
 * cache. Timeouts run on one shared Handler and coordinate through the cancelled and completed
 * fields, which every login in flight on the instance shares.
 */
package cm.pass.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cm.pass.sdk.bean.LoginInfo;
import cm.pass.sdk.utils.AuthEncryptUtil;
import cm.pass.sdk.utils.BookShelfManager;
import cm.pass.sdk.utils.HttpDns;
import cm.pass.sdk.utils.HttpHelper;
import cm.pass.sdk.utils.LogUtils;
import cm.pass.sdk.utils.LoginTypeHelper;
import cm.pass.sdk.utils.Logger;
import cm.pass.sdk.utils.NoteJsonParser;
import cm.pass.sdk.utils.UrlConfig;

import callback.AuthCallback;
import callback.ResultCallback;
import callback.SmsCodeCallback;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdk鉴权的辅助类
 */
public class AuthnHelper {

    /**
     * Login type codes compared against LoginTypeHelper.getLoginType; the dispatchers below answer
     * LOGIN_TYPE_NONE with result code "102101" and a network-error description instead of making
     * any request.
     */
    public static final String LOGIN_TYPE_NONE = "-1";
    public static final String LOGIN_TYPE_DYNAMIC_SMS = "2";
    public static final String LOGIN_TYPE_WAP = "3";
    public static final String LOGIN_TYPE_SMS = "4";
    public static final String LOGIN_TYPE_OATUH = "5";
    /**
     * Filled by getInstance, and reassigned by initWap to the same object; loginViaWap and
     * loginViaSms lock on it and read its clientId, so it is non-null whenever an instance method
     * runs.
     */
    public static AuthnHelper instance = null;
    private static String baseUrl = "http://auth.example";
    /**
     * Holds the application context taken in the constructor, so the singleton keeps no reference
     * to whichever Activity first created it.
     */
    private Context context = null;;
    /**
     * Created in the constructor on the constructing thread's Looper; every delayed fallback and
     * every dialog dismissal in this class is posted through it.
     */
    private Handler handler = null;;
    private LoadingDialog loadingDialog;
    private AuthCallback callback;
    private String appId;
    private String responseType;
    /**
     * Pending OAuth fallback posted by getAccessTokenOnImplicit; the quick-path listener removes
     * it when a result arrives in time.
     */
    private Runnable timeoutRunnable;
    /**
     * Set when the implicit-login timeout fires so that a late WAP or SMS result is dropped; reset
     * at the start of getAccessTokenOnImplicit and getAccessTokenOnOuth.
     */
    private boolean cancelled = false;
    /**
     * Guards loginViaWap and loginViaSms so that only one of the racing request callback and the
     * 5000 ms timer goes on; it is read and written only inside synchronized(instance) blocks,
     * apart from the reset before each race.
     */
    private boolean completed = false;
    /**
     * Overwritten with Logger.getNetworkType by each request path before use, so it only reflects
     * the most recent call.
     */
    private int networkType;
    /**
     * Starts as "000" and is replaced in the constructor by HttpDns's client id; initWap, the WAP
     * paths of silentLogin and the SMS fallback timer send this cached value.
     */
    private String clientId = "000";
    
    
    /**
     * 创建AuthnHelper实例
     *
     * @param context
     *            上下文
     */
    private AuthnHelper(Context context) {

        LogUtils.log("umcsdk","umcsdk_outer_v1.2.2");
        // getApplicationContext keeps the long-lived singleton from pinning the caller's Activity.
        this.context = context.getApplicationContext();
        handler = new Handler();
        HttpDns dns=HttpDns.getInstance(context);
        // Read once per process; getAccessTokenByType reads HttpDns again on each call instead of
        // using this field.
        clientId=dns.getClientId();
        
    }
     /**
      * Creates the singleton if needed, then warms up the HTTP layer.
      */
     public static void init(Context context){
         getInstance(context).warmUp(context);
     }
    /**
     * 获取AuthnHelper实例，WAP登录类型下没有可用的accessToken时预先获取
     *
     * @param context
     *            上下文
     * @param appId
     *            应用appid
     * @param appKey
     *            应用appkey
     */
    public static void initWap(Context context,String appId,String appKey) {
        LogUtils.info("AuthnHelper", "initWap appid:"+appId);
        // Runs the whole method only for the WAP login type: any other type, or a usable cached
        // silent token, leaves needLogin false and nothing is requested. The caller is never told
        // the outcome.
        instance = getInstance(context);
        final String loginType = instance.getLoginType(context);
        boolean needLogin = false;
        String accesstoken=null;
        if (LOGIN_TYPE_WAP.equals(loginType)) {
            final LoginInfo info = BookShelfManager.getInstance(context).getSilentLoginInfo();
            // Null when no silent login info is stored or when decryption yields the sentinel
            // string.
            accesstoken = decryptToken(context,info);
            if (TextUtils.isEmpty(accesstoken)) {
                needLogin=true;
            }
        }
        if (needLogin) {
            // Local variable that hides the field; the field networkType is not updated on this
            // path.
            int networkType=Logger.getNetworkType(context);
            
            final AuthCallback listener = new AuthCallback() {
                @Override
                public void onCallback(boolean success, String resultcode,String resultDesc,
                        String uniqueId, String accessToken,
                        String expiresIn, String mobileNumber,String refreshToken,String resultMap) {
                    LogUtils.debug("AuthnHelper", "获取accessToken 数据：account="+mobileNumber+", success="+success);
                    if (success) {
                        // Only success is persisted, under the login type captured above; a failed
                        // request leaves the store unchanged.
                        BookShelfManager.getInstance(context).saveLoginInfo(accessToken,uniqueId,LoginTypeHelper.formatMobileNumber(mobileNumber),
                                expiresIn,refreshToken,loginType);
                    }
                }
            };
                HttpHelper.requestAccessToken(context,"000",instance.clientId, loginType,appId,
                        appKey,baseUrl,networkType,listener);
        }
    }
    /**
     * Only releases HttpHelper resources; the singleton, its handler and any pending timers stay
     * in place.
     */
    public void destory(Context context) {
        HttpHelper.release(context);
    }
    /**
     * Returns the decrypted cached token, or null when info is null or decryption produces the
     * fixed sentinel string, which every caller treats as "no token".
     */
    private static String decryptToken(Context context,LoginInfo info) {
        String token=null;
        if (info != null) {
            token = AuthEncryptUtil.getInstance(context).doDesrypt(info.getEncryptedToken());
    
            if ("ASDFGHJKLQWERTYUIOPZXCVBNMMNBVCX".equals(token)) {
                token=null;
            }
        }
        return token;
    }
    /**
     * 设置测试模式开关
     *
     * @param test
     *            true 测试模式，false 生产模式
     */
    public static void setTest(boolean test) {
       // Global switch kept in UrlConfig; this class stores no copy of the flag.
       UrlConfig.setTest(test);
    }

    /**
     * 获取AuthnHelper实体
     *
     * @param context
     *            上下文
     * @return AuthnHelper实体
     */
    public static AuthnHelper getInstance(Context context) {
        // Only the first call builds the instance; later calls ignore their context argument and
        // return the existing object, so its application context and handler come from that first
        // caller.
        if (instance == null) {
            synchronized (context) {
                if (instance == null) {
                    instance = new AuthnHelper(context);
                }
            }
        }
        return instance;
    }
    private void warmUp(final Context context){
        // Does nothing unless Logger.needsWarmUp says so; otherwise it prepares HttpHelper now and
        // a second time 5000 ms later on the handler.
        if (Logger.needsWarmUp(context)) {
            HttpHelper.prepare(context);
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    HttpHelper.prepare(context);
                }
            },5000);
        }
    }
    
    /**
     * 获取当前登录类型
     *
     * @param context
     *            上下文
     * @return String 当前登录类型
     */
    private String getLoginType(Context context) {
        return LoginTypeHelper.getLoginType(context);
    }
    private TokenListener tokenListener;
    /**
     * Set only by getAccessTokenOnDisplay, so this returns null until that method has run once.
     */
    public TokenListener getmTokenListener() {
        return tokenListener;
    }
    /**
     *
     *
     * @param context
     *            上下文
     * @param appId
     *            应用appid
     * @param appKey
     *            应用appkey
     * @param authenticatedAll
     *            是否弹出对话框
     * @param loginListener
     *            获取accesstoken的回调接口
     */
    public void getAccessTokenOnImplicit(final Context context, final String appId,
            final String appKey, final boolean authenticatedAll,
            final TokenListener loginListener) {
        
        LogUtils.info("AuthnHelper", "getAccessTokenOnImplicit authShow:"+authenticatedAll+" appid:"+appId);
        String logintType = getLoginType(this.context);
        // Cleared before anything starts, so a timeout from an earlier call cannot suppress this
        // call's result.
        cancelled=false;
        // Wraps the caller's listener for the WAP and SMS quick path: results after the timeout
        // are ignored, "000" is forwarded, and any other code falls back to the OAuth dialog with
        // scope "1".
        final TokenListener listener = new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject jsonObject) {
                try {
                    if (!cancelled) {
                        // Removing the timeout here keeps the OAuth fallback from also starting
                        // once the quick path has answered.
                        handler.removeCallbacks( timeoutRunnable);
                        // If resultcode is missing, getString throws, the catch below only prints
                        // the trace, and loginListener receives no callback.
                        String resultcode = jsonObject.getString("resultcode");
                        if ("000".equals(resultcode)) {
                            // Dismissal is posted to the handler so it runs on the handler's
                            // thread whatever thread delivers the result; loginListener is called
                            // right away, possibly before the dialog closes.
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    if (authenticatedAll&&loadingDialog != null
                                            && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                }
                            });
                            loginListener.onGetTokenComplete(jsonObject);
                        } else {
                            handler.post( new Runnable() {
                                public void run() {
                                    if (authenticatedAll&&loadingDialog != null
                                            && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    // A failed quick login does not reach the caller; the caller
                                    // hears only the OAuth dialog's outcome.
                                    getAccessTokenByType(context, appId, appKey,
                                            LOGIN_TYPE_OATUH,"1",loginListener);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        final LoginInfo info = BookShelfManager.getInstance(this.context).getLoginInfo();
        String accesstoken = decryptToken(this.context, info);
        // Cached-token short cut: the result has code "000" with empty expiresIn and description,
        // and no request or dialog is started.
        if (!TextUtils.isEmpty(accesstoken)) {
            JSONObject jsonObject = ResultBuilder.build( "000",
                    accesstoken, info.getUniqueId(), "", "", info.getRefreshToken());
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
        if (logintType.equals(LOGIN_TYPE_NONE)) {
            JSONObject jsonObject = ResultBuilder
                    .build( "102101",
                            "", "",
                            "", "网络连接异常", "");
            loginListener.onGetTokenComplete(jsonObject);

        }else if (logintType.equals(LOGIN_TYPE_WAP) || logintType.equals(LOGIN_TYPE_SMS)) {
            if(authenticatedAll){
                // Stored in the shared field, so a second overlapping implicit call replaces the
                // dialog the first one tracks.
                loadingDialog = new LoadingDialog(context);
                loadingDialog.show();  
            }
            // The request starts before the timeout is posted; the wrapper above removes whatever
            // timeoutRunnable the field holds when the result arrives.
            getAccessTokenByType(context, appId, appKey, logintType,"0",listener);
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    LogUtils.debug("AuthnHelper", "取消自动登录");
                    // Marks the quick path as abandoned so the wrapper drops its result if it
                    // still arrives.
                    cancelled=true;
                    if(authenticatedAll){
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }  
                    }
                    getAccessTokenByType(context, appId, appKey, LOGIN_TYPE_OATUH,"1",loginListener);
                }
            };
            // The quick login has 6000 ms; for example, a WAP answer at 7000 ms is discarded
            // because the OAuth dialog has already opened.
            handler.postDelayed(timeoutRunnable,6000);
        } else {
            // Any other login type goes straight to the OAuth dialog with scope "1".
            getAccessTokenByType(context, appId, appKey, LOGIN_TYPE_OATUH,"1",loginListener);

        }

    }


    /**
     * 获取AccessToken授权，显示获取按钮或示获取对话框，由用户点击触发获取AccessToken
     *
     * @param context
     *            上下文
     * @param appId
     *            应用appid
     * @param appKey
     *            应用appkey
     * @param loginListener
     *            获取accesstoken的回调接口
     */
    public void getAccessTokenOnDisplay(final Context context, final String appId,
            final String appKey, final TokenListener loginListener) {
        LogUtils.info("AuthnHelper", "getAccessTokenOnDisplay appid:"+appId);
        // Kept in a field, so getmTokenListener can hand out the most recent display listener.
        this.tokenListener=loginListener;
        String logintType = getLoginType(this.context);
        final LoginInfo info = BookShelfManager.getInstance(this.context).getLoginInfo();
        String token="";
        String openId ="";
        // Default label shown by the login UI when no stored login supplies a mobile number.
        String mobileNumber="本机号码";
        String refresh="";
        if (info != null) {
            token = AuthEncryptUtil.getInstance(this.context).doDesrypt(info.getEncryptedToken());
            // A sentinel result blanks the token and leaves openId, mobileNumber and refresh at
            // their defaults; a null result from doDesrypt stays null and is handled by the later
            // null-or-empty check.
            if (!"ASDFGHJKLQWERTYUIOPZXCVBNMMNBVCX".equals(token)){
                openId =info.getUniqueId();
                mobileNumber =info.getMobileNumber();
                refresh=info.getRefreshToken();
            }else{
                token="";
            }
           
        }
        if (logintType.equals(LOGIN_TYPE_NONE)) {
            JSONObject jsonObject = ResultBuilder
                    .build( "102101",
                            "", "",
                            "", "网络连接异常", "");
           this.tokenListener.onGetTokenComplete(jsonObject);

        } else if (logintType.equals(LOGIN_TYPE_WAP)) {

            
            // WAP and SMS always show the login UI, passing whatever cached token was found, even
            // an empty one.
            LoginTypeHelper.showLogin(context, logintType, appId, appKey,token,openId,mobileNumber,refresh);
        } else if (logintType.equals(LOGIN_TYPE_SMS)) {
            
            LoginTypeHelper.showLogin(context, logintType, appId, appKey,token,openId,mobileNumber,refresh);
        } else {
            
            // For other types the UI is shown only with a usable cached token; otherwise the OAuth
            // dialog opens with scope "1" and reports to the stored listener.
            if (token != null
                    && !"".equals(token)) {
                LoginTypeHelper.showLogin(context, logintType, appId, appKey,token,openId,mobileNumber,refresh);;
            } else {
                getAccessTokenByType(context,appId,appKey,LOGIN_TYPE_OATUH,"1",this.tokenListener);
            }

        }
    }

    /**
     * 按登录类型获取AccessToken授权
     *
     * @param context
     *            上下文
     * @param appId
     *            应用appid
     * @param appKey
     *            应用appkey
     * @param logintType
     *            LOGIN_TYPE_WAP=3、LOGIN_TYPE_SMS=4 或 LOGIN_TYPE_OATUH=5（OAUTH登录）
     * @param scope
     *            OAUTH登录时传给授权对话框的scope
     * @param loginListener
     *            返回accessToken信息接口
     */
    public void getAccessTokenByType(final Context context, final String appId,
            final String appKey, final String logintType,final String scope, final TokenListener loginListener) {
        // Converts the AuthCallback result into JSON for loginListener; a successful token is
        // saved under the requested login type, and when loginListener is null nothing is saved or
        // reported.
        AuthCallback obtainAccessTokenListener = new AuthCallback() {
            
            @Override
            public void onCallback(boolean success, String resultcode,
                    String resultDesc, String uniqueId, String accessToken,
                    String expiresIn, String mobileNumber, String refreshToken,
                    String resultMap) {
                LogUtils.debug("AuthnHelper", "获取accessToken 数据：account="+mobileNumber+", success="+success);
                if (loginListener != null) {
                    if (success) {
                        BookShelfManager.getInstance(AuthnHelper.this.context).saveLoginInfo(accessToken, uniqueId,
                                LoginTypeHelper.formatMobileNumber(mobileNumber),expiresIn,refreshToken,logintType);

                        JSONObject jsonObject = ResultBuilder.build(resultcode, accessToken,uniqueId,expiresIn , resultDesc,
                                refreshToken);
                        loginListener.onGetTokenComplete(jsonObject);
                    } else {
                        JSONObject jsonObject = ResultBuilder.build(resultcode, "", "",
                                "", resultDesc,"");
                        loginListener.onGetTokenComplete(jsonObject);
                    }
                }
                
            }
        };
        if (logintType.equals(LOGIN_TYPE_WAP)) {
            // WAP and SMS branches differ only in the type string sent: each refreshes
            // networkType, prepares HttpHelper and reads a fresh client id from HttpDns.
            networkType=Logger.getNetworkType(context);
            HttpHelper.prepare(this.context);
            String clientId=HttpDns.getInstance(this.context).getClientId();
            // An empty client id from HttpDns is replaced by "000" before the request.
            if("".equals(clientId)){
                clientId="000";
            }
            HttpHelper.requestAccessToken(this.context,"000",clientId, logintType,
                    appId, appKey,baseUrl,networkType,obtainAccessTokenListener);
        } else if (logintType.equals(LOGIN_TYPE_SMS)) {
            networkType=Logger.getNetworkType(context);
            HttpHelper.prepare(this.context);
            String clientId=HttpDns.getInstance(this.context).getClientId();
            if("".equals(clientId)){
                clientId="000";
            }
            HttpHelper.requestAccessToken(this.context,"000", clientId, LOGIN_TYPE_SMS, appId,
                    appKey,baseUrl,networkType,obtainAccessTokenListener);
        } else if (logintType.equals(LOGIN_TYPE_OATUH)) {
            // OAuth opens AuthDialog with baseUrl as the redirect and response type "code"; any
            // other login type, including LOGIN_TYPE_NONE, matches no branch and the listener is
            // never called.
            startAuthDialog(context, appId, appKey, baseUrl,scope, "code",obtainAccessTokenListener);
        }
    }


    private void startAuthDialog(Context context, String appId, String appKey,
            String redirectUrl,  String scope, String responseType,AuthCallback listener) {
        // The callback is stored before validation so that the "102" errors below go to the same
        // listener that a shown dialog would use.
        this.callback=listener;
        if (appId == null) {
            callback.onCallback( false, "102",
                    "appid is null", null, null, null, null, null, null);
            return;
        }
        this.appId = appId;
        // Calls from getAccessTokenByType pass baseUrl, which this class never reassigns, so this
        // error comes only from a null redirect.
        if (redirectUrl == null) {
            callback.onCallback( false, "102",
                    "redirecturl is null", null, null, null, null, null, null);
            return;
        }
        this.responseType = responseType;
        LogUtils.debug("", "调用 auth登录方式");
        if (context instanceof Activity) {
            LogUtils.debug("", "(mContext instanceof Activity isFinishing "+((Activity) context).isFinishing());
            // A finishing Activity ends the attempt silently: no dialog is shown and the callback
            // is not invoked.
            if (((Activity) context).isFinishing())
                return;
        }
        AuthDialog.getAuthDialog(context, this.appId,
                appKey, redirectUrl, scope,listener).show();
    }
    /**
     * 登出
     * @return 是否登出成功
     */
    public boolean logOut() {
        // Delegates to NoteJsonParser; the handler, flags and any pending timers of this instance
        // are left as they are.
        return NoteJsonParser.getInstance().logout( this.context);
    }
    /**
     * 通过OAUTH方式获取accessToken，已有可用的accessToken时直接返回
     *
     * @param context
     * @param appId 应用appid
     * @param appKey
     * @param loginListener 返回accesstoken信息的接口
     *
     */
    public void getAccessTokenOnOuth(final Context context, final String appId,
            final String appKey,final TokenListener loginListener) {
        LogUtils.info("AuthnHelper", "getAccessTokenOnOuth appid:"+appId);
        String logintType = getLoginType(this.context);
        // Follows the same cache and network checks as getAccessTokenOnImplicit but never tries
        // the WAP or SMS quick path.
        cancelled=false;
        final LoginInfo info = BookShelfManager.getInstance( this.context).getLoginInfo();
        String accesstoken = decryptToken(this.context,info);
        if (!TextUtils.isEmpty(accesstoken)) {
            JSONObject jsonObject = ResultBuilder.build("000",
                    accesstoken, info.getUniqueId(), "", "", info.getRefreshToken());
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
        if (logintType.equals(LOGIN_TYPE_NONE)) {
            JSONObject jsonObject = ResultBuilder
                    .build( "102101",
                            "", "",
                            "", "网络连接异常", "");
            loginListener.onGetTokenComplete(jsonObject);

        } else {
            // Uses scope "0", whereas the implicit and display fallbacks pass "1".
            getAccessTokenByType( context, appId,
                    appKey, LOGIN_TYPE_OATUH,"0", loginListener);

        }

        
        
    }
    
    /**
     * 获取短信验证码
     * @param appId
     * @param phoneNumber 手机号码
     * @param loginListener 返回码接口
     * resultcode=102: 手机号码、appid等参数有误
     */
    public void getSmsCode( String appId, String phoneNumber,
                           final TokenListener loginListener) {
        // Each failed check answers "102" with a description and returns before any request is
        // made.
        if (TextUtils.isEmpty(appId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "appid无效");
           loginListener.onGetTokenComplete(jsonObject);
            return;
        }
        // Emptiness is checked first because TextUtils.isDigitsOnly returns true for an empty
        // string.
        if (TextUtils.isEmpty(phoneNumber)) {
            JSONObject jsonObject = ResultBuilder.build("102", "手机号码无效");
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
        // Only digits are accepted and the length is not checked: "138a" gives "102", while "1"
        // passes and is sent.
        if (!TextUtils.isDigitsOnly(phoneNumber)) {
            JSONObject jsonObject = ResultBuilder.build("102", "手机号码无效");
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
       
        
        HttpHelper.requestSmsCode(appId, phoneNumber, "2", new ResultCallback() {
            
            @Override
            public void onResult(boolean success, String responseCode,String resultDesc,
                    Map<String, String> result) {
            
                // Only the response code and description reach the caller; the result map is
                // dropped.
                JSONObject jsonObject = ResultBuilder.build( responseCode, resultDesc);
                loginListener.onGetTokenComplete(jsonObject);
            
            }
        });
    }
    /**
     * 短信验证码登录
     *
     * @param context 上下文
     * @param appId 应用appid
     * @param appKey
     * @param phoneNumber 验证的手机号码
     * @param smsCode 验证码
     * @param loginListener 监听回调方法
     *
     * resultcode=102: appid、验证码、手机号码参数有误
     */
    public void smsCodeLogin(final Context context,  final String appId,
            final String appKey,final String phoneNumber,final String smsCode,
            final TokenListener loginListener) {
        LogUtils.info("AuthnHelper", "smsCodeLogin mobilenumber:"+phoneNumber);
        // Validates appId, then smsCode, then phoneNumber, in that order; the first failure
        // decides which "102" description is reported.
        if (TextUtils.isEmpty(appId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "appid无效");
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(smsCode)) {
            JSONObject jsonObject = ResultBuilder.build("102", "验证码无效");
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            JSONObject jsonObject = ResultBuilder.build("102", "手机号码无效");
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
        if (!TextUtils.isDigitsOnly(phoneNumber)) {
            JSONObject jsonObject = ResultBuilder.build("102", "手机号码无效");
            loginListener.onGetTokenComplete(jsonObject);
            return;
        }
      // Unlike the other token callbacks, this one does not call saveLoginInfo, so a token from an
      // SMS code login is not cached for later calls.
      final    AuthCallback listener = new AuthCallback() {
          
          @Override
          public void onCallback(boolean success, String resultcode, String resultDesc,
                  String uniqueId, String accessToken,
                  String expiresIn, String mobileNumber, String refreshToken,   String extra) {
              LogUtils.debug("AuthnHelper", "获取accessToken 数据：account="+mobileNumber+", success="+success);
              if (loginListener != null) {
                  if (success) {

                      JSONObject jsonObject = ResultBuilder.build(resultcode, accessToken,uniqueId,expiresIn , resultDesc,refreshToken);
                      loginListener.onGetTokenComplete(jsonObject);
                  } else {
                      JSONObject jsonObject = ResultBuilder.build(resultcode, "", "",
                              "", resultDesc,"");
                      loginListener.onGetTokenComplete(jsonObject);
                  }
              }
              
          }
      };
      
      networkType=Logger.getNetworkType(context);
      // Sends the phone number and SMS code where other paths send "000" and a client id, with
      // login type "2" (the value of LOGIN_TYPE_DYNAMIC_SMS); networkType is taken from the
      // caller's context, while the request uses the application context.
      HttpHelper.requestAccessToken(this.context, phoneNumber, smsCode, "2",appId,appKey, baseUrl, networkType, listener);
      
        
    }
    


    /**
     * 静默登录，已有可用的accessToken时直接返回
     *
     * @param appId
     * @param appKey
     * @param listener
     */
    public void silentLogin(final String appId,
            final String appKey, final TokenListener listener) {
        LogUtils.info("AuthnHelper", "silentLogin appid:"+appId);
        // Reads the silent-login record, not the general one that getLoginInfo returns.
        final LoginInfo info = BookShelfManager.getInstance(this.context).getSilentLoginInfo();
        String accesstoken = decryptToken(this.context,info);
        if (!TextUtils.isEmpty(accesstoken)) {
            String openId =info.getUniqueId();
            String refresh=info.getRefreshToken();
            JSONObject jsonObject = ResultBuilder.build("000",
                    accesstoken, openId, "", "", refresh);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        final String logintType = getLoginType(this.context);
        // Computed once and passed to both helpers, so a retry uses the same network type as the
        // first attempt.
        networkType=Logger.getNetworkType(this.context);
        // Shared by the fallback paths: it saves a successful token under the detected login type
        // and reports success and failure alike.
        final AuthCallback authCallback = new AuthCallback() {
            
            @Override
            public void onCallback(boolean success, String resultcode, String resultDesc,
                    String uniqueId, String accessToken,
                    String expiresIn, String mobileNumber, String refreshToken,
                    String resultMap) {
                LogUtils.debug("AuthnHelper", "获取accessToken 数据：account="+mobileNumber+", success="+success);
                if (listener != null) {
                    if (success) {
                        BookShelfManager.getInstance(AuthnHelper.this.context).saveLoginInfo(accessToken, uniqueId,
                                LoginTypeHelper.formatMobileNumber(mobileNumber),
                                expiresIn, refreshToken,logintType);
                        JSONObject jsonObject = ResultBuilder.build(resultcode, accessToken, uniqueId, expiresIn, resultDesc, refreshToken);
                        listener.onGetTokenComplete(jsonObject);
                    } else {
                        JSONObject jsonObject = ResultBuilder.build(resultcode, "", "", "", resultDesc,"");
                        listener.onGetTokenComplete(jsonObject);
                    }
                }
            }
        };
        if (logintType.equals(LOGIN_TYPE_NONE)) {
            JSONObject jsonObject = ResultBuilder.build("102101", "", "", "", "网络连接异常", "");
            listener.onGetTokenComplete(jsonObject);
        }else if (logintType.equals(LOGIN_TYPE_WAP)) {
            loginViaWap(appId, appKey, listener, networkType, authCallback);
        } else if (logintType.equals(LOGIN_TYPE_SMS)) {
            loginViaSms(appId, appKey, networkType, authCallback);
        } else {
            // Every type other than NONE, WAP and SMS, the OAuth type included, ends here with
            // "102122" and a message that non-mobile numbers cannot use this method.
            JSONObject jsonObject = ResultBuilder.build("102122", "", "", "", "非移动号码不能使用", "");
            listener.onGetTokenComplete(jsonObject);
        }

    }

    private void loginViaWap(final String appId, final String appKey,
            final TokenListener listener, final int networkType,
            final AuthCallback authCallback) {
        // Reset before the race starts, so a previous silent login's outcome does not block this
        // one.
        completed=false;
        HttpHelper.prepare(context);
        // The first attempt has its own callback: only a success is reported, a failure is ignored
        // so that the 5000 ms timer retries, and with a null listener even a success is dropped.
        HttpHelper.requestAccessToken(this.context,"000",instance.clientId,LOGIN_TYPE_WAP,
                appId, appKey,baseUrl,networkType,new AuthCallback() {
                    
                    @Override
                    public void onCallback(boolean success, String resultcode,String resultDesc,
                            String uniqueId, String accessToken,
                            String expiresIn, String mobileNumber, String refreshToken,
                            String resultMap) {
                        if (listener != null) {
                            if (success) {
                                // Locking on instance serialises this check against the timer; for
                                // example, a success at 3000 ms sets completed first and the timer
                                // then returns without retrying.
                                synchronized (instance) {
                                    if(!completed){
                                        completed=true;
                                        BookShelfManager.getInstance(AuthnHelper.this.context).saveLoginInfo(accessToken, uniqueId,
                                                LoginTypeHelper.formatMobileNumber(mobileNumber),
                                                expiresIn, refreshToken,LOGIN_TYPE_WAP);
                                        JSONObject jsonObject = ResultBuilder.build(resultcode, accessToken, uniqueId, expiresIn, resultDesc, refreshToken);
                                        listener.onGetTokenComplete(jsonObject);
                                    }
                                }   
                            }
                        }
                        
                    }
                });
        // 5秒内未成功则重新发起WAP登录
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                synchronized (instance) {
                    if (completed) {
                        return;
                    }
                    // Set before the retry, so a success from the first request arriving after
                    // 5000 ms is discarded and only authCallback reports.
                    completed=true;
                    HttpHelper.prepare(context);
                    HttpHelper.requestAccessToken(AuthnHelper.this.context,"000",instance.clientId,LOGIN_TYPE_WAP,
                            appId, appKey,baseUrl,networkType,authCallback);
                }
            }
        },5000);
    }

    private void loginViaSms(final String appId, final String appKey,
            final int networkType, final AuthCallback authCallback) {
        completed=false;
        // Tries to get a fresh client id first; whichever of this callback and the timer runs
        // first sets completed and sends the one SMS token request.
        HttpHelper.fetchClientId(this.context,new SmsCodeCallback() {
            
            @Override
            public void onResult(boolean b, String resultcode, String resultDesc,
                    String clientId) {
                synchronized (instance) {
                    if (completed) {
                        return;
                    }
                    completed=true;
                    // Runs on any onResult, whatever the success flag b is, and uses the clientId
                    // that onResult delivered.
                    HttpHelper.requestAccessToken(AuthnHelper.this.context,"000",clientId,LOGIN_TYPE_SMS,
                            appId, appKey,baseUrl,networkType,authCallback);
                }    
                
            }
            
            // A failure here sends nothing; the 5000 ms timer then requests with the cached
            // instance.clientId.
            @Override
            public void onFailure(String resultcode, String resultDesc) {
                
                
                
            }
        });
    
        // 5秒内未拿到clientId则用已有的clientId登录
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                synchronized (instance) {
                    if (completed) {
                        return;
                    }
                    completed=true;
                    // Only the fallback path calls prepare; the fetched-client-id path requests
                    // without it.
                    HttpHelper.prepare(context);
                    HttpHelper.requestAccessToken(AuthnHelper.this.context,"000",
                            instance.clientId,LOGIN_TYPE_SMS,appId, appKey,baseUrl,networkType,authCallback);
                }
            }
        },5000);
    }


    /**
     * 静默登录后，携带accessToken发起order请求
     *
     * @param context
     * @param appId
     * @param appKey
     * @param wabpsub
     * @param listener
     */
    public void getAuthnOrder(Context context, final String appId,
            final String appKey, final String wabpsub, final TokenListener listener) {
        LogUtils.info("AuthnHelper", "getAuthnOrder appid:"+appId+" wabpsub:"+wabpsub);
        // Reports the order request's code and description; the result map is not passed on.
        final ResultCallback callback = new ResultCallback() {

            @Override
            public void onResult(boolean success, String resultcode, String resultDesc,
                    Map<String, String> result) {
                JSONObject jsonObject = ResultBuilder.build(resultcode, resultDesc);
                listener.onGetTokenComplete(jsonObject);
            }
        };
        TokenListener loginListener = new TokenListener() {

            @Override
            public void onGetTokenComplete(JSONObject data) {
                LogUtils.debug("loginListener", "loginListener onGetTokenComplete:"
                        + data.optString("resultcode"));

                // Empty defaults survive a missing key: the gets stop at the first JSONException,
                // so if "passId" is absent, resultcode, accessToken and openId are set while phone
                // and resultDesc stay empty.
                String resultcode = "";
                String accessToken = "";
                String openId = "";
                String phone = "";
                String resultDesc = "";
                try {
                    resultcode = (String) data.get("resultcode");
                    accessToken = (String) data.get("accessToken");
                    openId= (String) data.get("uniqueid");
                    phone = (String) data.get("passId");
                    resultDesc = (String) data.get("resultdesc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The order request is sent only after a "000" silent login; any other code goes
                // back to the caller with just its code and description.
                if ("000".equals(resultcode)) {
                    HttpHelper.requestAuthnOrder(appId, wabpsub,
                            accessToken,openId, phone, callback);
                } else {
                    JSONObject jsonObject = ResultBuilder.build(resultcode,
                            resultDesc);
                    listener.onGetTokenComplete(jsonObject);
                }

            }
        };

        // The order request starts only inside the silent-login callback.
        silentLogin(appId, appKey, loginListener);
    }

    /**
     * 获取用户信息
     * @param appId
     * @param accessToken token数据
     * @param clientId uniqueId
     * @param listener
     */
    public void getUserInfo(final String appId, final String accessToken,
            final String clientId, final TokenListener listener) {
        LogUtils.info("AuthnHelper", "getUserInfo appid:"+appId+" uniqueId:"+clientId);
        // The three checks run in order and the first empty argument answers "102" with a null
        // result map; clientId carries the uniqueId from a token result, as the error text shows.
        if (TextUtils.isEmpty(appId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "appid is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(accessToken)) {
            JSONObject jsonObject = ResultBuilder.build("102", "accessToken is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(clientId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "uniqueId is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        HttpHelper.requestUserInfo(appId, accessToken,clientId, new ResultCallback() {

            @Override
            public void onResult(boolean success, String responseCode,String resultDesc,
                    Map<String, String> result) {
                // The result map from HttpHelper is passed into the JSON, unlike the order and SMS
                // code paths.
                JSONObject jsonObject = ResultBuilder.build( responseCode, resultDesc,
                        result);
                listener.onGetTokenComplete(jsonObject);
            }
        });
    }
    /**
     * 获取手机号码状态
     * @param appId
     * @param accessToken token数据
     * @param clientId uniqueId
     * @param listener
     */
    public void getStatusByMobileNumber(final String appId, final String accessToken,
            final String clientId, final TokenListener listener) {
        LogUtils.info("AuthnHelper", "getStatusByMobileNumber appid:"+appId+" uniqueId:"+clientId);
        // Same validation as getUserInfo: appId, then accessToken, then clientId, each empty value
        // giving "102".
        if (TextUtils.isEmpty(appId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "appid is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(accessToken)) {
            JSONObject jsonObject = ResultBuilder.build("102", "accessToken is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(clientId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "uniqueId is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        // The response code, description and result map are relayed unchanged to the listener.
        HttpHelper.requestStatus(appId, accessToken,clientId, new ResultCallback() {

            @Override
            public void onResult(boolean success, String responseCode,String resultDesc,
                    Map<String, String> result) {
                JSONObject jsonObject = ResultBuilder.build( responseCode, resultDesc,
                        result);
                listener.onGetTokenComplete(jsonObject);
            }
        });
    }
    
    /**
     * 根据token获取账单详情
     * @param appId
     * @param accessToken token数据
     * @param clientId uniqueId
     * @param listener
     */
    public void getBillByMobileNumber(final String appId, final String accessToken,
            final String clientId, final TokenListener listener) {
        LogUtils.info("AuthnHelper", "getBillByMobileNumber appid:"+appId+" uniqueId:"+clientId);
        // Validates exactly as getUserInfo does before any request is made.
        if (TextUtils.isEmpty(appId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "appid is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(accessToken)) {
            JSONObject jsonObject = ResultBuilder.build("102", "accessToken is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        if (TextUtils.isEmpty(clientId)) {
            JSONObject jsonObject = ResultBuilder.build("102", "uniqueId is null", null);
            listener.onGetTokenComplete(jsonObject);
            return;
        }
        // Relays the response code, description and result map as JSON, as the user-info and
        // status queries do.
        HttpHelper.requestBill(appId, accessToken, clientId, new ResultCallback() {

            @Override
            public void onResult(boolean success, String responseCode,String resultDesc,
                    Map<String, String> result) {
                JSONObject jsonObject = ResultBuilder.build( responseCode, resultDesc,
                        result);
                listener.onGetTokenComplete(jsonObject);
            }
        });

    }



    
}

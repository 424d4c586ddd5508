/*
 * Turns handler messages from the fee, payment, cartoon-download, push and upload flows into UI
 * actions, mostly by running javascript callbacks in the page's CustomWebView or by launching
 * activities for a result. handleMessage first lets the HandlerMessageHelper superclass try each
 * message and only falls into its own switch when that returns false. Payment starts save
 * mFeePurpose and mIsFullOrder, and message 613 later reads them back and forwards them with the
 * result. The reorder flow connects the JS reorder callback, onActivityResult for request 4096 and
 * message 627 through mReOrderUrl, mIsCallBack and mIsReOrder. A floating CommonWindow is built
 * from JSON by message 10003 and closed by 10004, and its listeners detach it and clear
 * mCityWindow. onResume registers the JS callbacks with BookCityWindowManager, and onPause sets
 * mIsPause, which blocks fee screens from opening.
 */
package com.torbedor.iReader.online;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import app.permission.PermissionUtils;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonDownloadResult;
import com.torbedor.iReader.cartoon.download.CartoonHeadResult;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.core.fee.FeeHuaFuBao2;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.fee.FeeSMS3;
import com.torbedor.iReader.core.softUpdate.SoftUpdateManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.online.ui.AlipayManager;
import com.torbedor.iReader.online.ui.AlipayWapPay;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushStartShelfInfo;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowAnimationCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.DismissCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityJsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.ReorderJsCallback;
import com.torbedor.iReader.ui.view.bookCityWindow.StatusListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowConfig;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.uploadicon.ActivityUploadIcon;
import com.torbedor.iReader.uploadicon.UploadIconHelper;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the controller type handed to the superclass; the code reads it back through
 * mControler.get() and branches on whether it is a WebFragment, an Activity or a BaseFragment.
 */
public class OnlineHelper<T> extends HandlerMessageHelper
{
    /**
     * Photo-source dialog, kept so showPhotoDialog does not build a second one while this one is
     * still showing.
     */
    private AlertDialog dialog;
    /**
     * Held weakly so this helper does not keep the page's web view alive; loadUrl drops the URL
     * without error once the reference has been cleared.
     */
    public WeakReference<CustomWebView> mWebView;

    /**
     * Set by onPause and cleared by onResume; messages 600 and 627 read it and cancel the current
     * fee download instead of opening a fee screen while paused.
     */
    public boolean mIsPause;
    private boolean isInstallingApk = false;

    /**
     * Purpose code of the payment in progress: 609 copies it from the FeeHuaFuBao2, while 611, 616
     * and 617 set 2. Message 613 sends it on as arg1 of the result message.
     */
    protected int mFeePurpose;

    /**
     * Flag sent on as arg2 of the payment result message; 609 sets 0 when isLargeFee() is true and
     * 1 otherwise, and the other payment starts set 0.
     */
    protected int mIsFullOrder;
    /**
     * Re-order screen URL delivered by the JS reorder callback; message 627 does nothing when it
     * is empty or null.
     */
    protected String mReOrderUrl;
    /**
     * Cleared when the reorder callback delivers an empty URL and set back to true after every
     * 4096 result, so it holds back the re-order prompt for only one fee screen.
     */
    protected boolean mIsReOrder = true;
    /**
     * Set once a non-empty reorder URL arrives; onActivityResult clears it after posting 627, so
     * one callback leads to at most one re-order prompt.
     */
    protected boolean mIsCallBack;

    /**
     * Window built by showCityWindow; the status listener sets it to null once the window has been
     * removed from its parent.
     */
    protected CommonWindow mCityWindow;

    /**
     * Registered by messages 626, 631 and 632 and unregistered by the result messages; each
     * registration creates a new receiver object.
     */
    protected WxBroadcastReceiver mWxBroadcastReceiver;

    /**
     * Helper behind the photo dialog, kept so onConfigurationChanged can dismiss the dialog it
     * built.
     */
    private ListDialogHelper listDialogHelper;
    
    /**
     * Web view inside mCityWindow; onBackPress steps back through its history before closing the
     * window, and closeCityWindow runs the before_close script in it.
     */
    protected WindowWebView mWindowWebView;

    /**
     * Same value as the platform's Activity.RESULT_CANCELED, 0, and compared with the result code
     * in onActivityResult.
     */
    public static final int RESULT_CANCELED = 0;
    /**
     * Codes written into the JSON from getPayResultJson; only user cancel and network error get a
     * message text, while the unhandled code gets an empty msg.
     */
    public static final int PAY_RESULT_CODE_USER_CANCEL = -9000;
    public static final int PAY_RESULT_CODE_NET_ERROR = -9001;
    public static final int PAY_RESULT_CODE_UNHANDLE = -8000;
    public static final String KEY_PAY_RESULT_JSON = "KEY_PAY_RESULT_JSON";
    
    /**
     * The web view is wrapped in a weak reference, and the inherited isWebPage field is set true
     * for every instance.
     */
    public OnlineHelper(Activity activity, CustomWebView webView, Handler.Callback handler, T controler)
    {
        super(activity, handler, controler);
        mWebView = new WeakReference<CustomWebView>(webView);    
        isWebPage = true;
    }

    /**
     * Returns true when the message was consumed, either by the superclass or by a case below;
     * cases that leave result false report the message as not handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean result = super.handleMessage(msg);
        if(result)
        {
            return true;
        }
        switch (msg.what)
        {
            // Messages 13 and 100 both load the URL carried in obj into the page's web view.
            case 13:
            {
                loadUrl((String) msg.obj);
                result = true;
            }
                break;
            case 100:
            {
                loadUrl((String) msg.obj);
                result = true;
            }
                break;

            // Both failures close the progress dialog and show a toast; 112 and 119 differ only in
            // the string shown.
            case 112:
            {
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.chapter_accept_fail));
                result = true;
            }
                break;
            case 119:
            {
                hideProgressDialog();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                result = true;
            }
                break;

            // A WebFragment controller loads the URL itself and is passed arg1; any other
            // controller falls back to this helper's web view. String.valueOf turns a null obj
            // into the text "null" rather than throwing.
            case 173:
            {
                if (mControler != null && mControler.get() != null
                        && mControler.get() instanceof WebFragment) {
                    ((WebFragment) mControler.get()).loadURL(String.valueOf(msg.obj), msg.arg1);
                } else {
                    loadUrl(String.valueOf(msg.obj));
                }
                result = true;
            }
                break;

            case 600:
            { // 收费sdk
                APP.hideProgressDialog();
                if(!mIsPause)
                {
                    Intent i = new Intent(getActivity(), ActivityFee.class);
                    // start_from is 1 when the current activity is the TXT book browser and 2 for
                    // any other activity; with no current activity the extra is left out.
                    if(APP.getCurrActivity() != null)
                    {
                        if(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)
                        {
                            i.putExtra("start_from", 1);
                        } else
                        {
                            i.putExtra("start_from", 2);
                        }
                    }
                    if(msg.getData() != null)
                    {
                        // Bundle extras are copied first, so a feeInfo string in obj overwrites
                        // any feeInfo key the bundle carried.
                        i.putExtras(msg.getData());
                    }
                    if(msg.obj instanceof String)
                    {
                        i.putExtra("feeInfo", (String) msg.obj);
                    }
                    // Request code 4096 is matched in onActivityResult, where a cancel can lead to
                    // the re-order screen.
                    launchActivityForResult(i, 4096);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else
                {
                    FeeManager.getInstance().cancelCurrDownloadTask();
                }
                result = true;
            }
                break;
            // 601 and 605 pass true to the page's smsSendConfirm script; 602 and 603 below pass
            // false.
            case 601:
            case 605:
            {
                loadUrl("javascript:smsSendConfirm(true)");
                hideProgressDialog();
                result = true;
            }
                break;
            case 602:
            case 603:
            {
                loadUrl("javascript:smsSendConfirm(false)");
                hideProgressDialog();
                result = true;
            }
                break;
            // Expects a FeeSMS3 stored under "feeSMS" in the bundle and sends it on the handler's
            // thread.
            case 606:
            {
                FeeSMS3 feeSMS = (FeeSMS3) msg.getData().getSerializable("feeSMS");
                feeSMS.sendSMS();
                result = true;

            }
                break;

            case 609:
            {
                APP.hideProgressDialog();
                FeeHuaFuBao2 feeHuaFuBao = (FeeHuaFuBao2) msg.getData().getSerializable("feeHuaFuBao");
                // These two fields are what 613 later reads and forwards with the payment result.
                mFeePurpose = feeHuaFuBao.mFeePurpose;
                // isLargeFee() true gives 0 and false gives 1.
                mIsFullOrder = feeHuaFuBao.isLargeFee() ? 0 : 1;
                feeHuaFuBao.openHuaFuBao();
                result = true;
            }
                break;

            // Offers to install huafubao.apk from the assets; any button other than 11 posts 603,
            // which sends false to smsSendConfirm.
            case 610:
            {
                hideProgressDialog();
                showInstallDialog(APP.getString(R.string.huafubao_install_tip), "huafubao.apk");
                result = true;

            }
                break;

            // 611, 616 and 617 all fix purpose 2 and order flag 0 before handing the order string
            // in obj to the payer.
            case 611:
            {
                APP.hideProgressDialog();
                mFeePurpose = 2;
                mIsFullOrder = 0;
                AlipayManager.getInstance().pay4Msp((String) msg.obj);
                result = true;
            }
                break;

            // Without an SD card only the toast is shown and result stays false.
            case 612:
            {
                hideProgressDialog();
                if(!StorageUtil.hasSdcard())
                {
                    APP.showToast(R.string.zhifubao_install_error_no_sdcard);
                } else
                {
                    showInstallDialog(APP.getString(R.string.zhifubao_install_tip), "alipay.apk");
                    result = true;
                }
            }
                break;

            case 613:
            {
                // Success means obj contains a ";" and the part before the first one contains
                // "9000"; e.g. "x9000;ok" splits to "x9000" and sends 614, while "9000" with no
                // ";" or "6001;x" sends 615.
                boolean isPaySucc = false;
                String resultInfo = (String) msg.obj;
                if(resultInfo != null && resultInfo.indexOf(";") >= 0)
                {
                    String tmpArray[] = resultInfo.split(";");
                    if(tmpArray != null && tmpArray.length > 0)
                    {
                        if(tmpArray[0].indexOf("9000") >= 0)
                        {
                            isPaySucc = true;
                        } else
                        {
                            isPaySucc = false;
                        }
                    }
                }

                // Copied to locals and sent as arg1 and arg2, so 614 and 615 carry the purpose and
                // order flag to any handler that reads them.
                int feePurpose = mFeePurpose;
                int isFullOrder = mIsFullOrder;

                if(isPaySucc)
                {
                    APP.sendMessage(614, feePurpose, isFullOrder);
                } else
                {
                    APP.sendMessage(615, feePurpose, isFullOrder);
                }
                result = true;
            }
                break;

            case 614:
            {
                loadUrl("javascript:alipay_status(true)");
                hideProgressDialog();
                
                result = true;
            }
                break;
            case 615:
            {
                // A null obj becomes the default JSON, code -8000 with an empty msg, so the script
                // always gets a second argument; a non-null obj is put into the script as raw
                // text.
                String errorInfo = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
                loadUrl("javascript:alipay_status(false," + errorInfo + ")");
                hideProgressDialog();
                result = true;
            }
                break;

            // Same setup as 611 but hands the order to pay4Client.
            case 616:
            {
                APP.hideProgressDialog();
                mFeePurpose = 2;
                mIsFullOrder = 0;
                AlipayManager.getInstance().pay4Client((String) msg.obj);
                result = true;
            }
                break;

            // Same setup, but a new AlipayWapPay gets the activity plus the purpose and order flag
            // set just above.
            case 617:
            {
                APP.hideProgressDialog();
                mFeePurpose = 2;
                mIsFullOrder = 0;
                AlipayWapPay alipay = new AlipayWapPay();
                alipay.enablePay(getActivity(), (String) msg.obj, mFeePurpose, mIsFullOrder);
                result = true;
            }
                break;

            // Reloads ConfigMgr and re-initialises the theme with the reader skin from the
            // reloaded general config.
            case 621:
            {
                ConfigMgr.getInstance().load();
                APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                result = true;
            }
                break;

            // Same routing as 173 for the find-book URL with URL.appendURLParam applied, except
            // that the WebFragment path passes no second argument.
            case 622:
            {
                if (mControler != null && mControler.get() != null
                        && mControler.get() instanceof WebFragment) {
                    ((WebFragment) mControler.get()).loadURL(URL.appendURLParam(URL.URL_MY_FINDBOOK));
                } else {
                    loadUrl(URL.appendURLParam(URL.URL_MY_FINDBOOK));
                }


                result = true;
            }
                break;

            /**
             * 微信支付
             */
            case 624:
            {
                // The receiver registered by 626 is dropped before wx_status reports success to
                // the page.
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:wx_status(true)");
                result = true;
            }
                break;

            case 625:
            {
                // Same default-error JSON rule as 615, reported through wx_status.
                String errorInfo = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:wx_status(false," + errorInfo + ")");
                result = true;
            }
                break;
            case 626:
            {
                APP.hideProgressDialog();
                // Registers a fresh receiver; it stays registered until one of 624, 625, 629, 630,
                // 633 or 634 unregisters it.
                registerWxReceiver();
                result = true;
            }
                break;

            case 627:
            {
                APP.hideProgressDialog();

                // With no re-order URL or no network (getNetType() returns -1) result stays false
                // and nothing is launched.
                if(TextUtils.isEmpty(mReOrderUrl))
                {
                    result = false;
                    break;
                }

                int netType = Device.getNetType();
                if(netType == -1)
                {
                    result = false;
                    break;
                }
                if(!mIsPause)
                {
                    // The fee download is cancelled on both branches; only the unpaused branch
                    // opens ActivityReFee with the saved URL under request 4097.
                    FeeManager.getInstance().cancelCurrDownloadTask();
                    Intent i = new Intent(getActivity(), ActivityReFee.class);
                    i.putExtra("url", mReOrderUrl);
                    launchActivityForResult(i, 4097);
                    Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
                } else
                {
                    FeeManager.getInstance().cancelCurrDownloadTask();
                }
                result = true;
            }
                break;
            case 628:
            {
                // The token is put between single quotes, so obj "abc" loads
                // javascript:getTokenResult('abc') and a null obj gives 'null'.
                String tokenId = (String) msg.obj;

                loadUrl("javascript:getTokenResult('" + tokenId + "')");
                result = true;
            }
                break;

            /*
             * QQ钱包
             */
            case 629:
            {
                // Same receiver handling as 624 and 625, reported through qq_wallet_status.
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:qq_wallet_status(true)");  
                result = true;
            }
                break;
            case 630:
            {
                String errorInfo = msg.obj == null ? getPayResultDefaultJson() : String.valueOf(msg.obj);
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:qq_wallet_status(false," + errorInfo + ")");
                result = true;
            }
                break;
            case 631:
            {
                // 631 and 632 both register a fresh receiver, the same as 626.
                APP.hideProgressDialog();
                registerWxReceiver();
                result = true;

            }
                break;
            case 632:
            {
                APP.hideProgressDialog();
                registerWxReceiver();
                result = true;

            }
                break;
            // Same receiver handling; unlike 625 and 630, the failure case 634 sends no error JSON
            // to payeco_status.
            case 633:
            {
                unregisterWxReceiver();
                hideProgressDialog();

                loadUrl("javascript:payeco_status(true)");
                result = true;
            }
                break;
            case 634:
            {
                unregisterWxReceiver();
                hideProgressDialog();
                loadUrl("javascript:payeco_status(false)");
                result = true;
            }
                break;
            // Posted by jsBkctCallBack with the window JSON as obj.
            case 10003: {
                String jString = (String) msg.obj;
                showCityWindow(jString);
                result = true;
            }
                break;

            // Posted by jsBkctCallBack for type 2 with the close JSON.
            case 10004: {
                String jsonString = (String) msg.obj;  
                closeCityWindow(jsonString);
                result = true;
                
            }
                break;
            
            // 910003 and 910004 hand a cartoon download result back to CartoonDownloadManager on
            // the handler's thread, as finished or failed.
            case 910003:
            {
                CartoonDownloadResult feedBack = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().onUIFinish(feedBack);
                
                result = true;
            }
                break;
                
            case 910004: {
                CartoonDownloadResult feedBack = (CartoonDownloadResult) msg.obj;
                CartoonDownloadManager.getInstance().onUIError(feedBack);
                result = true;
            }
                break;
                
            // Any exception, including a ClassCastException from an obj of another type, is
            // printed and the message still counts as handled.
            case 3005:
            {
                try
                {
                    if (msg.obj != null)
                    {
                        final PushStartShelfInfo pushStartShelfInfo = (PushStartShelfInfo) msg.obj;
                        PushManager.getInstance().addBookDownload(pushStartShelfInfo);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                result = true;
            }
                break;

            // Re-posts the same obj as 3005 after 500 ms, so the book download is queued half a
            // second later.
            case 3006:
            {
                if (msg.obj != null)
                {
                    APP.sendMessageDelay(3005, msg.obj, 500L);
                }

                result = true;
            }
                break;
            case 1111113: {
            	SoftUpdateManager.showUpdate(getActivity());
            	result = true;
            }
                break;
            // The first failure only sets the flag, and each later failure shows the toast; the
            // head result is stored for the batch in both cases.
            case 910018:
                if (ActivityCartoon.getIsShowToastMsgHeadFail())
                {
                    APP.showToast(APP.getString(R.string.reminder_update_fail));
                } else
                {
                    ActivityCartoon.setIsShowToastMsgHeadFail(true);
                }

                CartoonHelper.setHeadResultForBatch((CartoonHeadResult) msg.obj);
                result = true;
                break;
            // 910015 and 910016 both add the result to CartoonHelper's list and leave result
            // false.
            case 910015:
                CartoonHelper.addLstDownloadResult((CartoonDownloadResult) msg.obj);
                break;
            case 910017:
                CartoonHeadResult cartoon = (CartoonHeadResult) msg.obj;
                CartoonUtil.openCartoon(cartoon);
                result = true;
                break;
            case 910016:
                CartoonHelper.addLstDownloadResult((CartoonDownloadResult) msg.obj);
                break;
            case 8101:
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                result = true;
                break;
            // Reads uploadUrl and position from the bundle; with no bundle nothing is shown but
            // the message is still consumed.
            case 910028:
                Bundle b = msg.getData();
                if(b != null)
                {
                	showPhotoDialog(b.getString("uploadUrl"), b.getInt("position"));
                }
                result = true;
            	break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onPause()
    {
        mIsPause = true;
    }

    /**
     * Registers both JS callbacks with the BookCityWindowManager singleton again each time the
     * host resumes.
     */
    @Override
    public void onResume()
    {
        mIsPause=false;
    	BookCityWindowManager.getInstance().setIJSBkctCallBack(jsBkctCallBack);
        BookCityWindowManager.getInstance().setIJSReOrderCallbk(jsReOrderCallbk);
    }

    /**
     * Returns true when the back press was used, first to step back in the window's web view
     * history and otherwise to dismiss a shown window; false leaves the back press to the host.
     */
    public boolean onBackPress()
    {
        boolean canGoBack = false;
        if (mWindowWebView != null && mWindowWebView.canGoBack()) {
            mWindowWebView.goBack();
            canGoBack = true;
        } else if(mCityWindow != null && mCityWindow.isShown()) {
            BookCityWindowManager.getInstance().dismissWindow(2, mCityWindow);
            canGoBack = true;
        }
       
        return canGoBack;
    }

    /**
     * apkName goes to showDialog as the listener's pram, and the listener reads the name back from
     * pram. Button 11 installs the asset; any other button posts 615 for alipay.apk and 603 for
     * any other name.
     */
    private void showInstallDialog(String tip, final String apkName)
    {
        APP.showDialog(tip, new IDefaultFooterListener()
        {
            @Override
            public void onEvent(int which, Object pram)
            {
                // A null pram means no button does anything.
                if(pram != null)
                {
                    final String apkName = (String) pram;
                    if(which == 11)
                    {
                        installFromAssets((String) pram);
                    } else if(apkName.equals("alipay.apk"))
                    {
                        APP.sendEmptyMessage(615);
                    } else
                    {
                        APP.sendEmptyMessage(603);
                    }
                }
            }
        }, apkName);
    }

    /**
     * Copies the named asset into the cache directory and installs from that copy; when the asset
     * cannot be opened the error is logged and nothing is copied or installed.
     */
    private void installFromAssets(String assetFileName)
    {
        isInstallingApk = true;
        InputStream in;
        try
        {
            in = APP.getAppContext().getAssets().open(assetFileName);
        } catch (Exception e)
        {
            LOG.E("ireader2", "huaFuBaoInstall error");
            return;
        }
        String tmpPathName = PATH.getCacheDir() + assetFileName;
        FILE.copy(in, tmpPathName);
        ApkInstaller.install(getActivity().getApplicationContext(), tmpPathName); 
    }  

    /**
     * One filter covers the OK and FAIL actions of all three payment flows, so a single receiver
     * serves wx, QQ and payeco results.
     */
    private void registerWxReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_QQ_REGISTER_FAIL");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
        filter.addAction("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");

        mWxBroadcastReceiver = new WxBroadcastReceiver();
        getActivity().registerReceiver(mWxBroadcastReceiver, filter);
    }

    /**
     * Exceptions are swallowed, so a call when the receiver was never registered, or was already
     * removed, has no effect.
     */
    private void unregisterWxReceiver()
    {
        try
        {
            getActivity().unregisterReceiver(mWxBroadcastReceiver);
        } catch (Exception e)
        {}
    }

    /**
     * Also used with javascript: URLs to run script in the page; does nothing once the weak
     * reference has been cleared.
     */
    protected void loadUrl(String url)
    {
        if (mWebView != null && mWebView.get() != null) {
            mWebView.get().loadUrl(url);
        }
    }

    /**
     * Returns at once when the manager refuses another window. The window is added with visibility
     * GONE and becomes visible through the animation or status listener once the manager shows it.
     */
    private void showCityWindow(String jString) {
        if(!BookCityWindowManager.getInstance().canShowWindow()) {
            return;
        }
        WindowConfig windowBean = new WindowConfig();
        windowBean.json2Obj(jString);
        mCityWindow = new CommonWindow(APP.getAppContext());
        // A title bar is shown when there is a title or a close button, so no title but a close
        // button still gives a bar that holds only the button.
        boolean isShowTitle = StringUtil.isEmpty(windowBean.windowTitle) ? false : true;
        boolean isShowCloseBt = windowBean.isShowCloseBt;
        mCityWindow.setShowMask(windowBean.isShowMask);
        mCityWindow.setDismissByTouchMask(windowBean.isCloseByTouchMask);
        mCityWindow.setPenetrateMask(windowBean.isPenetrateMask);
        mCityWindow.setShowTitleBar(isShowTitle || isShowCloseBt ? true : false);                  
        mCityWindow.setShowCloseBtn(isShowCloseBt);
        mCityWindow.setSize(windowBean.windowSize);
        mCityWindow.setShowTitle(isShowTitle, windowBean.windowTitle);
        mCityWindow.setStatusListener(cityWindowStatusListener);
        mCityWindow.setAnimationListener(cityWindowAnimationListener);
        mCityWindow.setIClickCloseIconListener(new DismissCallback() {
            @Override
            public void doDimiss() {
                BookCityWindowManager.getInstance().dismissWindow(2, mCityWindow);
            }
            
        });
        mWindowWebView = mCityWindow.getWebView();
        // Inline HTML is used over windowUrl when both are set; with neither, the web view stays
        // empty.
        if (!StringUtil.isEmpty(windowBean.windowHtml)) {
            mWindowWebView.loadDataWithBaseURL(null, windowBean.windowHtml, "text/html", "utf-8",  null);
        } else if (!StringUtil.isEmpty(windowBean.windowUrl)) {
            mWindowWebView.loadUrl(windowBean.windowUrl);
        }
        // Full-size params anchored at the bottom; for a BaseFragment the window is added to the
        // fragment's root view, which must be a ViewGroup for the cast to succeed.
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        p.gravity = Gravity.BOTTOM; 
        mCityWindow.setVisibility(View.GONE);
        if(mControler != null && mControler.get() != null) {
            if(mControler.get() instanceof Activity) {
                ((Activity) mControler.get()).addContentView(mCityWindow, p);
            } else if(mControler.get() instanceof BaseFragment) {
                    ((ViewGroup) ((BaseFragment) mControler.get()).getView())
                        .addView(mCityWindow, p);
            }
            BookCityWindowManager.getInstance().showWindow(2, mCityWindow);
        }
    }
    
    /**
     * Type 1 posts 10003 to show a window and type 2 posts 10004 to close one; other types post
     * nothing. Both first remove pending 10003 messages, so a close cancels a show that has not
     * run yet and a newer show replaces an older one. The activity must be an ActivityBase.
     */
    private BookCityJsCallback jsBkctCallBack = new BookCityJsCallback() {
        @Override
        public void onJSBkctCallBack(String jsonStr, int type) {
            Handler handler = (((ActivityBase) getActivity()).getHandler());
            Message msg = handler.obtainMessage();
            switch(type) {
                case 1:
                {
                    handler.removeMessages(10003);
                    msg.obj = jsonStr;
                    msg.what = 10003;
                    handler.sendMessage(msg); 
                }
                    break;

                case 2:
                {
                    handler.removeMessages(10003);
                    msg.obj = jsonStr;
                    msg.what = 10004;
                    handler.sendMessage(msg); 
                }
                    break;    
            }
        }};
        
    /**
     * An empty or missing url clears both mIsReOrder and mIsCallBack; a non-empty one sets
     * mIsCallBack and leaves mIsReOrder as it was. Invalid JSON is printed and leaves all three
     * fields unchanged.
     */
    private ReorderJsCallback jsReOrderCallbk = new ReorderJsCallback() {

            @Override
            public void onJSReOrderCallbk(String jsonStr) {
                try {
                    JSONObject json  =  new JSONObject(jsonStr);
                    mReOrderUrl = json.optString("url", "");
                    if(TextUtils.isEmpty(mReOrderUrl)) {
                        mIsReOrder = false;
                        mIsCallBack = false;
                    } else {
                        mIsCallBack = true;
                    }
                } catch(Exception e) {
                   e.printStackTrace();
                }
            }
        };
        
        /**
         * Status 1 shows the window with the mask area starting at the web view's top, 2 and 3
         * give a masked window a half-transparent or transparent background, and 4 removes the
         * window from its parent.
         */
        private WindowAnimationCallback cityWindowAnimationListener = new WindowAnimationCallback() {

            @Override
            public void onAnimation(int status) {
                if(mCityWindow == null) {
                    return;
                }
                switch(status) {
                    case 1:
                    {
                        mCityWindow.setVisibility(View.VISIBLE);
                        mCityWindow.setMaskArea(mWindowWebView.getTop());
                        break;
                    }
    
                    case 2:
                    {
                        if(mCityWindow.getIsShowMask()) {
                            mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.search_harf_transparent_bg));
                        }
                        break;
                    }
    
                    case 3:
                    {
                        if(mCityWindow != null && mCityWindow.getIsShowMask()) {
                            mCityWindow.setBackgroundColor(APP.getResources().getColor(R.color.transparent));
                        }
                        break;
                    }
    
                    case 4:
                    {                      
                        // Removal is posted to the application handler rather than done inline, so
                        // it runs after this callback returns; mCityWindow is checked again
                        // because it can change by then.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
    
                            @Override
                            public void run() {
                                if(mCityWindow != null) {
                                    ViewGroup parent = (ViewGroup) mCityWindow.getParent();
                                    if(parent != null) {
                                        parent.removeView(mCityWindow);
                                    }
                                }
                            }
                        });
                        break;
                    }
                }
            }
            
        };
        
        /**
         * onDismiss removes the window and clears mCityWindow only when the window still has a
         * parent; onShow makes the window visible.
         */
        private StatusListener cityWindowStatusListener = new StatusListener() {
        
            @Override
            public void onDismiss() {
                if(mCityWindow != null) {
                    ViewGroup vg = (ViewGroup) mCityWindow.getParent();
                    if (vg != null) {
                        vg.removeView(mCityWindow);
                        mCityWindow = null;
                    }
                }
            }
        
            @Override
            public void onShow() {
                if(mCityWindow != null) {
                    mCityWindow.setVisibility(View.VISIBLE);
                }
            }
        };
        
    /**
     * The before_close script runs in the window's web view before the dismiss; then location, if
     * given, is loaded in the page, else callback is called there. data is passed as a raw
     * argument, e.g. before_close "f" with data "1" runs javascript:f(1). Invalid JSON is printed
     * and nothing is closed.
     */
    private void closeCityWindow(String jsonString)
    {
        try
        {
            JSONObject json = new JSONObject(jsonString);
            String callBack = json.optString("callback", null);
            String data = json.optString("data", "");
            String beforeClose = json.optString("before_close", "");
            String location = json.optString("location", "");
            if(!StringUtil.isEmpty(beforeClose) && !StringUtil.isEmpty(data)) {
                mWindowWebView.loadUrl("javascript:" + beforeClose + "(" + data + ")");
            } else if (!StringUtil.isEmpty(beforeClose)) {
                mWindowWebView.loadUrl("javascript:" + beforeClose + "()");
            }
            BookCityWindowManager.getInstance().dismissWindow(
                    2, mCityWindow);
            if (!StringUtil.isEmpty(location))
            {
                loadUrl(location);
            } else
            {
                if (!StringUtil.isEmpty(callBack) && !StringUtil.isEmpty(data))
                {
                    loadUrl("javascript:" + callBack + "(" + data + ")");
                } else if(!StringUtil.isEmpty(callBack))
                {
                    loadUrl("javascript:" + callBack + "()");
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same as getPayResultJson(-8000): code -8000 with an empty msg.
     */
    public static String getPayResultDefaultJson() {
        return getPayResultJson(PAY_RESULT_CODE_UNHANDLE);
    }
    /**
     * Codes other than the user-cancel and network-error codes get an empty msg, so the JSON
     * always carries both the code and msg keys.
     */
    public static String getPayResultJson(int resultCode) {
        JSONObject j = new JSONObject();
        
        String msg = "";
        switch (resultCode) {
            case PAY_RESULT_CODE_UNHANDLE: {
                msg = "";
                break;
            }
            case PAY_RESULT_CODE_USER_CANCEL: {
                msg = APP.getString(R.string.pay_result_fail_user_cancel);
                break;
            }        
            case PAY_RESULT_CODE_NET_ERROR:
                msg = APP.getString(R.string.pay_result_fail_net_error);
                break;
        }
        try {
            j.put("code", resultCode);
            j.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }
    /**
     * Only request 4096 is handled. A cancelled fee screen posts 627 once when mIsCallBack and
     * mIsReOrder are both true, and mIsReOrder is then reset to true for any 4096 result. Example:
     * a callback with an empty url clears both flags, so the next cancel posts nothing and
     * restores mIsReOrder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4096: { 
                try {
                    if(resultCode == RESULT_CANCELED) {
                        if(mIsCallBack) {
                            if(mIsReOrder) {
                               ((ActivityBase) getActivity()).getHandler().sendEmptyMessage(627);
                               mIsCallBack = false;
                               
                            }
                        }
                    }
                    mIsReOrder=true;
                } catch(Exception e) {
                    
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing while the previous dialog is still showing; otherwise builds a new
     * ListDialogHelper and dialog on each call, replacing the stored ones. The click is switched
     * on the row id.
     */
    public void showPhotoDialog(String uploadUrl, final int position)
    {
        if(dialog == null || !dialog.isShowing()) {
            Map<Integer, String> data = new ArrayMap<Integer, String>();
            data.put(1, APP.getString(R.string.upload_icon_take_photo));
            data.put(2, APP.getString(R.string.upload_icon_take_local));
            listDialogHelper = new ListDialogHelper(getActivity(), data);
            OnZYItemClickListener listener = new OnZYItemClickListener()
            {
                @Override
                public void onItemClick(ZYDialog dialog, AdapterView<?> parent,
                        View view, int p, long id)
                {
                    listDialogHelper.updateView(p);
                    switch((int)id)
                    {
                        case 1:
                        {
                            // Position 1 maps to the permission tag "7" and position 2 to "6", and
                            // any other position passes an empty string. The camera intent is
                            // launched under request 186 from the runnable given to the permission
                            // check.
                            String pos = "";
                            if(position == 1){
                                pos = "7";
                            }else if (position == 2){
                                pos = "6";
                            }
                            PermissionUtils.checkCameraPermissionIfNotRequest(pos, new Runnable() {
                                @Override
                                public void run() {
                                    launchActivityForResult(UploadIconHelper.getPhotoIntent(), 186);
                                }
                            });
                            break;
                        }
                        case 2:
                        {
                            // Choosing a local image opens ActivityUploadIcon under request 187.
                            Intent intent = new Intent(getActivity(), ActivityUploadIcon.class);
                            launchActivityForResult(intent, 187);
                            break;
                        }
                        case 3:{
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("hideRightIcon", true);
                            UrlRouter.startActivityOrFragment(getActivity(), Util.pinUrlParam(URL.appendURLParamNoSign(URL.URL_AVATAR_FRAME_INDEX), ""), bundle);
                            break;
                        }
                    }
                }
            };
            dialog = listDialogHelper.buildDialogSys(getActivity(), listener);
            dialog.show();
        }
    }

    /**
     * Goes through the ActivityBase's own progress dialog; with any other activity, or none, it
     * does nothing.
     */
    @Override
    public void hideProgressDialog() {
        if(getActivity() != null && getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity()).hideProgressDialog();
        }
    }

    /**
     * Starts the intent from the controller itself, an Activity or a BaseFragment; with a null
     * controller or one of any other type the intent is dropped.
     */
    private void launchActivityForResult(Intent intent, int requestCode)
    {
    	if(mControler != null && mControler.get() != null) {
    		if(mControler.get() instanceof Activity) {
    			((Activity) mControler.get()).startActivityForResult(intent, requestCode);
    		} else if(mControler.get() instanceof BaseFragment) {
    			 ((BaseFragment) mControler.get()).startActivityForResult(intent, requestCode);
    		}
    	}
    }
    
    /**
     * Dismisses the photo dialog on a configuration change; since it is then no longer showing,
     * the next showPhotoDialog builds a fresh one.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if(listDialogHelper != null) {
            listDialogHelper.tryDimissAlertDialog();
        }
    }
    
}

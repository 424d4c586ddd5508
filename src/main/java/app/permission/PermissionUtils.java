/*
 * Wraps Android runtime-permission handling: it checks which permissions are granted, requests
 * missing ones through PermissionActivity, and routes each result back to the caller's listener.
 * requestPermissionAsync stores the listener in pendingListeners under a fresh request id, and
 * onRequestPermissionsResult must later be called with that same id to fire and remove it; both
 * methods are synchronized on the class. Denials lead to dialogs shown through one shared
 * AlertDialogController that offer a jump to a system settings page, and button clicks are
 * reported through BEvent.event. Below API 23 most checks simply report the permission as granted.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 *
 * Description: Android6.0权限适配
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionUtils {

    private static final String TAG = "PermissionUtils";
    //权限列表
    public static final String PERMISSION_CAMERA = "android.permission.CAMERA";
    public static final String PERMISSION_READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String PERMISSION_SEND_SMS = "android.permission.SEND_SMS";
    public static final String PERMISSION_READ_SMS = "android.permission.READ_SMS";

    //必须要的权限列表
    public static final String[] NECESSARY_PERMISSIONS = new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE, PERMISSION_READ_PHONE_STATE};
    /**
     * Shared zero-length result for when no check is needed, so callers of the array checks can
     * treat length 0 as "nothing missing".
     */
    private static final String[] EMPTY_PERMISSIONS = new String[0];
    /**
     * Single dialog controller shared by alertNormalPermisson and alertNecessaryPermisson; it is
     * created lazily and set back to null by their dismiss listeners, so isDialogShowing sees null
     * once the dialog is closed.
     */
    private static AlertDialogController alertDialog;
    private PermissionUtils() {}

    public interface PermissionListener{
        void onRequested(boolean success);

    }
    /**
     * Request id counter, incremented under the class lock by requestPermissionAsync, so ids 0, 1,
     * 2 and so on each key exactly one pending listener.
     */
    private static int nextRequestId = 0;
    /**
     * Holds each listener from the moment its request starts until onRequestPermissionsResult
     * removes it.
     */
    private static final SparseArray<PermissionListener> pendingListeners = new SparseArray<>();
    /**
     * Used when requestPermissionAsync receives a null listener: on failure it re-checks
     * NECESSARY_PERMISSIONS and shows the necessary-permission dialog for those still missing;
     * that dialog returns at once if none are missing.
     */
    private static PermissionListener defaultListener = new PermissionListener() {
        @Override
        public void onRequested(boolean success) {// 授权成功则为true
            if (!success) {
                //必须权限检查兼缺失提示
                String[] lostpermisson = checkPermission(NECESSARY_PERMISSIONS);
                alertNecessaryPermisson(lostpermisson);
            }
        }
    };

    //单项权限检查
    public static boolean checkPermission(String permisson){
        // Counts as granted on pre-M devices and for a null or empty name, so only a real name on
        // API 23+ reaches the app context's checkSelfPermission.
        if (!isMNC() || TextUtils.isEmpty(permisson) || APP.getAppContext().checkSelfPermission(permisson) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    //多项权限检查之检查所有权限
    public static String[] checkPermission(String[] permissons){// 返回的是缺失的权限。所以返回等于长度0，说明权限都通过了。
        if (!isMNC() || isEmpty(permissons)) {// 无需权限检查也可以认为通过，所以返回空数组
            return EMPTY_PERMISSIONS;
        }

        String permission;
        // Collects the names that fail the single check, in input order; e.g.
        // {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE} with only phone state granted yields
        // {WRITE_EXTERNAL_STORAGE}.
        ArrayList<String> lessPermissions = new ArrayList<>();
        for (int i = 0; i < permissons.length; i++) {
            permission = permissons[i];
            if (!checkPermission(permission)) {
                lessPermissions.add(permission);
            }
        }
        return lessPermissions.toArray(new String[lessPermissions.size()]);
    }

    // 返回未授权且 shouldShowRequestPermissionRationale 为 true 的权限
    public static String[] findDeniedPermissions(Activity activity, String[] permissons) {
        if (!isMNC() || isEmpty(permissons) || activity == null) {// 无需权限检查时返回空数组
            return EMPTY_PERMISSIONS;
        }

        String permission;
        List<String> denyPermissions = new ArrayList<>();
        for (int i = 0; i < permissons.length; i++) {
            permission = permissons[i];
            // Keeps only permissions that are not granted and for which the system would show a
            // rationale, i.e. ones the user has denied before without blocking further prompts;
            // the log line queries both values a second time purely for output.
            LOG.I("findDeniedPermissions", "findDeniedPermissions permission:" + activity.checkSelfPermission(permission)
            + " shouldShowRequestPermissionRationale:" + activity.shouldShowRequestPermissionRationale(permission));
            //PackageManager.PERMISSION_DENIED=-1; PackageManager.PERMISSION_GRANTED=0;
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && activity.shouldShowRequestPermissionRationale(permission)) {
                denyPermissions.add(permission);
            }
        }
        return denyPermissions.toArray(new String[denyPermissions.size()]);
    }

    // 权限列表非空时请求权限，返回是否发起了请求
    public static boolean requestPermissionIfNeed(Activity activity, String[] permissons, int requestCode, int explainMsgId){
        // Returns true whenever a non-null activity received a non-empty list and the system
        // request was made; it neither filters out granted permissions nor checks the API level,
        // and the answer arrives in that activity's onRequestPermissionsResult with requestCode.
        boolean should = false;// 是否请求了权限
        if (activity != null) {
            if (!isEmpty(permissons)) {
                should = true;
            }
            if (should) {// 当需要时，向用户说明原因，并请求权限
                explainPermissionsIfNeeded(activity, permissons, explainMsgId);
                activity.requestPermissions(permissons, requestCode);// 调用系统接口，弹出请求权限对话框去请求权限。
            }
        }
        return should;
    }

    // 当需要时，向用户说明原因
    private static void explainPermissionsIfNeeded(Activity activity, String[] permissons, int explainMsgId) {
        if (explainMsgId != 0) {
            for (String permisson : permissons) {
                if (activity.shouldShowRequestPermissionRationale(permisson)) {
                    return;
                }
            }
        }
    }

    // 检查权限结果。参数为权限申请回来的结果数组，空数组是请求被中断
    public static boolean verifyPermissions(int[] grantResults) {
        // A null or empty array (an interrupted request) counts as failure; otherwise every entry
        // must equal PERMISSION_GRANTED, so {0, -1} gives false.
        if (grantResults != null && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** 使用Activity请求权限。    不采用自定义AlertDialog
     * @param permissons 需要请求的权限
     * @param explainMsgId 权限说明
     * @param listener 请求权限后的结果回调
     */
    public synchronized static void requestPermissionAsync(String[] permissons, int explainMsgId, PermissionListener listener) {
        if (listener == null) {
            listener = defaultListener;
        }

        // Pre-M or empty input skips any request and reports success synchronously on the caller's
        // thread.
        if (isMNC() && !isEmpty(permissons)) {
            //验证必要权限
            String[] needPermission = checkPermission(permissons);
            // Only still-missing permissions are requested; if none are missing the listener fires
            // immediately with true and no id is consumed.
            if (isEmpty(needPermission)) {
                notifyListener(listener,true);
                return;
            }

            // The listener is stored before PermissionActivity.run starts, so the result path can
            // find it; the same id has to come back as requestCode.
            int requestId = (nextRequestId++);// 全局唯一id
            pendingListeners.put(requestId, listener);
            PermissionActivity.run(requestId, explainMsgId, needPermission);
        } else {
            notifyListener(listener, true);
        }
    }

    public synchronized static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // Looking up and then removing the entry makes each listener fire at most once; an unknown
        // or repeated id yields null, and notifyListener then does nothing.
        final boolean success = verifyPermissions(grantResults);
        final PermissionListener listener = pendingListeners.get(requestCode);
        pendingListeners.remove(requestCode);
        notifyListener(listener,success);
    }

    private static void notifyListener(PermissionListener listener, boolean success) {
        if (listener != null) {
            listener.onRequested(success);
        }
    }

    /**判断是否是6.0版本*/
    public static boolean isMNC() {
        // True on API 23 (M) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * True for null, zero length, or when every element is null or empty; e.g. {null, ""} is empty
     * while {null, "a"} is not.
     */
    public static boolean isEmpty(String[] strs){
        if (strs == null || strs.length == 0) {
            return true;
        }else {
            for (String str : strs) {
                if (str != null && !"".equals(str)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void showInstalledAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        // API 9+ uses the public application-details settings action with a package URI and
        // NEW_TASK, so a non-activity context can start it; older levels address the settings
        // app's details screen directly, with a different extra key on API 8 than on earlier
        // levels.
        if (apiLevel >= 9) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else { // 2.3以下，使用非公开的接口
            // 2.2和2.1中，InstalledAppDetails使用的APP_PKG_NAME不同。
            final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        context.startActivity(intent);
    }

    public static boolean checkCameraPermissionIfNotRequest(final Runnable getPermissionRunnable) {
        return checkCameraPermissionIfNotRequest("", getPermissionRunnable);
    }

    public static boolean checkCameraPermissionIfNotRequest(final String pos, final Runnable getPermissionRunnable) {
        return checkPermissionIfNotRequest(pos,PERMISSION_CAMERA, APP.getString(R.string.zz_tip_msg_permission_request_camera), getPermissionRunnable);
    }

    /**
     * Both SMS helpers pass "3" as the report position and show the same send-SMS prompt text.
     */
    public static boolean checkSmsPermissionIfNotRequest(final Runnable getPermissionRunnable) {
        return checkPermissionIfNotRequest("3",PERMISSION_SEND_SMS, APP.getString(R.string.zz_tip_msg_permission_request_sendsms), getPermissionRunnable);
    }

    public static boolean checkReadSmsPermissionIfNotRequest(final Runnable getPermissionRunnable) {
        return checkPermissionIfNotRequest("3",PERMISSION_READ_SMS, APP.getString(R.string.zz_tip_msg_permission_request_sendsms), getPermissionRunnable);
    }

    public static boolean checkPermissionIfNotRequest(final String permission, final String permisstionContentRequest, final Runnable getPermissionRunnable) {
        return checkPermissionIfNotRequest("",permission, permisstionContentRequest, getPermissionRunnable);
    }

    // 弹框确定时跳转到应用设置页，确定与取消都上报点击统计
    public static boolean checkPermissionIfNotRequest(final String pos, final String permission, final String permisstionContentRequest, final Runnable getPermissionRunnable) {
        // Supplies default dialog actions: OK opens this app's settings page from the current
        // activity and reports a click, cancel only reports; both report the given pos, or the
        // permission-derived position when pos is empty. No deny action is passed.
        return checkPermissionIfNotRequest(pos, permission, permisstionContentRequest, getPermissionRunnable, null, new Runnable() {
            @Override
            public void run() {
                showInstalledAppDetails(APP.getCurrActivity(), APP.getPackageName());
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("", "1");
                hashMap.put("pos", TextUtils.isEmpty(pos) ? getPermissionPosition(permission) : pos);
                BEvent.event("usPe_popup_click", hashMap);
            }
        }, new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("", "0");
                hashMap.put("pos", TextUtils.isEmpty(pos) ? getPermissionPosition(permission) : pos);
                BEvent.event("usPe_popup_click", hashMap);
            }
        });
    }

    private static String getPermissionPosition(String permission) {
        String pos = "";
        if(PERMISSION_SEND_SMS.equals(permission)){
            pos = "";
        }else if(PERMISSION_CAMERA.equals(permission)){
            pos = "";
        }
        return pos;
    }

    /**
     *
     * @param pos  统计上报用的位置标识
     * @param permission
     * @param permisstionContentRequest
     * @param getPermissionRunnable     获取到权限或者权限已存在直接调用此 Runnable
     * @param denyPermissionRunnable    拒绝授权
     * @param okRunnable                提示框确定
     * @param cancelRunnable            提示框取消
     * @return 权限已存在时返回true
     */
    public static boolean checkPermissionIfNotRequest(final String pos, final String permission, final String permisstionContentRequest, final Runnable getPermissionRunnable,
                                                      final Runnable denyPermissionRunnable, final Runnable okRunnable, final Runnable cancelRunnable) {
        // If already granted, getPermissionRunnable runs synchronously and true is returned.
        // Otherwise an async request starts and false is returned at once; getPermissionRunnable
        // then runs later only if that request succeeds.
        if (!PermissionUtils.checkPermission(permission)) { // 未授权时异步请求
            PermissionUtils.requestPermissionAsync(new String[]{permission}, 0, new PermissionUtils.PermissionListener() {

                @Override
                public void onRequested(boolean success) {
                    if (success) {
                        if (getPermissionRunnable != null) {
                            getPermissionRunnable.run();
                        }
                    } else { // 权限已拒绝，弹框跳转去设置
                        // On denial shows the settings prompt: which equal to 11 runs okRunnable,
                        // 1 runs nothing, and any other value runs cancelRunnable.
                        PermissionUtils.alertNormalPermisson(APP.getString(R.string.permission_setting), permisstionContentRequest, R.array.alert_btn_setting_permission, new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int which, Object extParam) {
                                if (which != 1) {
                                    Boolean isOk = (which == 11);
                                    if (isOk) {
                                        if (okRunnable != null) {
                                            okRunnable.run();
                                        }
                                    } else if (cancelRunnable != null) {
                                        cancelRunnable.run();
                                    }
                                }
                            }
                        });
                        // denyPermissionRunnable runs right after the dialog is shown, not after
                        // the user answers, and is followed by a report of the position.
                        if(denyPermissionRunnable!=null){
                            denyPermissionRunnable.run();
                        }
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("pos", TextUtils.isEmpty(pos)?getPermissionPosition(permission):pos);
                        BEvent.event("",hashMap);
                    }
                }
            });
            return false;
        } else {
            if (getPermissionRunnable != null) {
                getPermissionRunnable.run();
            }
            return true;
        }
    }

    //覆盖层权限检查
    public static boolean checkPermissionOverLay(Context context, final Runnable okRunnable, final Runnable cancelRunnale) {
        // A null context returns false without a dialog. If overlays are allowed the result is
        // true; otherwise the method reports pos 9, shows the prompt and returns false at once,
        // and the user's choice arrives later through the listener.
        boolean can = false;
        if (context != null) {
            can = canDrawOverLay();
            if (!can) {

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("pos", "9");
                BEvent.event("", hashMap);

                alertNormalPermisson(APP.getString(R.string.title_ask_permission_overlay), APP.getString(R.string.zz_tip_msg_permission_request_overlay), R.array.alert_btn_setting_permission, new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int which, Object extParam) {
                        // which 1 runs cancelRunnale without a report; 11 opens the overlay
                        // settings, reports, then runs okRunnable; any other value reports and
                        // then runs cancelRunnale.
                        if (which == 1) {
                            if (cancelRunnale != null) {
                                cancelRunnale.run();
                            }
                        } else {
                            Boolean isOk = (which == 11);
                            if (isOk) { // 去开启权限
                                manageOverLay();
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("", "1");
                                hashMap.put("pos", "9");
                                BEvent.event("usPe_popup_click", hashMap);
                                if (okRunnable != null) {
                                    okRunnable.run();
                                }
                            } else {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("", "0");
                                hashMap.put("pos", "9");
                                BEvent.event("usPe_popup_click", hashMap);
                                if (cancelRunnale != null) {
                                    cancelRunnale.run();
                                }
                            }
                        }
                    }
                });
                can = false;
            }
            else {
                can = true;
            }
        }
        return can;
    }

    //写权限本地设置
    public static boolean canWrite(Context context) {
        // Pre-M counts as allowed; on M+ a null context gives false, otherwise the system setting
        // is queried.
        if (!isMNC()) {
            return true;
        }

        if (context == null) {
            return false;
        } else {
            return Settings.System.canWrite(context);
        }
    }

    public static void manageWriteSetting() {
        // Opens the system write-settings screen for this package; a failure to start it only
        // prints the stack trace.
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            i.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //覆盖层
    public static boolean canDrawOverLay() {
        // The current activity serves as context, so with no current activity the answer is false
        // on M+ whatever the actual setting.
        if (!isMNC()) {
            return true;
        } else if (APP.getCurrActivity() == null) {
            return false;
        }
        return Settings.canDrawOverlays(APP.getCurrActivity());
    }
    public static void manageOverLay() {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            i.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void alertNormalPermisson(String title, String msg, int array, IDefaultFooterListener result) {
        // Shows nothing when there is no current activity. Otherwise it sets the given listener on
        // the shared controller, creating it if needed, together with a dismiss listener that
        // clears the shared field.
        if (APP.getCurrActivity() != null) {
            if (alertDialog == null) {
                alertDialog = new AlertDialogController();
            }

            alertDialog.setListenerResult(result);
            alertDialog.setDismissListener(new IDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface, Object extParam) {
                    alertDialog = null;
                }
            });
            alertDialog.showDialog(APP.getCurrActivity(), msg,
                    title, array);
        }
    }

    /**
     * 必须性质权限提示
     * 目前含2项权限：存储sdcard权限和读写手机状态信息权限
     * 此弹框需求： 点击确定跳入系统设置界面进行手动授权
     */
    public static void alertNecessaryPermisson(final String[] necessPermission) {
        alertNecessaryPermisson(necessPermission, null);
    }
    public static void alertNecessaryPermisson(final String[] necessPermission, final Runnable okRunable) {
        // Returns without a dialog for a null or empty list, when there is no current activity, or
        // when the shared dialog is already showing, so only one prompt appears at a time.
        if (necessPermission == null || necessPermission.length == 0 || APP.getCurrActivity() == null) {
            return;
        }

        if (alertDialog == null) {
            alertDialog = new AlertDialogController();
        }
        if (alertDialog.isShowing()) { //保证只有一个弹框显示
            return;
        }

        alertDialog.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object extParam) {
                // On OK, a supplied okRunable runs instead of opening settings; without one the
                // app details page opens and a pos 1 click is reported. Any other button exits the
                // app through APP.onAppExit.
                Boolean isOk = (which == 11);
                if (isOk) { // 去开启权限:跳入系统设置界面进行手动授权
                    if(okRunable!=null){
                        okRunable.run();
                    }else {
                        showInstalledAppDetails(APP.getCurrActivity(), APP.getPackageName());
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("", "1");
                        hashMap.put("pos", "1");
                        BEvent.event("usPe_popup_click", hashMap);
                    }
                } else {
                    // 不授权，此应用不可使用，直接退出
                    APP.onAppExit();
                }
            }
        });
        alertDialog.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface, Object extParam) {
                alertDialog = null;
            }
        });

        String title = APP.getString(R.string.zz_dialog_permission_title);
        // Builds the content view: a heading, then a title and explanation pair for each missing
        // permission; both storage permissions map to the same pair, so {READ, WRITE} adds the
        // storage text twice, while other permissions add nothing.
        LinearLayout ll = new LinearLayout(APP.getAppContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        Util.applyAlertDialogCenterMargin(ll);
        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tvTitle_1 = new TextView(APP.getAppContext());
        tvTitle_1.setText(APP.getString(R.string.zz_tip_msg_permission_text));
        tvTitle_1.setTextColor(-1507712478);
        tvTitle_1.setTextSize(16);
        ll.addView(tvTitle_1, lParams);
        //缺失的必须权限说明
        for (String str : necessPermission) {
            if (PERMISSION_READ_EXTERNAL_STORAGE.equals(str) || PERMISSION_WRITE_EXTERNAL_STORAGE.equals(str)) {
                TextView tvTitle_2 = new TextView(APP.getAppContext());
                tvTitle_2.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard));
                tvTitle_2.setTextColor(-15724528);
                tvTitle_2.setTextSize(16);
                ll.addView(tvTitle_2, lParams);
                TextView tvPhone_content = new TextView(APP.getAppContext());
                tvPhone_content.setText(APP.getString(R.string.zz_tip_msg_permission_sdcard1));
                tvPhone_content.setTextColor(-1507712478);
                tvPhone_content.setTextSize(16);
                ll.addView(tvPhone_content, lParams);
            }else if(PERMISSION_READ_PHONE_STATE.equals(str) ){
                TextView tvTitle_2 = new TextView(APP.getAppContext());
                tvTitle_2.setText(APP.getString(R.string.zz_tip_msg_permission_phone));
                tvTitle_2.setTextColor(-15724528);
                tvTitle_2.setTextSize(16);
                ll.addView(tvTitle_2, lParams);
                TextView tvPhone_content = new TextView(APP.getAppContext());
                tvPhone_content.setText(APP.getString(R.string.zz_tip_msg_permission_phone1));
                tvPhone_content.setTextColor(-1507712478);
                tvPhone_content.setTextSize(16);
                ll.addView(tvPhone_content, lParams);
            }
        }

        // The button label depends on whether the caller supplied okRunable.
        String leftButtonTxt = null;
        if(okRunable!=null){
            leftButtonTxt = APP.getString(R.string.dialog_i_know);
        }else {
            leftButtonTxt = APP.getString(R.string.dialog_forward_start);
        }
        alertDialog.showDialog(APP.getCurrActivity(), ll, title,
                "",
                leftButtonTxt,false, false);

        // Reports the dialog with pos 1 once showDialog has been called.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("pos", "1");
        BEvent.event("",hashMap);
    }

    public static boolean tryCloseNormalDialog() {
        return true;
    }

    public static boolean isDialogShowing() {
        return (alertDialog != null && alertDialog.isShowing());
    }

    public static boolean shouldShowRequestPermissionRationale(final Activity activity, final String... permissions) {
        boolean shouldShow = false;
        // True as soon as any permission wants a rationale; an empty argument list gives false.
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                shouldShow = true;
                break;
            }
        }
        return shouldShow;
    }
}

package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;

import app.permission.PermissionUtils;

/**
 * Asks the system for permissions on behalf of {@link PermissionUtils}: it shows nothing of its
 * own but the explanation, hands the answer back under the request's id and closes.
 */
public class PermissionActivity extends Activity {

    private static final String KEY_REQUEST_ID = "requestId";
    private static final String KEY_EXPLAIN_MSG_ID = "explainMsgId";
    private static final String KEY_PERMISSIONS = "permissions";

    /** Starts the request; explainMsgId is a string resource shown with it, or 0 for none. */
    public static void run(int requestId, int explainMsgId, String[] permissions) {
        Context context = APP.getCurrActivity() != null ? APP.getCurrActivity() : APP.getAppContext();
        Intent intent = new Intent(context, PermissionActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(KEY_REQUEST_ID, requestId);
        intent.putExtra(KEY_EXPLAIN_MSG_ID, explainMsgId);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The request is still open with the system after a re-creation.
            return;
        }
        Intent intent = getIntent();
        int requestId = intent.getIntExtra(KEY_REQUEST_ID, 0);
        int explainMsgId = intent.getIntExtra(KEY_EXPLAIN_MSG_ID, 0);
        String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
        if (explainMsgId != 0) {
            APP.showToast(explainMsgId);
        }
        if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PermissionUtils.onRequestPermissionsResult(requestId, null);
            finish();
            return;
        }
        requestPermissions(permissions, requestId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
        finish();
    }
}

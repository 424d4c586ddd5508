/*
 * A broadcast receiver for the action com.torbedor.iReader.push.remove. It resets
 * PUSH_BU_REMOVE_PF to an empty string and PUSH_BU_NUM_PF to zero in SPHelperTemp. Any other
 * action is only logged.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

public class PushRemoveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            LOG.E("pushTest","PushRemoveReceiver:"+intent.getAction());
            // Comparing with the constant first means a null action just fails the match.
            if("com.torbedor.iReader.push.remove".equals(intent.getAction())){
                SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
                SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
            }
        }
    }
}

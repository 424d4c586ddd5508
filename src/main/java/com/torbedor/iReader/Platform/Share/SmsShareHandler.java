/*
 * Shares text by opening the device's SMS composer with the request's content, and needs no
 * account session or authorization step.
 */
package com.torbedor.iReader.Platform.Share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.torbedor.iReader.tools.StringUtil;

import java.util.List;

/**
 * 短信分享接口
 */
public class SmsShareHandler extends BaseShare {

    public SmsShareHandler(Context context, MessageReq req) {
        super(context, req);
    }

    @Override public boolean isSessionValid() {
        return true;
    }

    @Override public void onShare() {
        try {
            // Uses mContent and falls back to mSummary when StringUtil.isEmpty reports it empty; a
            // null or empty result becomes an empty body.
            String content = request.mContent;
            if (StringUtil.isEmpty(content)) {
                content = request.mSummary;
            }

            Uri smsToUri = Uri.parse("smsto:");
            Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            mIntent.putExtra("sms_body", StringUtil.isEmptyNull(content) ? "" : content);
            context.startActivity(mIntent);
            // Success is reported once the composer is launched, not when a message is sent. Any
            // exception, such as no activity handling smsto:, becomes onFail.
            onSuccess();
        } catch (Exception e) {
            onFail(2, "短信分享失败");
        }
    }

    @Override public void author() {

    }

    /**
     * Returns true when any activity accepting a text/plain ACTION_SEND has "mms" in its package
     * name, class name or task affinity. Returns false when none match or none exist.
     */
    private boolean hasMmsActivity() {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(it, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo.packageName.contains("mms") || activityInfo.name.contains("mms")) {
                    return true;
                }
                if (activityInfo.taskAffinity != null) {
                    if (activityInfo.taskAffinity.contains("mms")) {
                        return true;
                    }
                }

            }
        }
        return false;
    }
}

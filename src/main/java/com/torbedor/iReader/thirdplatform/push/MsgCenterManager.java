/*
 * Keeps per-user message-center counts and timestamps in the temporary preference store, and
 * decides whether the red-dot badge should show. A push payload enters through
 * onActionMsgHasRedPoint. That method either signals the UI directly or calls requestNewMsgNum.
 * The request adds the saved last-entry time to the URL, and its callback compares each returned
 * module's time with the stored per-module time, updates counts and times, then sends message
 * 910031. Keys join a prefix, the user name and, for per-module values, an underscore and the
 * module type; user-scoped reads fall back to 0 (or "0") when the stored "UserName" is empty.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.text.TextUtils;

import app.push.MsgCountFetcher;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;

import java.util.List;

import org.json.JSONObject;

public class MsgCenterManager
{

    private static MsgCenterManager INSTANCE;

    private static final String     KEY_MSG_NUM      = "MsgCenter_MsgNum";
    private static final String     KEY_MSG_NUM_TIME = "MsgCenter_MsgNumTime";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    static
    {
        INSTANCE = new MsgCenterManager();
    }

    private MsgCenterManager()
    {
    }

    public static MsgCenterManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * 是否显示小红点 true显示，false不显示
     */
    public synchronized boolean isShowMsgRedPoint()
    {
        // Needs both a login token and a nonzero overall count; the fetch callback sets that
        // un-suffixed count to 1 whenever any module reports a newer message.
        return Account.getInstance().hasToken() && (getMsgNum() != 0);
    }

    public synchronized void saveMsgNum(int msgNum)
    {
        // The key suffix comes from Account's user name: user "u1" gives the key
        // "MsgCenter_MsgNumu1".
        SPHelperTemp.getInstance().setInt(KEY_MSG_NUM + Account.getInstance().getUserName(), msgNum);
    }

    public synchronized void saveMsgNum(int msgNum, String module_type)
    {
        // Per-module key: user "u1" and module "community" give "MsgCenter_MsgNumu1_community".
        SPHelperTemp.getInstance().setInt(KEY_MSG_NUM + Account.getInstance().getUserName() + "_" + module_type, msgNum);
    }

    public synchronized int getMsgNum()
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        int msgNum = 0;
        if (!TextUtils.isEmpty(userName))
        {
            // A missing key yields 0, so a user with no stored count shows no red dot.
            msgNum = SPHelperTemp.getInstance().getInt(KEY_MSG_NUM + userName, 0);
        }
        return msgNum;
    }

    public synchronized int getMsgNum(String module_type)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        int msgNum = 0;
        if (!TextUtils.isEmpty(userName))
        {
            msgNum = SPHelperTemp.getInstance().getInt(KEY_MSG_NUM + userName + "_" + module_type, 0);
        }
        return msgNum;
    }

    /**
     * Stores the time under the un-suffixed key, which is separate from the per-module keys that
     * getLastNewMsgTime reads; nothing is written when no user name is stored.
     */
    private synchronized void saveMsgNumTime(long currentTimeMillis)
    {

        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName))
        {
            SPHelperTemp.getInstance().setLong(KEY_MSG_NUM_TIME + userName, currentTimeMillis);
        }
    }

    public synchronized long getLastNewMsgTime(String module_type)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        long lastTime = 0;
        if (!TextUtils.isEmpty(userName))
        {
            // Returns 0 when nothing is stored, so any positive server time counts as new in the
            // fetch callback.
            lastTime = SPHelperTemp.getInstance().getLong(KEY_MSG_NUM_TIME + userName + "_" + module_type, 0);
        }
        return lastTime;
    }

    public synchronized void saveLastNewMsgTime(long currentTimeMillis, String module_type)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName))
        {
            SPHelperTemp.getInstance().setLong(KEY_MSG_NUM_TIME + userName + "_" + module_type, currentTimeMillis);
        }
    }

    public synchronized void saveLastMsgShowTipTime(long lastMsgShowTipTime, String moduleType)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName))
        {
            // Same key layout as the per-module values but under its own prefix, so it is
            // independent of the new-message time.
            SPHelperTemp.getInstance().setLong("MsgCenter_MsgShowTipTime" + userName + "_" + moduleType, lastMsgShowTipTime);
        }
    }

    public synchronized long getLastMsgShowTipTime(String moduleType)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        long LastMsgShowTipTime = 0;
        if (!TextUtils.isEmpty(userName))
        {
            LastMsgShowTipTime = SPHelperTemp.getInstance().getLong("MsgCenter_MsgShowTipTime" + userName + "_" + moduleType, 0);
        }
        return LastMsgShowTipTime;
    }

    public synchronized void saveLastShowTipMsgTimestamp(long lastShowTipMsgTimestamp, String moduleType)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName))
        {
            SPHelperTemp.getInstance().setLong("MsgCenter_MsgShowTipMsgTimestamp" + userName + "_" + moduleType, lastShowTipMsgTimestamp);
        }
    }

    public synchronized long getLastShowTipMsgTimestamp(String moduleType)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        long lastShowTipMsgTimestamp = 0;
        if (!TextUtils.isEmpty(userName))
        {
            lastShowTipMsgTimestamp = SPHelperTemp.getInstance().getLong("MsgCenter_MsgShowTipMsgTimestamp" + userName + "_" + moduleType, 0);
        }
        return lastShowTipMsgTimestamp;
    }

    private static final String KEY_SHOW_COMMUNITY_TIP_TIME_INTERVAL = "KEY_SHOW_COMMUNITY_TIP_TIME_INTERVAL";

    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private static final long   DEFAULT_INTERVAL                     = 30 * 60 * 1000l;

    public long getShowTipTimeInterval()
    {
        // Kept in SPHelper rather than SPHelperTemp and not keyed by user, so one value applies to
        // every account.
        return SPHelper.getInstance().getLong(KEY_SHOW_COMMUNITY_TIP_TIME_INTERVAL, DEFAULT_INTERVAL);
    }

    public void saveShowTipTimeInterval(long interval)
    {
        // Skips the write when the value equals the stored one, or the default if none is stored.
        if (interval != getShowTipTimeInterval())
        {
            SPHelper.getInstance().setLong(KEY_SHOW_COMMUNITY_TIP_TIME_INTERVAL, interval);
        }
    }

    public void saveLastEnterMsgCenterTime(String time)
    {
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName))
        {
            SPHelper.getInstance().setString("KEY_LAST_ENTER_MSG_CENTER_TIME_" + userName, time);
        }
    }

    private String getLastEnterMsgCenterTime()
    {
        String time = "0";
        String userName = SPHelper.getInstance().getString("UserName", "");
        if (!TextUtils.isEmpty(userName))
        {
            // The default "0" becomes the timestamp query value when no entry time was saved.
            time = SPHelper.getInstance().getString("KEY_LAST_ENTER_MSG_CENTER_TIME_" + userName, "0");
        }
        return time;
    }

    public void onActionMsgHasRedPoint(String data)
    {
        try
        {
            // Any parse error, including a missing "source" object, lands in the empty catch, and
            // the method then does nothing, even for source_type 0.
            JSONObject json = new JSONObject(data);
            String descStr = json.optString("desc");
            int numStr = json.optInt("num");
            int source_type = json.optInt("source_type");
            JSONObject source = json.getJSONObject("source");
            // Type 0 only signals the UI to refresh from stored counts. Type 1 fetches fresh
            // counts first, and the same message is sent once that fetch succeeds.
            if (source_type == 0)
            {
                APP.sendMessage(910031, null);
            }
            else if (source_type == 1)
            {
                String notify_url = source.getString("notify_url");
                // Only an empty notify_url falls back to the default count endpoint; a missing key
                // throws in getString.
                if (TextUtils.isEmpty(notify_url))
                {
                    notify_url = URL.URL_GET_MSG_NUM_NEW;
                }
                requestNewMsgNum(notify_url);
            }
        }
        catch (Exception e)
        {
        }
    }

    public void requestNewMsgNum()
    {
        requestNewMsgNum(URL.URL_GET_MSG_NUM_NEW);
    }

    public void requestNewMsgNum(String url)
    {
        MsgCountFetcher fetcher = new MsgCountFetcher();
        // The last message-center entry time saved by saveLastEnterMsgCenterTime, or "0".
        String last_timestamp = MsgCenterManager.getInstance().getLastEnterMsgCenterTime();
        // Uses & when a query string already exists: "x?a=1" becomes "x?a=1&timestamp=0".
        if (url.contains("?"))
        {
            url = url + "&timestamp=" + last_timestamp;
        }
        else
        {
            url = url + "?timestamp=" + last_timestamp;
        }
        fetcher.fetch(url, new MsgCountFetcher.FetchCallback()
        {
            @Override
            public void onSuccess(List<MsgCountFetcher.MsgCount> msgCountList)
            {
                for (MsgCountFetcher.MsgCount msgCount : msgCountList)
                {
                    long lastNewMsgTime = getLastNewMsgTime(msgCount.type);
                    // Only a time strictly newer than the stored per-module time counts as new.
                    // Example: stored 100 and server 150 sets the overall count to 1 and saves
                    // 150, while server 100 changes nothing.
                    if (msgCount.time > lastNewMsgTime)
                    {
                        saveMsgNum(1);
                        saveMsgNumTime(msgCount.time);
                        // Community keeps the server's count; every other module is flagged as 1
                        // whatever its num.
                        if ("community".equals(msgCount.type))
                        {// 社区的
                            saveMsgNum(msgCount.num, msgCount.type);
                        }
                        else
                        {
                            saveMsgNum(1, msgCount.type);
                        }
                        saveLastNewMsgTime(msgCount.time, msgCount.type);
                    }
                    else if (msgCount.time == 0)
                    {
                        saveMsgNum(0, msgCount.type);
                    }
                }
                // Runs after the loop, even when the list is empty or nothing changed.
                notifyShowMsgPoint();
            }

            @Override
            public void onFail(Exception e)
            {
                // Failures are only printed: no stored value changes and no UI message is sent.
                e.printStackTrace();
            }
        });

    }

    public void notifyShowMsgPoint()
    {
        APP.sendMessage(910031, null);
    }

}

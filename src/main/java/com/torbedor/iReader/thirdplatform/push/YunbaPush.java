/*
 * A push agent whose start, stop, process and cid methods do nothing; it supplies only an app key
 * read from manifest meta-data, its name and its platform number.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;


public class YunbaPush extends AbsPushAgent
{

    public YunbaPush()
    {
    }

    @Override
    public void startPush(Context context)
    {
    }

    @Override
    public void stopPush(Context context)
    {
    }

    @Override
    public void stopProcess(Context context)
    {
    }

    @Override
    public void setCid(Context context, String cid)
    {
    }

    @Override
    public String getAppKey()
    {
        // Null when the manifest has no YUNBA_APPKEY entry.
        return PushUtils.readMetaData("YUNBA_APPKEY");
    }

    @Override
    public String getPushName()
    {
        return "yunba";
    }

    @Override
    public int getPushPF()
    {
        return 3;
    }

    @Override
    public boolean isSetCidSuccess()
    {
        // Always false, since setCid binds nothing.
        return false;
    }

}

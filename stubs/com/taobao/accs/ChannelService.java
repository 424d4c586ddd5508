// Stand-in for the ACCS push channel's service that the Umeng push SDK runs (no push service here): it does nothing.
package com.taobao.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChannelService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

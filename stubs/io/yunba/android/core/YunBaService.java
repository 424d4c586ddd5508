// Stand-in for the Yunba push SDK's service (no push service here): it does nothing.
package io.yunba.android.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YunBaService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

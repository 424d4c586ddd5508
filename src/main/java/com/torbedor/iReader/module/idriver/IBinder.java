package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * What a module hands to the host: its calls, plus two generic channels for commands that have
 * no method of their own.
 */
public interface IBinder {

    Bundle transact(Bundle data, Callback callback);

    Object transactObject(int methodId, Object data, Callback callback);
}

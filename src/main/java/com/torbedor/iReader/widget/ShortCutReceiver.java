package com.torbedor.iReader.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.internal.util.Predicate;

/**
 * This receiver ignores every broadcast, because onReceive does nothing with its context or
 * intent.
 */
public class ShortCutReceiver extends BroadcastReceiver {
    public ShortCutReceiver() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

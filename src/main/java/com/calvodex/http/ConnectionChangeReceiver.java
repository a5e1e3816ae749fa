/*
 * Passes each system connectivity change to the one listener kept in a static field, which any
 * class can set or replace.
 */
package com.calvodex.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hands the active network (null when offline) to the delegate on each connectivity broadcast.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
    public static NetworkStatus delegate;

    public interface NetworkStatus {
        void onChange(NetworkInfo info);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The delegate is static and may be unset; a broadcast that arrives before anyone sets it
        // is dropped without effect.
        if (delegate != null) {
            delegate.onChange(cm.getActiveNetworkInfo());
        }
    }
}

/*
 * Broadcast receiver that acts on a broadcast only when it carries extras, the device has a
 * connected active network and the Session has a user. It then fetches the Session's API client
 * before asking the Session to process its queue. isNetworkAvailable is static and can be used on
 * its own.
 */
package com.belnovel.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnovel.common.Log;

/**
 * Listens for network state changes and, when a network is connected and a user is
 * present in the Session, attempts to process the current queue.
 */
class NetworkStateReceiver extends BroadcastReceiver {
    private static Log log = new Log(true);

    public static boolean isNetworkAvailable(Context context) {
        // Stays false for a null context, a missing connectivity service, no active network or a
        // NullPointerException while querying.
        boolean result = false;
        try {
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm == null) {
                    log.e("Warning! You may never receive records due to the connectivity service being null!");
                } else {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    result = (activeNetwork != null && activeNetwork.isConnected());
                }
            }
        } catch (NullPointerException e) {
            log.w("Unable to get connectivity information due to a null pointer exception!");
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The checks short-circuit, so connectivity is queried and the Session consulted only
        // after the context, intent and extras are all non-null.
        if (context != null
                && intent != null
                && intent.getExtras() != null
                && isNetworkAvailable(context)
                && Session.getInstance().getUser() != null) {
            Session.getInstance().getApiClient();
            Session.getInstance().processQueue();
        }
    }

}

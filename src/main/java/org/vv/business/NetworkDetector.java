/*
 * Answers connectivity questions from the ConnectivityManager's active network; a missing or
 * unconnected network counts as false for both checks.
 */
package org.vv.business;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, and whether it is Wi-Fi.
 */
public class NetworkDetector {

    public boolean detect(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public boolean isWifi(Context context) {
        // The && short-circuits, so getType is reached only after detect has seen a non-null,
        // connected network; the manager is then queried a second time.
        return detect(context) && activeNetwork(context).getType() == ConnectivityManager.TYPE_WIFI;
    }

    private NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}

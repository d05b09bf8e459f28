/*
 * Decides whether network work may start. It requires an active network with internet capability
 * and, when the user has restricted that kind of traffic, a Wi-Fi or Ethernet transport.
 */
package com.lorrorex.games;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public final class NetworkPolicy {
    public static boolean allowed(Context context, boolean heavyMedia) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
        SharedPreferences prefs = Store.prefs(context);
        // heavyMedia picks the wifi_heavy_media preference, otherwise wifi_games. When the
        // preference is unset or false, any internet network passes; when it is true, only Wi-Fi
        // or Ethernet does.
        return !prefs.getBoolean(heavyMedia ? "wifi_heavy_media" : "wifi_games", false)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }
}

package com.lorletra.aggregator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The app's settings in the default shared preferences.
 */
public final class Preferences {

    private Preferences() {
    }

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The proxy of proxy_type (DIRECT, HTTP or SOCKS), proxy_host and proxy_port, or
     * Proxy.NO_PROXY unless all three are set.
     */
    public static Proxy getProxy(Context context) {
        SharedPreferences preferences = get(context);
        String type = preferences.getString("proxy_type", "DIRECT");
        String host = preferences.getString("proxy_host", "");
        try {
            int port = Integer.parseInt(preferences.getString("proxy_port", ""));
            if (!"DIRECT".equals(type) && !host.isEmpty()) {
                return new Proxy(Proxy.Type.valueOf(type), InetSocketAddress.createUnresolved(host, port));
            }
        } catch (IllegalArgumentException exception) {
            // no port, or a port or type out of range
        }
        return Proxy.NO_PROXY;
    }

    public static long getLastSeenUpdate(Context context) {
        return get(context).getLong("last_seen_update", 0);
    }

    public static void setLastSeenUpdate(Context context, long time) {
        get(context).edit().putLong("last_seen_update", time).apply();
    }

}

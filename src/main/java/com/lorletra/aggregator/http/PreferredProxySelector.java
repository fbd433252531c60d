/*
 * Answers every proxy lookup, whatever the URI, with a one-element list holding the proxy from
 * Preferences, read again on each call.
 */
package com.lorletra.aggregator.http;

import android.content.Context;

import com.lorletra.aggregator.Preferences;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class PreferredProxySelector extends ProxySelector {

    private Context context;

    public PreferredProxySelector(Context context) {
        // Keeps the application context rather than the one passed in, since it outlives any
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public List<Proxy> select(URI uri) {
        List<Proxy> proxies = new ArrayList<>(1);
        proxies.add(Preferences.getProxy(context));
        return proxies;
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }

}

package com.lorletra.aggregator;

import android.app.Application;

import com.lorletra.aggregator.http.PreferredProxySelector;

import java.net.ProxySelector;

/**
 * Sends every HTTP request of the process through the proxy that the settings name.
 */
public class AggregatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ProxySelector.setDefault(new PreferredProxySelector(this));
    }

}

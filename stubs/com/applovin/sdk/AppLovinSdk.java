// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdk (called members only): one instance per
// process; initialize keeps the configuration and calls the listener on the main thread. Ads load
// only once it is initialized (isInitialized, used by the ad stand-ins).
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

import adstandin.Demand;

public final class AppLovinSdk {
    public static final String VERSION = "13.0.1";

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile AppLovinSdkInitializationConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {}

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void initialize(
            AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        Demand.post(() -> {
            this.configuration = configuration;
            if (settings.verboseLogging) {
                Log.d("AppLovinSdk", "initialized: provider " + configuration.mediationProvider
                        + ", user " + settings.userIdentifier
                        + ", test devices " + configuration.testDeviceAdvertisingIds);
            }
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public boolean isInitialized() {
        return configuration != null;
    }
}

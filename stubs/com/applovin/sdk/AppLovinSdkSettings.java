// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkSettings (called members only).
package com.applovin.sdk;

public final class AppLovinSdkSettings {
    volatile boolean verboseLogging;
    volatile String userIdentifier;

    AppLovinSdkSettings() {}

    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }
}

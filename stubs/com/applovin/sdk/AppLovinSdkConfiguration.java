// Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkConfiguration: handed to the
// initialization listener; no member of it is called.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {}
}

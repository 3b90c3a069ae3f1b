// Stand-in for LevelPlay's com.unity3d.mediation.LevelPlay (called members only): init calls its
// listener on the main thread, failing without an app key; ads load only once it is initialized
// (isInitialized, used by the ad stand-ins). Meta data, consent and the adapters' debug flag are
// kept; the test suite, a screen of the SDK, is only logged.
package com.unity3d.mediation;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import adstandin.Demand;

public final class LevelPlay {
    private static final String TAG = "LevelPlay";
    private static final Map<String, String> metaData = new ConcurrentHashMap<>();
    private static volatile boolean adaptersDebug;
    private static volatile Boolean consent;
    private static volatile LevelPlayInitRequest initialized;

    private LevelPlay() {}

    public static String getSdkVersion() {
        return "8.5.0";
    }

    public static void setMetaData(String key, String value) {
        metaData.put(key, value);
    }

    public static void setAdaptersDebug(boolean enabled) {
        adaptersDebug = enabled;
    }

    public static void setConsent(boolean consent) {
        LevelPlay.consent = consent;
    }

    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        Demand.post(() -> {
            if (request.appKey == null || request.appKey.trim().isEmpty()) {
                listener.onInitFailed(new LevelPlayInitError("Missing app key"));
                return;
            }
            initialized = request;
            if (adaptersDebug) {
                Log.d(TAG, "initialized: user " + request.userId + ", consent " + consent + ", meta data " + metaData);
            }
            listener.onInitSuccess(new LevelPlayConfiguration());
        });
    }

    public static void launchTestSuite(Context context) {
        Log.i(TAG, "enable".equals(metaData.get("is_test_suite"))
                ? "test suite requested (not part of the stand-in)"
                : "test suite not enabled: set meta data is_test_suite=enable before init");
    }

    public static boolean isInitialized() {
        return initialized != null;
    }
}

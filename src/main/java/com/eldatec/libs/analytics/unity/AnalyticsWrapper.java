package com.eldatec.libs.analytics.unity;

import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the analytics manager the billing wrapper hands to billing. Unity sets its activity before
 * any plugin call, so the app's manager is made with it on first use.
 */
public class AnalyticsWrapper {
    public static IAnalyticsManager instance = AnalyticsManager.getInstance(UnityPlayer.currentActivity);
}

package com.eldatec.libs.analytics.unity;

import com.beltatia.platform.services.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.IAnalyticsManager;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the app's analytics manager, which the billing wrappers hand to billing. Unity sets its
 * activity before any plugin call, so the manager is made with it when this class is first used.
 */
public class AnalyticsWrapper {
    public static IAnalyticsManager instance = new AnalyticsManager(UnityPlayer.currentActivity);
}

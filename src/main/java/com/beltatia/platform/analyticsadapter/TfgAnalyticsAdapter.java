/*
 * Adapts the platform analytics interface onto an AnalyticsManager instance. Event, screen, upload
 * and debug calls are forwarded unchanged, while platform header modifiers and listeners are first
 * wrapped in adapter objects the manager accepts. Listener wrappers are remembered per listener
 * class so that a later removal can hand the manager the exact wrapper it registered, since a
 * freshly built wrapper would not be that object.
 */
package com.beltatia.platform.analyticsadapter;

import com.eldatec.libs.analytics.AnalyticsListener;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.beltatia.platform.services.analytics.AnalyticsHeaderModifier;
import com.beltatia.platform.services.analytics.IAnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class TfgAnalyticsAdapter implements IAnalyticsManager {
    private AnalyticsManager tfgAnalytics;
    /**
     * Keyed by listener class name, so at most one wrapper per class is kept. A second listener of
     * the same class replaces the stored wrapper, and the replaced one is removed from
     * AnalyticsManager.
     */
    private HashMap<String, AnalyticsListener> listenersMap;

    public TfgAnalyticsAdapter(AnalyticsManager tfgAnalytics) {
        this.tfgAnalytics = tfgAnalytics;
        this.listenersMap = new HashMap<>();
    }

    @Override
    public void sendEvent(String eventName) {
        tfgAnalytics.sendEvent(eventName);
    }

    @Override
    public void sendEvent(String eventName, Map<String, String> params) {
        tfgAnalytics.sendEvent(eventName, params);
    }

    @Override
    public boolean sendEventOnce(String eventName, Map<String, String> params) {
       return tfgAnalytics.sendEventOnce(eventName, params);
    }

    @Override
    public void trackScreen(String screenName) {
        tfgAnalytics.trackScreen(screenName);
    }

    @Override
    public void addHeaderModifier(String s, String s1) {
        tfgAnalytics.addHeaderModifier(s, s1);
    }

    @Override
    public void addHeaderModifier(AnalyticsHeaderModifier headerModifier) {
        // Each call builds a new wrapper around the given modifier, and no record of that wrapper
        // is kept here.
        tfgAnalytics.addHeaderModifier(new PlatformAnalyticsHeaderModifierAdapter(headerModifier));
    }

    @Override
    public void triggerAllEventsUpload() {
        tfgAnalytics.triggerAllEventsUpload();
    }

    @Override
    public boolean isDebug() {
        return tfgAnalytics.isDebug();
    }

    @Override
    public void addListener(com.beltatia.platform.services.analytics.AnalyticsListener listener) {
        String listenerClassName = listener.getClass().getName();
        AnalyticsListener tfgListener = new PlatformAnalyticsListenerAdapter(listener);
        // The old wrapper is detached from the manager before the new one is added, so one class
        // never has two live wrappers. Example: adding instance A1 and then A2 of class A leaves
        // only A2's wrapper registered.
        AnalyticsListener replaced = listenersMap.put(listenerClassName, tfgListener);
        if (replaced != null)
            tfgAnalytics.removeListener(replaced);
        tfgAnalytics.addListener(tfgListener);
    }

    @Override
    public void removeListener(com.beltatia.platform.services.analytics.AnalyticsListener listener) {
        String listenerClassName = listener.getClass().getName();
        // The lookup goes by class name, not identity, so removing any instance of a class drops
        // whichever wrapper that class currently has. A class with no stored wrapper is a no-op.
        AnalyticsListener tfgListener = listenersMap.remove(listenerClassName);

        if (tfgListener == null)
            return;

        tfgAnalytics.removeListener(tfgListener);
    }

    @Override
    public void updateInstance() {

    }
}

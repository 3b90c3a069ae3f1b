/*
 * Exposes one shared monitoring sender through static methods. Init sets up the Monitoring library
 * if needed and creates the sender, and every other method forwards to it, so Init must run first.
 * Calling Init again replaces the stored sender with a new one.
 */
package com.eldatec.libs.monitoring.unity;

import android.content.Context;

import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;

import java.util.Map;

public class MonitoringWrapper {
    public static MonitoringEventSender sEventSender;

    public static void Init(final Context context) {
        if (!Monitoring.hasBeenInitialized())
            Monitoring.init(context).build();
        sEventSender = Monitoring.getInstance().createSender("Unity", "4.2.0", null);
    }

    public static void SetEnable(final boolean enable) {
        sEventSender.setEnable(enable);
    }

    public static boolean IsEnable() { return sEventSender.isEnable(); }

    public static void send(final String eventName, final Map<String, String> params) {
        sEventSender.send(eventName, params);
    }

    public static void send(final String eventName) {
        sEventSender.send(eventName);
    }
}

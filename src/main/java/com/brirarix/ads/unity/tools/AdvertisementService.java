/*
 * Looks up the device's Google advertising ID and caches it in a static field shared by all
 * instances, so later calls return the cached value.
 */
package com.brirarix.ads.unity.tools;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdvertisementService {

    /**
     * Stays null until a lookup succeeds, so a failed lookup is retried on the next call.
     */
    static String advertisingId;
    private Activity _activity;

    public String getAdvertisingId(Activity activity) {

        if (advertisingId == null) {
            AdvertisingIdClient.Info adInfo = null;

            try {
                Log.d("ADS", "getting GAID");
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                advertisingId = adInfo.getId();
            } catch (Exception exception) {
                // On any failure the ID stays null, and null is returned.
                exception.printStackTrace();
            }
        }
        Log.d("ADS","GAID: "+ advertisingId);
        return advertisingId;
    }
}

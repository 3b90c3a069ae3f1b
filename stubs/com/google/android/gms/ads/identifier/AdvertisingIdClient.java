// Stand-in for Google Play services' AdvertisingIdClient (a device service that can't be had here). The device's
// advertising id is a random one per process; `id = null` makes Play services unavailable, so the call throws.
// Like the real client, it refuses to be called on the main thread.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    public static volatile String id = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        String current = id;
        if (current == null) {
            throw new IOException("Google Play services not available");
        }
        return new Info(current);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}

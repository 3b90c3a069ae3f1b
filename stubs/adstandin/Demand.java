// Stand-in only, part of no SDK: the ad demand behind the AppLovin MAX and LevelPlay stand-ins
// (com.applovin.**, com.unity3d.mediation.**). It decides whether a load is filled and which
// network wins at what revenue; the SDK stand-ins answer on the main thread, as the SDKs do.
// Tests and the example may set the three fields.
package adstandin;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class Demand {
    /** Network that wins the next auctions; null: the SDK's own network. */
    public static volatile String network;
    /** Revenue in USD of one impression of the next ads served. */
    public static volatile double revenue = 0.001;
    /** False: every load ends in "no fill". */
    public static volatile boolean fill = true;

    private Demand() {}

    /** One filled ad request. */
    public static final class Bid {
        public final String network;
        public final double revenue;
        public final String adId = UUID.randomUUID().toString();
        public final String auctionId = UUID.randomUUID().toString();

        Bid(String network, double revenue) {
            this.network = network;
            this.revenue = revenue;
        }
    }

    /** The winning bid for one request, or null when there is no fill. */
    static Bid serve(String ownNetwork) {
        if (!fill) return null;
        String winner = network;
        return new Bid(winner != null ? winner : ownNetwork, revenue);
    }

    /** Runs on the main thread, after the caller's current work. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

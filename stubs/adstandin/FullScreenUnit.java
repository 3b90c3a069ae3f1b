// Stand-in only, part of no SDK: one full-screen ad unit (interstitial or rewarded) as the
// AppLovin MAX and LevelPlay stand-ins keep it. A load asks Demand for an ad and ends in loaded or
// load failed; a show plays the loaded ad once: displayed, (rewarded,) then closed.
package adstandin;

import android.app.Activity;

public abstract class FullScreenUnit<Info> {
    private final String ownNetwork;
    /** The loaded ad, null until a load is filled and again once it is shown. */
    private volatile Demand.Bid loaded;

    protected FullScreenUnit(String ownNetwork) {
        this.ownNetwork = ownNetwork;
    }

    protected abstract boolean sdkInitialized();

    /** The SDK's ad info for bid, shown at placement (null before a show). */
    protected abstract Info info(Demand.Bid bid, String placement);

    protected abstract void loaded(Info ad);

    protected abstract void loadFailed(String message);

    protected abstract void displayed(Info ad);

    protected abstract void displayFailed(Info ad, String message);

    protected void rewarded(Info ad) {}

    protected abstract void closed(Info ad);

    protected final void requestAd() {
        Demand.post(() -> {
            if (!sdkInitialized()) {
                loadFailed("SDK not initialized");
                return;
            }
            Demand.Bid bid = loaded != null ? loaded : Demand.serve(ownNetwork);
            if (bid == null) {
                loadFailed("No fill");
                return;
            }
            loaded = bid;
            loaded(info(bid, null));
        });
    }

    protected final boolean hasAd() {
        return loaded != null;
    }

    protected final void present(Activity activity, String placement) {
        Demand.post(() -> {
            Demand.Bid bid = loaded;
            if (bid == null) {
                displayFailed(info(new Demand.Bid("", 0.0), placement), "Ad not ready");
            } else if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                displayFailed(info(bid, placement), "Activity is finishing or destroyed");
            } else {
                loaded = null;
                Info ad = info(bid, placement);
                displayed(ad);
                // The user watches the ad and closes it.
                Demand.post(() -> {
                    rewarded(ad);
                    closed(ad);
                });
            }
        });
    }
}

// Stand-in only, part of no SDK: the banner view behind the AppLovin MAX and LevelPlay banner
// stand-ins, a real FrameLayout. A load asks Demand for an ad and ends in loaded or load failed;
// a loaded ad counts its impression (displayed) once the view is attached to a window; while
// auto-refresh is on, a new ad is loaded every 30 seconds.
package adstandin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class BannerFrame<Info> extends FrameLayout {
    private static final long REFRESH_MS = 30_000;

    private final String ownNetwork;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::requestAd;
    private Demand.Bid shown;
    private boolean impressed;
    private volatile boolean refreshing;
    private volatile boolean destroyed;

    protected BannerFrame(Context context, String ownNetwork) {
        super(context);
        this.ownNetwork = ownNetwork;
    }

    protected abstract boolean sdkInitialized();

    protected abstract Info info(Demand.Bid bid);

    protected abstract void loaded(Info ad);

    protected abstract void loadFailed(String message);

    protected abstract void displayed(Info ad);

    protected final void requestAd() {
        main.post(() -> {
            if (destroyed) return;
            main.removeCallbacks(refresh);
            Demand.Bid bid = sdkInitialized() ? Demand.serve(ownNetwork) : null;
            if (!sdkInitialized()) {
                loadFailed("SDK not initialized");
            } else if (bid == null) {
                loadFailed("No fill");
            } else {
                shown = bid;
                impressed = false;
                loaded(info(bid));
                impress();
            }
            if (refreshing) main.postDelayed(refresh, REFRESH_MS);
        });
    }

    protected final void setRefreshing(boolean on) {
        refreshing = on && !destroyed;
        main.removeCallbacks(refresh);
        if (refreshing) main.postDelayed(refresh, REFRESH_MS);
    }

    protected final void release() {
        destroyed = true;
        refreshing = false;
        main.removeCallbacks(refresh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        impress();
    }

    private void impress() {
        if (shown != null && !impressed && !destroyed && isAttachedToWindow()) {
            impressed = true;
            displayed(info(shown));
        }
    }
}

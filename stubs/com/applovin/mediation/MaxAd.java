// Stand-in for AppLovin MAX's com.applovin.mediation.MaxAd (called getters only): one ad served by
// the stand-in SDK, from the ad unit it was loaded for, the winning bid and the placement it was
// shown at (null before a show).
package com.applovin.mediation;

import adstandin.Demand;

public final class MaxAd {
    private final MaxAdFormat format;
    private final String adUnitId;
    private final Demand.Bid bid;
    private final String placement;

    public MaxAd(MaxAdFormat format, String adUnitId, Demand.Bid bid, String placement) {
        this.format = format;
        this.adUnitId = adUnitId;
        this.bid = bid;
        this.placement = placement;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return bid.network;
    }

    public double getRevenue() {
        return bid.revenue;
    }

    public String getRevenuePrecision() {
        return "exact";
    }

    public String getPlacement() {
        return placement;
    }

    public String getCreativeId() {
        return bid.adId;
    }

    /** The network's own placement id; none is configured in the stand-in. */
    public String getNetworkPlacement() {
        return null;
    }

    /** Set only for ads bought through a DSP; none in the stand-in. */
    public String getDspName() {
        return null;
    }
}

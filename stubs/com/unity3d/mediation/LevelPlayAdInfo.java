// Stand-in for LevelPlay's com.unity3d.mediation.LevelPlayAdInfo (called getters only): one ad
// served by the stand-in SDK, from the ad unit and format it was loaded for and the winning bid.
package com.unity3d.mediation;

import java.util.Locale;

import adstandin.Demand;

public final class LevelPlayAdInfo {
    private final String adUnitId;
    private final String adFormat;
    private final Demand.Bid bid;

    public LevelPlayAdInfo(String adUnitId, String adFormat, Demand.Bid bid) {
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
        this.bid = bid;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** No dashboard names in the stand-in: the unit is named by its id. */
    public String getAdUnitName() {
        return adUnitId;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getAdNetwork() {
        return bid.network;
    }

    public double getRevenue() {
        return bid.revenue;
    }

    public String getPrecision() {
        return "BID";
    }

    public String getAdId() {
        return bid.adId;
    }

    public String getAuctionId() {
        return bid.auctionId;
    }

    public String getCreativeId() {
        return bid.adId;
    }

    /** One instance per network in the stand-in, named after it. */
    public String getInstanceName() {
        return bid.network;
    }

    public String getInstanceId() {
        return Integer.toString(bid.network.hashCode() & 0xffff);
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /** No A/B test and no segment are set up in the stand-in. */
    public String getAb() {
        return "A";
    }

    public String getSegmentName() {
        return "";
    }

    /** Revenue is given in the clear; nothing is encrypted. */
    public String getEncryptedCPM() {
        return "";
    }
}

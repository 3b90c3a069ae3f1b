// Stand-in for Google Play Billing's legacy SkuDetails, called members only.
package com.android.billingclient.api;

public final class SkuDetails {
    private final ProductDetails details;

    SkuDetails(ProductDetails details) {
        this.details = details;
    }

    public String getSku() {
        return details.getProductId();
    }

    public String getType() {
        return details.getProductType();
    }

    public String getTitle() {
        return details.getTitle();
    }

    public String getDescription() {
        return details.getDescription();
    }

    public String getPrice() {
        return offer().getFormattedPrice();
    }

    public long getPriceAmountMicros() {
        return offer().getPriceAmountMicros();
    }

    public String getPriceCurrencyCode() {
        return offer().getPriceCurrencyCode();
    }

    /**
     * For a subscription the price comes from the first pricing phase, which may be a trial or
     * introductory price rather than the recurring price the library's getPrice gives.
     */
    private ProductDetails.PricingPhase offer() {
        ProductDetails.PricingPhase o = details.getOneTimePurchaseOfferDetails();
        return o != null ? o : details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
    }
}

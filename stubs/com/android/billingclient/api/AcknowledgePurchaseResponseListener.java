// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener, called members only.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}

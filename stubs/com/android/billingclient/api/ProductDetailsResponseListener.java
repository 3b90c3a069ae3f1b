// Stand-in for Google Play Billing's ProductDetailsResponseListener (library 8 form), called members only.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}

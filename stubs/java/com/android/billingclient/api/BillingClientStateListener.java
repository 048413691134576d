// Stand-in for Google Play Billing: a local store, owning nothing unless a test adds a purchase.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();
    void onBillingSetupFinished(BillingResult billingResult);
}

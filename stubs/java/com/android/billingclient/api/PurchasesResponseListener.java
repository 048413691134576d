// Stand-in for Google Play Billing: a local store, owning nothing unless a test adds a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}

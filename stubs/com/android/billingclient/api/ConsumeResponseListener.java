// Stand-in for Google Play Billing Library (com.android.billingclient.api), written for this project.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

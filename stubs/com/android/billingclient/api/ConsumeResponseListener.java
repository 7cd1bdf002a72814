// Stand-in for Google Play Billing (it talks only to the Play Store app, which is not here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}

// Stand-in for Google Play Billing (it talks only to the Play Store app, which is not here).
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}

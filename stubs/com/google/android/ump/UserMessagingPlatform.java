// Stand-in for Google's User Messaging Platform (consent) SDK, not served here. Consent starts
// required with a form available; showing the form records consent as obtained, kept in the app's
// shared preferences. Both requests need an active network, as the real ones do; answers come on
// the main looper.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        return new StoredConsent(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        StoredConsent consent = new StoredConsent(context);
        post(() -> {
            if (online(context)) {
                onSuccess.onConsentFormLoadSuccess((activity, listener) -> {
                    // No UI; the activity is ignored, consent is stored as obtained at once and
                    // the listener gets null, where the real form waits for the user.
                    consent.prefs.edit().putInt(StoredConsent.STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply();
                    post(() -> listener.onConsentFormDismissed(null));
                });
            } else {
                onFailure.onConsentFormLoadFailure(offline());
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean online(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static FormError offline() {
        return new FormError(FormError.ErrorCode.INTERNET_ERROR, "No active network connection");
    }

    private static class StoredConsent implements ConsentInformation {
        static final String STATUS = "consent_status";
        final SharedPreferences prefs;

        StoredConsent(Context context) {
            prefs = context.getApplicationContext().getSharedPreferences("user_messaging_platform", Context.MODE_PRIVATE);
        }

        @Override
        public int getConsentStatus() {
            return prefs.getInt(STATUS, ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean isConsentFormAvailable() {
            // True once any status is stored; the real SDK follows its server.
            return getConsentStatus() != ConsentStatus.UNKNOWN;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            post(() -> {
                if (!online(activity)) {
                    onFailure.onConsentInfoUpdateFailure(offline());
                    return;
                }
                // Params are ignored and unknown always turns REQUIRED; the real SDK's server may
                // answer NOT_REQUIRED.
                if (getConsentStatus() == ConsentStatus.UNKNOWN) {
                    prefs.edit().putInt(STATUS, ConsentStatus.REQUIRED).apply();
                }
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}

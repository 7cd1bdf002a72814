// Stand-in for the Google Mobile Ads SDK: the ad server the stand-in SDK types ask. A unit id of the
// form ca-app-pub-<digits>/<digits> fills, any other fails with the invalid-request error; an ad
// pays what the caller set for its unit (nothing when none is set); answers come on the main looper.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class AdServer {
    public static final String DOMAIN = "com.google.android.gms.ads";
    private static final Map<String, AdValue> paidValues = new ConcurrentHashMap<>();

    private AdServer() {
    }

    /** Sets what an impression of the unit pays, in micros of the currency. */
    public static void setPaidValue(String adUnitId, long valueMicros, String currencyCode) {
        paidValues.put(adUnitId, new AdValue(AdValue.PrecisionType.PRECISE, currencyCode, valueMicros));
    }

    static AdValue paidValue(String adUnitId) {
        return adUnitId == null ? null : paidValues.get(adUnitId);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static boolean fills(String adUnitId) {
        return adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
    }

    static LoadAdError invalidRequest(String adUnitId) {
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID: " + adUnitId, DOMAIN, null);
    }

    /** Answers a load of the unit: the ad that supplier makes when it fills, else the error. */
    public static <T> void load(String adUnitId, AdLoadCallback<T> callback, Supplier<T> ad) {
        post(() -> {
            if (fills(adUnitId)) {
                callback.onAdLoaded(ad.get());
            } else {
                callback.onAdFailedToLoad(invalidRequest(adUnitId));
            }
        });
    }
}

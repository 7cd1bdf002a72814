// Stand-in for the AppLovin MAX SDK: the ad server the stand-in ad types ask. A unit id of 16 hex
// characters fills, any other fails; an ad earns the revenue the caller set for its unit (no
// revenue event when none is set); answers come on the main looper.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MaxServer {
    private static final Map<String, Double> revenues = new ConcurrentHashMap<>();

    private MaxServer() {
    }

    /** Sets what an impression of the unit earns, in US dollars. */
    public static void setRevenue(String adUnitId, double revenue) {
        revenues.put(adUnitId, revenue);
    }

    static Double revenue(String adUnitId) {
        return adUnitId == null ? null : revenues.get(adUnitId);
    }

    static boolean fills(String adUnitId) {
        return adUnitId != null && adUnitId.matches("[0-9a-fA-F]{16}");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static MaxError error(int code, String message) {
        return new MaxError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }

    static MaxAd ad(String adUnitId) {
        Double revenue = revenue(adUnitId);
        return new MaxAd() {
            @Override
            public String getAdUnitId() {
                return adUnitId;
            }

            @Override
            public double getRevenue() {
                return revenue == null ? 0 : revenue;
            }

            @Override
            public String getRevenuePrecision() {
                return revenue == null ? "undefined" : "exact";
            }

            @Override
            public String getNetworkName() {
                return "AppLovin";
            }

            @Override
            public String getPlacement() {
                return null;
            }

            @Override
            public String getCreativeId() {
                return "creative-" + adUnitId;
            }

            @Override
            public String getNetworkPlacement() {
                return adUnitId;
            }
        };
    }
}

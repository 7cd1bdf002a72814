// Stand-in for AppsFlyer's ad revenue library (not served here): it keeps and logs each ad revenue
// that is logged after initialize, and ignores those logged before.
package com.appsflyer.adrevenue;

import android.app.Application;
import android.util.Log;

import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Map;

public class AppsFlyerAdRevenue {
    private static final String TAG = "AppsFlyerAdRevenue";
    private static AppsFlyerAdRevenue instance;
    private static final List<String> logged = new ArrayList<>();

    private AppsFlyerAdRevenue() {
    }

    public static void initialize(AppsFlyerAdRevenue adRevenue) {
        instance = adRevenue;
    }

    public static void logAdRevenue(String monetizationNetwork, MediationNetwork mediationNetwork,
                                    Currency eventRevenueCurrency, double eventRevenue,
                                    Map<String, String> nonMandatoryFields) {
        if (instance == null) {
            Log.w(TAG, "not initialized, ad revenue ignored");
            return;
        }
        String record = monetizationNetwork + " via " + mediationNetwork + ": " + eventRevenue + " "
                + eventRevenueCurrency.getCurrencyCode() + " " + nonMandatoryFields;
        Log.i(TAG, "logAdRevenue " + record);
        // Keeping each record in memory is stub-only behaviour, while the AppsFlyer library sends
        // the ad revenue to its servers.
        synchronized (logged) {
            logged.add(record);
        }
    }

    /** The ad revenues logged so far, oldest first. */
    public static List<String> loggedRevenues() {
        synchronized (logged) {
            return new ArrayList<>(logged);
        }
    }

    public static class Builder {
        public Builder(Application application) {
        }

        public AppsFlyerAdRevenue build() {
            return new AppsFlyerAdRevenue();
        }
    }
}

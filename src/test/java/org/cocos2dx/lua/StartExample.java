/*
 * Before each plugin's setup call, the values its backend should report are seeded: an AdMob paid
 * value, a rate table, a Play product price and a MAX revenue. The plugins' static entry points
 * are then called in the order a Lua script would use them. idle() runs the main looper between
 * steps so that posted callbacks can reach the Lua bridge; the billing stub answers only through
 * such posts, so nothing arrives before idling. The closing print() calls read back what each
 * callback id collected.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.frankfurter.RatesServer;
import com.android.billingclient.api.PlayStore;
import com.applovin.mediation.ads.MaxServer;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.google.android.gms.ads.AdServer;

import java.time.Duration;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: launches the manifest's launcher activity under Robolectric, then does
 * the Lua scripts' part with a few calls into each plugin and prints what Lua received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * These ids are passed to the plugins as Lua function handles, and print() looks each one up,
     * so they must stay distinct.
     */
    private static final int ADMOB = 1, PAY = 2, PAY_POPUP = 3, COUNTRY = 4, MAX = 5;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher activity from the manifest: " + launch.getComponent().getClassName());
        // setup() runs create, start, resume and visible, so the activity's startup work finishes
        // before any plugin call below.
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();

        AdServer.setPaidValue("ca-app-pub-1000/1", 25000, "USD");
        AdMobPlugin.initAdMob("ca-app-pub-1000/1", "ca-app-pub-1000/2", "ca-app-pub-1000/3", ADMOB);
        idle(0);
        AdMobPlugin.showAd("");
        AdMobPlugin.setBannerAdKey("bad-unit");
        idle(0);
        System.out.println("AdMob getLastAdValue: " + AdMobPlugin.getLastAdValue("ca-app-pub-1000/1"));
        System.out.println("AppsFlyer ad revenue: " + AppsFlyerAdRevenue.loggedRevenues());

        // The rates are units per euro, here 1.1625 USD and 171.71 JPY. The server stops when the
        // block ends.
        try (RatesServer rates = new RatesServer(Map.of("USD", "1.1625", "JPY", "171.71"))) {
            System.setProperty("exchange.rates.url", rates.baseUrl());
            System.out.println("convertToUSD(1000000 JPY micros): " + AdMobPlugin.convertToUSD("1000000", "JPY"));
            System.out.println(AdMobPlugin.getCacheInfo());
        }

        // The price is 990000 micros, that is 0.99 USD. PlayStore.setNextFlowPaid is never called,
        // so any purchase flow that buy starts ends as USER_CANCELED.
        PlayStore.addProduct("coins_100", 990000, "USD");
        GooglePayPlugin.getGooglePayInit(PAY);
        GooglePayPlugin.setPayPopBack(PAY_POPUP);
        idle(0);
        GooglePayPlugin.buy("coins_100");
        GooglePayPlugin.getPayCountryCode(COUNTRY);
        idle(0);

        MaxServer.setRevenue("0123456789abcdef", 0.02);
        MaxPlugin.initMax("0123456789abcdef", "fedcba9876543210", "00112233aabbccdd", MAX);
        idle(2);
        MaxPlugin.showRewardAd("");
        MaxPlugin.showBannerAd();
        idle(0);
        System.out.println("MAX getRewardLastRevenueInfo: " + MaxPlugin.getRewardLastRevenueInfo());

        print("AdMobPlugin", ADMOB);
        print("GooglePayPlugin", PAY);
        print("GooglePayPlugin popup", PAY_POPUP);
        print("GooglePayPlugin country", COUNTRY);
        print("MaxPlugin", MAX);
    }

    /**
     * Each pass moves the main looper's clock forward by the given seconds and runs the tasks due
     * by then. Four passes move it 4 × seconds in all, for example 8 s for idle(2).
     */
    private static void idle(int seconds) {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        }
    }

    private static void print(String plugin, int id) {
        System.out.println("Lua function " + id + " (" + plugin + ") received: " + Cocos2dxLuaJavaBridge.received(id));
    }
}

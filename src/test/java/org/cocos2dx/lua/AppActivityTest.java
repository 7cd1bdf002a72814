/*
 * Checks AppActivity's wiring. The launcher activity named in the manifest must create the three
 * plugins, each bound to that activity. Paid events from AdMob rewarded, interstitial and banner
 * ads must reach the AppsFlyer revenue log with micros turned into currency units.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.google.android.gms.ads.AdServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    public void manifestLauncherStartsWithThePluginsBoundToIt() throws Exception {
        // The class comes from the package's launch intent, so the test fails if the manifest
        // launches any activity that doesn't build the plugins.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // For each plugin, the static sInstance is read, then its mActivity, which must be the
        // very object launched; the plugin's simple name labels any failure.
        for (Class<?> plugin : new Class<?>[] {AdMobPlugin.class, GooglePayPlugin.class, MaxPlugin.class}) {
            assertSame(plugin.getSimpleName(), activity, field(field(null, plugin, "sInstance"), plugin, "mActivity"));
        }
    }

    /**
     * Passing a null owner reads a static field; setAccessible lets the test read private fields
     * such as MaxPlugin's.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void paidEventsOfRewardedInterstitialAndBannerReachAppsFlyer() {
        // Values are in micros: 25000 USD is logged as 0.025 USD, 50000 EUR as 0.05 EUR and 3000
        // USD as 0.003 USD.
        AdServer.setPaidValue(AdMobPluginTest.REWARDED, 25000, "USD");
        AdServer.setPaidValue(AdMobPluginTest.INTER, 50000, "EUR");
        AdServer.setPaidValue(AdMobPluginTest.BANNER, 3000, "USD");
        Lua.launch();
        AdMobPlugin.initAdMob(AdMobPluginTest.REWARDED, AdMobPluginTest.INTER, AdMobPluginTest.BANNER, Lua.newFunction());
        Lua.idle();
        // Entries logged before this point are skipped; the new ones must follow show order:
        // rewarded, interstitial, banner.
        int before = AppsFlyerAdRevenue.loggedRevenues().size();
        AdMobPlugin.showAd("");
        AdMobPlugin.showInterAd("");
        AdMobPlugin.setBannerAdKey(AdMobPluginTest.BANNER);
        Lua.idle();
        List<String> logged = AppsFlyerAdRevenue.loggedRevenues();
        logged = logged.subList(before, logged.size());
        assertTrue(logged.toString(), logged.get(0).startsWith("AdMob Network via googleadmob: 0.025 USD"));
        assertTrue(logged.toString(), logged.get(0).contains("ad_type=REWARDED"));
        assertTrue(logged.toString(), logged.get(1).startsWith("AdMob Network via googleadmob: 0.05 EUR"));
        assertTrue(logged.toString(), logged.get(1).contains("ad_unit=" + AdMobPluginTest.INTER));
        assertTrue(logged.toString(), logged.get(2).startsWith("AdMob Network via googleadmob: 0.003 USD"));
        assertTrue(logged.toString(), logged.get(2).contains("ad_type=BANNER"));
    }
}

/*
 * Drives AdMobPlugin through its static entry points under Robolectric and checks the string codes
 * and JSON it sends to one Lua function, along with what its query methods return. Each test
 * launches AppActivity, calls initAdMob, and drains the main looper with Lua.idle so that consent
 * steps, loads and queued Lua callbacks all run. AdServer.setPaidValue fixes the paid value that a
 * unit reports, and the value getters must hand it back in micros. since() cuts away the codes
 * sent before the step under test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobPluginTest {
    /**
     * Ids shaped ca-app-pub-1/NNN load, while ids such as "bad-..." fail as malformed, which later
     * tests use to get error JSON. The first three are package-visible because AppActivityTest
     * reuses them.
     */
    static final String REWARDED = "ca-app-pub-1/101";
    static final String INTER = "ca-app-pub-1/102";
    static final String BANNER = "ca-app-pub-1/103";
    private static final String OPEN = "ca-app-pub-1/104";
    private static final String NATIVE = "ca-app-pub-1/105";
    /**
     * No test passes this id in, yet init must have loaded it, so the plugin is expected to
     * request this rewarded-interstitial unit by itself.
     */
    private static final String REWARDED_INTER = "ca-app-pub-3940256099942544/5354046379";

    private AppActivity activity;
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh Lua function id
     * and sees only its own codes.
     */
    private final int lua = Lua.newFunction();

    /**
     * Drains the looper after initAdMob so that consent and the first loads finish before the test
     * goes on.
     */
    private void init(String rewarded, String inter) {
        activity = Lua.launch();
        AdMobPlugin.initAdMob(rewarded, inter, BANNER, lua);
        Lua.idle();
    }

    /**
     * For example, with start 4 after init's "888","62","4","11", only the codes of the step under
     * test remain.
     */
    private List<String> since(int start) {
        List<String> all = Lua.received(lua);
        return all.subList(start, all.size());
    }

    @Test
    public void initWalksConsentThenLoadsRewardedInterstitialAndRewardedInterstitial() throws Exception {
        // Expected order after init: 888 first, then 62, then 4 and 11 as the rewarded and
        // interstitial units finish loading.
        init(REWARDED, INTER);
        assertEquals(Arrays.asList("888", "62", "4", "11"), Lua.received(lua));
        assertTrue(AdMobPlugin.isVideoLoaded());
        assertTrue(AdMobPlugin.isInterVideoLoaded());
        assertTrue(AdMobPlugin.isRewardedInterstitialLoaded());
    }

    @Test
    public void failedConsentUpdateReports100AndStillLoads() throws Exception {
        // Dropping the network before init makes the consent update fail: 100 is sent, but the
        // loads still run and give the usual codes.
        activity = Lua.launch();
        offline();
        AdMobPlugin.initAdMob(REWARDED, INTER, BANNER, lua);
        Lua.idle();
        assertEquals(Arrays.asList("888", "100", "62", "4", "11"), Lua.received(lua));
    }

    @Test
    public void failedFormLoadReports101AndKeepsAdsOff() throws Exception {
        activity = Lua.launch();
        AdMobPlugin.initAdMob(REWARDED, INTER, BANNER, lua);
        // Two single tasks advance init to the point where the consent form is requested, so the
        // network drop hits only the form load.
        shadowOf(Looper.getMainLooper()).runOneTask(); // initialized: consent info requested
        shadowOf(Looper.getMainLooper()).runOneTask(); // consent info updated: form requested
        offline();
        Lua.idle();
        // Setting keys after a failed form load must load nothing: no code follows 101, and the
        // rewarded unit stays unloaded.
        AdMobPlugin.setAdkey(REWARDED);
        AdMobPlugin.setInterAdkey(INTER);
        Lua.idle();
        assertEquals(Arrays.asList("888", "101"), Lua.received(lua));
        assertFalse(AdMobPlugin.isVideoLoaded());
    }

    /**
     * Clearing the active network info makes the shadow ConnectivityManager report no connection.
     */
    private void offline() {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void rewardedShowsOnceAndReportsShownRewardDismissed() throws Exception {
        // 25000 micros in USD must come back from getLastAdValue as the string "25000".
        AdServer.setPaidValue(REWARDED, 25000, "USD");
        init(REWARDED, INTER);
        int start = Lua.received(lua).size();
        // An empty key list shows whichever rewarded ad is loaded, sending 0, 2 and 1 in that
        // order.
        AdMobPlugin.showAd("");
        Lua.idle();
        assertEquals(Arrays.asList("0", "2", "1"), since(start));
        assertFalse(AdMobPlugin.isKeyVideoLoaded(REWARDED));
        // The unit is used up, so a second show sends nothing and the count stays at 3.
        AdMobPlugin.showAd(REWARDED);
        Lua.idle();
        assertEquals(3, since(start).size());
        assertEquals("25000", new JSONObject(AdMobPlugin.getLastAdValue(REWARDED)).getString("valueMicros"));
    }

    @Test
    public void rewardedKeyOrderPicksTheFirstLoadedKey() throws Exception {
        String first = "ca-app-pub-1/301";
        String second = "ca-app-pub-1/302";
        init(first, INTER);
        AdMobPlugin.setAdkey(second);
        Lua.idle();
        assertTrue(AdMobPlugin.isKeyVideoLoaded(second));
        // The list is scanned in order: 999 is never loaded, so second, which is listed before
        // first, is shown and used up, while first stays loaded.
        AdMobPlugin.showAd("ca-app-pub-1/999," + second + "," + first);
        Lua.idle();
        assertFalse(AdMobPlugin.isKeyVideoLoaded(second));
        assertTrue(AdMobPlugin.isKeyVideoLoaded(first));
    }

    @Test
    public void cachedAdsExpireRewardedAfter50MinutesAppOpenAfter170() throws Exception {
        // 51 minutes pass the 50-minute lifetime of rewarded and rewarded-interstitial ads but not
        // that of app open; a further 120 minutes, 171 in all, expire app open too.
        init(REWARDED, INTER);
        AdMobPlugin.setOpenAdKey(OPEN);
        Lua.idle(Duration.ofMinutes(51));
        assertFalse(AdMobPlugin.isVideoLoaded());
        assertFalse(AdMobPlugin.isKeyRewardedInterstitialLoaded(REWARDED_INTER));
        assertTrue(AdMobPlugin.isKeyAppOpenLoaded(OPEN));
        Lua.idle(Duration.ofMinutes(120));
        assertFalse(AdMobPlugin.isOpenAdLoaded());
    }

    @Test
    public void interstitialShowsThenReloads() throws Exception {
        // A show sends 6, 10 and 8, then 11 as the next interstitial loads, so one is loaded again
        // afterwards.
        init(REWARDED, INTER);
        int start = Lua.received(lua).size();
        AdMobPlugin.showInterAd("");
        Lua.idle();
        assertEquals(Arrays.asList("6", "10", "8", "11"), since(start));
        assertTrue(AdMobPlugin.isInterVideoLoaded());
    }

    @Test
    public void failedInterstitialReloadsOnNewKeyWhileRewardedIsLoaded() throws Exception {
        // A malformed interstitial id makes init end with error JSON whose ret is 12, while the
        // rewarded unit loads normally.
        init(REWARDED, "bad-inter");
        List<String> codes = Lua.received(lua);
        assertEquals(12, new JSONObject(codes.get(codes.size() - 1)).getInt("ret"));
        assertTrue(AdMobPlugin.isVideoLoaded());
        AdMobPlugin.setInterAdkey(INTER);
        Lua.idle();
        // The first code after those from init must be 11, the load of the new key.
        assertEquals("11", Lua.received(lua).get(codes.size()));
        assertTrue(AdMobPlugin.isInterVideoLoaded());
    }

    @Test
    public void bannerLoadsHiddenShowsClicksHidesAndIsRemoved() throws Exception {
        // The banner is added as the content view's last child and stays GONE after loading until
        // showBannerAd is called.
        AdServer.setPaidValue(BANNER, 3000, "USD");
        init(REWARDED, INTER);
        int start = Lua.received(lua).size();
        AdMobPlugin.setBannerAdKey(BANNER);
        Lua.idle();
        assertTrue(AdMobPlugin.isBannerLoaded());
        AdView banner = (AdView) content().getChildAt(content().getChildCount() - 1);
        assertEquals(View.GONE, banner.getVisibility());
        // Setting another id while a banner exists must leave the view on its original unit.
        AdMobPlugin.setBannerAdKey("ca-app-pub-1/199");
        assertEquals(BANNER, banner.getAdUnitId());
        AdMobPlugin.showBannerAd();
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Lua.idle();
        // Load, show and click together yield 31, 34, 33 and 35 in that order.
        assertEquals(Arrays.asList("31", "34", "33", "35"), since(start));
        AdMobPlugin.hideBannerAd();
        assertEquals(View.GONE, banner.getVisibility());
        // The banner's recorded value is the 3000 micros set on AdServer.
        assertEquals(3000, new JSONObject(AdMobPlugin.getLastBannerAdValueFromLatestAdUnit()).optLong("valueMicros"));
        AdMobPlugin.removeBannerAd();
        assertFalse(AdMobPlugin.isBannerLoaded());
        // Removal both clears the loaded state and detaches the view from its parent.
        assertEquals(null, banner.getParent());
    }

    private FrameLayout content() {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void appOpenLoadsOnceShowsAndRecordsItsValue() throws Exception {
        AdServer.setPaidValue(OPEN, 7000, "USD");
        init(REWARDED, INTER);
        int start = Lua.received(lua).size();
        // The same app-open key is set twice but must load only once, so a single 41 comes before
        // the show's 43 and 45.
        AdMobPlugin.setOpenAdKey(OPEN);
        Lua.idle();
        AdMobPlugin.setOpenAdKey(OPEN);
        Lua.idle();
        assertTrue(AdMobPlugin.isKeyAppOpenLoaded(OPEN));
        AdMobPlugin.showAppOpenAd("");
        Lua.idle();
        assertEquals(Arrays.asList("41", "43", "45"), since(start));
        // Showing the app-open ad uses it up.
        assertFalse(AdMobPlugin.isOpenAdLoaded());
        assertEquals(7000, new JSONObject(AdMobPlugin.getLastOpenAdValueFromLatestAdUnit()).getLong("valueMicros"));
    }

    @Test
    public void nativeAdShowsInSizedContainerThenHidesAndIsDestroyed() throws Exception {
        AdServer.setPaidValue(NATIVE, 4000, "USD");
        init(REWARDED, INTER);
        int start = Lua.received(lua).size();
        AdMobPlugin.setNativeAdKey(NATIVE);
        Lua.idle();
        assertEquals(Arrays.asList("51"), since(start));
        assertTrue(AdMobPlugin.isKeyNativeLoaded(NATIVE));
        // Width 300 and the last argument, 10, are in dp, so at density 2 the container must be
        // 600 px wide with a 20 px bottom margin and bottom gravity.
        AdMobPlugin.showNativeAd("", 300, 250, 0, 0, Gravity.BOTTOM, 0, 0, 0, 10);
        ViewGroup container = (ViewGroup) content().getChildAt(content().getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (300 * density), params.width);
        assertEquals((int) (10 * density), params.bottomMargin);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertTrue(container.getChildAt(0) instanceof NativeAdView);
        assertEquals(4000, new JSONObject(AdMobPlugin.getLastNativeAdValueFromLatestAdUnit()).getLong("valueMicros"));
        // Hiding sets INVISIBLE rather than GONE; destroying detaches the container and unloads
        // the key.
        AdMobPlugin.hideNativeAd();
        assertEquals(View.INVISIBLE, container.getVisibility());
        AdMobPlugin.destroyNativeAd();
        assertEquals(null, container.getParent());
        assertFalse(AdMobPlugin.isKeyNativeLoaded(NATIVE));
    }

    @Test
    public void rewardedInterstitialShowsOnceThenReports63() throws Exception {
        AdServer.setPaidValue(REWARDED_INTER, 6000, "USD");
        init(REWARDED, INTER);
        int start = Lua.received(lua).size();
        // The first show uses the loaded ad (64, 66, 65); the second finds nothing left and gets
        // 63.
        AdMobPlugin.showRewardedInterstitialAd("");
        Lua.idle();
        AdMobPlugin.showRewardedInterstitialAd(REWARDED_INTER);
        Lua.idle();
        assertEquals(Arrays.asList("64", "66", "65", "63"), since(start));
        assertFalse(AdMobPlugin.isRewardedInterstitialLoaded());
        assertEquals(6000, new JSONObject(AdMobPlugin.getLastRewardedInterstitialAdValueFromLatestAdUnit()).getLong("valueMicros"));
        // Clearing the preload data clears the recorded value as well, so the getter returns error
        // JSON.
        AdMobPlugin.removeAllRewardedInterstitialAdPreLoadData();
        assertTrue(AdMobPlugin.getLastRewardedInterstitialAdValueFromLatestAdUnit().contains("error"));
    }

    @Test
    public void malformedIdsSendErrorJsonWithTheirRetCodes() throws Exception {
        // Each malformed id gives one error JSON after 888 and 62. In call order (rewarded,
        // interstitial, banner, app open, native, rewarded interstitial) the ret values are 5, 12,
        // 32, 42, 52 and 61, each with code 1.
        init("bad-rewarded", "bad-inter");
        AdMobPlugin.setBannerAdKey("bad-banner");
        AdMobPlugin.setOpenAdKey("bad-open");
        AdMobPlugin.setNativeAdKey("bad-native");
        AdMobPlugin.setRewardedInterstitialAdKey("bad-rewarded-inter");
        Lua.idle();
        List<String> codes = Lua.received(lua);
        assertEquals(Arrays.asList("888", "62"), codes.subList(0, 2));
        int[] rets = {5, 12, 32, 42, 52, 61};
        for (int i = 0; i < rets.length; i++) {
            JSONObject error = new JSONObject(codes.get(i + 2));
            assertEquals(rets[i], error.getInt("ret"));
            assertEquals(1, error.getInt("code"));
        }
        // A failed load still leaves error JSON as the last value for its key.
        assertTrue(AdMobPlugin.getLastAdValue("bad-rewarded").contains("error"));
    }
}

/*
 * Tests MaxPlugin's static bridge under Robolectric, with MaxServer setting the revenue of each
 * unit. init() launches the activity, calls initMax and idles two seconds, because the banner
 * loads only that long after the rewarded and interstitial units. Codes reach the Lua function in
 * order, and since() returns those after a given index. Revenue info comes back as JSON that names
 * the ad unit.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaxPluginTest {
    /**
     * Ids made of sixteen hexadecimal characters load, while "bad-..." ids fail as malformed.
     */
    private static final String REWARD = "0123456789abcdef";
    private static final String REWARD_2 = "0123456789abcde2";
    private static final String INTER = "fedcba9876543210";
    private static final String BANNER = "00112233aabbccdd";

    private final int lua = Lua.newFunction();
    private AppActivity activity;

    private void init(String reward, String inter, String banner) {
        activity = Lua.launch();
        MaxPlugin.initMax(reward, inter, banner, lua);
        Lua.idle(Duration.ofSeconds(2));
    }

    private List<String> since(int start) {
        List<String> all = Lua.received(lua);
        return all.subList(start, all.size());
    }

    @Test
    public void initLoadsRewardedInterstitialThenBannerAfterTwoSeconds() {
        activity = Lua.launch();
        MaxPlugin.initMax(REWARD, INTER, BANNER, lua);
        // Right after init, the rewarded and interstitial loads send 4 and 11, but the banner
        // isn't loaded yet.
        Lua.idle();
        assertEquals(Arrays.asList("4", "11"), Lua.received(lua));
        assertTrue(MaxPlugin.isRewardVideoLoaded());
        assertTrue(MaxPlugin.isKeyInterVideoLoaded(INTER));
        assertFalse(MaxPlugin.isBannerLoaded());
        // Two more seconds bring the banner load, sent as 21.
        Lua.idle(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("4", "11", "21"), Lua.received(lua));
        assertTrue(MaxPlugin.isBannerLoaded());
    }

    @Test
    public void rewardedShowsThenReloadsAndKeepsItsRevenue() throws Exception {
        MaxServer.setRevenue(REWARD, 0.02);
        init(REWARD, INTER, BANNER);
        // Before any show, the revenue info is error JSON.
        assertTrue(MaxPlugin.getRewardLastRevenueInfo().contains("error"));
        int start = Lua.received(lua).size();
        MaxPlugin.showRewardAd("");
        Lua.idle();
        // A show sends 0, 2 and 1, then 4 as the unit reloads. The recorded revenue is the 0.02
        // set on the server, stored under valueMicros as given.
        assertEquals(Arrays.asList("0", "2", "1", "4"), since(start));
        JSONObject revenue = new JSONObject(MaxPlugin.getRewardLastRevenueInfo());
        assertEquals(REWARD, revenue.getString("adUnitId"));
        assertEquals(0.02, revenue.getDouble("valueMicros"), 0);
        MaxPlugin.removeAllRewardAdPreLoadData();
        assertFalse(MaxPlugin.isRewardVideoLoaded());
    }

    @Test
    public void showPicksByRevenueUnlessAKeyListIsGiven() throws Exception {
        // With revenues 0.01 and 0.05, an empty list shows REWARD_2, the higher of the two, while
        // naming REWARD shows that unit.
        MaxServer.setRevenue(REWARD, 0.01);
        MaxServer.setRevenue(REWARD_2, 0.05);
        init(REWARD, INTER, BANNER);
        MaxPlugin.setRewardAdKey(REWARD_2);
        Lua.idle();
        assertTrue(MaxPlugin.isKeyRewardVideoLoaded(REWARD_2));
        MaxPlugin.showRewardAd("");
        Lua.idle();
        assertEquals(REWARD_2, new JSONObject(MaxPlugin.getRewardLastRevenueInfo()).getString("adUnitId"));
        MaxPlugin.showRewardAd(REWARD);
        Lua.idle();
        assertEquals(REWARD, new JSONObject(MaxPlugin.getRewardLastRevenueInfo()).getString("adUnitId"));
        assertTrue(MaxPlugin.isKeyRewardVideoLoaded(REWARD)); // reloaded while REWARD_2 was ready
    }

    @Test
    public void aKeySetDuringALoadIsLoadedAfterTheNextShow() {
        activity = Lua.launch();
        MaxPlugin.initMax(REWARD, INTER, BANNER, lua);
        // One task runs the SDK init callback, which starts the first loads. A key set while they
        // are in flight isn't loaded by the next idle, only after a show.
        shadowOf(Looper.getMainLooper()).runOneTask(); // SDK up: first loads requested
        MaxPlugin.setRewardAdKey(REWARD_2);
        Lua.idle();
        assertFalse(MaxPlugin.isKeyRewardVideoLoaded(REWARD_2));
        MaxPlugin.showRewardAd("");
        Lua.idle();
        assertTrue(MaxPlugin.isKeyRewardVideoLoaded(REWARD_2));
    }

    @Test
    public void cachedAdsExpireAfter50Minutes() {
        init(REWARD, INTER, BANNER);
        // 49 minutes keep the ad; two more, 51 in all, pass the 50-minute lifetime of both
        // rewarded and interstitial ads.
        Lua.idle(Duration.ofMinutes(49));
        assertTrue(MaxPlugin.isKeyRewardVideoLoaded(REWARD));
        Lua.idle(Duration.ofMinutes(2));
        assertFalse(MaxPlugin.isKeyRewardVideoLoaded(REWARD));
        assertFalse(MaxPlugin.isInterVideoLoaded());
    }

    @Test
    public void interstitialShowsThenReloadsAndKeepsItsRevenue() throws Exception {
        MaxServer.setRevenue(INTER, 0.03);
        init(REWARD, INTER, BANNER);
        int start = Lua.received(lua).size();
        MaxPlugin.showInterAd(INTER);
        Lua.idle();
        // An interstitial show sends 6 and 8, then 11 on reload.
        assertEquals(Arrays.asList("6", "8", "11"), since(start));
        assertEquals(INTER, new JSONObject(MaxPlugin.getInterLastRevenueInfo()).getString("adUnitId"));
        MaxPlugin.removeAllInterAdPreLoadData();
        assertFalse(MaxPlugin.isInterVideoLoaded());
    }

    @Test
    public void malformedIdsSendParsableRet5AndBanner22ThenGoodKeysStillLoad() throws Exception {
        // Bad ids send, in order, JSON naming the failed rewarded unit, JSON with ret 5, and
        // banner code 22.
        init("bad-reward", "bad-inter", "bad-banner");
        List<String> codes = Lua.received(lua);
        assertEquals("bad-reward", new JSONObject(codes.get(0)).getString("adUnit"));
        assertEquals(5, new JSONObject(codes.get(1)).getInt("ret"));
        assertEquals("22", codes.get(2));
        // Good keys set later still load (4, 11) and can be shown; containsAll leaves the order of
        // 0 and 6 unchecked.
        MaxPlugin.setRewardAdKey(REWARD);
        MaxPlugin.setInterAdKey(INTER);
        Lua.idle();
        assertEquals(Arrays.asList("4", "11"), since(3));
        MaxPlugin.showRewardAd(REWARD);
        MaxPlugin.showInterAd(INTER);
        Lua.idle();
        assertTrue(since(5).containsAll(Arrays.asList("0", "6")));
    }

    @Test
    public void bannerShowsClicksHidesAndIsRemoved() throws Exception {
        MaxServer.setRevenue(BANNER, 0.001);
        init(REWARD, INTER, BANNER);
        int start = Lua.received(lua).size();
        // The banner sits inside a container added as the content view's last child.
        MaxPlugin.showBannerAd();
        FrameLayout content = activity.findViewById(android.R.id.content);
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        MaxAdView banner = (MaxAdView) container.getChildAt(0);
        banner.performClick();
        MaxPlugin.hideBannerAd();
        Lua.idle();
        // Show, click and hide produce 24, 25, 28, 27 and 26 in that order.
        assertEquals(Arrays.asList("24", "25", "28", "27", "26"), since(start));
        assertEquals(BANNER, new JSONObject(MaxPlugin.getBannerLastRevenueInfo()).getString("adUnitId"));
        // Removal empties the container, and setting the key again loads a new banner, sent as 21
        // after those five codes.
        MaxPlugin.removeBannerAd();
        assertFalse(MaxPlugin.isBannerLoaded());
        assertEquals(0, container.getChildCount());
        MaxPlugin.setBannerAdKey(BANNER);
        Lua.idle();
        assertEquals("21", Lua.received(lua).get(start + 5));
    }
}

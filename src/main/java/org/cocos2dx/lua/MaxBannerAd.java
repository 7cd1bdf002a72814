/*
 * Wraps an AppLovin MAX banner view for a Cocos2d-x Lua game. Init schedules the first load two
 * seconds later, and loadBannerAd builds a fresh MaxAdView on the UI thread, places it at the
 * bottom of a full-screen overlay container and starts loading it hidden. The SDK reports
 * lifecycle events back to this object as listener, which updates isLoaded and forwards a numeric
 * code through the plugin to Lua. Show, hide and remove act only on the current view, on the UI
 * thread, and the latest paid-revenue event is cached for getLastRevenueInfo.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;

import org.json.JSONObject;

public class MaxBannerAd implements MaxAdViewAdListener {
    private static final String TAG = "MaxBannerAd";
    private String adKey;
    private MaxPlugin plugin;
    private Activity mActivity;
    private MaxAdView bannerAd;
    private FrameLayout bannerContainer;
    /**
     * Set true only by onAdLoaded and cleared by a load failure or removeBannerAd; setAdKey reads
     * it to decide whether to reload.
     */
    private boolean isLoaded =false;
    /**
     * Replaced on each revenue callback and null until the first one, which getLastRevenueInfo
     * reports as an error entry.
     */
    public MaxAd lastRevenueAd = null;
    public double lastRevenue = 0;


    public void init(MaxPlugin plugin, String key, Activity activity) {

        this.plugin = plugin;
        this.adKey = key;
        this.mActivity = activity;

        // Posts the first load 2000 ms later on the main looper; the fields assigned above must
        // already be set when it fires.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() ->{
            loadBannerAd();
        } , 2000);
    }

    public void setAdKey(String adKey) {
        Log.d(TAG, "Banner setAdKey adKey: " + adKey);
        this.adKey = adKey;
        // A new key reloads at once only while no banner is loaded; a loaded banner keeps its old
        // key until the next loadBannerAd call.
        if (!this.isLoaded) {
            loadBannerAd();
        }
    }

    public boolean isBannerLoaded() {
        return isLoaded;
    }

    public void loadBannerAd() {
        // A null or empty key falls back to a fixed built-in unit id.
        if(TextUtils.isEmpty(adKey)){
            this.adKey = "e86b19a2fd06ee3f";
        }
        String bannerAdKey = this.adKey;
        Log.d(TAG, "Banner loadBannerAd bannerAdKey: " + bannerAdKey);

        // Callers of this public method may be on any thread, but Android views may only be
        // changed on the UI thread.
        mActivity.runOnUiThread(() -> {
            // Clean up previous bannerAd to avoid duplicate when reloading
            if (bannerAd != null) {
                bannerAd.destroy();
                if (bannerContainer != null) bannerContainer.removeView(bannerAd);
                bannerAd = null;
            }

            bannerAd = new MaxAdView(adKey, mActivity);
            bannerAd.setListener(this);

            // Add revenue listener for banner
            bannerAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(final MaxAd ad) {
                    lastRevenueAd = ad;
                    lastRevenue = ad.getRevenue();
                    Log.d(TAG, "Banner Ad revenue: $" + lastRevenue + " from " + ad.getNetworkName());
                }
            });
            // Asks for an adaptive banner while the layout still reserves 50 dp, for example 150
            // px at a density of 3.0.
            bannerAd.setExtraParameter("adaptive_banner", "true");
            int heightPx = dpToPx(50);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    heightPx,
                    Gravity.BOTTOM
            );
            bannerAd.setLayoutParams(params);

            // The container is created once and reused across reloads, so each reload adds only a
            // new banner view, never a second overlay.
            if (bannerContainer == null) {
                bannerContainer = new FrameLayout(mActivity);
                mActivity.addContentView(bannerContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }

            bannerContainer.addView(bannerAd);

            // The view is hidden right after loading starts and stays gone until showBannerAd,
            // even after onAdLoaded.
            bannerAd.loadAd();
            bannerAd.setVisibility(View.GONE);
        });
    }

    public void hideBannerAd() {
        Log.i(TAG, "Banner hideBannerAd:>> ");
        mActivity.runOnUiThread(() -> {
            if (bannerAd != null) bannerAd.setVisibility(View.GONE);
        });
    }

    public void showBannerAd() {
        Log.i(TAG, "Banner showBannerAd:>> ");
        mActivity.runOnUiThread(() -> {
            if (bannerAd != null)  bannerAd.setVisibility(View.VISIBLE);
        });
    }

    public void removeBannerAd() {
        // Cleared before the queued UI work runs, so isBannerLoaded reports false at once; the
        // container stays attached for later loads.
        this.isLoaded = false;
        Log.i(TAG, "Banner removeBannerAd:>> ");
        mActivity.runOnUiThread(() -> {
            if (bannerAd != null) {
                bannerAd.destroy();
                if (bannerContainer != null) bannerContainer.removeView(bannerAd);
                bannerAd = null;
            }
        });
    }

    // Helper: dp to px
    private int dpToPx(int dp) {
        // The density-scaled float is truncated by the cast; 50 dp at density 2.625 gives 131.25
        // and so 131 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, mActivity.getResources().getDisplayMetrics()
        );
    }

    public JSONObject getLastRevenueInfo() {
        JSONObject json = new JSONObject();
        // JSONObject.put can throw JSONException; any failure is swallowed and the object built so
        // far is returned.
        try {
            if (lastRevenueAd == null) {
                json.put("error", "No banner revenue info available yet");
            } else {
                json.put("adUnitId", lastRevenueAd.getAdUnitId());
                json.put("valueMicros", lastRevenue);
                json.put("networkName", lastRevenueAd.getNetworkName());
                // Null fields become empty strings, because putting null would remove the key, so
                // every key stays present.
                json.put("placement", lastRevenueAd.getPlacement() != null ? lastRevenueAd.getPlacement() : "");
                json.put("creativeId", lastRevenueAd.getCreativeId() != null ? lastRevenueAd.getCreativeId() : "");
                json.put("networkPlacement", lastRevenueAd.getNetworkPlacement() != null ? lastRevenueAd.getNetworkPlacement() : "");
            }
        } catch (Exception ignored) {}
        return json;
    }

    // ===== MaxAdViewAdListener callbacks =====
    @Override public void onAdLoaded(MaxAd ad) {
        // Each callback sends its own code: 21 loaded, 22 load failed, 23 display failed, 24
        // displayed, 25 clicked, 26 hidden, 27 collapsed, 28 expanded.
        this.isLoaded = true;
        plugin.callback2lua("21");

    }

    @Override public void onAdLoadFailed(String adUnitId, MaxError error) {
        // The failed view stays attached and hidden, and no retry is scheduled here.
        this.isLoaded = false;
        plugin.callback2lua("22");
    }

    @Override public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        plugin.callback2lua("23");
    }

    @Override public void onAdDisplayed(MaxAd ad) {
        plugin.callback2lua("24");
    }

    @Override public void onAdClicked(MaxAd ad) {
        plugin.callback2lua("25");
    }

    @Override public void onAdHidden(MaxAd ad) {
        plugin.callback2lua("26");
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        plugin.callback2lua("27");
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        plugin.callback2lua("28");
    }
}

// Stand-in for the AppLovin MAX SDK's banner view (ads are a service that is not rebuilt): a real
// View whose load follows MaxServer and earns its unit's revenue at once. Made visible it reports
// displayed (display failed when nothing is loaded), hidden again it reports hidden; a tap reports
// clicked, expanded, then collapsed.
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean displayed;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /**
     * Extra parameters are only stored in this stub and nothing reads them, whereas the MAX SDK
     * applies them to the banner's ad requests.
     */
    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    /**
     * This stub loads once per call and never refreshes on its own, unlike MAX banners, which
     * refresh automatically by default.
     */
    public void loadAd() {
        MaxServer.post(() -> {
            if (destroyed) {
                return;
            }
            if (!MaxServer.fills(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, MaxServer.error(-5001, "Invalid ad unit id: " + adUnitId));
                return;
            }
            loadedAd = MaxServer.ad(adUnitId);
            setBackgroundColor(Color.rgb(255, 152, 0));
            listener.onAdLoaded(loadedAd);
            if (MaxServer.revenue(adUnitId) != null && revenueListener != null) {
                revenueListener.onAdRevenuePaid(loadedAd);
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (listener == null || destroyed) {
            return;
        }
        if (visibility == View.VISIBLE && !displayed) {
            if (loadedAd == null) {
                listener.onAdDisplayFailed(MaxServer.ad(adUnitId), MaxServer.error(-23, "Ad is not ready: " + adUnitId));
            } else {
                displayed = true;
                listener.onAdDisplayed(loadedAd);
            }
        } else if (visibility != View.VISIBLE && displayed) {
            displayed = false;
            listener.onAdHidden(loadedAd);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (loadedAd != null && !destroyed) {
            listener.onAdClicked(loadedAd);
            listener.onAdExpanded(loadedAd);
            listener.onAdCollapsed(loadedAd);
        }
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}

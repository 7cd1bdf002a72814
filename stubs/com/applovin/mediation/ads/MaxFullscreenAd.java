// Stand-in for the AppLovin MAX SDK: what its rewarded and interstitial ads share here. A loaded ad
// is ready; showing a ready ad reports displayed, its revenue, the reward where it has one, then
// hidden, and leaves it not ready; showing an ad that is not ready fails to display.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public abstract class MaxFullscreenAd {
    private final String adUnitId;
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private boolean destroyed;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        MaxServer.post(() -> {
            if (destroyed) {
                return;
            }
            if (MaxServer.fills(adUnitId)) {
                loadedAd = MaxServer.ad(adUnitId);
                listener.onAdLoaded(loadedAd);
            } else {
                listener.onAdLoadFailed(adUnitId, MaxServer.error(-5001, "Invalid ad unit id: " + adUnitId));
            }
        });
    }

    public boolean isReady() {
        return loadedAd != null && !destroyed;
    }

    public void showAd() {
        boolean ready = isReady();
        MaxAd ad = ready ? loadedAd : MaxServer.ad(adUnitId);
        loadedAd = null;
        MaxServer.post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(ad, MaxServer.error(-23, "Ad is not ready: " + adUnitId));
                return;
            }
            listener.onAdDisplayed(ad);
            if (MaxServer.revenue(adUnitId) != null && revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() {
                    @Override
                    public int getAmount() {
                        return 1;
                    }

                    @Override
                    public String getLabel() {
                        return "reward";
                    }
                });
            }
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
    }
}

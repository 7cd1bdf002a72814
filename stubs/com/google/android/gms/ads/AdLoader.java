// Stand-in for the Google Mobile Ads SDK's native ad loader (ads are a service that is not
// rebuilt): its load follows AdServer and delivers a NativeAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        adUnitId = builder.adUnitId;
        nativeListener = builder.nativeListener;
        adListener = builder.adListener;
    }

    /**
     * The request is ignored in this stub, so only the unit id's form decides fill or failure,
     * whereas the SDK's result depends on the ad server's answer.
     */
    public void loadAd(AdRequest request) {
        AdServer.post(() -> {
            if (AdServer.fills(adUnitId)) {
                nativeListener.onNativeAdLoaded(new NativeAd(adUnitId, AdServer.paidValue(adUnitId)));
            } else {
                adListener.onAdFailedToLoad(AdServer.invalidRequest(adUnitId));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener = new AdListener() {
        };

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}

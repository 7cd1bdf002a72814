// Stand-in for the Google Mobile Ads SDK's native ad (ads are a service that is not rebuilt): its
// icon and media are plain colour placeholders; it pays its unit's value when a NativeAdView
// shows it.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;

public class NativeAd {
    private final String adUnitId;
    private final AdValue paidValue;
    private final MediaContent mediaContent = new MediaContent();
    private OnPaidEventListener paidListener;
    private boolean destroyed;

    public NativeAd(String adUnitId, AdValue paidValue) {
        this.adUnitId = adUnitId;
        this.paidValue = paidValue;
    }

    public String getHeadline() {
        return "Ad: " + adUnitId;
    }

    public Image getIcon() {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.rgb(33, 150, 243));
            }
        };
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public void destroy() {
        destroyed = true;
    }

    void recordImpression() {
        if (!destroyed && paidValue != null && paidListener != null) {
            paidListener.onPaidEvent(paidValue);
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}

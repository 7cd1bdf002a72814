// Stand-in for the Google Mobile Ads SDK's native ad view: showing an ad in it records the ad's
// impression, and its media view shows the ad's plain colour placeholder.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public void setMediaView(MediaView mediaView) {
        this.mediaView = mediaView;
    }

    public void setHeadlineView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setNativeAd(NativeAd nativeAd) {
        if (mediaView != null) {
            mediaView.setBackgroundColor(Color.rgb(76, 175, 80));
        }
        nativeAd.recordImpression();
    }
}

// Stand-in for the Google Mobile Ads SDK's banner view (ads are a service that is not rebuilt): a
// real View whose load follows AdServer; a loaded banner records an impression and pays its
// unit's value at once, and a tap on it reports clicked, opened, then closed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener = new AdListener() {
    };
    private OnPaidEventListener paidListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        AdServer.post(() -> {
            if (destroyed) {
                return;
            }
            if (!AdServer.fills(adUnitId)) {
                adListener.onAdFailedToLoad(AdServer.invalidRequest(adUnitId));
                return;
            }
            responseInfo = new ResponseInfo();
            setMinimumWidth(adSize.width);
            setMinimumHeight(adSize.height);
            setBackgroundColor(Color.rgb(255, 193, 7));
            adListener.onAdLoaded();
            adListener.onAdImpression();
            AdValue value = AdServer.paidValue(adUnitId);
            if (value != null && paidListener != null) {
                paidListener.onPaidEvent(value);
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (responseInfo != null && !destroyed) {
            adListener.onAdClicked();
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
        return true;
    }

    /** No refresh runs in the stand-in, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
    }
}

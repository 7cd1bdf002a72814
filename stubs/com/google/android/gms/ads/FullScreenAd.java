// Stand-in for the Google Mobile Ads SDK: what its four full-screen ad types share here. A shown ad
// reports shown, impression, its paid value (when its unit has one), the reward where it has one,
// then dismissed; showing the same ad again fails to show.
package com.google.android.gms.ads;

import android.app.Activity;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final ResponseInfo responseInfo = new ResponseInfo();
    private FullScreenContentCallback callback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    /**
     * The activity is ignored here, while the SDK shows the ad in it. This stub never reports a
     * click and runs shown through dismissed in one step with no user action.
     */
    protected void present(Activity activity, OnUserEarnedRewardListener rewardListener) {
        AdServer.post(() -> {
            FullScreenContentCallback contentCallback = callback;
            if (shown) {
                if (contentCallback != null) {
                    contentCallback.onAdFailedToShowFullScreenContent(
                            new AdError(1, "The ad has already been shown.", AdServer.DOMAIN));
                }
                return;
            }
            shown = true;
            if (contentCallback != null) {
                contentCallback.onAdShowedFullScreenContent();
                contentCallback.onAdImpression();
            }
            AdValue value = AdServer.paidValue(adUnitId);
            if (value != null && paidListener != null) {
                paidListener.onPaidEvent(value);
            }
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem() {
                    @Override
                    public int getAmount() {
                        return 1;
                    }

                    @Override
                    public String getType() {
                        return "reward";
                    }
                });
            }
            if (contentCallback != null) {
                contentCallback.onAdDismissedFullScreenContent();
            }
        });
    }
}

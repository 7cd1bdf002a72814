package org.cocos2dx.lua;

import android.app.Activity;
import android.util.Log;

import com.applovin.sdk.AppLovinSdk;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Bridges the Lua side to AppLovin MAX for rewarded, interstitial and banner ads. Every static
 * entry point reads sInstance, so the constructor must run before any of them, and the ad entry
 * points need initMax to have completed. Results go back to Lua as string codes or JSON through
 * mCallBack.
 */
public class MaxPlugin {
	private static MaxPlugin sInstance = null;
	private static final String TAG = "MaxPlugin";
	private Activity mActivity = null;
	private int mCallBack;
	private MaxRewardAd rewardAd;
	private MaxInterAd interAd;
	private MaxBannerAd bannerAd;

	public MaxPlugin(Activity activity) {
		mActivity = activity;
		sInstance = this;
	}

	/**
	 * Starts the AppLovin SDK; once it is up, the three ad objects are created and start loading
	 * their units.
	 */
	public static void initMax(String rewardKey, String interKey, String bannerKey, int callBack) {
		AppLovinSdk.getInstance(sInstance.mActivity).initializeSdk(configuration -> {
			Log.i(TAG, "MAX init ok");
			sInstance.mCallBack = callBack;
			sInstance.rewardAd = new MaxRewardAd();
			sInstance.rewardAd.init(sInstance, rewardKey, sInstance.mActivity);
			sInstance.interAd = new MaxInterAd();
			sInstance.interAd.init(sInstance, interKey, sInstance.mActivity);
			sInstance.bannerAd = new MaxBannerAd();
			sInstance.bannerAd.init(sInstance, bannerKey, sInstance.mActivity);
		});
	}

	// Rewarded
	public static void setRewardAdKey(String key) {
		sInstance.rewardAd.setAdKey(key);
	}

	public static void showRewardAd(String keyList) {
		sInstance.rewardAd.showAd(keyList);
	}

	public static boolean isRewardVideoLoaded() {
		return sInstance.rewardAd.isVideoLoaded();
	}

	public static boolean isKeyRewardVideoLoaded(String key) {
		return sInstance.rewardAd.isKeyVideoLoaded(key);
	}

	public static void removeAllRewardAdPreLoadData() {
		sInstance.rewardAd.removeAllAdPreLoadData();
	}

	public static String getRewardLastRevenueInfo() {
		return sInstance.rewardAd.getLastRevenueInfo().toString();
	}

	// Interstitial
	public static void setInterAdKey(String key) {
		sInstance.interAd.setAdKey(key);
	}

	public static void showInterAd(String keyList) {
		sInstance.interAd.showAd(keyList);
	}

	public static boolean isInterVideoLoaded() {
		return sInstance.interAd.isVideoLoaded();
	}

	public static boolean isKeyInterVideoLoaded(String key) {
		return sInstance.interAd.isKeyVideoLoaded(key);
	}

	public static void removeAllInterAdPreLoadData() {
		sInstance.interAd.removeAllAdPreLoadData();
	}

	public static String getInterLastRevenueInfo() {
		return sInstance.interAd.getLastRevenueInfo().toString();
	}

	// Banner
	public static void setBannerAdKey(String key) {
		sInstance.bannerAd.setAdKey(key);
	}

	public static void showBannerAd() {
		sInstance.bannerAd.showBannerAd();
	}

	public static void hideBannerAd() {
		sInstance.bannerAd.hideBannerAd();
	}

	public static void removeBannerAd() {
		sInstance.bannerAd.removeBannerAd();
	}

	public static boolean isBannerLoaded() {
		return sInstance.bannerAd.isBannerLoaded();
	}

	public static String getBannerLastRevenueInfo() {
		return sInstance.bannerAd.getLastRevenueInfo().toString();
	}

	/**
	 * Queues the code onto the GL thread, where the Lua bridge runs. Codes: rewarded 0–5,
	 * interstitial 5–11, banner 21–28; a failed load sends a JSON with ret 5.
	 */
	public void callback2lua(String code) {
		Log.i(TAG, "code: " + code);
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mCallBack, code);
			}
		});
	}
}

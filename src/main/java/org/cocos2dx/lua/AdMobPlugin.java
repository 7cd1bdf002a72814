/*
 * Connects a Cocos2d-x Lua game to Google Mobile Ads on Android. It loads, caches and shows
 * rewarded, interstitial, rewarded interstitial, banner, app open and native ads, and reports each
 * event to Lua as a string code or a JSON error. One instance, published through sInstance, holds
 * all state, so the constructor must run before any static entry point; initAdMob starts the SDK,
 * then initUmp runs the consent flow, which sets isUmpDone and starts the first rewarded and
 * interstitial loads. Ad and view work is posted to the UI thread, while every Lua callback is
 * queued onto the GL thread. Rewarded, app open, native and rewarded interstitial ads sit in
 * per-key caches with load times and expire after a fixed age, and paid events keep the last
 * AdValue per ad unit in static maps. Static helpers convert micro amounts to USD with daily rates
 * fetched over HTTP, and use a fixed table when that fails.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdNetworkEventType;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMobPlugin {

	/**
	 * Set by the constructor and read by every static method and callback, so an AdMobPlugin must
	 * be constructed before any static call; constructing another one replaces the shared
	 * instance.
	 */
	private static AdMobPlugin sInstance = null;
	private static final String TAG = "AdMobPlugin";
	private Activity mActivity = null;
	private RewardedAd rewardedAd;
	private boolean isSeeAdIng = false;
	private String currentAdRewardId = null;
	private boolean bInit = false;
	private boolean isLoad = false;
	/**
	 * Rewarded load state: -1 before the first load, 0 while a load is in flight, 1 after success,
	 * 2 after failure. setAdkey starts a new load only in states 1 and 2.
	 */
	private int rewardLoadState = -1;
	private String adKey = "ca-app-pub-3940256099942544/5224354917";
	/**
	 * Last paid AdValue per rewarded ad unit id; each paid event for the same unit overwrites the
	 * previous one. Being static, it outlives the instance.
	 */
	private static Map<String, AdValue> adValueMap = new HashMap<>();
	private static Map<String, String> adSourceNameMap = new HashMap<>();
	private static String showRewardAdKey = "";
	/**
	 * Loaded rewarded ads keyed by ad unit id, at most one per unit, with the matching load time
	 * in adLoadTimeMap. Both maps are read and changed only while holding this map's monitor.
	 */
	private Map<String, RewardedAd> rewardedAdCache = new HashMap<>();
	private Map<String, Long> adLoadTimeMap = new HashMap<>();
	/**
	 * 3000 × 1000 = 3,000,000 ms, which is 50 minutes. It ages the rewarded, native and rewarded
	 * interstitial caches; app open ads use APP_OPEN_AD_EXPIRY_TIME instead.
	 */
	private static final long AD_EXPIRY_TIME = 3000 * 1000L;
	/**
	 * Lua function handle stored by initAdMob; every result code and error JSON in this class is
	 * delivered to it on the GL thread.
	 */
	private int mCallBack;
	/**
	 * True from a successful interstitial load until the shown ad is closed or fails to show;
	 * showInterAd and isInterVideoLoaded rely on it alone.
	 */
	private boolean isinterLoad = false;
	private String adInterKey = "ca-app-pub-3940256099942544/1033173712";
	/**
	 * Same states as rewardLoadState, for the interstitial. setInterAdkey reloads only when this is
	 * 2.
	 */
	private int interLoadState = -1;
	private InterstitialAd mInterstitialAd;
	private static Map<String, AdValue> interadValueMap = new HashMap<>();
	private static Map<String, String> interadSourceNameMap = new HashMap<>();
	/**
	 * Set by the banner listener on load success and cleared on failure, by removeBannerAd, or
	 * when loadBannerAd replaces the view; while true, setBannerAdKey ignores new keys.
	 */
	private boolean isBannerAdLoaded = false;
	private String bannerAdKey = "ca-app-pub-3940256099942544/6300978111";
	private AdView bannerAdView;
	private static Map<String, AdValue> banneradValueMap = new HashMap<>();
	private static Map<String, String> banneradSourceNameMap = new HashMap<>();
	private int mRetryCount = 0;
	private AppOpenAd appOpenAd = null;
	private String openAdKey = "ca-app-pub-3940256099942544/9257395921";
	/**
	 * Written only by the paid listener in showAppOpenAd, keyed by currentAdAppOpenId.
	 */
	private static Map<String, AdValue> openadValueMap = new HashMap<>();
	private static Map<String, String> openadSourceNameMap = new HashMap<>();
	private boolean isLoadedNativeAd = false;
	/**
	 * True from loadNativeAd until either of its callbacks runs; setNativeAdKey refuses to switch
	 * keys meanwhile.
	 */
	private boolean isLoadIngNativeAd = false;
	private String nativeAdKey = "ca-app-pub-3940256099942544/2247696110";
	/**
	 * The native ad on screen and the one container holding it; the container is built by the
	 * first showNativeAd and reused until destroyNativeAd detaches it and nulls both fields.
	 */
	private static NativeAd nativeAd;
	private static FrameLayout nativeAdContainer;
	private String currentAdNativeId = null;
	private Map<String, NativeAd> nativeAdCache = new HashMap<>();
	private Map<String, Long> nativeadLoadTimeMap = new HashMap<>();
	private static Map<String, AdValue> nativeadValueMap = new HashMap<>();
	private static Map<String, String> nativeadSourceNameMap = new HashMap<>();
	private static String showNativeAdKey = "";
	/**
	 * Set before an app open load is posted and cleared by either load callback; loadAppOpenAd and
	 * setOpenAdKey return early while it is true.
	 */
	private boolean isLoadIngAppOpenAd = false;
	private String currentAdAppOpenId = null;
	private Map<String, AppOpenAd> appOpenAdCache = new HashMap<>();
	private Map<String, Long> appOpenLoadTimeMap = new HashMap<>();

	// 插页式激励广告
	private boolean isRewardedInterstitialLoadInit = true;
	/**
	 * isRewardedInterstitialLoadInit above stays true until the first rewarded load, and while it
	 * is true setRewardedInterstitialAdKey only stores the key. This flag turns true after a
	 * rewarded interstitial load succeeds and false when a load starts or fails.
	 */
	private boolean isRewardedInterstitialLoad = false;
	private boolean isLoadIngRewardedInterstitialAd = false;
	private String rewardedInterstitialAdKey = "ca-app-pub-3940256099942544/5354046379";
	private Map<String, RewardedInterstitialAd> rewardedInterstitialAdCache = new HashMap<>();
	private Map<String, Long> rewardedInterstitialLoadTimeMap = new HashMap<>();
	/**
	 * Last paid value per rewarded interstitial unit; cleared by
	 * removeAllRewardedInterstitialAdPreLoadData.
	 */
	private static Map<String, AdValue> rewardedInterstitialAdValueMap = new HashMap<>();
	private static String showRewardedInterstitialAdKey = "";

	/**
	 * Becomes true once the consent flow lets ads load, or when the consent info request fails;
	 * setAdkey, setInterAdkey and loadRewardedInterstitialAd do nothing while it is false.
	 */
	private boolean isUmpDone=false;
	/**
	 * Keeps the activity used for every ad request and view, and publishes this object through
	 * sInstance for the static entry points.
	 */
	public AdMobPlugin(Activity activity) {
		mActivity = activity;
		sInstance = this;
	}
	/**
	 * Requests one interstitial for adInterKey. Success stores it in mInterstitialAd, sets
	 * isinterLoad and state 1 and sends "11"; failure sets state 2 and sends JSON with ret 12. It
	 * is called from the consent flow, from setInterAdkey after a failure, and from showInterAd's
	 * close and show-failure handlers.
	 */
	private void loadInterstitialAd() {
		// Marked in flight before the key checks, so an empty or blank key returns with the state
		// at 0, and setInterAdkey, which reloads only at 2, does not retry it.
		this.interLoadState = 0;
// 1. 检查 adKey 是否为空
		if (TextUtils.isEmpty(this.adInterKey)) {
			Log.e(TAG, "❌ adKey is null or empty, cannot initialize interstitial ad");
			return;
		}

// 2. 检查 adKey 是否是空格（全空格）
		if (this.adInterKey.trim().isEmpty()) {
			Log.e(TAG, "❌ adKey contains only whitespace");
			return;
		}
		AdRequest adRequest = new AdRequest.Builder().build();
		InterstitialAd.load(this.mActivity, this.adInterKey, adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(final InterstitialAd interstitialAd) {
				// The mInterstitialAd reference will be null until
				// an ad is loaded.
				Log.i(TAG, "onAdLoaded");
				isinterLoad = true;
				interLoadState = 1;
				Log.i(TAG, interstitialAd.getResponseInfo().toString());

				sInstance.mInterstitialAd = interstitialAd;
				// Lua callbacks are handed to the GL thread through queueEvent rather than called
				// from the ad callback's thread.
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "11");
					}
				});
				// Registered at load time, so revenue is reported whenever this ad is shown later;
				// the unit id and adapter info are read from the ad itself when the payment
				// arrives.
				interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
					@Override
					public void onPaidEvent(AdValue paidValue) {
						Log.i(TAG, "1111111111111 2");
						long valueMicros = paidValue.getValueMicros();
						String currencyCode = paidValue.getCurrencyCode();
						int precision = paidValue.getPrecisionType();
						String adUnitId = interstitialAd.getAdUnitId();

						Log.i(TAG, "✅ interad onPaidEvent 收入成功");

						// Overwrites any earlier value for this unit, so
						// getLastInterAdValueFromLatestAdUnit sees only the newest payment per
						// unit.
						sInstance.interadValueMap.put(adUnitId, paidValue);

						Log.i(TAG, currencyCode);
						Log.i(TAG, valueMicros+"");
						Log.i(TAG, precision+"");
						Log.i(TAG, adUnitId);
						AdapterResponseInfo loadedAdapter = interstitialAd.getResponseInfo().getLoadedAdapterResponseInfo();
						Map<String, String> map = new HashMap<>();
						map.put("country", currencyCode);
						map.put("ad_unit", adUnitId);
						map.put("ad_type", AppsFlyerAdNetworkEventType.INTERSTITIAL.toString());

						// Without adapter info the record still goes to setAdRecord, holding only
						// the currency, unit and type entries.
						if (loadedAdapter != null) {
							String adSourceName = loadedAdapter.getAdSourceName();
							sInstance.interadSourceNameMap.put(adUnitId, adSourceName);
							Log.d(TAG, "adSourceName:" + adSourceName);
							String adSourceId = loadedAdapter.getAdSourceId();
							Bundle extras = interstitialAd.getResponseInfo().getResponseExtras();
							String mediationGroupName = extras.getString("mediation_group_name");


							map.put("adSourceName", adSourceName);
							map.put("adSourceId", adSourceId);
							map.put("mediationGroupName", mediationGroupName);


						} else {
							Log.w(TAG, "⚠️ interad getLoadedAdapterResponseInfo 返回 null，无法获取广告来源信息");
						}
						// Micros to whole currency units: 25,000 micros gives 0.025.
						double revenue = (double) valueMicros / 1000000;

						((AppActivity) sInstance.mActivity).setAdRecord(map, revenue);

					}

				});

			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				Log.d(TAG, loadAdError.toString());
				isinterLoad = false;
				// State 2 is the only state in which setInterAdkey starts a new load.
				interLoadState = 2;
				Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
					@Override
					public void run() {
						// Produces, for example,
						// {"ret":12,"code":3,"msg":"...","domain":"...","response":""} when the
						// error has no response info; every text field goes through escapeJson
						// first.
						int errorCode = loadAdError.getCode();
						String errorMessage = loadAdError.getMessage();
						String domain = loadAdError.getDomain();
						String response = (loadAdError.getResponseInfo() != null)
								? loadAdError.getResponseInfo().toString()
								: "";

						// 构建 JSON 回调数据
						String json = "{"
								+ "\"ret\":12,"
								+ "\"code\":" + errorCode + ","
								+ "\"msg\":\"" + escapeJson(errorMessage) + "\","
								+ "\"domain\":\"" + escapeJson(domain) + "\","
								+ "\"response\":\"" + escapeJson(response) + "\""
								+ "}";

						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, json);
					}
				});
				Log.i(TAG, "Interstitial 插页 onAdFailedToLoad() " + loadAdError.getMessage());

			}
		});
	}
	/**
	 * Requests one rewarded ad for adKey. Success caches it under that key with its load time,
	 * sets rewardLoadState 1 and sends "4"; failure sets state 2 and sends JSON with ret 5.
	 */
	private void loadRewardedVideoAd() {
		// Marked in flight before the key checks; an empty or blank key returns with the state
		// left at 0, which setAdkey treats as a load still running.
		this.rewardLoadState=0;
		Log.i(TAG, "loadRewardedVideoAd:>> "+adKey);

		// Only the first rewarded load also starts the rewarded interstitial load. Every caller
		// sets isUmpDone before calling here, which that load requires.
		if(isRewardedInterstitialLoadInit){
			Log.i(TAG, "RewardInter loadRewardedInterstitialAd 第一次加载插页激励:>> "+rewardedInterstitialAdKey);
			isRewardedInterstitialLoadInit=false;
			loadRewardedInterstitialAd();

		}


		// 1. 检查 adKey 是否为空
		if (TextUtils.isEmpty(this.adKey)) {
			Log.e(TAG, "❌ adKey is null or empty, cannot initialize interstitial ad");
			return;
		}

// 2. 检查 adKey 是否是空格（全空格）
		if (this.adKey.trim().isEmpty()) {
			Log.e(TAG, "❌ adKey contains only whitespace");
			return;
		}
		AdRequest adRequest = new AdRequest.Builder().build();
		RewardedAd.load(this.mActivity, this.adKey,
				adRequest, new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(final RewardedAd loadedRewardedAd) {
						// isLoad is set here and cleared by the show callbacks; the cache, not
						// this flag, decides what showAd can play.
						isLoad = true;
						rewardLoadState=1;
						Log.i(TAG, "RewardInter loadRewardedVideoAd:>> 激励 加载成功 4");
						Log.i(TAG, loadedRewardedAd.getResponseInfo().toString());
						ResponseInfo responseInfo = loadedRewardedAd.getResponseInfo();
						if (responseInfo != null) {
							AdapterResponseInfo loadedAdapter = responseInfo.getLoadedAdapterResponseInfo();
							if (loadedAdapter != null) {
								String adapterClass = loadedAdapter.getAdapterClassName();
								String adSourceName = loadedAdapter.getAdSourceName();
								String adSourceId = loadedAdapter.getAdSourceId();
								long latency = loadedAdapter.getLatencyMillis();
								Log.d(TAG, "RewardInter RewardedAd 来源信息：");
								Log.d(TAG, "RewardInter Ad Source Name = " + adSourceName);
								Log.d(TAG, "RewardInter Ad Source ID   = " + adSourceId);
								Log.d(TAG, "RewardInter Adapter Class  = " + adapterClass);
								Log.d(TAG, "RewardInter Latency (ms)   = " + latency);
							} else {
								Log.d(TAG, "RewardInter RewardedAd: 未找到 AdapterResponseInfo（可能是缓存或无响应）");
							}
						}

					// 存储广告并记录加载时间
						synchronized (rewardedAdCache) {
							// Reads adKey when the load finishes, not when it was requested. The
							// two match because setAdkey changes adKey only when no load is in
							// flight (rewardLoadState 1 or 2).
							sInstance.rewardedAdCache.put(adKey, loadedRewardedAd);
							sInstance.adLoadTimeMap.put(adKey, System.currentTimeMillis());

							Log.d(TAG, "Ad cached with key: " + adKey);
						}

						// Queued after the ad is cached, so Lua code that reacts to "4" already
						// finds it through isVideoLoaded or isKeyVideoLoaded.
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "4");
							}
						});
						Log.i(TAG, "onRewardedAdLoaded() ");
						// Attached at load time; the record passed to setAdRecord is built as for
						// interstitials, with REWARDED as the type.
						loadedRewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
							@Override
							public void onPaidEvent(AdValue paidValue) {
								Log.i(TAG, "1111111111111   1");
								long valueMicros = paidValue.getValueMicros();
								String currencyCode = paidValue.getCurrencyCode();
								int precision = paidValue.getPrecisionType();
								String adUnitId = loadedRewardedAd.getAdUnitId();
								Log.i(TAG, "✅ rewardad onPaidEvent 收入成功");
								sInstance.adValueMap.put(adUnitId, paidValue);
								Log.i(TAG, currencyCode);
								Log.i(TAG, valueMicros+"");
								Log.i(TAG, precision+"");
								Log.i(TAG, adUnitId);
								Map<String, String> map = new HashMap<>();
								map.put("country", currencyCode);
								map.put("ad_unit", adUnitId);
								map.put("ad_type", AppsFlyerAdNetworkEventType.REWARDED.toString());
								AdapterResponseInfo loadedAdapter = loadedRewardedAd.getResponseInfo().getLoadedAdapterResponseInfo();
								if (loadedAdapter != null) {
									String adSourceName = loadedAdapter.getAdSourceName();
									sInstance.adSourceNameMap.put(adUnitId, adSourceName);
									Log.d(TAG, "adSourceName:"+adSourceName);
									String adSourceId = loadedAdapter.getAdSourceId();
									Bundle extras = loadedRewardedAd.getResponseInfo().getResponseExtras();
									String mediationGroupName = extras.getString("mediation_group_name");

									map.put("adSourceName", adSourceName);
									map.put("adSourceId", adSourceId);
									map.put("mediationGroupName", mediationGroupName);


								} else {
									Log.w(TAG, "⚠️ rewarded getLoadedAdapterResponseInfo 返回 null，无法获取广告来源信息");
								}
								double revenue = (double) valueMicros / 1000000;

								((AppActivity) sInstance.mActivity).setAdRecord(map, revenue);
							}

						});


					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						isLoad = false;
						// State 2 lets the next setAdkey call start a load again; nothing is
						// cached for the failed key.
						rewardLoadState=2;
						Log.i(TAG, "RewardInter loadRewardedVideoAd:>> 激励 加载失败 5");
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								int errorCode = loadAdError.getCode();
								String errorMessage = loadAdError.getMessage();
								String domain = loadAdError.getDomain();
								String response = (loadAdError.getResponseInfo() != null)
										? loadAdError.getResponseInfo().toString()
										: "";

								// 构建 JSON 回调数据
								String json = "{"
										+ "\"ret\":5,"
										+ "\"code\":" + errorCode + ","
										+ "\"msg\":\"" + escapeJson(errorMessage) + "\","
										+ "\"domain\":\"" + escapeJson(domain) + "\","
										+ "\"response\":\"" + escapeJson(response) + "\""
										+ "}";

								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, json);
							}
						});
						Log.i(TAG, "RewardInter 激励 onRewardedAdFailedToLoad() " + loadAdError.getMessage());

					}
				});
	}
	/**
	 * 工具方法：转义特殊字符，防止 JSON 格式错误
	 */
	private static String escapeJson(String str) {
		// Null becomes an empty string. Backslashes are doubled first so the backslashes added for
		// quotes and line breaks are not doubled again: a"b\c becomes a\"b\\c.
		if (str == null) return "";
		return str.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}

	/**
	 * Shows the consent form when consent is still required, then starts the rewarded and
	 * interstitial loads. A failure to load the form sends "101" and leaves isUmpDone false.
	 */
	public void loadForm(){


		// On load success the form is shown only while the consent status is REQUIRED; any other
		// status counts as done and goes straight to the loads.
		UserMessagingPlatform.loadConsentForm(
				this.mActivity,
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener(){
					@Override
					public void onConsentFormLoadSuccess(ConsentForm consentForm) {
						if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							consentForm.show(
									mActivity,
									new ConsentForm.OnConsentFormDismissedListener() {
										@Override
										public void onConsentFormDismissed(FormError formError) {
											// After dismissal only OBTAINED starts the loads; any
											// other status calls loadForm again, so the form keeps
											// coming back until consent is obtained.
											if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
												Log.i(TAG, "start requesting ads");
												isUmpDone=true;
												loadRewardedVideoAd();
												loadInterstitialAd();



											}else{
												Log.i(TAG, "reloading form. ");
													loadForm();

											}
										}
									});
						}else{
							// Must precede the loads, because loadRewardedVideoAd starts the
							// rewarded interstitial load, which returns early while isUmpDone is
							// false.
							isUmpDone=true;
							Log.i(TAG, "already accept. ");

							loadRewardedVideoAd();
							loadInterstitialAd();
						}
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError formError) {
						Log.i(TAG, "Handle Error. ");
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								// On this path isUmpDone stays false, so setAdkey and
								// setInterAdkey do nothing afterwards.
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "101");
							}
						});
					}
				});
	}

	private ConsentInformation consentInformation;
	private ConsentForm consentForm;
	/**
	 * Requests consent info. When a form is available it defers to loadForm; otherwise it marks
	 * consent done and starts the rewarded and interstitial loads. It is reached from the
	 * initAdMob completion listener, after the keys and callback are stored.
	 */
	public void initUmp(){
		Log.i(TAG, "initUmp() ");
		// Requests are not tagged as coming from users under the age of consent.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
				.build();

		consentInformation = UserMessagingPlatform.getConsentInformation(this.mActivity);
		consentInformation.requestConsentInfoUpdate(
				this.mActivity,
				params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						if (consentInformation.isConsentFormAvailable()) {
							Log.i(TAG, "start loadForm() ");

							loadForm();
						}else {
							Log.i(TAG, "noneed loadForm() ");
							isUmpDone=true;

							loadRewardedVideoAd();
							loadInterstitialAd();
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						Log.i(TAG, "initump Error.");
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "100");
							}
						});
						// A failed consent info request sends "100" and still lets ads load.
						isUmpDone=true;

						loadRewardedVideoAd();
						loadInterstitialAd();
					}
				});


	}

	/**
	 * Starts the Mobile Ads SDK. bInit becomes true only inside the completion listener, after
	 * which further calls do nothing; the three ad unit keys and the Lua callback are stored only
	 * then, before the consent flow begins.
	 */
	public static void initAdMob(String id,String interid,String bannerid,int callBack) {
		if(!sInstance.bInit){


			MobileAds.initialize(sInstance.mActivity, new OnInitializationCompleteListener() {
				@Override
				public void onInitializationComplete(InitializationStatus initializationStatus) {
					Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
					Set<String> keys = statusMap.keySet();

					// Logs each mediation adapter's status; the loop does not affect loading.
					for (String key : keys) {
						AdapterStatus status = statusMap.get(key);
						Log.d(TAG, String.format(
								"Adapter name: %s, Description: %s, Latency: %d",
								key, status.getDescription(), status.getLatency()));
					}
					Log.i(TAG, "Banner MobileAds init ok... ");
					// Set before initUmp, because loadRewardedInterstitialAd, reached later
					// through the consent flow, returns early while bInit is false.
					sInstance.bInit = true;

					sInstance.adKey = id;
					sInstance.adInterKey=interid;
					sInstance.bannerAdKey=bannerid;
					sInstance.mCallBack=callBack;
					sInstance.initUmp();

					// Sent right after initUmp is called; it marks SDK start-up, not the end of
					// the consent flow.
					sInstance.callbackLua("888");

				}
			});

		}
	}

	/**
	 * Switches the rewarded ad unit and loads it, but only after consent, only if that key has no
	 * valid cached ad, and only when no rewarded load is in flight (state 1 or 2). In state 0 or
	 * -1 the call is dropped, not queued.
	 */
	public static void setAdkey(String key) {
		Log.i(TAG, "setAdkey new key:>> " + key);
		if(!sInstance.isUmpDone){
			Log.i(TAG, "setAdkey ump error :>> ");
			return;
		}
		// The cache check, the state test and the key change all run together on the UI thread.
		sInstance.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isKeyVideoLoaded(key)){
					Log.i(TAG, "reward ad has load 已经加载过了:>> " + key);
					return;
				}
				Log.i(TAG, "setAdkey new key needLoad true:>> " + sInstance.rewardLoadState);
				if(sInstance.rewardLoadState == 1|| sInstance.rewardLoadState == 2){

					sInstance.adKey = key;
					Log.i(TAG, "setAdkey new key star loadRewardedVideoAd:>> ");
					sInstance.loadRewardedVideoAd();
				}
			}
		});


	}

	/**
	 * The key is always replaced, but a load starts here only after a failed one; with an ad
	 * loaded or a load in flight, the new key is used by the next load, such as the reload after
	 * showInterAd's ad closes.
	 */
	public static void setInterAdkey(String key) {
		Log.i(TAG, "setInterAdkey new inter key:>> " + key);
		if(!sInstance.isUmpDone){
			Log.i(TAG, "setInterAdkey ump error:>> ");
			return;
		}
		sInstance.mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sInstance.adInterKey = key;

								if (!sInstance.isinterLoad && sInstance.interLoadState==2) {
									sInstance.loadInterstitialAd();
								}
							}
						}
		);
	}
	/**
	 * True when any cached rewarded ad is at most 50 minutes old. Expired entries met before the
	 * first fresh one are removed; entries after it are not examined.
	 */
	public static boolean isVideoLoaded() {

		synchronized(sInstance.rewardedAdCache) {
			if (sInstance.rewardedAdCache.isEmpty()) {
				return false;
			}

			// 遍历所有缓存的广告，检查是否有未过期的
			Iterator<Map.Entry<String, RewardedAd>> iterator = sInstance.rewardedAdCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, RewardedAd> entry = iterator.next();
				String key = entry.getKey();
				// The bound below is inclusive: an ad exactly 3,000,000 ms old still counts as
				// loaded.
				Long loadTime = sInstance.adLoadTimeMap.get(key);

				// 检查是否过期
				if (loadTime != null && (System.currentTimeMillis() - loadTime) <= AD_EXPIRY_TIME) {
					return true; // 找到未过期的广告
				} else {
					// 移除过期广告及其加载时间记录
					RewardedAd expiredAd = entry.getValue();
					if (expiredAd != null) {
						sInstance.rewardedAdCache.put(key,null);
					}
					iterator.remove();
					sInstance.adLoadTimeMap.remove(key);
					Log.d(TAG, "Removed expired rewarded ad: " + key);
				}
			}

			return false;
		}


	}
	/**
	 * Checks one key: it must be cached, have a load time, be no more than 50 minutes old and hold
	 * a non-null ad. Each failing check after the first removes the key's data, so a later lookup
	 * reports it as not cached.
	 */
	public static boolean isKeyVideoLoaded(String key) {
		if (key == null || key.isEmpty()) {
			Log.d(TAG, "Invalid key provided");
			return false;
		}

		synchronized(sInstance.rewardedAdCache) {
			try {
				// 检查缓存中是否存在该key
				if (!sInstance.rewardedAdCache.containsKey(key)) {
					Log.d(TAG, "Ad not cached for key: " + key);
					return false;
				}

				// 检查加载时间映射是否存在
				Long loadTime = sInstance.adLoadTimeMap.get(key);
				if (loadTime == null) {
					Log.w(TAG, "Missing load time for key: " + key);
					removeRewardAdPreLoadData(key); // 清理不一致数据
					return false;
				}

				// 计算有效期（转换为秒更友好）
				long currentTime = System.currentTimeMillis();
				// Example: an ad loaded 3,100 s ago has age 3,100,000 ms, which exceeds 3,000,000,
				// so it is dropped and logged as 3100.0s > 3000.0s.
				long adAge = currentTime - loadTime;
				long expirySeconds = AD_EXPIRY_TIME / 1000;

				// 检查是否过期
				if (adAge > AD_EXPIRY_TIME) {
					Log.d(TAG, String.format("Ad expired for %s (age: %.1fs > %.1fs)",
							key, adAge/1000.0, (double)expirySeconds));
					removeRewardAdPreLoadData(key);
					return false;
				}

				// 最终验证广告是否有效
				RewardedAd rewardedAd = sInstance.rewardedAdCache.get(key);
				if (rewardedAd == null) {
					Log.w(TAG, "Null ad object for key: " + key);
					removeRewardAdPreLoadData(key);
					return false;
				}

				Log.d(TAG, "Valid ad found for key: " + key);
				return true;

			} catch (Exception e) {
				Log.e(TAG, "isKeyVideoLoaded error for key: " + key, e);
				removeRewardAdPreLoadData(key);
				return false;
			}
		}
	}
	/**
	 * 移除指定key的广告数据
	 */
	private static void removeRewardAdPreLoadData(String key) {
		// Sets the value to null before removing the key. On a HashMap this changes a live
		// Map.Entry from the cache in place, so a caller holding such an entry must read its value
		// first, as showAd does.
		synchronized(sInstance.rewardedAdCache) {
			try {
				// 多一层保护，防止key不存在时的操作
				if (sInstance.rewardedAdCache.get(key) != null) {
					sInstance.rewardedAdCache.put(key,null);
				}
				sInstance.rewardedAdCache.remove(key);
				sInstance.adLoadTimeMap.remove(key);

				Log.d(TAG, "Cleared ad data for key: " + key);
			} catch (Exception e) {
				Log.e(TAG, "Error clearing ad data for key: " + key, e);
			}
		}
	}

	/**
	 * 清理所有广告缓存
	 */
	private static void removeAllRewardAdPreLoadData() {
		// Empties both rewarded maps and resets rewardedAd, currentAdRewardId and isLoad; any
		// error is only logged.
		synchronized(sInstance.rewardedAdCache) {
			try {
				int cacheSize = sInstance.rewardedAdCache.size();
				int timeSize = sInstance.adLoadTimeMap.size();

				for (RewardedAd ad : sInstance.rewardedAdCache.values()) {
					if (ad != null) {
						sInstance.rewardedAdCache.put(ad.toString(),null);
					}
				}

				sInstance.rewardedAdCache.clear();
				sInstance.adLoadTimeMap.clear();

				// 如果不再需要引用，置为null帮助GC
				sInstance.rewardedAd = null;
				sInstance.currentAdRewardId = null;
				sInstance.isLoad = false;

				Log.i(TAG, String.format("Cleared all reward ad data. Cache: %d -> 0, TimeMap: %d -> 0",
						cacheSize, timeSize));
			} catch (Exception e) {
				Log.e(TAG, "Error clearing reward ad cache", e);
			}
		}
	}

	/**
	 * Reads the flag only; the interstitial's age is not checked.
	 */
	public static boolean isInterVideoLoaded() {
		return sInstance.isinterLoad;
	}

	/**
	 * Picks a cached rewarded ad by keyOrder on the UI thread, removes it from the cache before
	 * showing it so it cannot be shown twice, and reports "0" shown, "3" failed to show, "2"
	 * reward earned and "1" closed. With no valid ad it only logs and Lua gets no code. No new
	 * load starts here; Lua has to call setAdkey again.
	 */
	public static void showAd(final String keyOrder
	) {
		Log.i(TAG, "showAd() ");
		sInstance.mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Map.Entry<String, RewardedAd> entry = null;
							if(keyOrder!=null && !keyOrder.isEmpty()){
								Log.d(TAG, "rewardedAd 展示激励广告顺序:"+keyOrder);
							}
							try {
								// Exceptions from the lookup are logged and leave entry null,
								// which takes the no-ad branch.
								entry = getValidAdFromCache(keyOrder);

							} catch (Exception e) {
								Log.e(TAG, "获取有效广告时发生异常: " + e.getMessage());
								e.printStackTrace();
							}
							if(entry!=null&&entry.getValue()!=null){

								// Value and key are copied out before removeRewardAdPreLoadData
								// runs, since that call nulls the live entry's value when entry
								// came from the fallback scan.
								sInstance.rewardedAd = entry.getValue();
								sInstance.currentAdRewardId = entry.getKey();
								Log.d(TAG, "rewardedAd 展示激励广告id为:"+entry.getKey());
								removeRewardAdPreLoadData(entry.getKey());
								Log.d(TAG, "Removed ad from cache: " + entry.getKey());
								sInstance.showRewardAdKey =sInstance.currentAdRewardId;
								sInstance.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
									@Override
									public void onAdShowedFullScreenContent() {
										// Called when ad is shown.
										Log.i(TAG, "Ad opened. ");
										sInstance.isSeeAdIng = true;
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													@Override
													public void run() {
														Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "0");
													}
												});
									}

									@Override
									public void onAdFailedToShowFullScreenContent(AdError adError) {
										// Called when ad fails to show.
										sInstance.isLoad = false;
										sInstance.isSeeAdIng = false;
										Log.i(TAG, "Ad failed to display.");
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													@Override
													public void run() {
														Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "3");
													}
												});
									}

									@Override
									public void onAdDismissedFullScreenContent() {
										// Called when ad is dismissed.
										Log.i(TAG, "Ad closed. and load next ad ");
										sInstance.isLoad = false;
										sInstance.isSeeAdIng = false;
										Cocos2dxGLSurfaceView.getInstance()
												.queueEvent(new Runnable() {
													@Override
													public void run() {
														Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "1");
													}
												});
									}
								});

								try {
									// An exception from show is only logged; no code is sent to
									// Lua in that case.
									sInstance.rewardedAd.show(sInstance.mActivity, new OnUserEarnedRewardListener() {
										@Override
										public void onUserEarnedReward(RewardItem rewardItem) {
											Log.i(TAG, "User earned reward. ");
											sInstance.isLoad = false;
											sInstance.isSeeAdIng = true;
											Cocos2dxGLSurfaceView.getInstance()
													.queueEvent(new Runnable() {
														@Override
														public void run() {
															Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "2");
														}
													});

										}
									});
								} catch (Exception e) {
									Log.e(TAG, "Failed to show rewarded ad: " + e.getMessage());
									e.printStackTrace();
								}

							}else {
								Log.d(TAG, "The rewarded ad wasn't loaded yet.");
							}

						}
					}
		);



	}
	/**
	 * Returns the first fresh ad along keyOrder, a comma-separated list of unit ids matched
	 * exactly with no trimming, then falls back to any fresh ad in HashMap iteration order.
	 * Expired entries met on the way are removed. The returned ad stays cached; showAd removes it.
	 * Example: "a,b" with a expired and b fresh removes a and returns b.
	 */
	private static Map.Entry<String, RewardedAd> getValidAdFromCache(String keyOrder) throws Exception {

		synchronized(sInstance.rewardedAdCache) {

			// 1. 如果有 keyOrder，按顺序检查广告
			if (keyOrder != null && !keyOrder.isEmpty()) {
				String[] keys = keyOrder.split(",");
				for (String key : keys) {
					if (sInstance.rewardedAdCache.containsKey(key)) {
						Long adLoadTime = sInstance.adLoadTimeMap.get(key);

						// 检查广告是否过期
						if (adLoadTime != null && (System.currentTimeMillis() - adLoadTime) <= AD_EXPIRY_TIME) {
							return new AbstractMap.SimpleEntry<>(key, sInstance.rewardedAdCache.get(key));

						} else {

							sInstance.rewardedAdCache.remove(key);
							sInstance.adLoadTimeMap.remove(key);
							Log.d(TAG, "移除过期广告: " + key);
						}
					}
				}

			}

			// 2. 如果没有 keyOrder 或者按顺序检查后没有未过期的广告，查找缓存中的未过期广告
			Iterator<Map.Entry<String, RewardedAd>> iterator = sInstance.rewardedAdCache.entrySet().iterator();
			// Reached when keyOrder is empty or none of its keys is fresh; the entry returned is
			// the live map entry, not a copy.
			while (iterator.hasNext()) {
				Map.Entry<String, RewardedAd> entry = iterator.next();
				String key = entry.getKey();
				Long adLoadTime = sInstance.adLoadTimeMap.get(key);

				// 检查广告是否过期
				if (adLoadTime != null && (System.currentTimeMillis() - adLoadTime) <= AD_EXPIRY_TIME) {
					return entry;
				} else {
					iterator.remove();
					sInstance.adLoadTimeMap.remove(key);
					Log.d(TAG, "移除过期广告: " + key);
				}
			}

			// 3. 如果 keyOrder 为空或没有可用广告，记录日志并返回 null
			if (keyOrder == null || keyOrder.isEmpty()) {
				Log.e(TAG, "startCacheProducts 参数为空 并且没有找到可用的广告");
			}
			return null;
		}
	}
	/**
	 * Shows mInterstitialAd on the UI thread when isinterLoad is set; otherwise nothing happens
	 * and no code is sent. Events go to Lua as "6" shown, "10" impression, "7" clicked, "8" closed
	 * and "9" failed to show, and both closing and failing start the next load at once.
	 */
	public static void showInterAd(final String keyOrder) {
		Log.i(TAG, "showInterAd() ");
		sInstance.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isInterVideoLoaded()) {
					sInstance.mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
						@Override
						public void onAdClicked() {
							// Called when a click is recorded for an ad.
							Log.d(TAG, "Ad was clicked.");
							Cocos2dxGLSurfaceView.getInstance()
									.queueEvent(new Runnable() {
										@Override
										public void run() {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "7");
										}
									});
						}

						@Override
						public void onAdDismissedFullScreenContent() {
							// Called when ad is dismissed.
							Log.d(TAG, "Ad dismissed fullscreen content.");
							// Cleared before the reload so showInterAd cannot replay the ad just
							// closed while the next one loads.
							sInstance.isinterLoad = false;
							sInstance.loadInterstitialAd();
							Cocos2dxGLSurfaceView.getInstance()
									.queueEvent(new Runnable() {
										@Override
										public void run() {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "8");
										}
									});

						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							// Called when ad fails to show.
							Log.e(TAG, "Ad failed to show fullscreen content.");
							sInstance.isinterLoad = false;
							sInstance.loadInterstitialAd();
							Cocos2dxGLSurfaceView.getInstance()
									.queueEvent(new Runnable() {
										@Override
										public void run() {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "9");
										}
									});
						}

						@Override
						public void onAdImpression() {
							// Called when an impression is recorded for an ad.
							Log.d(TAG, "Ad recorded an impression.");
							Cocos2dxGLSurfaceView.getInstance()
									.queueEvent(new Runnable() {
										@Override
										public void run() {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "10");
										}
									});
						}

						@Override
						public void onAdShowedFullScreenContent() {
							// Called when ad is shown.
							Log.d(TAG, "Ad showed fullscreen content.");

							Cocos2dxGLSurfaceView.getInstance()
									.queueEvent(new Runnable() {
										@Override
										public void run() {
											Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "6");
										}
									});
						}
					});
					sInstance.mInterstitialAd.show(sInstance.mActivity);
				}
			}
		}
		);


	}
	public static boolean isBannerLoaded() {
		return sInstance.isBannerAdLoaded;
	}
	//  Banner Ad
	public static void setBannerAdKey(String key) {
		// While a banner is loaded the call is ignored. Otherwise the key is stored and
		// loadBannerAd rebuilds the view, even if a load for the previous key is still running.
		Log.i(TAG, "Banner setBannerAdKey new bannerAdKey:>> " + key);
		// Once a banner has loaded, new keys are ignored until removeBannerAd or a failed load
		// resets isBannerAdLoaded.
		if(sInstance.isBannerAdLoaded){
			Log.i(TAG, "setBannerAdKey ump error:>> ");
			return;
		}
		sInstance.bannerAdKey = key;

		if (!sInstance.isBannerAdLoaded ) {
			loadBannerAd();
		}

	}
	//  Banner Ad
	public static void loadBannerAd() {

		// A null or empty key falls back to the unit id from the field's initializer.
		if(sInstance.bannerAdKey ==null || sInstance.bannerAdKey.isEmpty()){
			sInstance.bannerAdKey="ca-app-pub-3940256099942544/6300978111";
		}
		Log.d(TAG, "Banner loadBannerAd isTestDevice: " + MobileAds.getRequestConfiguration().getTestDeviceIds());
		Log.d(TAG, "Banner loadBannerAd bannerAdKey: " + sInstance.bannerAdKey);
		// All view work happens on the UI thread; the key checked above is read inside the posted
		// block.
		sInstance.mActivity.runOnUiThread(() -> {
			// Any previous banner is detached and destroyed first, so at most one AdView from this
			// class sits in the content view.
			if (sInstance.bannerAdView != null) {
				FrameLayout parent = (FrameLayout) sInstance.bannerAdView.getParent();
				if (parent != null) parent.removeView(sInstance.bannerAdView);
				sInstance.bannerAdView.destroy();
				sInstance.bannerAdView = null;
				sInstance.isBannerAdLoaded = false;
			}

			sInstance.bannerAdView = new AdView(sInstance.mActivity);
			sInstance.bannerAdView.setAdSize(AdSize.BANNER);
			sInstance.bannerAdView.setAdUnitId(sInstance.bannerAdKey);
			// Reads the unit id and response info from bannerAdView when the payment arrives. A
			// null ResponseInfo is tolerated, and missing extras give mediationGroupName
			// "unknown".
			sInstance.bannerAdView.setOnPaidEventListener(new OnPaidEventListener() {
				@Override
				public void onPaidEvent(AdValue paidValue) {
					Log.i(TAG, "1111111111111 3");
					long valueMicros = paidValue.getValueMicros();
					String currencyCode = paidValue.getCurrencyCode();
					int precision = paidValue.getPrecisionType();
					String adUnitId = sInstance. bannerAdView.getAdUnitId();
					Log.i(TAG, "✅ Banner onPaidEvent 收入成功");

					sInstance.banneradValueMap.put(adUnitId, paidValue);
					Map<String, String> map = new HashMap<>();
					map.put("country", currencyCode);
					map.put("ad_unit", adUnitId);
					map.put("ad_type", AppsFlyerAdNetworkEventType.BANNER.toString());
					ResponseInfo responseInfo = sInstance. bannerAdView.getResponseInfo();
					if (responseInfo != null) {
						AdapterResponseInfo loadedAdapter = responseInfo.getLoadedAdapterResponseInfo();

						if (loadedAdapter != null) {
							String adSourceName = loadedAdapter.getAdSourceName();
							sInstance.banneradSourceNameMap.put(adUnitId, adSourceName);

							Log.d(TAG, "adSourceName:" + adSourceName);

							String adSourceId = loadedAdapter.getAdSourceId();
							Bundle extras = responseInfo.getResponseExtras();
							String mediationGroupName = extras != null ? extras.getString("mediation_group_name") : "unknown";

							map.put("adSourceName", adSourceName);
							map.put("adSourceId", adSourceId);
							map.put("mediationGroupName", mediationGroupName);


						} else {
							Log.w(TAG, "⚠️ banner getLoadedAdapterResponseInfo 返回 null，无法获取广告来源信息");
						}
					} else {
						Log.w(TAG, "⚠️ banner getResponseInfo 返回 null，无法获取广告信息");
					}
					double revenue = (double) valueMicros / 1000000;
					((AppActivity) sInstance.mActivity).setAdRecord(map, revenue);

				}

			});
			// Banner events go to Lua as "31" loaded, JSON with ret 32 on failure, "33" opened,
			// "34" clicked and "35" closed.
			sInstance.bannerAdView.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					sInstance.isBannerAdLoaded = true;

					Log.i(TAG, "✅ Banner 加载成功");
					sInstance.callbackLua("31");
				}

				@Override
				public void onAdFailedToLoad(LoadAdError error) {
					// A failed banner view stays attached and hidden; setBannerAdKey or
					// loadBannerAd can replace it.
					sInstance.isBannerAdLoaded = false;

					final int errorCode = error.getCode();
					final String errorMessage = error.getMessage();
					final String domain = error.getDomain();
					final String response = (error.getResponseInfo() != null) ? error.getResponseInfo().toString() : "";

					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							String json = "{"
									+ "\"ret\":32,"
									+ "\"code\":" + errorCode + ","
									+ "\"msg\":\"" + escapeJson(errorMessage) + "\","
									+ "\"domain\":\"" + escapeJson(domain) + "\","
									+ "\"response\":\"" + escapeJson(response) + "\""
									+ "}";
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, json);
						}
					});
				}

				@Override
				public void onAdOpened() {
					Log.d(TAG, "Banner 展示");
					sInstance.callbackLua("33");

				}

				@Override
				public void onAdClicked() {
					Log.d(TAG, "Banner 点击");
					sInstance.callbackLua("34");
				}

				@Override
				public void onAdClosed() {
					sInstance.callbackLua("35");
				}
			});

			// 自动绑定到当前 Activity 视图
			if (sInstance.bannerAdView.getParent() == null) {
				// android.R.id.content is a FrameLayout, so the banner is pinned at the bottom
				// centre with wrap-content size.
				FrameLayout layout = sInstance.mActivity.findViewById(android.R.id.content);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
				);
				layout.addView(sInstance.bannerAdView, params);
			}


			// The banner loads hidden; showBannerAd makes it visible, and can do so before the
			// load finishes.
			sInstance.bannerAdView.setVisibility(View.GONE); // 默认隐藏
			AdRequest request = new AdRequest.Builder().build();
			sInstance.bannerAdView.loadAd(request);
		});


	}

	// 显示Banner广告
	public static void showBannerAd() {
		Log.i(TAG, "Banner showBannerAd:>> ");
		// No-op when no banner view exists; visibility changes whether or not the banner has
		// loaded.
		sInstance.mActivity.runOnUiThread(() -> {
			if (sInstance.bannerAdView != null) {
				sInstance.bannerAdView.setVisibility(View.VISIBLE);
			}
		});
	}
	// 隐藏广告（不销毁）
	public static void hideBannerAd() {
		Log.i(TAG, "Banner hideBannerAd:>> ");
		sInstance.mActivity.runOnUiThread(() -> {
			if (sInstance.bannerAdView != null) {
				sInstance.bannerAdView.setVisibility(View.GONE);
			}
		});
	}
	// 移除/销毁广告
	public static void removeBannerAd() {
		Log.i(TAG, "Banner removeBannerAd:>> ");
		// Afterwards isBannerLoaded is false and showBannerAd does nothing until loadBannerAd runs
		// again.
		sInstance.mActivity.runOnUiThread(() -> {
			if (sInstance.bannerAdView != null) {
				FrameLayout parent = (FrameLayout) sInstance.bannerAdView.getParent();
				if (parent != null) parent.removeView(sInstance.bannerAdView);
				sInstance.bannerAdView.destroy();
				sInstance.bannerAdView = null;
				sInstance.isBannerAdLoaded = false;
			}
		});
	}

	// 生命周期处理
	public void onPause() {
		// Instance lifecycle hooks for the host activity; each forwards to the banner's AdView
		// when one exists.
		if (sInstance.bannerAdView != null) sInstance.bannerAdView.pause();
	}

	public void onResume() {
		if (sInstance.bannerAdView != null) sInstance.bannerAdView.resume();
	}

	/**
	 * Queues the code for the Lua callback on the GL thread, so it can be called from SDK
	 * callbacks on other threads.
	 */
	public void callbackLua(String code) {
		Log.i(TAG, "Banner code: " + code);
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, code);
			}
		});
	}

	/**
	 * Looks up one rewarded unit in adValueMap. valueMicros is written as a string here, while the
	 * getLast...FromLatestAdUnit methods write it as a number.
	 */
	public static String getLastAdValue(String adUnitId) {
		JSONObject json = new JSONObject();
		try {
			if (adValueMap.containsKey(adUnitId)) {
				AdValue adValue = adValueMap.get(adUnitId);
				json.put("valueMicros", String.valueOf(adValue.getValueMicros()));
				json.put("currencyCode", adValue.getCurrencyCode());
				json.put("precision", adValue.getPrecisionType());
				json.put("adUnitId", adUnitId);
			} else {
				json.put("error", "No ad value found for this ad unit");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	/**
	 * Returns the rewarded value of whichever entry HashMap iteration reaches last. With one
	 * recorded unit that is its value; with several, the choice follows hash order, not payment
	 * time.
	 */
	public static String getLastAdValueFromLatestAdUnit() {

		if (adValueMap.isEmpty()) {
			return "{\"error\":\"No AdValue values recorded yet.\"}";
		}

		// 取 Map 遍历顺序中的最后一个 AdValue
		AdValue lastAdValue = null;
		for (Map.Entry<String, AdValue> entry : adValueMap.entrySet()) {

			lastAdValue=entry.getValue();
		}

		if (lastAdValue != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("valueMicros", lastAdValue.getValueMicros());
				json.put("currencyCode", lastAdValue.getCurrencyCode());
				json.put("precision", lastAdValue.getPrecisionType());
				return json.toString();
			} catch (Exception e) {
				return "{\"error\":\"JSON build failed: " + e.getMessage() + "\"}";
			}
		} else {
			return "{\"error\":\"Last recorded ad unit has no value.\"}";
		}
	}
	/**
	 * Same as getLastAdValueFromLatestAdUnit, over interadValueMap.
	 */
	public static String getLastInterAdValueFromLatestAdUnit() {

		if (interadValueMap.isEmpty()) {
			return "{\"error\":\"No InterAd values recorded yet.\"}";
		}

		// 取 Map 遍历顺序中的最后一个 AdValue
		AdValue lastAdValue = null;
		for (Map.Entry<String, AdValue> entry : interadValueMap.entrySet()) {

			lastAdValue=entry.getValue();
		}

		if (lastAdValue != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("valueMicros", lastAdValue.getValueMicros());
				json.put("currencyCode", lastAdValue.getCurrencyCode());
				json.put("precision", lastAdValue.getPrecisionType());
				return json.toString();
			} catch (Exception e) {
				return "{\"error\":\"JSON build failed: " + e.getMessage() + "\"}";
			}
		} else {
			return "{\"error\":\"Last recorded ad unit has no value.\"}";
		}
	}
	/**
	 * Same as getLastAdValueFromLatestAdUnit, over banneradValueMap.
	 */
	public static String getLastBannerAdValueFromLatestAdUnit() {

		if (banneradValueMap.isEmpty()) {
			return "{\"error\":\"No BannerAd values recorded yet.\"}";
		}

		// 取 Map 遍历顺序中的最后一个 AdValue
		AdValue lastAdValue = null;
		for (Map.Entry<String, AdValue> entry : banneradValueMap.entrySet()) {

			lastAdValue=entry.getValue();
		}

		if (lastAdValue != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("valueMicros", lastAdValue.getValueMicros());
				json.put("currencyCode", lastAdValue.getCurrencyCode());
				json.put("precision", lastAdValue.getPrecisionType());
				return json.toString();
			} catch (Exception e) {
				return "{\"error\":\"JSON build failed: " + e.getMessage() + "\"}";
			}
		} else {
			return "{\"error\":\"Last recorded ad unit has no value.\"}";
		}
	}
	/**
	 * Same scan over openadValueMap, but it returns an error JSON unless the last key reached
	 * equals currentAdAppOpenId, the unit last passed to show by showAppOpenAd.
	 */
	public static String getLastOpenAdValueFromLatestAdUnit() {

		if (openadValueMap.isEmpty()) {
			return "{\"error\":\"No OpenAd values recorded yet.\"}";
		}

		// 取 Map 遍历顺序中的最后一条记录
		String lastKey = null;
		AdValue lastAdValue = null;
		for (Map.Entry<String, AdValue> entry : openadValueMap.entrySet()) {

			lastKey=entry.getKey();
			lastAdValue=entry.getValue();
		}
		if (lastAdValue != null) {
			if(lastKey.equals(sInstance.currentAdAppOpenId)){
				try {
					JSONObject json = new JSONObject();
					json.put("valueMicros", lastAdValue.getValueMicros());
					json.put("currencyCode", lastAdValue.getCurrencyCode());
					json.put("precision", lastAdValue.getPrecisionType());
					return json.toString();
				} catch (Exception e) {
					return "{\"error\":\"JSON build failed: " + e.getMessage() + "\"}";
				}
			}else{
				return "{\"error\":\"Last recorded ad open has different ad unit ID. Expected: " + sInstance.currentAdAppOpenId + ", Actual: " + lastKey + "\"}";
			}

		} else {
			return "{\"error\":\"Last recorded ad open has no value.\"}";
		}
	}

	/**
	 * Same as getLastAdValueFromLatestAdUnit, over nativeadValueMap.
	 */
	public static String getLastNativeAdValueFromLatestAdUnit() {

		if (nativeadValueMap.isEmpty()) {
			return "{\"error\":\"No NativeAd values recorded yet.\"}";
		}

		// 取 Map 遍历顺序中的最后一个 AdValue
		AdValue lastAdValue = null;
		for (Map.Entry<String, AdValue> entry : nativeadValueMap.entrySet()) {

			lastAdValue=entry.getValue();
		}

		if (lastAdValue != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("valueMicros", lastAdValue.getValueMicros());
				json.put("currencyCode", lastAdValue.getCurrencyCode());
				json.put("precision", lastAdValue.getPrecisionType());
				return json.toString();
			} catch (Exception e) {
				return "{\"error\":\"JSON build failed: " + e.getMessage() + "\"}";
			}
		} else {
			return "{\"error\":\"Last recorded ad unit has no value.\"}";
		}
	}

	// openad start 开屏广告
	public static void loadAppOpenAd() {

		// Starts one app open load for openAdKey unless one is in flight. Success caches the ad
		// under the key with its load time and sends "41"; failure sends JSON with ret 42. The
		// flag is set before the UI-thread post, so a second call made before the post runs is
		// also refused.
		if (sInstance.isLoadIngAppOpenAd) {
			Log.i(TAG, "OpenAd loadAppOpenAd isLoadIngAppOpenAd");
			return;
		}


		Log.i(TAG, "OpenAd 开始加载()");
		sInstance.isLoadIngAppOpenAd = true;

		sInstance.mActivity.runOnUiThread(() -> {
			AdRequest request = new AdRequest.Builder().build();
			// Portrait orientation is requested for every app open ad.
			AppOpenAd.load(sInstance.mActivity, sInstance.openAdKey, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
					new AppOpenAd.AppOpenAdLoadCallback() {
						@Override
						public void onAdLoaded(AppOpenAd ad) {


								Log.i(TAG, "OpenAd 加载成功");

							synchronized(sInstance.appOpenAdCache) {
								// Reads openAdKey at completion; setOpenAdKey refuses to change it
								// while a load is in flight, so it is the key the request used.
								sInstance.appOpenAdCache.put(sInstance.openAdKey, ad);
								sInstance.appOpenLoadTimeMap.put(sInstance.openAdKey, System.currentTimeMillis());
							}

							sInstance.isLoadIngAppOpenAd = false;

							sInstance.callbackLua("41");
						}

						@Override
						public void onAdFailedToLoad(LoadAdError e) {
								Log.i(TAG, "OpenAd 加载失败");

								sInstance.isLoadIngAppOpenAd = false;
							final int errorCode = e.getCode();
							final String errorMessage = e.getMessage();
							final String domain = e.getDomain();
							final String response = (e.getResponseInfo() != null) ? e.getResponseInfo().toString() : "";
							Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								@Override
								public void run() {
									String json = "{"
											+ "\"ret\":42,"
											+ "\"code\":" + errorCode + ","
											+ "\"msg\":\"" + escapeJson(errorMessage) + "\","
											+ "\"domain\":\"" + escapeJson(domain) + "\","
											+ "\"response\":\"" + escapeJson(response) + "\""
											+ "}";
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, json);
								}
							});

							Log.d(TAG, "开屏广告加载失败: code=" + errorCode + ", msg=" + errorMessage);

							// 💡 可选：查看更详细的网络信息
							if (e.getResponseInfo() != null) {
								Log.d(TAG, "OpenAd ResponseInfo: " + e.getResponseInfo().toString());
							}

						}
					});

		});

	}
	/**
	 * Checks for a fresh ad on the calling thread, then on the UI thread takes one out of the
	 * cache by keyOrder and shows it, sending "43" shown, "44" clicked, "45" closed and "46"
	 * failed to show. No reload follows.
	 */
	public static void showAppOpenAd(final String keyOrder) {
		if(!isOpenAdLoaded()){
			Log.i(TAG, "OpenAd !isOpenAdLoaded()");

			return;
		}

		sInstance.mActivity.runOnUiThread(() -> {
			// 1. 获取有效的开屏广告条目
			Map.Entry<String, AppOpenAd> entry = getAppOpenAdFromCache(keyOrder);
			if(entry!=null&&entry.getValue()!=null){
				// 2. 记录当前展示的广告
				Log.d(TAG, "OpenAd 展示原生广告id为:"+entry.getKey());
				sInstance.appOpenAd = entry.getValue();
				sInstance.currentAdAppOpenId = entry.getKey();
				// 3. 设置全屏回调
				sInstance.appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
							Log.i(TAG, "OpenAd onAdClosed");
							sInstance.callbackLua("45");
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
							Log.i(TAG, String.format("OpenAd 展示失败: code=%d, domain=%s, message=%s",
									adError.getCode(), adError.getDomain(), adError.getMessage()));

							sInstance.callbackLua("46");
					}

					@Override
					public void onAdShowedFullScreenContent() {
							Log.i(TAG, "OpenAd onAdShowedFullScreenContent()");
							sInstance.callbackLua("43");
					}

					@Override
					public void onAdClicked() {
							Log.i(TAG, "OpenAd onAdClicked");
							sInstance.callbackLua("44");
					}

				});
				// 4. 设置收益回调
				sInstance.appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
					@Override
					public void onPaidEvent(AdValue adValue) {
						Log.i(TAG, "OpenAd 1111111111111 4");
						long valueMicros = adValue.getValueMicros();
						String currencyCode = adValue.getCurrencyCode();
						int precision = adValue.getPrecisionType();
						// Reads currentAdAppOpenId when the payment arrives, which is the unit of
						// the ad most recently passed to show.
						String adUnitId = sInstance.currentAdAppOpenId;
						Log.i(TAG, "✅ OpenAd onPaidEvent 收入成功"+adUnitId);

						sInstance.openadValueMap.put(adUnitId, adValue);


					}

				});
				// 5. 显示广告
				sInstance.appOpenAd.show(sInstance.mActivity);
			}else{
				Log.w(TAG, "OpenAd 缓存为空");
			}


		});
	}


	/**
	 * Refuses while a load is in flight or when the key already has a valid cached ad; otherwise
	 * switches openAdKey and loads it.
	 */
	public static void setOpenAdKey(String key) {
		Log.i(TAG, "AppOpen setAppOpenAdKey new openAdKey:>> " + key);

		if (sInstance.isLoadIngAppOpenAd) {
			Log.i(TAG, "AppOpen setAppOpenAdKey is Loading 正在加载:>> ");
			return;
		}

		if (isKeyAppOpenLoaded(key)) {
			Log.i(TAG, "AppOpen has load 加载过了:>> " + key);
			return;
		}
		sInstance.openAdKey = key;
		Log.i(TAG, "AppOpen new key star loadAppOpenAd:>> " + sInstance.openAdKey);
		loadAppOpenAd();
	}

	/**
	 * Uses APP_OPEN_AD_EXPIRY_TIME, which is 170 minutes, with a strict bound. Expired entries are
	 * dropped while searching.
	 */
	public static boolean isOpenAdLoaded() {

		synchronized(sInstance.appOpenAdCache) {
			if (sInstance.appOpenAdCache.isEmpty()) {
				return false;
			}

			// 遍历所有缓存的广告，清理过期广告
			Iterator<Map.Entry<String, AppOpenAd>> iterator = sInstance.appOpenAdCache.entrySet().iterator();
			// Returns at the first fresh entry, so expired entries after it stay until a later
			// scan.
			while (iterator.hasNext()) {
				Map.Entry<String, AppOpenAd> entry = iterator.next();
				String adId = entry.getKey();
				Long loadTime = sInstance.appOpenLoadTimeMap.get(adId);

				if (loadTime != null && (System.currentTimeMillis() - loadTime) < APP_OPEN_AD_EXPIRY_TIME) {
					return true; // 找到未过期的广告
				} else {
					// 如果广告已不存在或已过期，移除旧数据
					iterator.remove();
					sInstance.appOpenLoadTimeMap.remove(adId);
					Log.d(TAG, "Removed expired native ad: " + adId);
				}
			}

			return false;
		}


	}
	/**
	 * Same search order as getValidAdFromCache with the app open limit, but the chosen ad is
	 * removed from the cache and time map before it is returned, so each cached app open ad is
	 * handed out once.
	 */
	private static Map.Entry<String, AppOpenAd> getAppOpenAdFromCache(String keyOrder) {
		synchronized (sInstance.appOpenAdCache) {

			if (keyOrder != null && !keyOrder.isEmpty()) {
				String[] keys = keyOrder.split(",");
				for (String key : keys) {
					if (sInstance.appOpenAdCache.containsKey(key)) {
						Long adLoadTime = sInstance.appOpenLoadTimeMap.get(key);
						if (adLoadTime != null && (System.currentTimeMillis() - adLoadTime) <= APP_OPEN_AD_EXPIRY_TIME) {

							AppOpenAd appOpenAd = sInstance.appOpenAdCache.remove(key);
							sInstance.appOpenLoadTimeMap.remove(key);
							Log.d(TAG, "openAd 从缓存中取出并删除广告: " + key);
							return new AbstractMap.SimpleEntry<>(key, appOpenAd);
						} else {
							removeAppOpenAdPreLoadData(key);
							Log.d(TAG, "移除过期广告: " + key);
						}

					}
				}
			}

			Iterator<Map.Entry<String, AppOpenAd>> iterator = sInstance.appOpenAdCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, AppOpenAd> entry = iterator.next();
				String key = entry.getKey();
				Long adLoadTime = sInstance.appOpenLoadTimeMap.get(key);

				if (adLoadTime != null && (System.currentTimeMillis() - adLoadTime) <= APP_OPEN_AD_EXPIRY_TIME) {
					iterator.remove();
					sInstance.appOpenLoadTimeMap.remove(key);
					Log.d(TAG, "openAd 从缓存中取出并删除广告: " + key);
					// The iterator has already unlinked this entry; a removed HashMap entry keeps
					// its key and value, so the caller can still read them.
					return entry;
				} else {
					iterator.remove();
					sInstance.appOpenLoadTimeMap.remove(key);
					Log.d(TAG, "移除过期广告: " + key);
				}
			}


			return null;
		}
	}
	/**
	 * Same checks as isKeyVideoLoaded, against the 170-minute APP_OPEN_AD_EXPIRY_TIME.
	 */
	public static boolean isKeyAppOpenLoaded(String key) {
		if (key == null || key.isEmpty() ) {
			Log.d(TAG, "Invalid AppOpen key provided or isLoading");
			return false;
		}

		synchronized(sInstance.appOpenAdCache) {
			try {
				// 检查缓存中是否存在该key
				if (!sInstance.appOpenAdCache.containsKey(key)) {
					Log.d(TAG, "Ad not cached for key: " + key);
					return false;
				}

				// 检查加载时间映射是否存在
				Long loadTime = sInstance.appOpenLoadTimeMap.get(key);
				if (loadTime == null) {
					Log.w(TAG, "Missing load time for key: " + key);
					removeAppOpenAdPreLoadData(key); // 清理不一致数据
					return false;
				}

				// 计算有效期（转换为秒更友好）
				long currentTime = System.currentTimeMillis();
				long adAge = currentTime - loadTime;
				long expirySeconds = APP_OPEN_AD_EXPIRY_TIME / 1000;

				// 检查是否过期
				if (adAge > APP_OPEN_AD_EXPIRY_TIME) {
					Log.d(TAG, String.format("Ad expired for %s (age: %.1fs > %.1fs)",
							key, adAge/1000.0, (double)expirySeconds));
					removeAppOpenAdPreLoadData(key);
					return false;
				}

				// 最终验证广告是否有效
				AppOpenAd appOpenAd = sInstance.appOpenAdCache.get(key);
				if (appOpenAd == null) {
					Log.w(TAG, "Null ad object for key: " + key);
					removeAppOpenAdPreLoadData(key);
					return false;
				}

				Log.d(TAG, "Valid ad found for key: " + key);
				return true;

			} catch (Exception e) {
				Log.e(TAG, "isKeyVideoLoaded error for key: " + key, e);
				removeAppOpenAdPreLoadData(key);
				return false;
			}
		}
	}
	/**
	 * 移除开屏广告的预加载数据
	 * @param key 广告的唯一标识符
	 */
	private static void removeAppOpenAdPreLoadData(String key) {
		// 参数校验
		if (sInstance == null || TextUtils.isEmpty(key)) {
			return;
		}

		// 从缓存中移除广告
		AppOpenAd removedAd = sInstance.appOpenAdCache.remove(key);
		// Takes no lock of its own; both callers in this class call it while holding the
		// appOpenAdCache monitor.
		sInstance.appOpenLoadTimeMap.remove(key);

		// 日志记录
		if (removedAd != null) {
			Log.d(TAG, "移除开屏广告缓存，key: " + key);
		} else {
			Log.d(TAG, "未找到对应的开屏广告，key: " + key);
		}
	}
	/**
	 * 移除所有开屏广告缓存
	 */
	private static void removeAllAppOpenAdPreLoadData() {
		// 参数校验
		if (sInstance == null || sInstance.mActivity == null || sInstance.mActivity.isFinishing()) {
			return;
		}

		// Does nothing once the activity is finishing. Otherwise, on the UI thread, it detaches
		// every cached ad's full-screen callback, empties both maps and clears the shown-ad
		// fields.
		sInstance.mActivity.runOnUiThread(() -> {
			synchronized (sInstance.appOpenAdCache) {
				try {
					int cacheSize = sInstance.appOpenAdCache.size();
					int timeSize = sInstance.appOpenLoadTimeMap.size();

					// 清理所有广告的回调
					for (AppOpenAd ad : sInstance.appOpenAdCache.values()) {
						if (ad != null) {
							ad.setFullScreenContentCallback(null);
						}
					}
					sInstance.appOpenAdCache.clear();
					sInstance.appOpenLoadTimeMap.clear();

					// 同时清理可能存在的临时引用
					sInstance.appOpenAd = null;
					sInstance.currentAdAppOpenId = null;

					Log.i(TAG, String.format("清理所有开屏广告数据。缓存: %d -> 0, 时间记录: %d -> 0",
							cacheSize, timeSize));
				} catch (Exception e) {
					Log.e(TAG, "清理开屏广告缓存时出错", e);
				}
			}
		});
	}
	// openad 结束



	// nativead start 原生广告
	public static void loadNativeAd() {
		// Starts a native load for nativeAdKey with no in-flight check of its own; setNativeAdKey
		// supplies that check. Success caches the ad under the key with its load time and sends
		// "51"; failure sends JSON with ret 52 through callbackLua.
		Log.d(TAG, "NativeAd loadNativeAd " + sInstance.nativeAdKey);

		sInstance.isLoadedNativeAd = false;
		sInstance.isLoadIngNativeAd = true;

		sInstance.mActivity.runOnUiThread(() -> {
			AdLoader adLoader = new AdLoader.Builder(sInstance.mActivity, sInstance.nativeAdKey)
					.forNativeAd(ad -> {
						synchronized (sInstance.nativeAdCache) {
							// The key is read at completion; setNativeAdKey does not change it
							// while a load is in flight.
							sInstance.nativeAdCache.put(sInstance.nativeAdKey, ad);
							sInstance. nativeadLoadTimeMap.put(sInstance.nativeAdKey, System.currentTimeMillis());
						}

						sInstance.isLoadedNativeAd = true;
						sInstance.isLoadIngNativeAd = false;
						// Each paid event overwrites nativeadValueMap under the nativeAdKey
						// current at that moment.
						ad.setOnPaidEventListener(value -> {
							Log.d(TAG, "NativeAd 收益信息 - 金额: " + value.getValueMicros() + " " + value.getCurrencyCode());
							sInstance.nativeadValueMap.put(sInstance.nativeAdKey, value);
							Log.d(TAG, "NativeAd 缓存收益");

						});

						sInstance.callbackLua("51");
						Log.d(TAG, "NativeAd 预加载成功 key=" + sInstance.nativeAdKey);
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError error) {
							sInstance.isLoadIngNativeAd = false;
							final int errorCode = error.getCode();
							final String errorMessage = error.getMessage();
							final String domain = error.getDomain();
							final String response = (error.getResponseInfo() != null) ? error.getResponseInfo().toString() : "";

							String json = "{"
									+ "\"ret\":52,"
									+ "\"code\":" + errorCode + ","
									+ "\"msg\":\"" + escapeJson(errorMessage) + "\","
									+ "\"domain\":\"" + escapeJson(domain) + "\","
									+ "\"response\":\"" + escapeJson(response) + "\""
									+ "}";
							sInstance.callbackLua(json);
							Log.w(TAG, "NativeAd 预加载失败 key=" + sInstance.nativeAdKey + " error=" + error.getMessage());
						}
					})
					.build();

			adLoader.loadAd(new AdRequest.Builder().build());
		});
	}

	/**
	 * Shows a cached native ad in an overlay on the activity's content. Widths, heights and
	 * margins pass through dpToPx; a size of 0 or less picks 800×600 for the container and 500×350
	 * for the media view. Container size, gravity and margins are fixed by the first call, and
	 * later calls only reuse the container.
	 */
	public static void showNativeAd(final String keyOrder,final int pixelWidth,final int pixelHeight,final int mediaWidth,final int mediaHeight,final int gravity,final int leftMargin,final int topMargin ,final int rightMargin ,final int bottomMargin) {
		Log.d(TAG, "NativeAd showNativeAd");
		// Checked on the calling thread; the ad is chosen again on the UI thread, and if it has
		// expired by then only a warning is logged.
		if (!isNativeLoaded()) {
			Log.w(TAG, "没有加载可用的 NativeAd");
			return;
		}
		if(keyOrder!=null && !keyOrder.isEmpty()){
			Log.d(TAG, "NativeAd 展示原生广告顺序:"+keyOrder);
		}

		// 在主线程展示广告
		sInstance.mActivity.runOnUiThread(() -> {
			// 获取有效的原生广告
			Map.Entry<String, NativeAd> entry = getNativeAdFromCache(keyOrder);
			if(entry==null || entry.getValue() == null){
				Log.w(TAG, "NativeAd 缓存为空");
			}else{
				Log.d(TAG, "NativeAd 展示原生广告id为:"+entry.getKey());
				// The ad stays in nativeAdCache after being chosen, so it can be shown again until
				// destroyNativeAd removes it or it expires.
				nativeAd = entry.getValue();
				sInstance.currentAdNativeId = entry.getKey();
				showNativeAdKey=sInstance.currentAdNativeId;
				// 构建广告 UI
				if (nativeAdContainer == null) {
					nativeAdContainer=new FrameLayout(sInstance.mActivity);
					// 如果 pixelWidth 或 pixelHeight 为 0，则使用默认 dp 值并转换为像素
					int width = pixelWidth <= 0 ? dpToPx(800) : dpToPx(pixelWidth);
					int height = pixelHeight <= 0 ? dpToPx(600) : dpToPx(pixelHeight);

					// 创建布局参数
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							width, height,
							gravity
					);

					// 设置边距
					params.setMargins(dpToPx(leftMargin), dpToPx(topMargin), dpToPx(rightMargin), dpToPx(bottomMargin));

					// 添加到 Activity 的根视图
					sInstance.mActivity.addContentView(nativeAdContainer, params);
				}else{
					// A reused container is made visible again after hideNativeAd and emptied of
					// the previous NativeAdView.
					nativeAdContainer.setVisibility(View.VISIBLE);
					nativeAdContainer.removeAllViews();
				}
				// 创建 NativeAdView 作为父容器
				NativeAdView adView = new NativeAdView(sInstance.mActivity);
				adView.setLayoutParams(new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				));
				adView.setBackgroundColor(Color.TRANSPARENT);  // 透明背景，避免遮挡


				// 1. 创建 MediaView（播放视频或图片）
				MediaView mediaView = new MediaView(sInstance.mActivity);


				// MediaView 居中，尺寸未指定时使用默认 dp 值
				int adWidth ;
				if(mediaWidth<=0){
					adWidth=dpToPx(500);
				}else{
					adWidth=dpToPx(mediaWidth);
				}

				int adHeight ;
				if(mediaHeight<=0){
					adHeight=dpToPx(350);
				}else{
					adHeight=dpToPx(mediaHeight);
				}
				FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(
						adWidth,
						adHeight,
						Gravity.CENTER
				);
				mediaView.setLayoutParams(mediaParams);

				// Each asset view is registered with the NativeAdView and added as its child
				// before setNativeAd binds the ad to those views.
				adView.setMediaView(mediaView);

				// 2. 创建 headline (例如显示广告标题)
				TextView headlineView = new TextView(sInstance.mActivity);
				headlineView.setText(nativeAd.getHeadline());
				headlineView.setTextColor(Color.BLACK);
				headlineView.setTextSize(16);
				headlineView.setGravity(Gravity.CENTER_HORIZONTAL);
				FrameLayout.LayoutParams headlineParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
				);
				// The headline sits bottom centre, 8 dp above the edge, over the media view.
				headlineParams.bottomMargin = dpToPx(8);
				headlineView.setLayoutParams(headlineParams);
				adView.setHeadlineView(headlineView);

				// 3. 创建 app icon (例如广告 Logo)
				ImageView iconView = new ImageView(sInstance.mActivity);
				if (nativeAd.getIcon() != null) {
					iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
				}
				FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
						dpToPx(48),
						dpToPx(48),
						Gravity.TOP | Gravity.LEFT
				);
				iconParams.leftMargin = dpToPx(10);
				iconParams.topMargin = dpToPx(10);
				iconView.setLayoutParams(iconParams);
				adView.setIconView(iconView);

				// 4. 添加所有子视图到 NativeAdView
				adView.addView(mediaView);     // 中心主内容
				adView.addView(headlineView);  // 底部居中标题
				adView.addView(iconView);      // 左上角图标

				// 5. 最后：设置原生广告对象
				adView.setNativeAd(nativeAd);

				// 6. 添加到容器
				nativeAdContainer.addView(adView);

				// 7. 视频生命周期监听
				if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
					// Only for video content; when playback starts the media view asks for a new
					// layout pass.
					nativeAd.getMediaContent().getVideoController()
							.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
								@Override
								public void onVideoStart() {
									Log.d(TAG, "Native 视频开始播放");
									mediaView.requestLayout();
								}

								@Override
								public void onVideoEnd() {
									Log.d(TAG, "Native 视频播放结束");
								}
							});
				}

				Log.d(TAG, "NativeAd 展示成功（固定大小：" + adWidth + "x" + adHeight + "）");
			}
		});
	}
	/**
	 * Same search order as getValidAdFromCache with the 50-minute inclusive limit. The chosen ad
	 * stays cached, and expired ads found on the way are dropped without calling destroy.
	 */
	private static Map.Entry<String, NativeAd> getNativeAdFromCache(String keyOrder) {
		synchronized (sInstance.nativeAdCache) {

			if (keyOrder != null && !keyOrder.isEmpty()) {
				String[] keys = keyOrder.split(",");
				for (String key : keys) {
					if (sInstance.nativeAdCache.containsKey(key)) {
						Long adLoadTime = sInstance.nativeadLoadTimeMap.get(key);
						if (adLoadTime != null && (System.currentTimeMillis() - adLoadTime) <= AD_EXPIRY_TIME) {


							return new AbstractMap.SimpleEntry<>(key, sInstance.nativeAdCache.get(key));
						} else {

							sInstance. nativeAdCache.remove(key);
							sInstance.nativeadLoadTimeMap.remove(key);
							Log.d(TAG, "移除过期广告: " + key);
						}

					}
				}
			}

			Iterator<Map.Entry<String, NativeAd>> iterator = sInstance.nativeAdCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, NativeAd> entry = iterator.next();
				String key = entry.getKey();
				Long adLoadTime = sInstance.nativeadLoadTimeMap.get(key);

				if (adLoadTime != null && (System.currentTimeMillis() - adLoadTime) <= AD_EXPIRY_TIME) {

					return entry;
				} else {
					iterator.remove();
					sInstance.nativeadLoadTimeMap.remove(key);
					Log.d(TAG, "移除过期广告: " + key);
				}
			}


			return null;
		}
	}
	// 辅助方法：dp 转像素
	private static int dpToPx(int dp) {
		// 安全检查
		if (sInstance == null || sInstance.mActivity == null) {
			// Without an activity there are no display metrics, so the dp value comes back
			// unchanged.
			return dp; // 返回原始dp值作为后备
		}
		// Scales by the display density and truncates: 48 dp at density 2.625 gives 126 px.
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, sInstance.mActivity.getResources().getDisplayMetrics());
	}
	public static void hideNativeAd() {
		Log.d(TAG, "NativeAd hideNativeAd");

		if (sInstance.mActivity == null || nativeAdContainer == null) {
			Log.w(TAG, "Activity 或 AdContainer 未初始化");
			return;
		}

		// Hides without detaching; the ad view and cache entry remain, and a later showNativeAd
		// replaces the view inside the same container.
		sInstance.mActivity.runOnUiThread(() -> {
			nativeAdContainer.setVisibility(View.INVISIBLE);  // 保留空间，不可见
			Log.d(TAG, "NativeAd 已隐藏（保留布局）");
		});
	}
	/**
	 * Removes and destroys the last shown native ad, and detaches and drops the container, so the
	 * next showNativeAd builds a new one from its size and margin arguments. Other cached native
	 * ads remain.
	 */
	public static void destroyNativeAd() {
		Log.d(TAG, "NativeAd destroyNativeAd 销毁");
		// Cleared at once on the calling thread; the cache and view work follow later on the UI
		// thread.
		sInstance.isLoadedNativeAd = false;
		sInstance.mActivity.runOnUiThread(() -> {
			// 1. 清除缓存
			if (sInstance.currentAdNativeId != null) {

				removeNativeAdPreLoadData(sInstance.currentAdNativeId);
				sInstance.currentAdNativeId = null;
				Log.d(TAG, "NativeAd 已销毁");
			}
			if (nativeAd != null) {
				nativeAd = null;
			}

			// 2. 移除视图
			if (nativeAdContainer != null) {
				ViewParent parent = nativeAdContainer.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(nativeAdContainer);
				}
				nativeAdContainer.removeAllViews();
				nativeAdContainer = null;
				Log.d(TAG, "NativeAdView 容器已移除");
			}
		});
	}
	/**
	 * True when any cached native ad is younger than 50 minutes (strict bound); expired entries
	 * met before the first fresh one are destroyed and removed.
	 */
	public static boolean isNativeLoaded() {

		synchronized(sInstance.nativeAdCache) {
			if (sInstance.nativeAdCache.isEmpty()) {
				return false;
			}

			// 遍历所有缓存的广告，清理过期广告
			Iterator<Map.Entry<String, NativeAd>> iterator = sInstance.nativeAdCache.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, NativeAd> entry = iterator.next();
				String adId = entry.getKey();
				Long loadTime = sInstance.nativeadLoadTimeMap.get(adId);

				if (loadTime != null && (System.currentTimeMillis() - loadTime) < AD_EXPIRY_TIME) {
					return true; // 找到未过期的广告
				} else {
					// 如果广告已不存在或已过期，移除旧数据
					NativeAd expiredAd = entry.getValue();
					if (expiredAd != null) {
						expiredAd.destroy();
					}
					iterator.remove();
					sInstance.nativeadLoadTimeMap.remove(adId);
					Log.d(TAG, "Removed expired native ad: " + adId);
				}
			}

			return false;
		}


	}
	/**
	 * Same checks as isKeyVideoLoaded against nativeAdCache; each failure after the presence check
	 * destroys and removes the cached ad.
	 */
	public static boolean isKeyNativeLoaded(String key) {
		if (key == null || key.isEmpty() ) {
			Log.d(TAG, "Invalid Native key provided or isLoading");
			return false;
		}

		synchronized(sInstance.nativeAdCache) {
			try {
				// 检查缓存中是否存在该key
				if (!sInstance.nativeAdCache.containsKey(key)) {
					Log.d(TAG, "Ad not cached for key: " + key);
					return false;
				}

				// 检查加载时间映射是否存在
				Long loadTime = sInstance.nativeadLoadTimeMap.get(key);
				if (loadTime == null) {
					Log.w(TAG, "Missing load time for key: " + key);
					removeNativeAdPreLoadData(key); // 清理不一致数据
					return false;
				}

				// 计算有效期（转换为秒更友好）
				long currentTime = System.currentTimeMillis();
				long adAge = currentTime - loadTime;
				long expirySeconds = AD_EXPIRY_TIME / 1000;

				// 检查是否过期
				if (adAge > AD_EXPIRY_TIME) {
					Log.d(TAG, String.format("Ad expired for %s (age: %.1fs > %.1fs)",
							key, adAge/1000.0, (double)expirySeconds));
					removeNativeAdPreLoadData(key);
					return false;
				}

				// 最终验证广告是否有效
				NativeAd nativeAd = sInstance.nativeAdCache.get(key);
				if (nativeAd == null) {
					Log.w(TAG, "Null ad object for key: " + key);
					removeNativeAdPreLoadData(key);
					return false;
				}

				Log.d(TAG, "Valid ad found for key: " + key);
				return true;

			} catch (Exception e) {
				Log.e(TAG, "isKeyVideoLoaded error for key: " + key, e);
				removeNativeAdPreLoadData(key);
				return false;
			}
		}
	}
	/**
	 * Refuses while a native load is in flight or when the key already holds a valid cached ad;
	 * otherwise switches nativeAdKey and starts a load.
	 */
	public static void setNativeAdKey(String key) {
		Log.i(TAG, "NativeAd setNativeAdKey new nativeAdKey:>> " + key);

		if (sInstance.isLoadIngNativeAd) {
			Log.i(TAG, "NativeAd setNativeAdKey is Loading 正在加载:>> ");
			return;
		}
		if (isKeyNativeLoaded(key)) {
			Log.i(TAG, "NativeAd has load 加载过了:>> " + key);
			return;
		}

		sInstance.nativeAdKey = key;
		Log.i(TAG, "setAdkey new key star loadNativeAd:>> " + sInstance.nativeAdKey);
		loadNativeAd();
	}
	/**
	 * 移除指定key的原生广告缓存
	 * @param key 广告的唯一标识符
	 */
	private static void removeNativeAdPreLoadData(String key) {
		// Destroys the ad before dropping its cache and time entries, so a destroyed ad is not
		// left in the cache.
		NativeAd nativeAd = sInstance.nativeAdCache.get(key);
		if (nativeAd != null) {
			nativeAd.destroy();
		}
		sInstance.nativeAdCache.remove(key);
		sInstance.nativeadLoadTimeMap.remove(key);
		Log.d(TAG, "销毁Cleared native ad data for key: " + key);
	}
	/**
	 * 移除所有原生广告缓存
	 */
	private static void removeAllNativeAdPreLoadData() {
		// On the UI thread, destroys every cached native ad, empties both native maps and resets
		// the shown-ad fields. destroyNativeAd posts its own work to the UI thread, so that work
		// runs after this block.
		sInstance.mActivity.runOnUiThread(() -> {
			synchronized (sInstance.nativeAdCache) {
				try {
					destroyNativeAd();

					// 清理所有广告资源
					int cacheSize = sInstance.nativeAdCache.size();
					int timeMapSize = sInstance.nativeadLoadTimeMap.size();

					for (NativeAd ad : sInstance.nativeAdCache.values()) {
						if (ad != null) {
							ad.destroy();
						}
					}

					sInstance.nativeAdCache.clear();
					sInstance.nativeadLoadTimeMap.clear();

					// 同时清理可能存在的临时引用
					nativeAd = null;
					sInstance.currentAdNativeId = null;
					sInstance.isLoadedNativeAd = false;

					Log.i(TAG, String.format("销毁Cleared all native ad data. Cache: %d -> 0, TimeMap: %d -> 0",
							cacheSize, timeMapSize));
				} catch (Exception e) {
					Log.e(TAG, "Error clearing native ad cache", e);
				}
			}
		});
	}

	// 货币转换


	private static final String API_BASE_URL = "https://api.frankfurter.app";
	private static final String BASE_CURRENCY = "USD";  // 设置美元为换算币种
	/**
	 * 170 × 60 × 1000 = 10,200,000 ms; used by the app open cache checks.
	 */
	private static final long APP_OPEN_AD_EXPIRY_TIME= 170 * 60* 1000L;

	/**
	 * Parsed rate maps keyed by ISO date; getExchangeRate reads each map as amounts per one EUR.
	 */
	private static final Map<String, Map<String, BigDecimal>> historicalRatesCache = new ConcurrentHashMap<>();
	/**
	 * Date of the last fetch that returned without an exception; getExchangeRate refetches
	 * whenever it is not today.
	 */
	private static LocalDate lastFetchDate = null;
	/**
	 * 将广告值从本地货币转换为美元
	 * @param value 广告值 (微单位)
	 * @param currencyCode 原始货币代码
	 * @return 美元值 (字符串)
	 */
	public static String convertToUSD(String value, String currencyCode) {

		// Returns the amount in the same micro units, in USD, as a double string rounded to a
		// whole number. The value must be a positive run of digits, otherwise "0" comes back. USD
		// input is returned as is, so "1500000" gives "1500000.0". Other currencies use today's
		// fetched rate; any exception, including a failed fetch or a value too large for a long,
		// goes to fallbackConvert.
		Log.i(TAG, "convertToUSD() 货币转换 方法开始执行1:");
		try {
			// 步骤1：常规判空（null/空字符串）
			if (value == null || value.isEmpty() || currencyCode == null || currencyCode.isEmpty()) {
				Log.e(TAG, "convertToUSD: 输入参数不能为空");
				return "0";
			}
			// 步骤2：正则匹配（是否为纯数字）
			if (!value.matches("\\d+")) { // 纯数字返回 true
				Log.e(TAG, "convertToUSD value: 输入必须为数字");
				return "0";
			}
			// 步骤3：转换后判断数值正负
			long longValue = Long.parseLong(value);
			if (longValue <= 0) {
				Log.w(TAG, "convertToUSD value输入值必须为正数");
				return "0";
			}
			// 已经是 USD 直接返回
			if (BASE_CURRENCY.equalsIgnoreCase(currencyCode)) {
				Log.i(TAG, "convertToUSD 已经是BASE_CURRENCY(USD)美元单位了 不用转换");
				return String.valueOf(
						BigDecimal.valueOf(longValue).setScale(0, RoundingMode.HALF_UP).doubleValue()
				);
			}
			// 今日汇率 本地货币 转换为美元(USD)
			BigDecimal rate = getExchangeRate(currencyCode, BASE_CURRENCY); // 传入美元(USD)
			Log.i(TAG, "convertToUSD 获取今日汇率:" + rate);
			// 本地货币转美元
			BigDecimal valueMicros = BigDecimal.valueOf(longValue);
			// Example: 2,000,000 JPY micros at a rate of 0.006750 gives 13500.000000, returned as
			// "13500.0".
			BigDecimal usdValue = valueMicros.multiply(rate);
			Log.i(TAG, "convertToUSD() 转换后的值:" + usdValue);
			return String.valueOf(usdValue.setScale(0, RoundingMode.HALF_UP).doubleValue());
		} catch (Exception e) {
			Log.i(TAG, "convertToUSD() 货币转换失败:" + e.getMessage());
			return fallbackConvert(value, currencyCode);
		}
	}
	  /**
	   * Tries convertToUSD up to three times; before the second and third attempts it clears the
	   * rate cache so rates are fetched again. After a thrown failure on attempt n it sleeps n
	   * seconds, so 0 s and then 1 s, and when the last attempt throws, fallbackConvert answers.
	   */
	  public static String convertToUSDSafe(String value, String currencyCode) {
		int maxRetries = 2;

		for (int retryCount = 0; retryCount <= maxRetries; retryCount++) {
			try {
				if (retryCount > 0) {
					clearCache();
					Log.i(TAG,"convertToUSD 第 " + retryCount + " 次重试...");
				}

				return convertToUSD(value, currencyCode);

			} catch (Exception e) {
				if (retryCount == maxRetries) {
					Log.e(TAG,"convertToUSD 所有重试失败，使用降级方案 ");
					return fallbackConvert(value, currencyCode);
				}

				try {
					Thread.sleep(1000 * retryCount);
				} catch (InterruptedException ie) {
					// Restores the interrupt flag and goes on to the next attempt.
					Thread.currentThread().interrupt();
				}
			}
		}
		return fallbackConvert(value, currencyCode);
	}

	/**
	 * 获取汇率(⭐今日开区价 可用最新的金额去换算当天的USD)
	 */
	private static synchronized BigDecimal getExchangeRate(String fromCurrency, String toCurrency) throws IOException {

		// Static and synchronized, so concurrent callers share one fetch. A fetch that throws
		// leaves lastFetchDate unchanged and the next call tries again; once the date is today, no
		// refetch happens until clearCache, even if no map was stored.
		String today = LocalDate.now().format(DateTimeFormatter.ISO_DATE);

		// 如果缓存日期不是今天，需要重新获取
		if (lastFetchDate == null || !lastFetchDate.equals(LocalDate.now())) {
			fetchHistoricalRates(today);
			lastFetchDate = LocalDate.now();
		}

		Map<String, BigDecimal> todayRates = historicalRatesCache.get(today);
		// No map for today means the parse failed before storing anything; callers get an
		// IOException.
		if (todayRates == null) {
			throw new IOException("convertToUSD 无法获取汇率数据");
		}

		// 如果源货币是欧元
		if (fromCurrency.equals("EUR")) {
			// Rates are per one EUR, so EUR to X is X's rate itself; a currency missing from the
			// map counts as 1.
			return todayRates.getOrDefault(toCurrency, BigDecimal.ONE);
		}

		// 如果目标货币是欧元
		if (toCurrency.equals("EUR")) {
			BigDecimal fromRate = todayRates.getOrDefault(fromCurrency, BigDecimal.ONE);
			// X to EUR is 1 divided by X's rate, to six decimals: a rate of 1.08 gives 0.925926.
			return BigDecimal.ONE.divide(fromRate, 6, RoundingMode.HALF_UP);
		}

		// 非欧元转换：需要先转换为欧元再转目标货币
		BigDecimal fromToEurRate = todayRates.getOrDefault(fromCurrency, BigDecimal.ONE);
		// Cross rate through EUR: with USD at 1.08 and JPY at 160, JPY to USD is 1.08 / 160 =
		// 0.006750.
		BigDecimal eurToTargetRate = todayRates.getOrDefault(toCurrency, BigDecimal.ONE);

		// 计算汇率：从源货币到目标货币的直接汇率
		return eurToTargetRate.divide(fromToEurRate, 6, RoundingMode.HALF_UP);
	}

	/**
	 * 获取指定日期的汇率并缓存
	 */
	private static void fetchHistoricalRates(String date) throws IOException {
		// The base URL can be replaced through the exchange.rates.url system property; the path is
		// the base, a slash and the ISO date. Connect and read timeouts are 5 s each, and the
		// request runs on the calling thread; on Android's main thread the platform rejects it
		// with NetworkOnMainThreadException, which convertToUSD answers through fallbackConvert.
		String urlStr = String.format("%s/%s", System.getProperty("exchange.rates.url", API_BASE_URL), date);

		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);

		StringBuilder response = new StringBuilder();
		try {
			// Any status other than 200 throws IOException, which convertToUSD turns into a
			// fallbackConvert result.
			if (conn.getResponseCode() != 200) {
				throw new IOException("convertToUSD Frankfurter API 请求失败: HTTP " + conn.getResponseCode());
			}

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
			}
		} finally {
			// Disconnects on every path, including the non-200 throw.
			conn.disconnect();
		}

		parseAndCacheRates(response.toString(), date);
	}

	/**
	 * 解析汇率数据（简化实现，建议使用JSON库）
	 */
	private static void parseAndCacheRates(String jsonResponse, String date) {
		// Reads the rates object by string slicing: it takes the text after "rates": up to the
		// first closing brace, strips braces and quotes, then splits on commas and colons.
		// Example: {"rates":{"USD":1.08,"JPY":160.5}} yields USD=1.08 and JPY=160.5. Pairs whose
		// number does not parse are skipped, and a response without "rates": stores an empty map
		// for the date.
		try {
			Map<String, BigDecimal> rates = new HashMap<>();

			// 简化解析，建议使用 org.json 或 Gson 库
			if (jsonResponse.contains("\"rates\":")) {
				String afterRates = jsonResponse.substring(jsonResponse.indexOf("\"rates\":") + 8);
				String ratesJson = afterRates.substring(0, afterRates.indexOf("}") + 1);

				String cleanJson = ratesJson.replace("{", "")
						.replace("}", "")
						.replace("\"", "");

				String[] pairs = cleanJson.split(",");
				for (String pair : pairs) {
					String[] parts = pair.split(":");
					if (parts.length == 2) {
						String currency = parts[0].trim();
						String rateStr = parts[1].trim();
						try {
							BigDecimal rate = new BigDecimal(rateStr);
							rates.put(currency, rate);
						} catch (Exception e) {
							System.err.println("convertToUSD 解析货币对失败: " + pair);
						}
					}
				}
			}

			// 缓存汇率（以EUR为基准）
			historicalRatesCache.put(date, rates);
			Log.i(TAG, "convertToUSD 成功缓存 " + date + " 的汇率数据，共 " + rates.size() + " 种货币");

		} catch (Exception e) {
			Log.e(TAG, "convertToUSD 解析汇率数据失败: " + e.getMessage());
		}
	}
	/**
	 * 微单位转BigDecimal
	 */
	private static BigDecimal microsToDecimal(long micros) {
		// Micros to units at six decimals: 2,500,000 gives 2.500000.
		return BigDecimal.valueOf(micros)
				.divide(BigDecimal.valueOf(1_000_000), 6, RoundingMode.HALF_UP);
	}
	/**
	 * 降级方案：使用固定汇率换算
	 */
	private static String fallbackConvert(String value, String currencyCode) {
		// Converts with a fixed table: EUR input is multiplied by the USD entry, any other code by
		// the USD entry divided by that code's entry, rounded to two decimals. A code missing from
		// the table counts as 1, giving value × 1.1625, while USD gives 1.1625 / 1.1625 = 1.
		// Example: 1,000,000 JPY micros uses 1.1625 / 171.71 = 0.006770 and returns "6770.0". A
		// value that is not a long returns "0".
		Map<String, BigDecimal> fallbackRates = new HashMap<>();
		fallbackRates.put("USD", new BigDecimal("1.1625"));
		fallbackRates.put("JPY", new BigDecimal("171.71"));
		fallbackRates.put("GBP", new BigDecimal("0.8636"));
		fallbackRates.put("CNY", new BigDecimal("8.3241"));
		fallbackRates.put("KRW", new BigDecimal("1624.86"));
		fallbackRates.put("CAD", new BigDecimal("1.6101"));
		fallbackRates.put("AUD", new BigDecimal("1.7941"));
		fallbackRates.put("SEK", new BigDecimal("9.5916"));
		fallbackRates.put("RUB", new BigDecimal("93.5049"));
		fallbackRates.put("CHF", new BigDecimal("0.8060"));
		fallbackRates.put("HKD", new BigDecimal("9.0714"));
		fallbackRates.put("MOP", new BigDecimal("9.3465"));
		fallbackRates.put("THB", new BigDecimal("37.7283"));
		fallbackRates.put("TWD", new BigDecimal("35.5273"));
		fallbackRates.put("AZN", new BigDecimal("1.9759"));
		fallbackRates.put("AOA", new BigDecimal("1067.75"));
		fallbackRates.put("NZD", new BigDecimal("1.7938"));
		fallbackRates.put("SGD", new BigDecimal("1.4430"));
		fallbackRates.put("TRY", new BigDecimal("26.195"));
		fallbackRates.put("ZAR", new BigDecimal("40.46"));

		try {
			long longvalue = Long.parseLong(value);
			Log.i(TAG, "convertToUSD 货币转换 降级方案 :");
			BigDecimal valueMicros = BigDecimal.valueOf(longvalue);
			if ("EUR".equalsIgnoreCase(currencyCode)) {
				BigDecimal usdRate = fallbackRates.getOrDefault("USD", BigDecimal.ONE);
				BigDecimal usdValue = valueMicros.multiply(usdRate);
				return String.valueOf(usdValue.setScale(2, RoundingMode.HALF_UP).doubleValue());
			} else {
				BigDecimal fromToEurRate = fallbackRates.getOrDefault(currencyCode, BigDecimal.ONE);
				BigDecimal eurToUsdRate = fallbackRates.getOrDefault("USD", BigDecimal.ONE);

				if (fromToEurRate.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal rate = eurToUsdRate.divide(fromToEurRate, 6, RoundingMode.HALF_UP);
					BigDecimal usdValue = valueMicros.multiply(rate);
					return String.valueOf(usdValue.setScale(2, RoundingMode.HALF_UP).doubleValue());
				}
			}
			Log.i(TAG, "convertToUSD 货币转换 降级方案 转换后的值是:"+valueMicros);
			return String.valueOf(valueMicros.setScale(0, RoundingMode.HALF_UP).doubleValue());
		} catch (Exception e) {
			Log.i(TAG, "convertToUSD fallbackConvert 货币转换失败:" + e.getMessage());
			return "0";
		}

	}

	/**
	 * 清除缓存
	 */
	public static void clearCache() {
		// Empties the rate cache and resets lastFetchDate, so the next conversion fetches again;
		// convertToUSDSafe calls it before each retry.
		historicalRatesCache.clear();
		lastFetchDate = null;
	}

	/**
	 * 获取缓存信息
	 */
	public static String getCacheInfo() {
		// Prints to standard output the rates of whichever cached date ConcurrentHashMap iteration
		// yields first, and returns a summary with the last fetch date and that map's size; an
		// empty cache reports 0.
		int cacheSize = 0;
		if (!historicalRatesCache.isEmpty()) {
			Map<String, BigDecimal> todayRates = historicalRatesCache.values().iterator().next();
			cacheSize = todayRates.size();

			// 输出所有缓存的货币
			for (Map.Entry<String, BigDecimal> entry : todayRates.entrySet()) {
				String currencyCode = entry.getKey();
				BigDecimal rate = entry.getValue();
				System.out.println("convertToUSD 货币: " + currencyCode + ", 1欧元汇率: " + rate);
			}
		}
		return String.format("最后获取日期: %s, 缓存货币数量: %d",
				lastFetchDate != null ? lastFetchDate.toString() : "无",
				cacheSize);
	}

	/**
	 * Returns the rate rounded to six decimals, or 0.0 when getExchangeRate throws, such as when
	 * rates cannot be fetched.
	 */
	public static double getExchangeRateForCurrency(String fromCurrency, String toCurrency) {
		try {
			BigDecimal rate = getExchangeRate(fromCurrency, toCurrency);
			return rate.setScale(6, RoundingMode.HALF_UP).doubleValue();
		} catch (Exception e) {
			return 0.0;
		}
	}
///RewardedInterstitial Ad
	private void loadRewardedInterstitialAd() {
		// Loads one rewarded interstitial for rewardedInterstitialAdKey after checking that the
		// SDK is started, consent is done, the activity is alive and the key is not empty; a
		// failed check returns without touching the flags. Success caches the ad under the key
		// with its load time and sends "62"; failure sends JSON with ret 61. It is started by the
		// first loadRewardedVideoAd and by setRewardedInterstitialAdKey.
		Log.i(TAG, "=== 开始加载插页式激励广告 ===");
		if (!bInit) {
			Log.e(TAG, "❌❌❌ RewardInter AdMob 未初始化，跳过加载");
			return;
		}

		if (!isUmpDone) {
			Log.e(TAG, "❌❌❌ RewardInter UMP 隐私未同意，跳过加载");
			return;
		}

		if (mActivity == null || mActivity.isFinishing()) {
			Log.e(TAG, "❌❌❌ RewardInter Activity 不可用，跳过加载");
			return;
		}
		if (TextUtils.isEmpty(this.rewardedInterstitialAdKey)) {
			Log.e(TAG, "❌❌ RewardInter rewardedInterstitialAdKey is null or empty");
			return;
		}

		Log.i(TAG, "✅ RewardInter 所有前置条件检查通过，开始加载广告");
		this.isLoadIngRewardedInterstitialAd = true;
		this.isRewardedInterstitialLoad = false;
		Log.i(TAG, "RewardInter 加载插页式激励广告ID: " + this.rewardedInterstitialAdKey);

		AdRequest adRequest = new AdRequest.Builder().build();

		RewardedInterstitialAd.load(this.mActivity, this.rewardedInterstitialAdKey, adRequest,
				new RewardedInterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedInterstitialAd rewardedAd) {
						isLoadIngRewardedInterstitialAd = false;
						isRewardedInterstitialLoad = true;
						Log.i(TAG, "RewardInter 插页式激励广告加载成功");
						// 缓存广告并记录时间
						synchronized (rewardedInterstitialAdCache) {
							// Reads the key at completion; setRewardedInterstitialAdKey checks the
							// in-flight flag before changing it.
							sInstance.rewardedInterstitialAdCache.put(rewardedInterstitialAdKey, rewardedAd);
							sInstance.rewardedInterstitialLoadTimeMap.put(rewardedInterstitialAdKey, System.currentTimeMillis());
						}
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "62");
							}
						});

						// Paid events only update rewardedInterstitialAdValueMap; no record is
						// passed to the activity.
						rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
							@Override
							public void onPaidEvent(AdValue adValue) {
								long valueMicros = adValue.getValueMicros();
								String currencyCode = adValue.getCurrencyCode();
								String adUnitId = rewardedAd.getAdUnitId();

								Log.i(TAG, "✅ RewardInter 插页式激励广告收入成功"+valueMicros+currencyCode);
								sInstance.rewardedInterstitialAdValueMap.put(adUnitId, adValue);

							}


						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						isLoadIngRewardedInterstitialAd = false;
						isRewardedInterstitialLoad = false;
						Log.i(TAG, "RewardInter 插页式激励广告加载失败: " + loadAdError.getMessage());
						Log.e(TAG, "=== 403错误详情 ===");
						Log.e(TAG, "RewardInter 错误代码: " + loadAdError.getCode());
						Log.e(TAG, "RewardInter 错误信息: " + loadAdError.getMessage());
						Log.e(TAG, "RewardInter 错误域: " + loadAdError.getDomain());

						ResponseInfo responseInfo = loadAdError.getResponseInfo();
						if (responseInfo != null) {
							Log.e(TAG, "RewardInter 响应信息: " + responseInfo.toString());
							Log.e(TAG, "RewardInter MediationAdapter: " + responseInfo.getMediationAdapterClassName());
						}
						// 检查是否是 ERROR_CODE_INVALID_REQUEST
						if (loadAdError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST) {
							Log.e(TAG, "RewardInter 无效请求错误");
						}
						// 检查网络问题
						else if (loadAdError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR) {
							Log.e(TAG, "RewardInter 网络错误");
						}
						// 检查无填充
						else if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL) {
							Log.e(TAG, "RewardInter 无广告填充");
						}
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
							@Override
							public void run() {
								int errorCode = loadAdError.getCode();
								String errorMessage = loadAdError.getMessage();
								String domain = loadAdError.getDomain();
								String response = (loadAdError.getResponseInfo() != null)
										? loadAdError.getResponseInfo().toString()
										: "";

								// 构建 JSON 回调数据
								String json = "{"
										+ "\"ret\":61,"
										+ "\"code\":" + errorCode + ","
										+ "\"msg\":\"" + escapeJson(errorMessage) + "\","
										+ "\"domain\":\"" + escapeJson(domain) + "\","
										+ "\"response\":\"" + escapeJson(response) + "\""
										+ "}";

								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, json);
							}
						});
					}
				});
	}
	public static void setRewardedInterstitialAdKey(String adUnitId) {
		// Returns when a load is in flight or the key already holds a valid ad. Before the first
		// rewarded load it only stores the key, which the first loadRewardedVideoAd then uses;
		// afterwards it needs consent and loads the new key on the UI thread.
		Log.i(TAG, "RewardInter 设置插页式激励广告ID: " + adUnitId);

		// 检查是否正在加载
		if (sInstance.isLoadIngRewardedInterstitialAd) {
			Log.i(TAG, "RewardInter 插页式激励广告正在加载中");
			return;
		}

		// 检查当前广告是否已加载
		if (isKeyRewardedInterstitialLoaded(adUnitId)) {
			Log.i(TAG, "RewardInter 插页式激励广告已加载过: " + adUnitId);
			return;
		}

		// 如果广告尚未初始化，先保存ID，等待初始化完成后统一加载
		if (sInstance.isRewardedInterstitialLoadInit) {
			// 广告系统尚未初始化，保存ID，等待初始化完成
			sInstance.rewardedInterstitialAdKey = adUnitId;
			Log.i(TAG, "RewardInter 设置ID，等待与正常激励广告一起加载");
		} else {
			//  广告系统已初始化，直接加载这个特定的插页式激励广告
			if (!sInstance.isUmpDone) {
				Log.i(TAG, "RewardInter setAdkey ump error :>> ");
				return;
			}
			sInstance.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sInstance.rewardedInterstitialAdKey = adUnitId;
					Log.i(TAG, "RewardInter 直接加载新的插页式激励广告");
					sInstance.loadRewardedInterstitialAd(); // 加载这个特定的广告
				}
			});

		}
	}
	/**
	 * True when any cached rewarded interstitial is younger than 50 minutes. Stale entries before
	 * the first fresh one are removed, including keys left mapped to null after a show, which have
	 * no load time.
	 */
	public static boolean isRewardedInterstitialLoaded() {

		synchronized (sInstance.rewardedInterstitialAdCache) {
			if (sInstance.rewardedInterstitialAdCache.isEmpty()) {
				return false;
			}

			// 检查是否有未过期的插页式激励广告（遍历副本，避免移除时并发修改）
			for (Map.Entry<String, RewardedInterstitialAd> entry : new ArrayList<>(sInstance.rewardedInterstitialAdCache.entrySet())) {
				String key = entry.getKey();
				Long loadTime = sInstance.rewardedInterstitialLoadTimeMap.get(key);

				if (loadTime != null && (System.currentTimeMillis() - loadTime) < AD_EXPIRY_TIME) {
					return true; // 找到未过期的广告
				} else {
					// 移除过期广告
					removeRewardedInterstitialAdPreLoadData(key);
					Log.d(TAG, "RewardInter 移除过期插页式激励广告: " + key);
				}
			}

			return false;
		}

	}
	/**
	 * Same checks as isKeyVideoLoaded without logging; a key mapped to null with no load time is
	 * removed and reported as false.
	 */
	public static boolean isKeyRewardedInterstitialLoaded(String key) {
		if (key == null || key.isEmpty()) {
			return false;
		}

		synchronized (sInstance.rewardedInterstitialAdCache) {
			try {
				if (!sInstance.rewardedInterstitialAdCache.containsKey(key)) {
					return false;
				}

				Long loadTime = sInstance.rewardedInterstitialLoadTimeMap.get(key);
				if (loadTime == null) {
					removeRewardedInterstitialAdPreLoadData(key);
					return false;
				}

				// 检查是否过期
				if ((System.currentTimeMillis() - loadTime) > AD_EXPIRY_TIME) {
					removeRewardedInterstitialAdPreLoadData(key);
					return false;
				}

				RewardedInterstitialAd ad = sInstance.rewardedInterstitialAdCache.get(key);
				return ad != null;

			} catch (Exception e) {
				removeRewardedInterstitialAdPreLoadData(key);
				return false;
			}
		}
	}
	/**
	 * Takes a fresh rewarded interstitial by keyOrder on the UI thread, clears its cache data and
	 * shows it, sending "64" shown, "66" reward earned, "65" closed and "63" when it fails to
	 * show. With no ad available it also sends "63". No reload follows.
	 */
	public static void showRewardedInterstitialAd(final String keyOrder) {
		Log.i(TAG, "RewardInter 展示插页式激励广告");

		sInstance.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Map.Entry<String, RewardedInterstitialAd> entry = getValidRewardedInterstitialAdFromCache(keyOrder);

				if (entry != null && entry.getValue() != null) {
					RewardedInterstitialAd rewardedAd = entry.getValue();
					String adKey = entry.getKey();

					Log.d(TAG, "RewardInter 展示插页式激励广告ID: " + adKey);
					// The ad object was read into rewardedAd above, before its cache data is
					// cleared below.
					sInstance.showRewardedInterstitialAdKey = adKey;

					// 展示后立即移除
					removeRewardedInterstitialAdPreLoadData(adKey);

					rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
						@Override
						public void onAdShowedFullScreenContent() {
							Log.i(TAG, "RewardInter 插页式激励广告展示");
							sInstance.isSeeAdIng = true;
							Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								@Override
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "64");
								}
							});
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							Log.i(TAG, "RewardInter 插页式激励广告展示失败");
							sInstance.isSeeAdIng = false;
							Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								@Override
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "63");
								}
							});
						}

						@Override
						public void onAdDismissedFullScreenContent() {
							Log.i(TAG, "RewardInter 插页式激励广告关闭");
							sInstance.isSeeAdIng = false;
							Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
								@Override
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "65");
								}
							});

						}
					});

					try {
						rewardedAd.show(sInstance.mActivity, new OnUserEarnedRewardListener() {
							@Override
							public void onUserEarnedReward(RewardItem rewardItem) {
								Log.i(TAG, "RewardInter 用户获得奖励");
								Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
									@Override
									public void run() {
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "66");
									}
								});

							}
						});
					} catch (Exception e) {
						Log.e(TAG, "RewardInter 展示插页式激励广告异常: " + e.getMessage());
					}

				} else {
					Log.w(TAG, "没有可用的插页式激励广告");
					Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(sInstance.mCallBack, "63");
						}
					});

				}
			}
		});
	}
	/**
	 * Same search order as getValidAdFromCache with the 50-minute inclusive limit, removing
	 * expired entries; the chosen ad stays cached until the caller clears it.
	 */
	private static Map.Entry<String, RewardedInterstitialAd> getValidRewardedInterstitialAdFromCache(String keyOrder) {

		synchronized (sInstance.rewardedInterstitialAdCache) {
			// 1. 优先按 keyOrder 顺序查找
			if (keyOrder != null && !keyOrder.isEmpty()) {
				String[] keys = keyOrder.split(",");
				for (String key : keys) {
					if (sInstance.rewardedInterstitialAdCache.containsKey(key)) {
						Long loadTime = sInstance.rewardedInterstitialLoadTimeMap.get(key);

						// 检查是否过期
						if (loadTime != null && (System.currentTimeMillis() - loadTime) <= AD_EXPIRY_TIME) {
							return new AbstractMap.SimpleEntry<>(key, sInstance.rewardedInterstitialAdCache.get(key));
						} else {
							// 移除过期广告
							removeRewardedInterstitialAdPreLoadData(key);
						}
					}
				}
			}

			// 2. 如果没有 keyOrder 或未找到可用广告，查找任何可用的插页式激励广告（遍历副本，避免移除时并发修改）
			for (Map.Entry<String, RewardedInterstitialAd> entry : new ArrayList<>(sInstance.rewardedInterstitialAdCache.entrySet())) {
				String key = entry.getKey();
				Long loadTime = sInstance.rewardedInterstitialLoadTimeMap.get(key);

				// 检查是否过期
				if (loadTime != null && (System.currentTimeMillis() - loadTime) <= AD_EXPIRY_TIME) {
					return entry;
				} else {
					// 移除过期广告
					removeRewardedInterstitialAdPreLoadData(key);
				}
			}

			return null;
		}
	}
	/**
	 * Drops the key's load time and, when an ad was cached, puts the key back mapped to null. Such
	 * a key has no load time, so the next lookup or scan removes it; remove then returns null and
	 * nothing is written back.
	 */
	private static void removeRewardedInterstitialAdPreLoadData(String key) {
		synchronized (sInstance.rewardedInterstitialAdCache) {
			RewardedInterstitialAd oldAd = sInstance.rewardedInterstitialAdCache.remove(key);
			sInstance.rewardedInterstitialLoadTimeMap.remove(key);
			if (oldAd != null) {
				sInstance.rewardedInterstitialAdCache.put(key, null);
			}
			Log.d(TAG, "RewardInter 清理插页式激励广告数据: " + key);
		}
	}
	/**
	 * 清理所有插页式激励广告缓存
	 */
	public static void removeAllRewardedInterstitialAdPreLoadData() {
		// 参数校验
		if (sInstance == null || sInstance.mActivity == null || sInstance.mActivity.isFinishing()) {
			return;
		}

		// Skipped once the activity is finishing. On the UI thread it detaches callbacks and paid
		// listeners from cached ads, empties both maps and the value map and clears the loading
		// flags, so a following setRewardedInterstitialAdKey can load at once.
		sInstance.mActivity.runOnUiThread(() -> {
			synchronized (sInstance.rewardedInterstitialAdCache) {
				try {
					int cacheSize = sInstance.rewardedInterstitialAdCache.size();
					int timeSize = sInstance.rewardedInterstitialLoadTimeMap.size();

					// 清理所有插页式激励广告的回调
					for (RewardedInterstitialAd ad : sInstance.rewardedInterstitialAdCache.values()) {
						if (ad != null) {
							ad.setFullScreenContentCallback(null);
							ad.setOnPaidEventListener(null);
						}
					}

					sInstance.rewardedInterstitialAdCache.clear();
					sInstance.rewardedInterstitialLoadTimeMap.clear();

					// 重置状态
					sInstance.isRewardedInterstitialLoad = false;
					sInstance.isLoadIngRewardedInterstitialAd = false;

					showRewardedInterstitialAdKey = "";
					rewardedInterstitialAdValueMap.clear();
					Log.i(TAG, String.format("rewardinter 清理所有插页式激励广告数据。缓存: %d -> 0, 时间记录: %d -> 0",
							cacheSize, timeSize));
				} catch (Exception e) {
					Log.e(TAG, "rewardinter 清理插页式激励广告缓存时出错", e);
				}
			}
		});
	}
// 获取广告收益

	public static String getLastRewardedInterstitialAdValueFromLatestAdUnit() {

		// Same as getLastAdValueFromLatestAdUnit, over rewardedInterstitialAdValueMap.
		if (rewardedInterstitialAdValueMap.isEmpty()) {
			return "{\"error\":\"No RewardedInterstitialAd values recorded yet.\"}";
		}

		// 取 Map 遍历顺序中的最后一个 AdValue
		AdValue lastAdValue = null;
		for (Map.Entry<String, AdValue> entry : rewardedInterstitialAdValueMap.entrySet()) {

			lastAdValue=entry.getValue();
		}

		if (lastAdValue != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("valueMicros", lastAdValue.getValueMicros());
				json.put("currencyCode", lastAdValue.getCurrencyCode());
				json.put("precision", lastAdValue.getPrecisionType());
				return json.toString();
			} catch (Exception e) {
				return "{\"error\":\"JSON build failed: " + e.getMessage() + "\"}";
			}
		} else {
			return "{\"error\":\"Last recorded ad unit has no value.\"}";
		}
	}
	///RewardedInterstitial Ad


}

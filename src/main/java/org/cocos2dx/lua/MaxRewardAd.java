/*
 * Loads AppLovin MAX rewarded ads one unit at a time and keeps each loaded instance in a cache
 * keyed by unit, together with its load time and MaxAd. showAd then plays a ready one on request.
 * A load targets setadkey, and while it is in flight adKey and rewardedAd hold that unit and its
 * instance. onAdLoaded moves the instance into the cache, re-sorts the units by reported revenue
 * into adValueSortKeys, and clears both fields so the next loadAd can start. Lookups evict entries
 * that are older than AD_EXPIRY_TIME or not ready. Load, display, hide and reward events reach Lua
 * through plugin.callback2lua as short code strings.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MaxRewardAd implements MaxRewardedAdListener {
    /**
     * Loader instance for adKey while a load is in flight; null once onAdLoaded hands it to the
     * cache.
     */
    private MaxRewardedAd rewardedAd;
    public  MaxAd lastRevenueAd = null;
    public double lastRevenue = 0;
    private MaxPlugin plugin;
    /**
     * Unit of the ad last picked by showAd; loadAd falls back to it as a target.
     */
    private String adShowKey;
    private Activity mActivity;
    /**
     * Unit currently loading; null or empty means the loader is idle.
     */
    private String adKey;
    /**
     * Unit the next load should target, set by init and setAdKey and rewritten by loadAd.
     */
    private String setadkey;
    private int retryAttempt;
    private final String TAG = "MaxPluginTag";

    /**
     * Also the lock object that cache reads and clears take before touching the three maps.
     */
    private Map<String, MaxRewardedAd> rewardedAdCache = new HashMap<>(); // 接收、显示的广告缓存
    private Map<String, MaxAd> adRevenueMap = new HashMap<>();
    /**
     * Load time in milliseconds per unit; a cached ad without an entry here counts as unusable and
     * is evicted.
     */
    private Map<String, Long> adLoadTimeMap = new HashMap<>();
    private final long AD_EXPIRY_TIME = 50 * 60 * 1000; // 50分钟，单位：毫秒
    /**
     * Rebuilt only by adValueSort.
     */
    private String adValueSortKeys = null; // 按收入从高到低排序的广告位KEY，逗号分隔

    /**
     * Must run before any other call, because it sets the plugin and activity used by later loads
     * and callbacks. Because adKey equals setadkey here, the loadAd inside createRewardedAd goes
     * straight to rewardedAd.loadAd().
     */
    public void init(MaxPlugin _plugin, String _adkey, Activity activity) {
        plugin = _plugin;
        adKey = _adkey;
        setadkey = adKey;
        mActivity = activity;
        createRewardedAd();
    }

    public void setAdKey(String adkey) {
        setadkey = adkey;
        Log.d(TAG, "激励 设置加载单元: " + adkey);

        // Only an idle loader starts at once. During a load the new target is just stored and is
        // picked up by the next loadAd, which replaces the in-flight instance if the unit differs.
        if (adKey == null || adKey.isEmpty()) {
            Log.d(TAG, "激励 可以load: ");
            loadAd();
        }
    }

    /**
     * keyList is a comma-separated list of unit keys in order of preference; null or empty uses
     * the revenue order. The shown ad stays in the cache until a later lookup finds it stale.
     * Every failure is only logged, so Lua gets no callback when nothing is shown.
     */
    public void showAd(String  keyList) {
        try {
            Map.Entry<String, MaxRewardedAd> adEntry = getValidAdFromCache(keyList);
            Log.i(TAG, "现获取一个可用广告 ");
            if (adEntry != null) {
                String adKey = adEntry.getKey();
                MaxRewardedAd ad = adEntry.getValue();
                adShowKey = adKey; // 设置当前展示广告的键

                if (ad != null && ad.isReady()) {
                    Log.d(TAG, "播放广告: " + adKey);
                    ad.showAd(); // 播放广告
                } else {

                    Log.w(TAG, "广告不可用或已过期: " + adKey);

                }
            } else {

                Log.w(TAG, "没有找到可用的广告");

            }
        } catch (Exception e) {

            Log.e(TAG, "播放广告时发生异常: " + e.getMessage(), e);
        }
    }


    /**
     * 添加从缓存中获取有效广告的辅助方法
     *
     * @return 返回广告KEY和广告实例组成的键值对，如果没有找到则返回null
     */
    private Map.Entry<String, MaxRewardedAd> getValidAdFromCache( String  keyList) throws Exception {
        // Keys are split on commas without trimming, so "A, B" looks up "A" and " B". Example:
        // keyList "A,B", with A loaded 51 minutes ago and B ready, evicts A's three entries and
        // returns B. Keys with nothing cached are skipped.
        synchronized (rewardedAdCache) {
            if(keyList == null || keyList.isEmpty()) {
                keyList = adValueSortKeys;
            }
            if (keyList != null && !keyList.isEmpty()) {
                String[] keys = keyList.split(",");
                for (String key : keys) {
                    MaxRewardedAd ad = rewardedAdCache.get(key);
                    if (ad != null) {
                        Long loadTime = adLoadTimeMap.get(key);
                        if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME && ad.isReady()) {
                            return new AbstractMap.SimpleEntry<>(key, ad);
                        } else {
                            // 广告过期或不可用，从缓存中删除
                            rewardedAdCache.remove(key);
                            adLoadTimeMap.remove(key);
                            adRevenueMap.remove(key);
                            Log.d(TAG, "移除广告: " + key + " (" + (
                                    loadTime == null ? "无加载时间" :
                                            System.currentTimeMillis() - loadTime > AD_EXPIRY_TIME ? "已过期" : "不可用")
                                    + ")");
                        }
                    }
                }
            }
            // 指定的广告位都不可用时，从整个缓存中查找
            Iterator<Map.Entry<String, MaxRewardedAd>> iterator = rewardedAdCache.entrySet().iterator();
            // The fallback walks the whole cache in HashMap order, not by revenue, and returns the
            // live entry of the first ad that passes the age and ready check. It evicts through
            // the iterator so the walk can go on after a removal.
            while (iterator.hasNext()) {
                Map.Entry<String, MaxRewardedAd> entry = iterator.next();
                String key = entry.getKey();
                MaxRewardedAd ad = entry.getValue();
                Long loadTime = adLoadTimeMap.get(key);
                if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME && ad.isReady()) {
                    return entry; // 找到一个可用的广告
                } else {
                    // 广告过期或不可用，从缓存中删除
                    iterator.remove();
                    adLoadTimeMap.remove(key);
                    adRevenueMap.remove(key);
                    Log.d(TAG, "移除广告: " + key + " (" + (
                            loadTime == null ? "无加载时间" :
                                    System.currentTimeMillis() - loadTime > AD_EXPIRY_TIME ? "已过期" : "不可用")
                            + ")");
                }
            }

            return null; // 没有找到可用的广告
        }
    }


    public void loadAd() {// 加载的 设置
        // An empty adKey means no load is in flight, because onAdLoaded and onAdLoadFailed clear
        // it. An unset target then falls back to the last shown unit. A target that already has a
        // ready ad is skipped, and the last shown unit is reloaded instead.
        if (adKey == null || adKey.isEmpty()) {
            // If the set unit already has a ready ad and nothing has been shown yet, adShowKey is
            // null, so setadkey becomes null and this call loads nothing.
            if (setadkey == null || setadkey.isEmpty())
                setadkey = adShowKey;
            else if (isKeyVideoLoaded(setadkey))//当前设置广告位，有已经加载好的广告
                setadkey = adShowKey;
        }
        Log.d(TAG, "激励 load: " + adKey + "_____" + setadkey);
        // Switching units destroys the in-flight instance and creates one for the new unit.
        // createRewardedAd then calls loadAd again, and there setadkey equals adKey, so the SDK
        // load happens in that nested call. Example: with adKey null and setadkey "B", adKey
        // becomes "B", a new instance is created, and the nested loadAd loads it.
        if (setadkey != null && !setadkey.equals(adKey)) {//当前设置的 adKey 不是加载的
            adKey = setadkey;
            if (rewardedAd != null) {
                rewardedAd.destroy();
                rewardedAd = null;
            }
            createRewardedAd();
            return;
        }
        // Reached when the target equals the unit in flight, so the same instance loads again. If
        // both are null, nothing happens.
        if (adKey != null && rewardedAd != null) {
            Log.d(TAG, "激励 load！！！！！: " + adKey);
            rewardedAd.loadAd();
        }
    }

    private void createRewardedAd() {
        Log.d(TAG, "激励 createRewardedAd: " + adKey);

        // Reads adKey, so it must be set first. Each instance's revenue listener writes the shared
        // lastRevenueAd and lastRevenue, which therefore hold the most recent paid event from any
        // unit.
        rewardedAd = MaxRewardedAd.getInstance(adKey, mActivity);
        rewardedAd.setListener(this);

        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(final MaxAd ad) {
                lastRevenueAd = ad;
                lastRevenue = ad.getRevenue();
                System.out.println("MaxPluginTag Ad revenue: $" + lastRevenue + " from " + ad.getNetworkName());
            }
        });
        loadAd();
    }

    /**
     * 判断任意有效广告位是否有广告可用
     *
     * @return 如果任一广告位有可用广告返回true，否则返回false
     */
    public boolean isVideoLoaded() {
        // Returns on the first ready entry, so only entries visited before it are evicted.
        // Evictions here leave adRevenueMap untouched, so an evicted unit can stay in
        // adValueSortKeys; lookups skip it because it is no longer cached.
        synchronized (rewardedAdCache) {
            Iterator<Map.Entry<String, MaxRewardedAd>> iterator = rewardedAdCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, MaxRewardedAd> entry = iterator.next();
                String key = entry.getKey();
                MaxRewardedAd ad = entry.getValue();
                if (ad != null) {
                    Long loadTime = adLoadTimeMap.get(key);
                    if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME && ad.isReady()) {
                        Log.d(TAG, "找到可用广告: " + key);
                        return true;
                    } else {
                        // 广告过期或不可用，从缓存中移除
                        iterator.remove();
                        adLoadTimeMap.remove(key);
                        Log.d(TAG, "清理过期广告: " + key);
                    }
                }
            }
            Log.d(TAG, "没有找到可用广告");
            return false;
        }
    }

    /**
     * 判断指定广告位是否有广告可用
     *
     * @param key 广告位标识
     * @return 如果广告可用返回true，否则返回false
     */
    public boolean isKeyVideoLoaded(String key) {
        // Also called from loadAd, so checking a unit evicts its stale entry as a side effect. A
        // null or empty key returns false.
        synchronized (rewardedAdCache) {
            if (key != null && !key.isEmpty()) {
                MaxRewardedAd ad = rewardedAdCache.get(key);
                if (ad != null) {
                    Long loadTime = adLoadTimeMap.get(key);
                    if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME && ad.isReady()) {
                        Log.d(TAG, "广告位 " + key + " 有可用广告");
                        return true;
                    } else {
                        // 广告过期或不可用，从缓存中移除
                        rewardedAdCache.remove(key);
                        adLoadTimeMap.remove(key);
                        adRevenueMap.remove(key);
                        Log.d(TAG, "清理过期广告: " + key);
                    }
                }
            }
            return false;
        }
    }


    public void removeAllAdPreLoadData() {//清除所有数据
        synchronized (rewardedAdCache) {
            // Destroys every cached instance, then empties all three maps. adValueSortKeys and the
            // in-flight rewardedAd are left as they are; stale sorted keys find nothing in the
            // empty cache and are skipped.
            int cacheSize = rewardedAdCache.size();
            int loadTimeSize = adLoadTimeMap.size();

            // 清理所有广告实例
            for (Map.Entry<String, MaxRewardedAd> entry : rewardedAdCache.entrySet()) {
                try {
                    MaxRewardedAd ad = entry.getValue();
                    if (ad != null) {
                        try {
                            destroyAdInstance(ad);
                            Log.d(TAG, "已销毁广告实例: " + entry.getKey());
                        } catch (Exception e) {
                            Log.e(TAG, "销毁广告实例时出错: " + entry.getKey(), e);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "销毁广告实例时出错: " + entry.getKey(), e);
                }
            }

            // 清空所有预加载数据
            rewardedAdCache.clear();
            adLoadTimeMap.clear();
            adRevenueMap.clear();

            Log.d(TAG, String.format("已清空所有广告预加载数据。广告实例: %d个, 时间记录: %d个",
                    cacheSize, loadTimeSize));
        }
    }


    /**
     * 根据指定的key删除预加载数据
     *
     * @param key 广告位标识
     */
    public void  removeAdPreLoadDataByKey(String key) {//清除key数据 并发安全 参数验证
        if (key == null || key.isEmpty()) {
            Log.w(TAG, "广告位key为空，跳过删除操作");
            return;
        }
        synchronized (rewardedAdCache) {
            // The key is trimmed, so " A " removes the data for "A". The instance is destroyed
            // before its map entries are dropped.
            String safeKey = key.trim();
            // 先销毁广告实例
            MaxRewardedAd ad = rewardedAdCache.get(safeKey);

            if (ad != null) {
                try {
                    destroyAdInstance(ad);
                    Log.d(TAG, "已销毁广告实例: " + safeKey);
                } catch (Exception e) {
                    Log.e(TAG, "销毁广告实例时出错: " + safeKey, e);
                }
            }
            boolean cacheRemoved = rewardedAdCache.remove(safeKey) != null;
            boolean timeRemoved = adLoadTimeMap.remove(safeKey) != null;
            adRevenueMap.remove(safeKey);
            if (cacheRemoved || timeRemoved) {
                Log.d(TAG, String.format("已删除广告位数据: %s (缓存:%s, 时间记录:%s)",
                        safeKey, cacheRemoved, timeRemoved));
            } else {
                Log.d(TAG, "广告位不存在: " + safeKey);
            }
        }
    }


    /**
     * 安全地销毁广告实例的辅助方法
     */
    private void destroyAdInstance(MaxRewardedAd ad) {
        if (ad == null)
            return;
        // NoSuchMethodError is an Error, not an Exception, so it needs its own catch. Any failure
        // is logged and the caller goes on to remove the map entries.
        try {
            ad.destroy();
        } catch (NoSuchMethodError e) {
            // 某些版本的 MaxRewardedAd 可能没有 destroy 方法
            Log.w(TAG, "广告实例无销毁方法，依赖GC回收");
        } catch (Exception e) {
            Log.e(TAG, "销毁广告实例时发生异常", e);
        }
    }

    /******     MaxRewardedAdListener Methods 激励视频事件******/
    @Override
    public void onAdLoaded(final MaxAd ad) {
        try {
            String adUnitId = ad.getAdUnitId();
            // A missing unit id is reported to Lua as "5", the load-failure code, and the
            // in-flight state is left as it is.
            if (adUnitId == null || adUnitId.isEmpty()) {
                Log.w(TAG, "广告加载成功但adUnitId为空");
                plugin.callback2lua("5");
                return;
            }
            // 先清空之前的预加载KEY，然后添加新的
            // getInstance gives one instance per unit, so the cached one may be the one that just
            // loaded: that one is kept, not destroyed.
            if (rewardedAdCache.get(adUnitId) != rewardedAd)
                removeAdPreLoadDataByKey(adUnitId);
            if (rewardedAd == null) {
                Log.w(TAG, "广告加载成功但广告实例为空: " + adUnitId);
                plugin.callback2lua("5");
                return;
            }
            // 原子操作缓存广告
            synchronized (rewardedAdCache) {
                synchronized (adRevenueMap) {
                    // The cache, the load time and the MaxAd are all stored under adKey, the unit
                    // this loader was started for. Replacing the MaxAd and then re-sorting keeps
                    // adValueSortKeys current for showAd.
                    if (adRevenueMap.containsKey(adKey)) {
                        adRevenueMap.remove(adKey); // 先删除之前的，然后再添加
                        Log.d(TAG, "删除旧广告收入数据: " + adKey);
                    }
                    double potentialRevenue = ad.getRevenue();
                    adRevenueMap.put(adKey, ad);
                    adValueSort(); // 重新排序
                    Log.d(TAG, "激励 添加广告收入数据: " + adKey + " value:" + potentialRevenue);
                }
                rewardedAdCache.put(adKey, rewardedAd);
                long currentTime = System.currentTimeMillis();
                adLoadTimeMap.put(adKey, currentTime);

                // 添加调试信息
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                String timeStr = sdf.format(new Date(currentTime));
                Log.d(TAG, String.format("广告缓存成功: key=%s, adUnitId=%s, 时间=%s, 缓存总数=%d",
                        adKey, adUnitId, timeStr, rewardedAdCache.size()));
            }
            // Clearing these marks the loader idle and hands the instance to the cache, so a later
            // loadAd creates a fresh instance instead of reloading this one. No new load starts
            // here.
            adKey = null;
            rewardedAd = null;
            retryAttempt = 0;

            // 回调Lua层
            plugin.callback2lua("4");
        } catch (Exception e) {
            Log.e(TAG, "处理广告加载成功回调时出错", e);
        }
    }

    // 按收入从高到低排序广告，并更新 adValueSortKeys
    public List<Map.Entry<String, MaxAd>> adValueSort() {
        if (adRevenueMap == null) {
            System.out.println("广告收入Map为null");
            return Collections.emptyList();
        }
        // An empty map returns without touching adValueSortKeys, so the previous order remains.
        if (adRevenueMap.isEmpty()) {
            System.out.println("广告收入数据为空");
            return Collections.emptyList();
        }

        List<Map.Entry<String, MaxAd>> adList = new ArrayList<>(adRevenueMap.size());
        for (Map.Entry<String, MaxAd> entry : adRevenueMap.entrySet()) {
            if (entry.getValue() != null) {
                adList.add(entry);
            }
        }

        if (adList.isEmpty()) {
            System.out.println("广告数据中所有 MaxAd 对象都为 null");
            return Collections.emptyList();
        }

        // Sorts by revenue, highest first. Example: A 0.02, B 0.05 and C 0.05 give "B,C,A" or
        // "C,B,A"; the stable sort keeps the tied units in HashMap iteration order.
        Collections.sort(adList, new Comparator<Map.Entry<String, MaxAd>>() {
            @Override
            public int compare(Map.Entry<String, MaxAd> a, Map.Entry<String, MaxAd> b) {
                return Double.compare(b.getValue().getRevenue(), a.getValue().getRevenue());
            }
        });

        adValueSortKeys =  getSortedKeysAsString(adList);
        Log.d(TAG, "收入数据 排序后的广告单元ID: " + adValueSortKeys);

        return adList;
    }

    /**
     * Joins the keys with commas in list order, the format that getValidAdFromCache splits.
     */
    private String getSortedKeysAsString(List<Map.Entry<String, MaxAd>> adList) {
        if (adList == null || adList.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adList.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(adList.get(i).getKey());
        }
        return sb.toString();
    }

    private static String escapeJson(String s) {
        if (s == null)
            return "";
        // Backslashes are doubled first, so the ones added for quotes and newlines are not doubled
        // again; for example, a"b becomes a\"b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {


        // Lua receives JSON shaped like {"ret":5,"code":…,"msg":"…","adUnit":"…"}. rewardedAd is
        // kept, and the next loadAd that targets a unit destroys it and creates a new one.
        String ret = "{\"ret\":5," + "\"code\":" + error.getCode() + "," + "\"msg\":\""
                + escapeJson(error.getMessage()) + "\"," + "\"adUnit\":\"" + escapeJson(adUnitId) + "\"" + "}";
        adKey = null; // the loader is idle again, so the next setAdKey or loadAd loads

        plugin.callback2lua(ret);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // loadAd runs before Lua gets "3" and starts a load only when its target rules allow.
        loadAd();
        plugin.callback2lua("3");
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        // Lua gets "0"; the ad stays in the cache.
        plugin.callback2lua("0");
    }

    @Override
    public void onAdClicked(final MaxAd ad) {

    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        // The refill after an ad closes goes through loadAd's target rules, then Lua gets "1".
        loadAd();
        plugin.callback2lua("1");
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // Lua gets only "2"; the amount and label are printed, not passed on.
        System.out.println("Rewarded user: " + reward.getAmount() + " " + reward.getLabel());
        plugin.callback2lua("2");
    }

    public JSONObject getLastRevenueInfo() {
        // Reads lastRevenueAd, which the revenue listener sets; "valueMicros" holds getRevenue()
        // unconverted. A JSON error is swallowed, so the object may hold only the fields put
        // before it.
        JSONObject revenueInfo = new JSONObject();
        try {
            if (lastRevenueAd == null) {
                revenueInfo.put("error", "No Reward revenue info available yet");
            } else {
                revenueInfo.put("adUnitId", lastRevenueAd.getAdUnitId());
                revenueInfo.put("valueMicros", lastRevenueAd.getRevenue());
                revenueInfo.put("precision", lastRevenueAd.getRevenuePrecision());
                revenueInfo.put("networkName", lastRevenueAd.getNetworkName());
                revenueInfo.put("placement", lastRevenueAd.getPlacement() != null ? lastRevenueAd.getPlacement() : "");
                revenueInfo.put("creativeId", lastRevenueAd.getCreativeId() != null ? lastRevenueAd.getCreativeId() : "");
                revenueInfo.put("networkPlacement", lastRevenueAd.getNetworkPlacement());
            }
        } catch (Exception e) {
            // Ignore JSON errors
        }
        return revenueInfo;
    }
}

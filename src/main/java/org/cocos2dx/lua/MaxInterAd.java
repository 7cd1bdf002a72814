/*
 * Wraps AppLovin MAX interstitials for a Lua game, loading one ad at a time and keeping each
 * loaded instance in a per-unit cache stamped with its load time and the revenue reported at load.
 * loadAd and createInterstitialAd drive the single in-flight instance; onAdLoaded moves it into
 * the cache, re-ranks cached units by revenue and clears adKey so the next loadAd picks a unit
 * again. showAd takes the first still-valid cached ad, trying caller-given keys, then the revenue
 * order, then any other entry, and records its unit in adShowKey, which loadAd falls back to.
 * Listener events reach Lua through plugin.callback2lua as short string codes or a JSON string.
 * init must run first, since it sets the plugin and activity that the other methods use.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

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

/**
 * Registered by createInterstitialAd as listener of each instance it builds, so events from the
 * in-flight ad and from cached ads arrive at the same methods.
 */
public class MaxInterAd implements  MaxAdListener{
    private MaxPlugin plugin;
    private Activity mActivity;
    /**
     * The instance currently loading for adKey; onAdLoaded hands it to interAdCache and sets this
     * to null, so it is non-null only until a load succeeds.
     */
    private MaxInterstitialAd interstitialAd;

    /**
     * Unit of the in-flight instance; null or empty marks the loader idle, the condition setAdKey
     * and loadAd test before choosing a new unit.
     */
    private String adKey;

    /**
     * Unit requested for the next load; loadAd may overwrite it with adShowKey, so it does not
     * always hold the last value given to setAdKey.
     */
    private String setadkey;

    /**
     * Unit of the last entry picked by showAd, set even when that ad then proves not ready; loadAd
     * reloads this unit when setadkey is empty or already cached.
     */
    private String adShowKey;

    private final String TAG = "MaxPlugin";
    /**
     * Setting both keys to the same unit means the loadAd reached through createInterstitialAd
     * sees no key change and starts loading on the new instance at once.
     */
    public void init(MaxPlugin plugin,  String key,Activity activity) {
        this.plugin = plugin;
        adKey=key;
        setadkey=key;
        this.mActivity = activity;
        createInterstitialAd();
    }

    /**
     * While a load is in flight this only records the unit, which is used at the next loadAd call
     * after that load succeeds or fails; with the loader idle it loads at once.
     */
    public void setAdKey(String key) {
        setadkey=key;
        Log.d(TAG,"插屏 设置加载单元: "+key);
        if(adKey==null||adKey.isEmpty()){
            Log.d(TAG,"插屏 可以load: ");
            loadAd();
        }
    }

    // 展示视频
    public void showAd(String placementKeys) {
        try{
            // 从缓存中获取可用的广告
            Map.Entry<String, MaxInterstitialAd> entry = getValidAdFromCache(placementKeys);
            
            if (entry == null) {
                Log.w(TAG, "没有找到可用的广告");
                return;
            }
            
            String placementKey = entry.getKey();
            MaxInterstitialAd ad = entry.getValue();
            // Recorded before the readiness check, so a failed attempt still steers the next
            // reload toward this unit.
            adShowKey=placementKey;
            
            // 确保广告对象不为null且已准备好
            if (ad == null || !ad.isReady()) {
                Log.w(TAG, "广告不可用或已过期: " + placementKey);
                return;
            }
            
            // 显示广告
            Log.d(TAG, "播放广告: " + placementKey);
            ad.showAd();
            
        }catch (Exception e){
            Log.e(TAG, "播放广告时发生异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 从缓存中获取有效的可用广告
     * @param placementKeys 优先尝试的广告位key（逗号分隔），可选
     * @return 广告条目，如果没有找到则返回null
     */
    private Map.Entry<String, MaxInterstitialAd> getValidAdFromCache(String placementKeys) throws Exception {
        // One lock on interAdCache guards all three maps here and in the other cache methods, so
        // lookups and purges do not interleave with onAdLoaded's insertions.
        synchronized (interAdCache) {
            // 未指定广告位key时，使用按收入排序后的key
            if (placementKeys == null || placementKeys.isEmpty()) {
                // Example: load revenues A=0.02 and B=0.05 give adValueSortKeys "B,A", so B is
                // offered first. Before any successful load this is null and only the full scan
                // below runs.
                placementKeys=adValueSortKeys;
            }
            
            // 按顺序优先尝试指定的广告位
            if (placementKeys != null && !placementKeys.isEmpty()) {
                // Each piece is looked up exactly as split, without trimming; an absent key is
                // skipped, while one present but older than AD_EXPIRY_TIME or not ready is dropped
                // from all three maps.
                for (String key : placementKeys.split(",")) {
                    MaxInterstitialAd ad = interAdCache.get(key);
                    if (ad != null) {
                        // 检查广告是否在有效期内且可用
                        Long loadTime = adLoadTimeMap.get(key);
                        if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME && ad.isReady()) {
                            return new AbstractMap.SimpleEntry<>(key, ad);
                        }
                        // 清理过期或无效的缓存
                        interAdCache.remove(key);
                        adLoadTimeMap.remove(key);
                        adRevenueMap.remove(key);
                        Log.d(TAG, "移除广告: " + key + " (" + 
                              (loadTime == null ? "无加载时间" : 
                               System.currentTimeMillis() - loadTime > AD_EXPIRY_TIME ? "已过期" : "不可用") + 
                              ")");
                    }
                }
            }
            
            // 缓存中查找其余可用广告
            Iterator<Map.Entry<String, MaxInterstitialAd>> iterator = interAdCache.entrySet().iterator();
            // Fallback scan in HashMap iteration order, which follows no revenue ranking; removing
            // through the iterator keeps the iteration valid while purging.
            while (iterator.hasNext()) {
                Map.Entry<String, MaxInterstitialAd> entry = iterator.next();
                String key = entry.getKey();
                MaxInterstitialAd ad = entry.getValue();
                
                Long loadTime = adLoadTimeMap.get(key);
                if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME && ad.isReady()) {
                    return entry;
                }
                // 清理过期或无效的缓存
                iterator.remove();
                adLoadTimeMap.remove(key);
                adRevenueMap.remove(key);
                Log.d(TAG, "移除广告: " + key + " (" + 
                      (loadTime == null ? "无加载时间" : 
                       System.currentTimeMillis() - loadTime > AD_EXPIRY_TIME ? "已过期" : "不可用") + 
                      ")");
            }
            
            // 返回null表示没有找到可用的广告
            return null;
        }
    }


    /**
     * Keeps one in-flight instance for adKey. When adKey is empty, because the last load was moved
     * to the cache or failed, the next unit comes from setadkey. If that unit already has a valid
     * cached ad, or setadkey is empty, the last shown unit adShowKey is reloaded instead. If the
     * chosen key is null, nothing loads.
     */
    public void loadAd() {
        if(adKey==null||adKey.isEmpty())
        {
            if(setadkey!=null&&!setadkey.isEmpty()){
                if(isKeyVideoLoaded(setadkey)){
                    setadkey=adShowKey;
                }
            }else{
                setadkey=adShowKey;
            }

        }
        Log.d(TAG,"插屏 load: "+adKey+"_____"+setadkey);
        // Example: after onAdLoaded caches unit A with setadkey A and adShowKey B, adKey is null
        // and A is valid, so setadkey becomes B; B differs from null, so adKey becomes B and a new
        // instance is built, whose own loadAd call finds the keys equal and starts the load.
        if(setadkey!=null&&!setadkey.equals(adKey)){
            adKey=setadkey;
            if(interstitialAd!=null)
            {
                // The instance held here is never one already cached, because onAdLoaded nulls the
                // field after caching, so destroying it leaves cached ads intact.
                interstitialAd.destroy();
                interstitialAd=null;
            }
            createInterstitialAd();
            return;
        }

        // Reached with equal keys: on the first call from createInterstitialAd, or when a hide or
        // display failure calls loadAd while the same unit is in flight, which asks that instance
        // to load again.
        if(adKey!=null&&interstitialAd!=null){
            Log.d(TAG,"插屏 load！！！！！: "+adKey);
            interstitialAd.loadAd();
        }
    }
    private void createInterstitialAd() {
        //创建广告
        Log.d(TAG,"插屏 createRewardedAd: "+adKey);
        // adKey serves both as the MAX ad unit id here and as the cache key onAdLoaded stores this
        // instance under.
        interstitialAd = new MaxInterstitialAd(adKey, mActivity);
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                // Records the last paid impression for getLastRevenueInfo, separate from the
                // load-time values in adRevenueMap that drive the ranking.
                lastRevenueAd=ad;
                lastRevenue=lastRevenueAd.getRevenue();
                System.out.println("MaxPlugin Ad revenue: $" + lastRevenue + " from " + lastRevenueAd.getNetworkName());
            }
        });
        // createInterstitialAd and loadAd call each other; the recursion stops because adKey
        // already equals setadkey, so loadAd goes straight to the load.
        loadAd();
    }

    /**
     * True on the first cached ad within AD_EXPIRY_TIME and ready; each expired or not-ready entry
     * met before that is purged from all three maps, so the check also shrinks the cache. Entries
     * holding a null ad stay in place.
     */
    public boolean isVideoLoaded() {
        synchronized (interAdCache) {
            Iterator<Map.Entry<String, MaxInterstitialAd>> iterator = interAdCache.entrySet().iterator();
            
            while (iterator.hasNext()) {
                Map.Entry<String, MaxInterstitialAd> entry = iterator.next();
                String placementKey = entry.getKey();
                MaxInterstitialAd ad = entry.getValue();
                
                if (ad != null) {
                    // 检查是否在有效期内
                    Long loadTime = adLoadTimeMap.get(placementKey);
                    if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME) {
                        // 确认广告可用性
                        if (ad.isReady()) {
                            Log.d(TAG, "找到可用广告: " + placementKey);
                            return true;
                        }
                    }
                    
                    // 移除无效广告（不可用或过期）
                    iterator.remove();
                    adLoadTimeMap.remove(placementKey);
                    adRevenueMap.remove(placementKey);
                    Log.d(TAG, "清理过期广告: " + placementKey);
                }
            }
            
            Log.d(TAG, "没有找到可用广告");
            return false;
        }
    }

    /**
     * Same test for one unit; loadAd calls it, so a stale entry for setadkey is purged there and
     * that unit is loaded again instead of being swapped for adShowKey.
     */
    public boolean isKeyVideoLoaded(String placementKey) {
        synchronized (interAdCache) {
            // 检查参数
            if (placementKey == null || placementKey.isEmpty()) {
                return false;
            }
            
            // 从缓存中获取广告
            MaxInterstitialAd ad = interAdCache.get(placementKey);
            
            if (ad != null) {
                // 检查是否在有效期内
                Long loadTime = adLoadTimeMap.get(placementKey);
                if (loadTime != null && System.currentTimeMillis() - loadTime <= AD_EXPIRY_TIME) {
                    // 确认广告可用性
                    if (ad.isReady()) {
                        Log.d(TAG, "广告位 " + placementKey + " 有可用广告");
                        return true;
                    }
                }
                
                // 移除无效广告（不可用或过期）
                interAdCache.remove(placementKey);
                adLoadTimeMap.remove(placementKey);
                adRevenueMap.remove(placementKey);
                Log.d(TAG, "清理过期广告: " + placementKey);
            }
            return false;
        }
    }

    //清空所有缓存的广告视频
    public void removeAllAdPreLoadData() {
        // Leaves the in-flight interstitialAd, adKey and adValueSortKeys as they are; keys left in
        // the sort string simply miss the cache in getValidAdFromCache.
        synchronized (interAdCache) {
            // 记录当前状态
            int adCount = interAdCache.size();
            int timeCount = adLoadTimeMap.size();
            // 销毁并清理所有广告实例
            for (Map.Entry<String, MaxInterstitialAd> entry : interAdCache.entrySet()) {
                try {
                    MaxInterstitialAd ad = entry.getValue();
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
            
            // 清空所有缓存
            interAdCache.clear();
            adLoadTimeMap.clear();
            adRevenueMap.clear();
            Log.d(TAG, String.format("已清空所有广告预加载数据。广告实例: %d个, 时间记录: %d个",
                    adCount, timeCount));
        }
    }
    
    //清空单个广告位预加载数据和缓存
    public void removeAdPreLoadDataByKey(String key) {
        if (key == null || key.isEmpty()) {
            Log.w(TAG, "广告位key为空，跳过删除操作");
            return;
        }
        synchronized (interAdCache) {
            // 标准化key（去除可能的空格等）
            String normalizedKey = key.trim();
            // 获取并销毁广告实例
            MaxInterstitialAd ad = interAdCache.get(normalizedKey);
            if (ad != null) {
                try {
                    destroyAdInstance(ad);
                    Log.d(TAG, "已销毁广告实例: " + normalizedKey);
                } catch (Exception e) {
                    Log.e(TAG, "销毁广告实例时出错: " + normalizedKey, e);
                }
            }
            
            // 记录删除前的状态
            boolean hadAd = interAdCache.remove(normalizedKey) != null;
            boolean hadTime = adLoadTimeMap.remove(normalizedKey) != null;
            // No re-sort follows, so the key stays in adValueSortKeys and is skipped on lookup
            // until the next adValueSort.
            adRevenueMap.remove(normalizedKey);
            if (hadAd || hadTime) {
                Log.d(TAG, String.format("已删除广告位数据: %s (缓存:%s, 时间记录:%s)", 
                        normalizedKey, hadAd, hadTime));
            } else {
                Log.d(TAG, "广告位不存在: " + normalizedKey);
            }
        }
    }
    
    /**
     * 安全销毁广告实例
     */
    private void destroyAdInstance(MaxInterstitialAd ad) {
        if (ad == null) return;
        
        try {
            ad.destroy();
        } catch (NoSuchMethodError e) {
            Log.w(TAG, "广告实例无销毁方法，依赖GC回收");
        } catch (Exception e) {
            Log.e(TAG, "销毁广告实例时发生异常", e);
        }
    }

    private Map<String, MaxInterstitialAd> interAdCache = new HashMap<>(); // 存储缓存的广告，key为placementKey，value为广告对象
    /**
     * Per unit, the MaxAd received at load, whose revenue estimate adValueSort ranks by.
     */
    private Map<String, MaxAd> adRevenueMap = new HashMap<>();
    private Map<String, Long> adLoadTimeMap = new HashMap<>();  // 记录广告缓存时间的Map
    /**
     * 3,000,000 ms, that is 50 minutes, measured from the time onAdLoaded stored the ad.
     */
    private final long AD_EXPIRY_TIME = 3000000;  // 广告缓存有效期
    /**
     * Comma-joined units in descending load revenue, rebuilt by adValueSort; null until the first
     * successful load.
     */
    private String adValueSortKeys=null;

    public MaxAd lastRevenueAd=null;
    public double lastRevenue=0.0;

    /**
     * Gives an error-only object until the first paid revenue; "valueMicros" carries getRevenue()
     * unscaled, null placement fields become empty strings, and an exception midway returns the
     * fields already put.
     */
    public JSONObject getLastRevenueInfo(){
        JSONObject jsonObject=new JSONObject();
        try{
            if(lastRevenueAd==null){
                jsonObject.put("error","No Inter revenue info available yet");
                return jsonObject;
            }
            jsonObject.put("adUnitId",lastRevenueAd.getAdUnitId());
            jsonObject.put("valueMicros",lastRevenueAd.getRevenue());
            jsonObject.put("precision",lastRevenueAd.getRevenuePrecision());
            jsonObject.put("networkName",lastRevenueAd.getNetworkName());
            jsonObject.put("placement",lastRevenueAd.getPlacement()!=null?lastRevenueAd.getPlacement():"");
            jsonObject.put("creativeId",lastRevenueAd.getCreativeId()!=null?lastRevenueAd.getCreativeId():"");
            jsonObject.put("networkPlacement",lastRevenueAd.getNetworkPlacement()!=null?lastRevenueAd.getNetworkPlacement():"");
        }catch (Exception e){

        }
        return  jsonObject;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        try{
            // 校验广告单元ID
            String adUnitId = ad.getAdUnitId();
            // An empty unit id reports "5" and leaves the instance in flight with adKey still set.
            if (adUnitId == null || adUnitId.isEmpty()) {
                Log.w(TAG, "广告加载成功但adUnitId为空");
                plugin.callback2lua("5");
                return;
            }
            
            // 删除之前缓存的广告位数据
            removeAdPreLoadDataByKey(adUnitId);
            
            // 校验广告实例
            if (interstitialAd == null) {
                Log.w(TAG, "广告加载成功但广告实例为空: " + adUnitId);
                plugin.callback2lua("5");
                return;
            }

            // Lock order is interAdCache, then adRevenueMap; other code taking both must keep that
            // order.
            synchronized (interAdCache) {
                // 安全地移除旧的收入数据
                synchronized (adRevenueMap) {
                    if (adRevenueMap.containsKey(adKey)) {
                        adRevenueMap.remove(adKey);
                        Log.d(TAG,"删除旧广告收入数据: "+adKey);
                    }

                    double adValue = ad.getRevenue();
                    // 保存新的广告收入数据
                    adRevenueMap.put(adKey, ad);
                    // Re-sorted while the locks are held, so adValueSortKeys includes the new unit
                    // before showAd can read it.
                    adValueSort();  //这里是对缓存池进行的 广告收入高低排序
                    Log.d(TAG,"插屏 添加广告收入数据: "+adKey+" value:"+adValue);
                }

                // 缓存广告并记录加载时间
                interAdCache.put(adKey, interstitialAd);
                final long currentTimeMillis = System.currentTimeMillis();
                adLoadTimeMap.put(adKey, currentTimeMillis);
                
                // 记录更详细的日志，包含时间信息
                Log.d(TAG, String.format("广告缓存成功: key=%s, adUnitId=%s, 时间=%s, 缓存总数=%d",
                    adKey, adUnitId, new SimpleDateFormat("HH:mm:ss").format(new Date(currentTimeMillis)), interAdCache.size()));
            }
            
            // 清理临时数据
            adKey = null;
            interstitialAd = null;
            retryAttempt = 0;
            plugin.callback2lua("11");
        } catch (Exception e) {
            Log.e(TAG, "处理广告加载成功回调时出错", e);
        }
    }

    /**
     * Sorts the map's live entries by load revenue, high to low, and stores their keys in
     * adValueSortKeys; on an empty map it returns early and leaves adValueSortKeys unchanged.
     */
    public List<Map.Entry<String, MaxAd>> adValueSort(){
        // 添加空指针检查
        if (adRevenueMap == null) {
            System.out.println("广告收入Map为null");
            return Collections.emptyList();
        }
        
        // 检查是否有数据
        if (adRevenueMap.isEmpty()) {
            System.out.println("广告收入数据为空");
            return Collections.emptyList();
        }
        
        List<Map.Entry<String, MaxAd>> list = new ArrayList<>();
        
        // 添加所有有收入信息的条目
        for (Map.Entry<String, MaxAd> entry : adRevenueMap.entrySet()) {
            // 确保值对象不为null
            if (entry.getValue() != null) {
                list.add(entry);
            }
        }
        
        // 如果没有有效的条目，返回空列表
        if (list.isEmpty()) {
            System.out.println("广告数据中所有 MaxAd 对象都为 null");
            return Collections.emptyList();
        }
        
        // 排序（降序）
        Collections.sort(list, new Comparator<Map.Entry<String, MaxAd>>() {
            @Override
            public int compare(Map.Entry<String, MaxAd> o1, Map.Entry<String, MaxAd> o2) {
                // 比较收入
                return Double.compare(o2.getValue().getRevenue(), o1.getValue().getRevenue());
            }
        });
        
        // 更新广告键集合
        adValueSortKeys = getSortedKeysAsString(list);
        Log.d(TAG, "收入数据 排序后的广告单元ID: " + adValueSortKeys);
        
        return list;
    }
    
    /**
     * 将排序后的keys合并为逗号分隔的字符串
     */
    private String getSortedKeysAsString(List<Map.Entry<String, MaxAd>> sortedList) {
        if (sortedList == null || sortedList.isEmpty()) {
            return "";
        }
        
        StringBuilder keysBuilder = new StringBuilder();
        for (int i = 0; i < sortedList.size(); i++) {
            if (i > 0) {
                keysBuilder.append(",");
            }
            keysBuilder.append(sortedList.get(i).getKey());
        }
        return keysBuilder.toString();
    }
    




    private int retryAttempt;
    // 广告加载失败
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Message and unit are escaped so quotes or line breaks cannot break the JSON string; the
        // error code goes in as a bare number.
        String msg = "{\"ret\":5,\"code\":"+error.getCode()+",\"msg\":\""+escapeJson(error.getMessage())+"\",\"adUnit\":\""+escapeJson(adUnitId)+"\"}";
        adKey=null; // the loader is idle again, so the next setAdKey or loadAd loads
        plugin.callback2lua(msg);

    }



    // 广告展示失败
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        // Reloads before reporting "9", using the same unit choice as after a hide.
        loadAd();
        plugin.callback2lua("9");

    }
    // 广告展示成功
    @Override
    public void onAdDisplayed(MaxAd ad) {
        plugin.callback2lua("6");
    }
    // 广告被点击
    @Override
    public void onAdClicked(MaxAd ad) {
        plugin.callback2lua("7");

    }
    // 广告关闭
    @Override
    public void onAdHidden(MaxAd ad) {
        plugin.callback2lua("8");
        // Typically reloads adShowKey, the unit just shown, unless setadkey names a unit with no
        // valid cached ad.
        loadAd();//重新加载广告

    }
    private static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled first; done later, it would also double those added for quotes
        // and line breaks.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

}

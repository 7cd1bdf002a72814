/*
 * Connects Lua scripts in a Cocos2d-x game to Google Play Billing. The static entry points called
 * from Lua all work through the one instance held in sInstance, so the constructor must run and
 * initGooglePay must connect the BillingClient before any buy, query or consume call can succeed.
 * Product details fetched from the billing service are cached in mapSkuPrice with a timestamp and
 * reused until CACHE_EXPIRY_MS has passed. Results go back to Lua as strings, mostly JSON with an
 * integer "type" field, through Lua function ids: mCallBack gets connection, purchase, consume and
 * pending-purchase events, mCallBack2 gets purchase-launch outcomes, and ids passed per call get
 * one reply and are then released.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener because initGooglePay registers sInstance as the client's
 * listener, so the outcome of every purchase flow started by launchBillingFlow arrives in
 * onPurchasesUpdated.
 */
public class GooglePayPlugin implements PurchasesUpdatedListener {
    private static final String TAG = "GooglePayPlugin";
    private Activity mActivity;
    /**
     * Lua function id for the long-lived event channel, set by getGooglePayInit; it goes through
     * toCocosThread, which never releases it, so it can be called any number of times, and a value
     * of 0 or below mutes it.
     */
    private static int mCallBack = 0;
    /**
     * Lua function id set by setPayPopBack that receives the plain-text launch labels from
     * buyProduct, such as "ok" or "user_canceled", not JSON.
     */
    private static int mCallBack2 = 0;
    /**
     * Set by the constructor to the most recently built instance; most static methods dereference
     * it without a null check, so they need the constructor to have run first.
     */
    private static GooglePayPlugin sInstance;
    /**
     * Holds the last JSON payload built for mCallBack; each writer builds it and sends it
     * immediately.
     */
    private static String m_params;
    private BillingClient mBillingClient = null;
    /**
     * Reset to zero by each successful billing setup in initGooglePay.
     */
    private int disconnected_num = 0;
    private static String skuDetailIds = "";

    /**
     * Cache of product details keyed by product id, filled by buy2, getProductDetails and
     * startCacheProducts and pruned by cleanExpiredCache; a later fetch of the same id replaces
     * the entry and restarts its age.
     */
    private Map<String, CachedEntry> mapSkuPrice = new HashMap<>();
    /**
     * One cached query result plus the wall-clock time in milliseconds when it was stored.
     */
    private static class CachedEntry {
        ProductDetails productDetails;
        long timestamp;

        /**
         * Compares against the current value of CACHE_EXPIRY_MS, so setCacheExpiry also changes
         * the lifetime of entries already stored; with the default, an entry stored at time t is
         * still valid at exactly t + 4 h and expires 1 ms later.
         */
        boolean isExpired() {
            return System.currentTimeMillis() - timestamp > CACHE_EXPIRY_MS;
        }
    }

    /**
     * 4 * 60 * 60 * 1000 = 14,400,000 ms, which fits in int before it is widened to long; not
     * final because setCacheExpiry replaces it at run time.
     */
    private static long CACHE_EXPIRY_MS = 4 * 60 * 60 * 1000; // 默认4小时

    /**
     * Registers this instance as sInstance, which the static API depends on; building a second
     * instance redirects all static calls to it.
     */
    public GooglePayPlugin(Activity act) {
        mActivity = act;
        sInstance = this;
    }

    /**
     * Stores the event callback before connecting, so the type 1 (connected) and type 2
     * (disconnected) messages from initGooglePay reach it.
     */
    public static void getGooglePayInit(int callback) {
        mCallBack = callback;
        initGooglePay();
    }

    public static void setPayPopBack(int callback) {
        mCallBack2 = callback;
    }

    /**
     * Drops expired cache entries first, then calls buy2 with one retry allowed.
     */
    public static void buy(String productId) {
        // 每次购买前清理过期缓存
        cleanExpiredCache();
        buy2(productId, true);
    }

    /**
     * 内部购买方法，使用缓存的 ProductDetails
     * @param productId 产品ID
     * @param allowRetry 是否允许重试（避免无限循环）
     */
    public static void buy2(String productId, boolean allowRetry) {
        // 检查 BillingClient 是否可用
        if (sInstance.mBillingClient == null || !sInstance.mBillingClient.isReady()) {
            // A client that is not ready ends the call with only a log line; nothing is sent to
            // Lua.
            Log.e(TAG, "BillingClient 未初始化或未准备好，buy2 调用失败");
            return;
        }

        CachedEntry cachedEntry = sInstance.mapSkuPrice.get(productId);
        // A fresh cache hit launches the purchase at once without a network query.
        if (cachedEntry != null && !cachedEntry.isExpired()) {
            Log.d(TAG, "使用商品信息购买: " + productId);
            sInstance.buyProduct(cachedEntry.productDetails);
            return;
        }

        // Asks for this single id as a one-time in-app product.
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The query is asynchronous; caching and launching happen later in the listener.
        sInstance.mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || productDetailsList == null || productDetailsList.isEmpty()) {
                            Log.e(TAG, "buy2 查询商品失败: " + billingResult.getDebugMessage());
                            // The retry passes allowRetry = false, so one buy call makes at most
                            // two queries: buy2(true) fails, buy2(false) fails, and the chain
                            // stops.
                            if (allowRetry) {
                                // 重试一次，禁止再次重试
                                Log.d(TAG, "尝试再次拉取商品信息: " + productId);
                                buy2(productId, false);
                            }
                            return;
                        }

                        // 处理查询结果
                        for (ProductDetails productDetail : productDetailsList) {
                            // Caches each returned entry under the id the service reports and
                            // launches the purchase for it; the request named one id.
                            String productId = productDetail.getProductId();
                            // 缓存到 mapSkuPrice
                            CachedEntry newCachedEntry = new CachedEntry();
                            newCachedEntry.productDetails = productDetail;
                            newCachedEntry.timestamp = System.currentTimeMillis();
                            sInstance.mapSkuPrice.put(productId, newCachedEntry);

                            // 只有一个商品，直接调用 buyProduct
                            sInstance.buyProduct(productDetail);
                        }
                    }
                });
    }

    /**
     * Replies once on the callback with JSON "type": -1 when the client is not ready, -2 when
     * starting the request throws, -3 on a service error, -4 when no country code is returned, and
     * 200 with "CountryCode" on success.
     */
    public static void getPayCountryCode(int callback) {
        // 检查 BillingClient 是否可用
        if (sInstance.mBillingClient == null || !sInstance.mBillingClient.isReady()) {
            postToCocosThread(callback, "{ \"type\": -1 }");
            return;
        }

        try {
            GetBillingConfigParams billingConfigParams =
                    GetBillingConfigParams.newBuilder().build();

            // Asynchronous; the reply is posted from the listener, and postToCocosThread releases
            // the callback after that call.
            sInstance.mBillingClient.getBillingConfigAsync(
                    billingConfigParams,
                    new BillingConfigResponseListener() {
                        @Override
                        public void onBillingConfigResponse(
                                BillingResult billingResult,
                                BillingConfig billingConfig) {
                            String cb;
                            // Success needs both an OK code and a non-null config; any other case
                            // becomes -3.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && billingConfig != null) {

                                // 成功返回 Country Code
                                String countryCode = billingConfig.getCountryCode();
                                if(countryCode == null) {
                                    cb = "{ \"type\": -4 }";
                                } else {
                                    cb = "{ \"type\": 200, \"CountryCode\": \"" + countryCode + "\" }";
                                }
                                Log.d("BillingConfig", "Country code: " + cb);

                            } else {
                                cb = "{ \"type\": -3 }";
                                Log.e("BillingConfig", "Error: " + billingResult.getDebugMessage());
                            }
                            postToCocosThread(callback, cb);
                        }
                    });
        } catch (Exception e) {
            Log.e("BillingConfig", "Exception: " + e.getMessage());
            postToCocosThread(callback, "{ \"type\": -2 }");
        }
    }

    // 获取单个商品的详细信息（用于下单前获取最新价格）
    public static void getProductDetails(String productId, int callback) {
        // 检查 BillingClient 是否可用
        if (sInstance.mBillingClient == null || !sInstance.mBillingClient.isReady()) {
            // Not-ready replies with type -1 and no product fields; a failed or empty query gives
            // -4; success gives 200 with productId and, when present, the one-time offer's price
            // fields.
            sInstance.sendProductDetailsToLua(callback, -1, null);
            return;
        }

        // 先检查缓存
        CachedEntry cachedEntry = sInstance.mapSkuPrice.get(productId);
        // A fresh cache entry answers without contacting the service, so the price can be up to
        // CACHE_EXPIRY_MS old.
        if (cachedEntry != null && !cachedEntry.isExpired()) {
            sInstance.sendProductDetailsToLua(callback, 200, cachedEntry.productDetails);
            return;
        }

        // 缓存无效或不存在，从 Google API 实时拉取
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        sInstance.mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                                || productDetailsList == null || productDetailsList.isEmpty()) {
                            sInstance.sendProductDetailsToLua(callback, -4, null);
                            return;
                        }

                        // 处理查询结果
                        for (ProductDetails productDetail : productDetailsList) {
                            // Caches every returned product and sends one type 200 message per
                            // product to the callback.
                            String productId = productDetail.getProductId();
                            // 缓存到 mapSkuPrice
                            CachedEntry newCachedEntry = new CachedEntry();
                            newCachedEntry.productDetails = productDetail;
                            newCachedEntry.timestamp = System.currentTimeMillis();
                            sInstance.mapSkuPrice.put(productId, newCachedEntry);
                            sInstance.sendProductDetailsToLua(callback, 200, productDetail);
                        }
                    }
                });
    }

    /**
     * Prefetches prices for several ids and replies once with JSON: -1 client not ready, -2 null
     * or empty input, -3 no usable id after trimming, -4 query failure, or 200 with a "data" array
     * of productId, price, priceAmountMicros and priceCurrencyCode per product.
     */
    public static void startCacheProducts(String productIdsCsv, int callback) {
        Log.d(TAG, "startCacheProducts productIdsCsv:" + productIdsCsv);

        // 每次缓存商品前清理过期缓存
        cleanExpiredCache();

        // 检查 BillingClient 是否可用
        if (sInstance.mBillingClient == null || !sInstance.mBillingClient.isReady()) {
            Log.e(TAG, "BillingClient 未初始化或未准备好");
            postToCocosThread(callback, "{ \"type\": -1 }");
            return;
        }

        // 检查参数
        if (productIdsCsv == null || productIdsCsv.isEmpty()) {
            Log.e(TAG, "startCacheProducts 参数为空");
            postToCocosThread(callback, "{ \"type\": -2 }");
            return;
        }

        // 解析商品ID（逗号分隔，自动去除空白字符）
        String[] productIdArray = productIdsCsv.split(",");
        
        // 构建查询参数列表
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String productId : productIdArray) {
            String trimmedId = productId.trim();
            if (!trimmedId.isEmpty()) {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(trimmedId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
        }

        // 如果没有有效的商品ID，返回错误
        if (productList.isEmpty()) {
            Log.e(TAG, "没有有效的商品ID可缓存");
            postToCocosThread(callback, "{ \"type\": -3 }");
            return;
        }

        // 查询商品详细信息
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        sInstance.mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                        // An OK result with an empty list still replies type 200 with an empty
                        // "data" array; only a non-OK code or a null list gives -4.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && productDetailsList != null) {

                            try {
                                // 构建 JSON 响应
                                JSONObject responseJson = new JSONObject();
                                responseJson.put("type", 200);
                                
                                JSONArray dataArray = new JSONArray();
                                
                                // 遍历查询结果，缓存商品信息
                                for (ProductDetails productDetails : productDetailsList) {
                                    String productId = productDetails.getProductId();
                                    
                                    // 缓存商品详情
                                    CachedEntry cachedEntry = new CachedEntry();
                                    cachedEntry.productDetails = productDetails;
                                    cachedEntry.timestamp = System.currentTimeMillis();
                                    // Overwrites any earlier entry for the id and restarts its age
                                    // from now.
                                    sInstance.mapSkuPrice.put(productId, cachedEntry);
                                    
                                    // 构建商品信息 JSON
                                    JSONObject productJson = new JSONObject();
                                    productJson.put("productId", productDetails.getProductId());
                                    
                                    ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
                                    // The offer is null for products with no one-time purchase
                                    // offer; those entries carry only productId.
                                    if (offer != null) {
                                        productJson.put("price", offer.getFormattedPrice());
                                        // Price in micro-units of the currency, so a price of 0.99
                                        // arrives as 990000, which Lua can compare without
                                        // floating-point rounding.
                                        productJson.put("priceAmountMicros", offer.getPriceAmountMicros());
                                        productJson.put("priceCurrencyCode", offer.getPriceCurrencyCode());
                                    }
                                    
                                    dataArray.put(productJson);
                                    Log.d(TAG, "缓存商品信息: " + productId + productJson.toString());
                                }
                                
                                responseJson.put("data", dataArray);
                                postToCocosThread(callback, responseJson.toString());
                                
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // 查询失败
                            postToCocosThread(callback, "{ \"type\": -4 }");
                            Log.e(TAG, "startCacheProducts 查询商品失败: " + billingResult.getDebugMessage());
                        }
                    }
                });
    }

    /**
     * Takes the purchase token, which Lua receives as "receiptId"; the result is sent to mCallBack
     * by reqConsume.
     */
    public static void consumePorduct(String receiptId) {
        sInstance.reqConsume(receiptId);
    }

    /**
     * Sends nothing when the client is not ready; otherwise reqQueryPurchases reports one
     * unconsumed purchase to mCallBack.
     */
    public static void queryPurchases() {
        sInstance.reqQueryPurchases();
    }

    /**
     * Runs synchronous checks in a fixed order and returns false at the first one that fails:
     * instance and activity present, client ready, PRODUCT_DETAILS supported, SUBSCRIPTIONS
     * supported, Play services reporting SUCCESS, and an active connected network.
     */
    public static boolean isGooglePayAvailable() {
        // 检查 GooglePayPlugin 实例和 Activity
        if (sInstance == null || sInstance.mActivity == null) {
            Log.e(TAG, "GooglePayPlugin instance or activity is null");
            return false;
        }

        // 检查 BillingClient
        if (sInstance.mBillingClient == null || !sInstance.mBillingClient.isReady()) {
            Log.e(TAG, "BillingClient 未初始化或未准备好");
            return false;
        }

        // 检查是否支持 PRODUCT_DETAILS 功能
        BillingResult billingResult = sInstance.mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        Log.d(TAG, "Google 检查是否支持应用内购买: " + billingResult.getResponseCode());
        // Every check must pass, so a device without subscription support reports false even
        // though the purchases in this code are INAPP only.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return false;
        }

        // 检查是否支持订阅功能
        billingResult = sInstance.mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        Log.d(TAG, "Google 检查是否支持 PRODUCT_DETAILS 商品详情: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return false;
        }

        // 检查 Google Play 服务是否可用
        int googlePlayServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(sInstance.mActivity);
        if (googlePlayServicesAvailable != ConnectionResult.SUCCESS) {
            Log.e(TAG, "Google Play Services not available: " + googlePlayServicesAvailable);
            return false;
        }

        // 检查网络连接
        ConnectivityManager connectivityManager = 
            (ConnectivityManager) sInstance.mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Counts as connected only when there is an active network and it reports connected;
            // having a network interface alone is not enough.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (!isConnected) {
                Log.e(TAG, "No active network connection");
                return false;
            }
        } else {
            Log.e(TAG, "ConnectivityManager is null");
            return false;
        }

        return true;
    }

    /**
     * 异步检查 https://www.google.com/generate_204 连通性，204表示成功
     * @param callback Lua回调函数ID
     * @param timeoutMs 超时时间（毫秒），传入0或负数使用默认3秒
     */
    public static void checkGoogleReachableAsync(int callback, int timeoutMs) {
        // The HTTP request runs on a new thread because Android forbids network I/O on the main
        // thread; the reply is JSON "type": 200 with reachable true for a 204, -3 with the status
        // for any other code, and -2 with the exception name and message on failure.
        new Thread(() -> {
            // A timeoutMs of 0 or -5 becomes 3000, while 1500 stays 1500; it applies to connect
            // and read separately, so a slow server can take about twice the value.
            int timeout = timeoutMs > 0 ? timeoutMs : 3000;
            HttpsURLConnection conn = null;
            try {
                URL url = new URL("https://www.google.com/generate_204");
                conn = (HttpsURLConnection) url.openConnection();

                // 设置请求方法为HEAD以减少流量
                conn.setRequestMethod("HEAD");
                
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // Redirects are not followed, so a 3xx response, for example from a network login
                // page, is reported as its own status code under -3 and does not count as
                // reachable.
                conn.setInstanceFollowRedirects(false);

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Google 检查https://www.google.com/generate_204网络是否畅通,204表示成功: " + responseCode);
                if (responseCode == 204) {
                    postToCocosThread(callback, "{ \"type\": 200, \"reachable\": true }");
                } else {
                    postToCocosThread(callback,
                        "{ \"type\": -3, \"error\": \"Invalid status code: " + responseCode + "\" }");
                }
            } catch (Exception e) {
                String eName = e.getClass().getSimpleName();
                postToCocosThread(callback,
                    "{ \"type\": -2, \"error\": " + JSONObject.quote(eName + ": " + e.getMessage()) + " }");
            } finally {
                // Releases the connection whether the request succeeded or threw.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Checks the instance, the client, readiness, the activity and the details, then starts Play's
     * purchase screen; the label sent to mCallBack2 only describes whether the screen was
     * launched, and the purchase result itself comes later through onPurchasesUpdated.
     */
    private void buyProduct(ProductDetails productDetails) {
        String resultDescription = "unknown_error";
        
        try {
            // 检查基本状态
            if (sInstance == null) {
                Log.e(TAG, "buyProduct: sInstance is null");
                resultDescription = "instance_null";
                toCocosThread(mCallBack2, resultDescription);
                return;
            }
            
            if (sInstance.mBillingClient == null) {
                Log.e(TAG, "buyProduct: BillingClient is null");
                resultDescription = "billing_client_null";
                toCocosThread(mCallBack2, resultDescription);
                return;
            }
            
            if (!sInstance.mBillingClient.isReady()) {
                Log.e(TAG, "buyProduct: BillingClient is not ready");
                resultDescription = "billing_client_not_ready";
                toCocosThread(mCallBack2, resultDescription);
                return;
            }
            
            if (sInstance.mActivity == null) {
                Log.e(TAG, "buyProduct: Activity is null");
                resultDescription = "activity_null";
                toCocosThread(mCallBack2, resultDescription);
                return;
            }
            
            if (productDetails == null) {
                Log.e(TAG, "buyProduct: ProductDetails is null");
                resultDescription = "product_details_null";
                toCocosThread(mCallBack2, resultDescription);
                return;
            }
            
            // 构建购买参数
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // 启动购买流程
            BillingResult billingResult = sInstance.mBillingClient.launchBillingFlow(sInstance.mActivity, billingFlowParams);

            int responseCode = billingResult.getResponseCode();
            
            // OK means the purchase UI was shown, not that payment went through.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                resultDescription = "ok";
                Log.d(TAG, "buyProduct: Billing flow started successfully for product: " + productDetails.getProductId());
            } else {
                resultDescription = "flow_failed_" + responseCode;
                String debugMessage = billingResult.getDebugMessage();
                Log.e(TAG, "buyProduct: Failed to start billing flow. Code: " + responseCode + 
                    ", Message: " + debugMessage + ", Product: " + productDetails.getProductId());
                
                // Replaces the generic flow_failed_ label with a named one, e.g.
                // ITEM_ALREADY_OWNED becomes "item_already_owned" and an unlisted code 42 becomes
                // "unknown_error_42".
                resultDescription = sInstance.getBillingErrorDescription(responseCode, debugMessage);
            }
            
        } catch (SecurityException e) {
            Log.e(TAG, "buyProduct: Security exception - " + e.getMessage());
            resultDescription = "security_exception";
        } catch (IllegalStateException e) {
            Log.e(TAG, "buyProduct: Illegal state exception - " + e.getMessage());
            resultDescription = "illegal_state";
        } catch (Exception e) {
            Log.e(TAG, "buyProduct: Unexpected exception - " + e.getMessage());
            resultDescription = "unexpected_error";
        } finally {
            // Sends the final label, including a label set by one of the catch blocks, to
            // mCallBack2.
            toCocosThread(mCallBack2, resultDescription);
        }
    }
    
    /**
     * Maps billing response codes to the short labels Lua matches on; any code not listed becomes
     * "unknown_error_" followed by the number.
     */
    private String getBillingErrorDescription(int responseCode, String debugMessage) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "service_timeout";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "user_canceled";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "service_unavailable";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "feature_not_supported";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "billing_unavailable";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "service_disconnected";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "item_unavailable";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "developer_error";
            case BillingClient.BillingResponseCode.ERROR:
                return "error_occurred";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "item_already_owned";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "item_not_owned";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "network_error";
            default:
                return "unknown_error_" + responseCode;
        }
    }

    /**
     * Consuming a purchase token lets the same one-time product be bought again; mCallBack gets
     * type 201 with the token on success, or type 202 with the response code on failure.
     */
    private void reqConsume(String receiptId) {
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(receiptId)
                .build();
        ConsumeResponseListener listener = (BillingResult result, String purchaseToken) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", 201);
                    // Uses the token the listener returns, which identifies the purchase that was
                    // consumed.
                    obj.put("receiptId", purchaseToken);
                    m_params = obj.toString();
                    toCocosThread(mCallBack, m_params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "消耗成功：" + "outToken:" + purchaseToken);
            } else {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", 202);
                    obj.put("code", result.getResponseCode());
                    m_params = obj.toString();
                    toCocosThread(mCallBack, m_params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "onConsumeResponse historyResult" + result.getResponseCode()+"; msg:"+result.getDebugMessage());
            }
        };
        // Starts the consume on the shared client; the listener above runs when the service
        // answers.
        sInstance.mBillingClient.consumeAsync(params, listener);
    }

    /**
     * Asks the service for owned INAPP purchases and sends only the first one in PURCHASED state
     * to mCallBack as type 300; purchases in other states are only logged, so Lua consumes one
     * purchase and queries again to get the next.
     */
    private void reqQueryPurchases(){
        if (sInstance.mBillingClient != null && sInstance.mBillingClient.isReady()) {
            sInstance.mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                            if (purchasesList != null) {
                                for (int i = 0; i < purchasesList.size(); i++) {
                                    Purchase purchase = purchasesList.get(i);
                                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        Log.e(TAG, "; queryPurchases:已支付,未消耗:" + purchase.toString());
                                        // 处理确认逻辑
                                        try {
                                            String orderId = purchase.getOrderId();
                                            // Only the first product id of a purchase is reported.
                                            String productId = purchase.getProducts().get(0);
                                            String receiptId = purchase.getPurchaseToken();

                                            JSONObject obj = new JSONObject();
                                            obj.put("type", 300);
                                            obj.put("productId", productId);
                                            obj.put("receiptId", receiptId);
                                            obj.put("transaction_id", orderId);
                                            m_params = obj.toString();
                                            toCocosThread(mCallBack, m_params);
                                            // The break sits inside the try, so if building the
                                            // JSON fails the loop goes on to the next purchase and
                                            // does not stop.
                                            break;
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Log.e(TAG, "; queryPurchases:未扣款成功:" + purchase.toString() + " size:" + purchasesList.size());
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Builds the client only once and reuses it, but starts a connection on every call, so calling
     * it again after a type 2 disconnect reconnects; nothing here reconnects on its own.
     */
    public static void initGooglePay() {
        if (sInstance.mBillingClient == null) {
            // The library requires enablePendingPurchases, and setListener routes purchase results
            // to onPurchasesUpdated on sInstance.
            sInstance.mBillingClient = BillingClient.newBuilder(sInstance.mActivity)
                    .enablePendingPurchases()
                    .setListener(sInstance)
                    .build();
        }

        sInstance.mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.e(TAG, "onBillingSetupFinished code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());
                // Only a successful setup sends type 1; a failed setup is logged and Lua is not
                // told.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    sInstance.disconnected_num = 0;
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("type", 1);
                        m_params = obj.toString();
                        toCocosThread(mCallBack, m_params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
                // A disconnect sends type 2 so Lua can start a new connection.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", 2);
                    m_params = obj.toString();
                    toCocosThread(mCallBack, m_params);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Reports only whether the client exists and is connected, without the device and network
     * checks done by isGooglePayAvailable.
     */
    public static boolean isPayReady() {
        // 检查 BillingClient 是否可用
        if (sInstance.mBillingClient == null || !sInstance.mBillingClient.isReady()) {
            Log.e(TAG, "BillingClient 未初始化或未准备好");
            return false;
        }
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is logged and not reported to Lua.
        if (billingResult == null) {
            Log.e(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated: $responseCode $debugMessage" + billingResult.getDebugMessage());

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                Log.d(TAG, "onPurchasesUpdated: null purchase list");
            } else {
                // Each purchase in an OK result becomes its own type 0 message with productId (the
                // first product), receiptId (the purchase token) and transaction_id (the order
                // id); Lua is expected to pass receiptId to consumePorduct.
                for(Purchase purchase : purchases) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("type", 0);
                        obj.put("productId", purchase.getProducts().get(0));
                        obj.put("receiptId", purchase.getPurchaseToken());
                        obj.put("transaction_id",  purchase.getOrderId());
                        m_params = obj.toString();
                        toCocosThread(mCallBack, m_params);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            try {
                JSONObject obj = new JSONObject();
                // Errors are offset by 100 to stay clear of the other event types: USER_CANCELED
                // (1) becomes 101, ITEM_ALREADY_OWNED (7) becomes 107, and SERVICE_DISCONNECTED
                // (-1) becomes 99.
                obj.put("type", 100+responseCode);
                m_params = obj.toString();
                toCocosThread(mCallBack, m_params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For one-shot callbacks: ids of 0 or below are ignored, and the Lua function is released
     * right after it is called on the GL thread, so each id gets a single reply.
     */
    private static void postToCocosThread(final int callback, final String result) {
        if (callback <= 0) {
            return;
        }

        // queueEvent runs the call on the GL render thread, where the Lua state is used, not on
        // the billing or network thread that produced the result.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(callback);
                } catch (Exception e) {
                    Log.e("BillingConfig", "Cocos callback error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Same as postToCocosThread but keeps the Lua function alive, which suits the reusable
     * mCallBack and mCallBack2.
     */
    private static void toCocosThread(final int callback, final String result) {
        if (callback <= 0) {
            return;
        }

        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
                } catch (Exception e) {
                    Log.e("BillingConfig", "Cocos callback error: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the getProductDetails reply: a null details object gives only "type", and an offer's
     * price fields are added only when the product has a one-time offer.
     */
    private void sendProductDetailsToLua(final int callback, final int type, final ProductDetails productDetails) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            
            if (productDetails != null) {
                // 价格信息
                obj.put("productId", productDetails.getProductId());
                
                ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
                if (offer != null) {
                    obj.put("price", offer.getFormattedPrice());
                    obj.put("priceAmountMicros", offer.getPriceAmountMicros());
                    obj.put("priceCurrencyCode", offer.getPriceCurrencyCode());
                }
            }
            
            postToCocosThread(callback, obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 设置缓存过期时间（分钟）
     * @param minutes 过期时间（分钟）
     */
    public static void setCacheExpiry(int minutes) {
        // Example: 30 minutes gives 1,800,000 ms; the long cast comes before the multiply, so
        // 40,000 minutes yields 2,400,000,000 ms instead of overflowing int; zero or negative
        // values leave the old expiry in place.
        if (minutes > 0) {
            CACHE_EXPIRY_MS = (long) minutes * 60 * 1000;
            Log.d(TAG, "缓存过期时间修改为: " + minutes + " 分钟");
        } else {
            Log.w(TAG, "忽略无效的过期时间设置: " + minutes);
        }
    }
    
    /**
     * 清理过期的缓存数据
     */
    public static void cleanExpiredCache() {
        // Removes entries through the iterator, since removing from the map directly while looping
        // would throw ConcurrentModificationException.
        Iterator<Map.Entry<String, CachedEntry>> iterator = sInstance.mapSkuPrice.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, CachedEntry> entry = iterator.next();
            CachedEntry cachedEntry = entry.getValue();
            if (cachedEntry.isExpired()) {
                iterator.remove();
            }
        }
        Log.d(TAG, "已清理过期缓存");
    }

    /**
     * 获取指定商品的缓存状态
     * @param productId 商品ID
     * @return 缓存状态：1表示已缓存且有效，3表示已缓存但过期，2表示未缓存
     */
    public static int getProductCacheStatus(String productId) {
        // An empty cache returns 2, the same as an id that was never cached; expiry is measured
        // but the entry is not removed here, which is how status 3 can be seen.
        if (sInstance.mapSkuPrice.isEmpty()) {
            return 2; // 没有任何缓存
        }
        
        CachedEntry cachedEntry = sInstance.mapSkuPrice.get(productId);
        if (cachedEntry == null) {
            return 2; // 未缓存
        }
        
        if (cachedEntry.isExpired()) {
            return 3; // 已缓存但过期
        }
        
        return 1; // 已缓存且有效
    }
}

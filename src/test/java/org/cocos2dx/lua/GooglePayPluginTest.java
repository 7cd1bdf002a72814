/*
 * Drives GooglePayPlugin's static entry points against the PlayStore billing class under
 * Robolectric. Each test registers two products and launches AppActivity, and most tests then call
 * connect(), which opens billing and drains the looper. Purchase events arrive as JSON at the Lua
 * function given to getGooglePayInit, while each lookup replies to the function passed with it.
 * answer() demands exactly one reply, so a duplicate or missing reply fails the test.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.android.billingclient.api.PlayStore;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GooglePayPluginTest {
    private final int lua = Lua.newFunction();
    private AppActivity activity;

    @Before
    public void launch() {
        // Prices are in micros: 990000 is $0.99 and 1990000 is $1.99.
        PlayStore.addProduct("gems_10", 990000, "USD");
        PlayStore.addProduct("gems_50", 1990000, "USD");
        activity = Lua.launch();
    }

    private void connect() {
        GooglePayPlugin.getGooglePayInit(lua);
        Lua.idle();
    }

    private JSONObject answer(int function) throws Exception {
        List<String> answers = Lua.received(function);
        assertEquals(answers.toString(), 1, answers.size());
        return new JSONObject(answers.get(0));
    }

    @Test
    public void connectsAndIsReady() {
        assertFalse(GooglePayPlugin.isPayReady());
        connect();
        // A successful connection sends type 1 to the init function.
        assertEquals(Arrays.asList("{\"type\":1}"), Lua.received(lua));
        assertTrue(GooglePayPlugin.isPayReady());
    }

    @Test
    public void unpaidBuyOpensTheFlowThenReports101() {
        connect();
        int popup = Lua.newFunction();
        // The pop-back function gets "ok" when the flow opens; an unpaid flow then sends type 101
        // as the second event on the init function.
        GooglePayPlugin.setPayPopBack(popup);
        GooglePayPlugin.buy("gems_10");
        Lua.idle();
        assertEquals(Arrays.asList("ok"), Lua.received(popup));
        assertEquals("{\"type\":101}", Lua.received(lua).get(1));
    }

    @Test
    public void paidBuyIsQueriedAndConsumedOnce() throws Exception {
        connect();
        // With the next flow paid, the buy event is type 0 with the product id, and queryPurchases
        // reports the purchase again as type 300 carrying the same receipt id.
        PlayStore.setNextFlowPaid(true);
        GooglePayPlugin.buy("gems_50");
        Lua.idle();
        GooglePayPlugin.queryPurchases();
        Lua.idle();
        List<String> events = Lua.received(lua);
        JSONObject bought = new JSONObject(events.get(1));
        assertEquals(0, bought.getInt("type"));
        assertEquals("gems_50", bought.getString("productId"));
        JSONObject owned = new JSONObject(events.get(2));
        assertEquals(300, owned.getInt("type"));
        String token = owned.getString("receiptId");
        assertEquals(bought.getString("receiptId"), token);

        // Consuming the same token twice gives 201 with the receipt id, then 202 with code 8.
        GooglePayPlugin.consumePorduct(token);
        GooglePayPlugin.consumePorduct(token);
        Lua.idle();
        events = Lua.received(lua);
        assertEquals(201, new JSONObject(events.get(3)).getInt("type"));
        assertEquals(token, new JSONObject(events.get(3)).getString("receiptId"));
        assertEquals(202, new JSONObject(events.get(4)).getInt("type"));
        assertEquals(8, new JSONObject(events.get(4)).getInt("code"));
    }

    @Test
    public void productDetailsComeFromTheCatalogueAndAreCached() throws Exception {
        int beforeConnect = Lua.newFunction();
        // A details request made before connecting is answered with type -1.
        GooglePayPlugin.getProductDetails("gems_50", beforeConnect);
        connect();
        assertEquals(-1, answer(beforeConnect).getInt("type"));
        int details = Lua.newFunction();
        int unknown = Lua.newFunction();
        GooglePayPlugin.getProductDetails("gems_50", details);
        GooglePayPlugin.getProductDetails("gems_404", unknown);
        Lua.idle();
        // A known product answers type 200 with its price and micros, and an unknown one answers
        // -4. Cache status is then 1 for the cached product and 2 for the one never found.
        JSONObject product = answer(details);
        assertEquals(200, product.getInt("type"));
        assertEquals(1990000, product.getLong("priceAmountMicros"));
        assertEquals("$1.99", product.getString("price"));
        assertEquals(-4, answer(unknown).getInt("type"));
        assertEquals(1, GooglePayPlugin.getProductCacheStatus("gems_50"));
        assertEquals(2, GooglePayPlugin.getProductCacheStatus("gems_404"));
    }

    @Test
    public void startCacheProductsAnswersEachInputOnce() throws Exception {
        connect();
        int[] calls = {Lua.newFunction(), Lua.newFunction(), Lua.newFunction(), Lua.newFunction()};
        // Spaces and the empty entry are ignored, and only the two known products come back, in
        // input order. An empty string answers -2, a list of only blanks and commas -3, and a list
        // of only unknown ids -4.
        GooglePayPlugin.startCacheProducts("gems_10, gems_50,,gems_404", calls[0]);
        GooglePayPlugin.startCacheProducts("", calls[1]);
        GooglePayPlugin.startCacheProducts(" , ", calls[2]);
        GooglePayPlugin.startCacheProducts("gems_404", calls[3]);
        Lua.idle();
        JSONArray data = answer(calls[0]).getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals("gems_10", data.getJSONObject(0).getString("productId"));
        assertEquals(-2, answer(calls[1]).getInt("type"));
        assertEquals(-3, answer(calls[2]).getInt("type"));
        assertEquals(-4, answer(calls[3]).getInt("type"));
    }

    @Test
    public void cachedProductsExpireAfterTheSetMinutes() {
        connect();
        // Products are cached with a 1-minute expiry. After 61 seconds the entry reports status 3,
        // and cleanExpiredCache turns it into 2. The finally block sets 240 again so the setting
        // doesn't carry into later tests.
        GooglePayPlugin.setCacheExpiry(1);
        try {
            GooglePayPlugin.startCacheProducts("gems_10", Lua.newFunction());
            Lua.idle();
            GooglePayPlugin.setCacheExpiry(0);
            Lua.idle(Duration.ofSeconds(61));
            assertEquals(3, GooglePayPlugin.getProductCacheStatus("gems_10"));
            GooglePayPlugin.cleanExpiredCache();
            assertEquals(2, GooglePayPlugin.getProductCacheStatus("gems_10"));
        } finally {
            GooglePayPlugin.setCacheExpiry(240);
        }
    }

    @Test
    public void countryCodeIsTheLocalesAndEachCallbackAnswersOnce() throws Exception {
        int beforeConnect = Lua.newFunction();
        // Before connecting the reply is -1. Once connected, asking twice with the same function
        // still yields a single answer: US from the default locale.
        GooglePayPlugin.getPayCountryCode(beforeConnect);
        connect();
        assertEquals(-1, answer(beforeConnect).getInt("type"));
        int country = Lua.newFunction();
        GooglePayPlugin.getPayCountryCode(country);
        Lua.idle();
        GooglePayPlugin.getPayCountryCode(country);
        Lua.idle();
        assertEquals("US", answer(country).getString("CountryCode"));

        // A relaunch with qualifiers "en", which names no region, must make the country lookup
        // answer -4.
        RuntimeEnvironment.setQualifiers("en");
        activity = Lua.launch();
        connect();
        int noCountry = Lua.newFunction();
        GooglePayPlugin.getPayCountryCode(noCountry);
        Lua.idle();
        assertEquals(-4, answer(noCountry).getInt("type"));
    }

    @Test
    public void availableOnlyWithPlayServicesInstalled() {
        connect();
        // Availability follows whether a package named com.google.android.gms is installed, not
        // whether billing is connected.
        assertFalse(GooglePayPlugin.isGooglePayAvailable());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(GooglePayPlugin.isGooglePayAvailable());
    }

    /**
     * The check replies off the main thread, so this polls up to 100 times, 100 ms apart, draining
     * the looper each time until a reply arrives.
     */
    private JSONObject checkReachable() throws Exception {
        int reach = Lua.newFunction();
        GooglePayPlugin.checkGoogleReachableAsync(reach, 2000);
        for (int i = 0; i < 100 && Lua.received(reach).isEmpty(); i++) {
            Thread.sleep(100);
            Lua.idle();
        }
        return answer(reach);
    }

    @Test
    public void googleIsNotReachableHereAndTheErrorIsJson() throws Exception {
        // With no route out in the test, the check answers -2.
        assertEquals(-2, checkReachable().getInt("type"));

        // A proxy that refuses the tunnel: the exception's message quotes its status line.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket client = proxy.accept()) {
                    client.getOutputStream().write(
                            "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes("US-ASCII"));
                    client.getInputStream().read(new byte[1024]);
                } catch (Exception ignored) {
                }
            }).start();
            // These properties route HTTPS through the local socket, and the error must quote the
            // status line. The finally block clears them so later connections go direct.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            JSONObject refused = checkReachable();
            assertEquals(-2, refused.getInt("type"));
            assertTrue(refused.getString("error"), refused.getString("error").contains("\"HTTP/1.1 403 Forbidden\""));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }
}

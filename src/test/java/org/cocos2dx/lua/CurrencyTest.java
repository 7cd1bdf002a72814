/*
 * Tests AdMobPlugin's currency conversion against a local RatesServer that gives rates per euro:
 * USD 1.2 and JPY 150.0. The exchange.rates.url property points the plugin at that server. The
 * rate cache is cleared before and after each test, so no test sees rates fetched by another.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.frankfurter.RatesServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {
    private RatesServer server;

    @Before
    public void serveRates() throws Exception {
        Map<String, String> rates = new LinkedHashMap<>();
        rates.put("USD", "1.2");
        rates.put("JPY", "150.0");
        server = new RatesServer(rates);
        System.setProperty("exchange.rates.url", server.baseUrl());
        AdMobPlugin.clearCache();
    }

    @After
    public void stopServer() {
        server.close();
        System.clearProperty("exchange.rates.url");
        AdMobPlugin.clearCache();
    }

    /**
     * Conversion goes through the euro, so 1,000,000 JPY becomes 1,000,000 / 150 × 1.2 = 8000 and
     * the JPY-to-USD rate is 0.008. Three lookups make one request; clearing the cache forces a
     * second one.
     */
    @Test
    public void convertsThroughTheEuroWithServedRatesFetchedOncePerDay() {
        assertEquals("8000.0", AdMobPlugin.convertToUSD("1000000", "JPY"));
        assertEquals("8000.0", AdMobPlugin.convertToUSDSafe("1000000", "JPY"));
        assertEquals(0.008, AdMobPlugin.getExchangeRateForCurrency("JPY", "USD"), 0);
        assertTrue(AdMobPlugin.getCacheInfo().endsWith(": 2"));
        assertEquals(1, server.requestCount());
        AdMobPlugin.clearCache();
        AdMobPlugin.convertToUSD("1000000", "JPY");
        assertEquals(2, server.requestCount());
    }

    @Test
    public void euroAndDollarBranches() {
        // USD passes through with no request, and EUR is simply multiplied by 1.2. JPY to EUR is 1
        // / 150, rounded to 0.006667.
        assertEquals("1500000.0", AdMobPlugin.convertToUSD("1500000", "USD"));
        assertEquals(0, server.requestCount());
        assertEquals("1200000.0", AdMobPlugin.convertToUSD("1000000", "EUR"));
        assertEquals(0.006667, AdMobPlugin.getExchangeRateForCurrency("JPY", "EUR"), 0);
    }

    @Test
    public void badAmountsGiveZero() {
        // Empty, negative, fractional and zero amounts all give "0" and never contact the server.
        assertEquals("0", AdMobPlugin.convertToUSD("", "JPY"));
        assertEquals("0", AdMobPlugin.convertToUSD("-5", "JPY"));
        assertEquals("0", AdMobPlugin.convertToUSD("1.5", "JPY"));
        assertEquals("0", AdMobPlugin.convertToUSD("0", "JPY"));
        assertEquals(0, server.requestCount());
    }

    @Test
    public void withoutTheServerTheFallbackTableAnswers() {
        // With the server closed, conversion falls back to a built-in table (6770 for 1,000,000
        // JPY, 1,162,500 for 1,000,000 EUR), while the rate query reports 0.0.
        server.close();
        assertEquals("6770.0", AdMobPlugin.convertToUSD("1000000", "JPY"));
        assertEquals("1162500.0", AdMobPlugin.convertToUSD("1000000", "EUR"));
        assertEquals(0.0, AdMobPlugin.getExchangeRateForCurrency("JPY", "USD"), 0);
    }
}

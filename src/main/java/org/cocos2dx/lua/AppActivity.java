package org.cocos2dx.lua;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.generic.MediationNetwork;

import java.util.Currency;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. It creates the plugins that the Lua scripts call, and reports the ad
 * revenue that AdMobPlugin records to AppsFlyer.
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    private AdMobPlugin adMobPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsFlyerAdRevenue.initialize(new AppsFlyerAdRevenue.Builder(getApplication()).build());
        adMobPlugin = new AdMobPlugin(this);
        new GooglePayPlugin(this);
        new MaxPlugin(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        adMobPlugin.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adMobPlugin.onResume();
    }

    /**
     * The map's "country" entry holds the currency code, and value is in currency units.
     */
    public void setAdRecord(Map<String, String> map, double value) {
        Log.i(TAG, "setAdRecord " + value + " " + map);
        AppsFlyerAdRevenue.logAdRevenue(map.get("adSourceName"), MediationNetwork.googleadmob,
                Currency.getInstance(map.get("country")), value, map);
    }
}

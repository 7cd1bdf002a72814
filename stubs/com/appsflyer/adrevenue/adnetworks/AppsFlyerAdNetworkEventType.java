// Stand-in for AppsFlyer's ad revenue library: the ad types AdMobPlugin reports.
package com.appsflyer.adrevenue.adnetworks;

public enum AppsFlyerAdNetworkEventType {
    REWARDED, INTERSTITIAL, BANNER
}

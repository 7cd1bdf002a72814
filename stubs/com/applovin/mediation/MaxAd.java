// Stand-in for the AppLovin MAX SDK (not served here; ads are a service that is not rebuilt).
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    double getRevenue();

    String getRevenuePrecision();

    String getNetworkName();

    String getPlacement();

    String getCreativeId();

    String getNetworkPlacement();
}

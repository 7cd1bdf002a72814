// Stand-in for the Google Mobile Ads SDK (not served here; ads are a service that is not rebuilt).
package com.google.android.gms.ads;

public final class AdapterResponseInfo {
    static final String ADAPTER_CLASS = "com.google.ads.mediation.admob.AdMobAdapter";

    AdapterResponseInfo() {
    }

    public String getAdapterClassName() {
        return ADAPTER_CLASS;
    }

    public String getAdSourceName() {
        return "AdMob Network";
    }

    public String getAdSourceId() {
        return "admob";
    }

    public long getLatencyMillis() {
        return 0;
    }
}

// Stand-in for the AppLovin MAX SDK (not served here; ads are a service that is not rebuilt).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}

// Stand-in for AppsFlyer's ad revenue library: the mediation network AppActivity reports.
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    googleadmob
}

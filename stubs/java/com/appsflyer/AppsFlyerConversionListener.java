// Stand-in for the AppsFlyer SDK's conversion listener (com.appsflyer.AppsFlyerConversionListener).
package com.appsflyer;

import java.util.Map;

/**
 * Attribution results handed to AppsFlyerLib.init.
 */
public interface AppsFlyerConversionListener {

    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}

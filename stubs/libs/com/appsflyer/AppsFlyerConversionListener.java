// Stand-in for AppsFlyer's AppsFlyerConversionListener (ad attribution service; no served version has the members DeepLinkAttributionListener calls): the app's receiver of install and deep link attribution.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}

// Stand-in for AppsFlyer's obfuscated deep link resolver, named as DeepLinkAttributionListener needs (ad attribution service; no served version has it): reads a deep link's attribution from its query parameters, where the real SDK asks AppsFlyer's servers, and reports it to a u2ca.
package com.appsflyer;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

final class u2c9 {
    interface u2ca {
        void ˎ(Map<String, String> attribution);

        void ˎ(String error);
    }

    private final Uri link;
    private final u2ca callback;

    u2c9(Uri link, u2ca callback) {
        this.link = link;
        this.callback = callback;
    }

    void resolve() {
        Map<String, String> attribution = new HashMap<String, String>();
        if (link.isHierarchical()) {
            for (String name : link.getQueryParameterNames()) {
                attribution.put(name, link.getQueryParameter(name));
            }
        }
        if (attribution.isEmpty()) {
            callback.ˎ("No attribution data in " + link);
        } else {
            callback.ˎ(attribution);
        }
    }
}

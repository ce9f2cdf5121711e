/*
 * Merges attribution results into a shared map and serializes the map as JSON. It then passes the
 * JSON, under the key "deeplinkAttribution", to AppsFlyerLib.ˋ together with the context held by a
 * weak reference. On success the merged map also goes to AppsFlyerLib.access$6400. On error the
 * error string goes to AppsFlyerLib.ˏॱ.onAttributionFailure.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class DeepLinkAttributionListener implements u2c9.u2ca {
    private Map attributionData;
    /**
     * Weak reference, so once the context is collected the JSON is no longer passed on, though the
     * callbacks still run.
     */
    private WeakReference contextRef;
    private AppsFlyerLib appsFlyerLib;

    DeepLinkAttributionListener(AppsFlyerLib instance, Map attribtionRes, WeakReference ctxRef) {
        this.appsFlyerLib = instance;
        this.attributionData = attribtionRes;
        this.contextRef = ctxRef;
    }

    @Override
    public void ˎ(Map<String, String> attribution) {
        Iterator<String> keyIterator = attribution.keySet().iterator();

        while(keyIterator.hasNext()) {
            String attributionKey = keyIterator.next();
            // Incoming entries overwrite any existing entry with the same key.
            this.attributionData.put(attributionKey, attribution.get(attributionKey));
        }

        this.storeAttribution(this.attributionData);
        AppsFlyerLib.access$6400(this.attributionData);
    }

    @Override
    public void ˎ(String attributionErrors) {
        // When ˏॱ is null the error path does nothing, not even the store.
        if(AppsFlyerLib.ˏॱ != null) {
            this.storeAttribution(this.attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(attributionErrors);
        }

    }

    private void storeAttribution(Map attributionData) {
        if(this.contextRef.get() != null) {
            String SdeepAttrib = (new JSONObject(attributionData)).toString();
            AppsFlyerLib.ˋ((Context)this.contextRef.get(), "deeplinkAttribution", SdeepAttrib);
        }

    }
}

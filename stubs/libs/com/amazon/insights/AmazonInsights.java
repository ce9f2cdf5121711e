// Stand-in for Amazon Insights' AmazonInsights (shipped only in Amazon's Mobile App SDK download, not on any registry): holds the A/B test and event clients of one app key.
package com.amazon.insights;

import android.content.Context;

public class AmazonInsights {
    private final ABTestClient abTestClient = new ABTestClient();
    private final EventClient eventClient;

    private AmazonInsights(InsightsCredentials credentials) {
        eventClient = new EventClient(credentials.getPublicKey());
    }

    public static InsightsCredentials newCredentials(String publicKey, String privateKey) {
        return new InsightsCredentials(publicKey, privateKey);
    }

    public static AmazonInsights newInstance(InsightsCredentials credentials, Context context) {
        return new AmazonInsights(credentials);
    }

    public ABTestClient getABTestClient() {
        return abTestClient;
    }

    public EventClient getEventClient() {
        return eventClient;
    }
}

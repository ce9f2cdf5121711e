// Stand-in for Amazon Insights' InsightsCredentials (shipped only in Amazon's Mobile App SDK download, not on any registry): the app's keys; only the public one is used, as there are no requests to sign.
package com.amazon.insights;

public class InsightsCredentials {
    private final String publicKey;

    InsightsCredentials(String publicKey, String privateKey) {
        this.publicKey = publicKey;
    }

    String getPublicKey() {
        return publicKey;
    }
}

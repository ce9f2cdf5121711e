// Stand-in for Amazon Insights' Variation (shipped only in Amazon's Mobile App SDK download, not on any registry): a project's default variation, so every variable answers the default the app gives.
package com.amazon.insights;

public class Variation {
    Variation() {
    }

    public int getVariableAsInt(String variableName, int defaultValue) {
        return defaultValue;
    }
}

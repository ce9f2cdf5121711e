// Stand-in for Amazon Insights' ABTestClient (shipped only in Amazon's Mobile App SDK download, not on any registry): with no Insights server every project is in its default variation.
package com.amazon.insights;

public class ABTestClient {
    ABTestClient() {
    }

    public InsightsHandler<VariationSet> getVariations(String... projectNames) {
        return new InsightsHandler<VariationSet>(new VariationSet(projectNames));
    }
}

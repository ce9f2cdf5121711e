// Stand-in for Amazon Insights' VariationSet (shipped only in Amazon's Mobile App SDK download, not on any registry): the variation of each requested project.
package com.amazon.insights;

import java.util.HashMap;
import java.util.Map;

public class VariationSet {
    private final Map<String, Variation> variations = new HashMap<String, Variation>();

    VariationSet(String... projectNames) {
        for (String projectName : projectNames) {
            variations.put(projectName, new Variation());
        }
    }

    public Variation getVariation(String projectName) {
        return variations.get(projectName);
    }
}

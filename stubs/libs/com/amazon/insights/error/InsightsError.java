// Stand-in for Amazon Insights' InsightsError (shipped only in Amazon's Mobile App SDK download, not on any registry): what went wrong with a request.
package com.amazon.insights.error;

public class InsightsError {
    private final String message;

    public InsightsError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

// Stand-in for Amazon Insights' InsightsHandler (shipped only in Amazon's Mobile App SDK download, not on any registry): a request's result, handed to the callback once it is set (here the result is known at once).
package com.amazon.insights;

public class InsightsHandler<T> {
    private final T result;

    InsightsHandler(T result) {
        this.result = result;
    }

    public void setCallback(InsightsCallback<T> callback) {
        callback.onComplete(result);
    }
}

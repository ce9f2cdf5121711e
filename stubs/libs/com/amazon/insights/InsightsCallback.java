// Stand-in for Amazon Insights' InsightsCallback (shipped only in Amazon's Mobile App SDK download, not on any registry): receives a request's result; errors are logged unless overridden.
package com.amazon.insights;

import android.util.Log;

import com.amazon.insights.error.InsightsError;

public abstract class InsightsCallback<T> {
    public abstract void onComplete(T result);

    public void onError(InsightsError error) {
        Log.e("AmazonInsights", "Request failed: " + error.getMessage());
    }
}

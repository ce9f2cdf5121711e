// Stand-in for Amazon Insights' EventClient (shipped only in Amazon's Mobile App SDK download, not on any registry): recorded events are kept in memory and logged instead of submitted.
package com.amazon.insights;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventClient {
    private final String appKey;
    private final List<Event> recordedEvents = new ArrayList<Event>();

    EventClient(String appKey) {
        this.appKey = appKey;
    }

    public Event createEvent(String eventType) {
        return new Event(eventType);
    }

    public synchronized void recordEvent(Event event) {
        recordedEvents.add(event);
        Log.i("AmazonInsights", "Recorded " + event.getEventType() + " for " + appKey
                + " (" + recordedEvents.size() + " events recorded)");
    }
}

// Stand-in for Amazon Insights' Event (shipped only in Amazon's Mobile App SDK download, not on any registry): an event of a type.
package com.amazon.insights;

public class Event {
    private final String eventType;
    Event(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}

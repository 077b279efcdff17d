/*
 * Stand-in for the event framework: an event is a type plus its values.
 */
package com.renrilia.event;

import com.renrilia.settings.DefaultProperties;

public class Event extends DefaultProperties {

    protected final String eventType;

    public Event(String eventType) {
        super(null);
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}

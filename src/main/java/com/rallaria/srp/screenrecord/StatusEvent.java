package com.rallaria.srp.screenrecord;

/**
 * Source of a status Event: the topic it is published under.
 */
public class StatusEvent {
    public final String topic;
    public final Object data;

    public StatusEvent(String topic, Object data) {
        this.topic = topic;
        this.data = data;
    }

    @Override
    public String toString() {
        return topic;
    }
}

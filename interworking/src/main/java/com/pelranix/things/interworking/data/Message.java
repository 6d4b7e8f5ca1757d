package com.pelranix.things.interworking.data;

import java.time.ZonedDateTime;

/**
 * A message of a topic: its payload and when it was read.
 */
public class Message {

    private final Topic topic;
    private String payload;
    private ZonedDateTime timestamp;

    public Message(Topic topic) {
        this.topic = topic;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public ZonedDateTime getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(ZonedDateTime timestamp) {
        this.timestamp = timestamp;
    }
}

/*
 * Named list of messages; callers add to the live list the getter returns, and each message
 * becomes one content instance in the topic's container.
 */
package com.pelranix.things.interworking.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A named stream of messages from a thing.
 */
public class Topic {

    private String name;
    private final List<Message> messages = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Message> getMessages() {
        return messages;
    }
}

/*
 * Mutable holder for one thing. The id is fixed at construction and everything else is filled in
 * afterwards, the map and lists by adding to the live collections the getters return.
 * QueuedResourceMapper reads it to build the thing's resource tree.
 */
package com.pelranix.things.interworking.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thing found by an IPE, with its device, connectivity, message topics and operations.
 */
public class Thing {

    private final String id;
    private String name;
    /**
     * Copied first into the thing content, so an entry keyed like the id or name attribute is
     * overwritten by those.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();
    private Device device;
    private Connectivity connectivity;
    private final List<Topic> topics = new ArrayList<>();
    private final List<OperationData> operations = new ArrayList<>();

    public Thing(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    public void setConnectivity(Connectivity connectivity) {
        this.connectivity = connectivity;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public List<OperationData> getOperations() {
        return operations;
    }
}

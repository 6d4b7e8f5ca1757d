/*
 * Plain holder of a device's id, name and type, filled through setters; QueuedResourceMapper
 * copies the three values into the device container it writes for a thing.
 */
package com.pelranix.things.interworking.data;

/**
 * The device behind a thing.
 */
public class Device {

    private String id;
    private String name;
    private String deviceType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}

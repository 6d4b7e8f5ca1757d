package com.pelranix.things.interworking.data;

/**
 * How a thing is connected: the network's own status and the network type.
 */
public class Connectivity {

    private String rawStatus;
    private ConnectivityType type;

    public String getRawStatus() {
        return rawStatus;
    }

    public void setRawStatus(String rawStatus) {
        this.rawStatus = rawStatus;
    }

    public ConnectivityType getType() {
        return type;
    }

    public void setType(ConnectivityType type) {
        this.type = type;
    }
}

/*
 * Maps a source name to a class and creates a fresh instance through its no-argument constructor
 * on every call; only the name "default" is registered.
 */
package com.pelranix.things.interworking.device_mgmt.source;

import java.util.Collections;
import java.util.Map;

/**
 * The device data sources by name.
 */
public final class DeviceDataSources {

    private static final Map<String, Class<? extends DeviceDataSource>> SOURCES =
            Collections.singletonMap("default", GatewayDeviceDataSource.class);

    private DeviceDataSources() {
    }

    public static DeviceDataSource getDataSource(String name) throws IllegalAccessException, InstantiationException {
        Class<? extends DeviceDataSource> source = SOURCES.get(name);
        // Any other name, null included, ends here.
        if (source == null) {
            throw new IllegalArgumentException("Unknown device data source " + name);
        }
        return source.newInstance();
    }
}

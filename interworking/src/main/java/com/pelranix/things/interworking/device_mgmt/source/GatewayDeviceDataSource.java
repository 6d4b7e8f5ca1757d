/*
 * Builds a fresh map on every call, so each scheduled write carries the current memory figures.
 */
package com.pelranix.things.interworking.device_mgmt.source;

import static com.pelranix.things.interworking.mapper.ThingResourcesConstants.DEVICE_ID_ATTRIBUTE;
import static com.pelranix.things.interworking.mapper.ThingResourcesConstants.DEVICE_NAME_ATTRIBUTE;
import static com.pelranix.things.interworking.mapper.ThingResourcesConstants.DEVICE_PRODUCT_NAME_ATTRIBUTE;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The "default" source: the gateway machine this runs on, named by its host name, with what the
 * JVM knows of it.
 */
public class GatewayDeviceDataSource implements DeviceDataSource {

    @Override
    public Map<String, Object> getDeviceData() throws Exception {
        // A host name that cannot be resolved throws here; the exception goes to the caller, and
        // in the scheduler it is logged.
        String hostName = InetAddress.getLocalHost().getHostName();
        Runtime runtime = Runtime.getRuntime();

        Map<String, Object> data = new HashMap<>();
        // The host name serves as both id and name, so the gateway's device id follows its host
        // name.
        data.put(DEVICE_ID_ATTRIBUTE, hostName);
        data.put(DEVICE_NAME_ATTRIBUTE, hostName);
        data.put(DEVICE_PRODUCT_NAME_ATTRIBUTE, System.getProperty("os.name") + " " + System.getProperty("os.version"));
        data.put("architecture", System.getProperty("os.arch"));
        data.put("processors", runtime.availableProcessors());
        // freeMemory and totalMemory are the JVM heap figures in bytes, not the machine's.
        data.put("freeMemory", runtime.freeMemory());
        data.put("totalMemory", runtime.totalMemory());
        return data;
    }
}

package com.pelranix.things.interworking.device_mgmt.source;

import java.util.Map;

/**
 * Where device data comes from.
 */
public interface DeviceDataSource {

    Map<String, Object> getDeviceData() throws Exception;
}

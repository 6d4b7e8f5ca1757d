/*
 * Holds the settings shared by every IPE configuration and loads a configuration subclass from a
 * JSON classpath resource, falling back to a fresh default instance.
 */
package com.pelranix.things.interworking.ipe.common.configuration;

import com.pelranix.things.interworking.ipe.common.IpeException;

import java.io.InputStream;

public class IpeConfiguration {
    
    protected int maxQueueSize;
    protected String gatewayId;

    public String getGatewayId() {
        if (gatewayId == null || gatewayId.isEmpty()) {
            gatewayId = "Default_gateway";
        }
        return gatewayId;
    }
    
    public void setGatewayId(String gatewayId) {
        // A null or empty id becomes Default_gateway; otherwise spaces turn into underscores, so
        // "my gw 1" is stored as "my_gw_1".
        if (gatewayId == null || gatewayId.isEmpty()) {
            this.gatewayId = "Default_gateway";
        }
        else {
            this.gatewayId = gatewayId.replaceAll(" ", "_");
        }
    }

    public static <C extends IpeConfiguration> C initFromFile(String resource, Class<C> clazz) {
        C configuration;
        try {
            ClassLoader classLoader = IpeConfiguration.class.getClassLoader();
            InputStream stream = classLoader.getResourceAsStream(resource);
            configuration = IpeConfigurationResource.JSON_MAPPER.readValue(stream, clazz);
        } catch (Exception e) {
            try {
                configuration = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException ie) {
                throw new IpeException("Cannot instantiate new configuration " + clazz, ie);
            }
        }
        return configuration;
    }
}

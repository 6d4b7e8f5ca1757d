/*
 * Checks that initFromFile reads the gateway id from a named JSON resource and, for a resource
 * that is not there, returns a configuration whose gateway id is the default one.
 */
package com.pelranix.things.interworking.ipe.common.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IpeConfigurationTest {

    @Test
    void initFromFileLoadsTheResourceOrADefaultOnFailure() {
        assertEquals("My_gw", IpeConfiguration.initFromFile("ipe-configuration.json", IpeConfiguration.class).getGatewayId());
        assertEquals("Default_gateway", IpeConfiguration.initFromFile("absent.json", IpeConfiguration.class).getGatewayId());
    }
}

/*
 * Implements the logger configuration hook with a configure method whose body does nothing, so
 * calling it leaves logging as it is.
 */
package com.pelranix.things.interworking.ipe.common.properties;

public class LogbackConfigurator implements LoggerConfigurator {
    @Override
    public void configure(IpeProperties props, String path) {
    }
}

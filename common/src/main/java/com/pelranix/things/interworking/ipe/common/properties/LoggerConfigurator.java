/*
 * Declares a hook that sets up logging from IPE properties and an id, plus a static helper that
 * tags log output with an IPE name.
 */
package com.pelranix.things.interworking.ipe.common.properties;

import org.slf4j.MDC;

public interface LoggerConfigurator {
    public void configure(IpeProperties props, String id);

    /**
     * Puts the name into the SLF4J MDC under the key "IPE"; the MDC is per thread, so only logging
     * done later on the calling thread carries the tag.
     */
    public static void putMDC(String ipeName) {
        MDC.put("IPE", ipeName);
    }
}

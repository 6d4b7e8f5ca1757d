/*
 * Lists the two run modes, standalone and OSGi, as enum constants.
 */
package com.pelranix.things.interworking.ipe.common.properties;

public enum ServiceMode {
    STANDALONE,
    OSGI
}

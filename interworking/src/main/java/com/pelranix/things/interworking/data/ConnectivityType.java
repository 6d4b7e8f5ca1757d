/*
 * Sixteen connectivity kinds; ordinals follow declaration order, LORA 0 to UNKNOWN 15, so
 * inserting constants shifts later ordinals.
 */
package com.pelranix.things.interworking.data;

/**
 * Connectivity types
 */
public enum ConnectivityType {
    LORA,
    SIGFOX,
    CELLULAR,
    ETHERNET,
    WIFI,
    BLUETOOTH,
    BACNET,
    MODBUS,
    IO_ANALOG,
    IO_DIGITAL,
    ENOCEAN,
    ZIGBEE,
    ZWAVE,
    NFC,
    DALI,
    UNKNOWN
}

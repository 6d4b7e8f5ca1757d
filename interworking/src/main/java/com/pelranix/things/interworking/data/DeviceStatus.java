/*
 * Two-valued device status, OK or NOK, with OK at ordinal 0.
 */
package com.pelranix.things.interworking.data;

public enum DeviceStatus {
    OK,
    NOK
}

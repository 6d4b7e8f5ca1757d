/*
 * Seven battery states; ordinals follow declaration order, NORMAL 0 to UNKNOWN 6.
 */
package com.pelranix.things.interworking.data;

/**
 * Device battery usage status
 */
public enum DeviceBatteryStatus {
    NORMAL,
    CHARGING,
    CHARGE_COMPLETE,
    DAMAGED,
    LOW_BATTERY,
    NOT_INSTALLED,
    UNKNOWN
}

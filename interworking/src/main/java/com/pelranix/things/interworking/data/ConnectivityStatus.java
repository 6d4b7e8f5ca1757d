/*
 * Five normalized connectivity states; ordinals follow declaration order, INACTIVE 0 to UNKNOWN 4.
 */
package com.pelranix.things.interworking.data;

/**
 * Connectivity normalized status
 */
public enum ConnectivityStatus {
    INACTIVE,
    ACTIVE,
    SUSPENDED,
    ERROR,
    UNKNOWN
}

package com.pelranix.things.interworking.data;

/**
 * Thing normalized status
 */
public enum ThingStatus {
    // Inactive
    INACTIVE,
    // Active
    ACTIVE,
    // Join status
    JOINED,
    // Warning
    WARNING,
    // Error
    ERROR,
    // Retired
    RETIRED,
    // Unknown
    UNKNOWN,
    // Provisioned
    PROVISIONED
}

package com.pelranix.things.interworking.mapper;

/**
 * Constants describing thing resources
 */
public class ThingResourcesConstants {


    /**
     * Every *_LABEL constant is this prefix plus a suffix, so THING_RESOURCE_LABEL is
     * "com.pelranix.pilot_things.THING". Changing the prefix renames all labels at once. The
     * trailing dot separates the prefix from the suffix.
     */
    public static final String PREFIX_RESOURCE_LABEL = "com.pelranix.pilot_things.";

    // Tag for oneM2M application entity as an aggregate of configuration and applicatively timed CIN
    public static final String APPLICATION_ENTITY_RESOURCE_LABEL = PREFIX_RESOURCE_LABEL + "APPLICATION";

    // Custom content instance tag for configuration
    public static final String CONFIGURATION_RESOURCE_LABEL = PREFIX_RESOURCE_LABEL + "CONFIGURATION";

    // Configuration resource name
    public static final String CONFIGURATION_RESOURCE_NAME = "configuration";

    // Resource name pattern for attaching thing information to the oneM2M content instance <ID>
    public static final String THING_RESOURCE_NAME_PREFIX = "thing_";

    // Tag for custom oneM2M CIN Thing
    public static final String THING_RESOURCE_LABEL = PREFIX_RESOURCE_LABEL + "THING";

    // custom string attribute "properties" : contains the text update properties in the device management entity
    public static final String PROPERTIES_RESOURCE_NAME = "properties";


    // CIN tag for device information
    public static final String DEVICE_RESOURCE_LABEL = PREFIX_RESOURCE_LABEL + "DEVICEINFO";

    // Resource name for device information
    public static final String DEVICE_RESOURCE_NAME = "device";

    // "OneM2M device info attributes"
    public static final String DEVICE_ID_ATTRIBUTE = "deviceId";
    /**
     * These strings are the literal attribute keys, so changing one changes the key written and
     * read, not just the Java name.
     */
    public static final String DEVICE_NAME_ATTRIBUTE = "deviceName";
    public static final String DEVICE_PRODUCT_NAME_ATTRIBUTE = "productName";
    public static final String DEVICE_MANUFACTURER_NAME_ATTRIBUTE = "manufacturerName";
    public static final String DEVICE_SERIAL_NUMBER_ATTRIBUTE = "serialNumber";
    public static final String DEVICE_BATTERY_STATUS_ATTRIBUTE = "batteryStatus";
    public static final String DEVICE_BATTERY_LEVEL_ATTRIBUTE = "batteryLevel";
    public static final String DEVICE_REFERENCE_ATTRIBUTE = "reference";

    // Resource name to store the list of the connectivities
    public static final String CONNECTIVITY_RESOURCE_NAME = "connectivity";

    // Connectivity attributes
    public static final String CONNECTIVITY_ID_ATTRIBUTE = "connectivityId";
    /**
     * Status and raw status use separate keys, so a normalized value and the network's own value
     * can sit side by side.
     */
    public static final String CONNECTIVITY_STATUS_ATTRIBUTE = "connectivityStatus";
    public static final String CONNECTIVITY_RAW_STATUS_ATTRIBUTE = "connectivityRawStatus";
    public static final String CONNECTIVITY_NETWORK_TYPE_ATTRIBUTE = "connectivityNetworkType";

    // Resource name to attach thing's business information
    public static final String THING_RESOURCE_NAME = "thing";

    // Thing's actuator and data tag
    public static final String THING_ID_ATTRIBUTE = "thing_id";
    /**
     * Thing keys use snake_case, unlike the camelCase device and connectivity keys, so keep that
     * spelling.
     */
    public static final String THING_NAME_ATTRIBUTE = "thing_name";

    // Operation executed on the device
    public static final String OPERATIONS_RESOURCE_NAME = "operations";
    public static final String CONFIGURE_OPERATION_RESOURCE_NAME = "configure";
    public static final String CHECK_CONFIG_OPERATION_RESOURCE_NAME = "check_config";
    public static final String CHECK_STATUS_OPERATION_RESOURCE_NAME = "check_status";
    /**
     * The constant is named RESET_DATA, but the resource name is just "reset".
     */
    public static final String RESET_DATA_OPERATION_RESOURCE_NAME = "reset";

    // Messages received from the device
    public static final String MESSAGE_RESOURCE_NAME = "messages";

    public static final String MESSAGE_PAYLOAD_ATTRIBUTE = "payload";

    public static final String MESSAGE_TIMESTAMP_ATTRIBUTE = "timestamp";
    public static final String MESSAGE_LATITUDE_ATTRIBUTE = "latitude";
    public static final String MESSAGE_LONGITUDE_ATTRIBUTE = "longitude";

    public static final String MESSAGE_METADATA_ATTRIBUTE = "metadata";
}

/*
 * Deprecated catalogue of string error codes for the bus. Each constant's value equals its own
 * name, so codes can be compared as plain strings. The class holds only constants and cannot be
 * instantiated.
 */
package com.dratetro.acs.bus.error;

/**
 * Error codes for the Bus
 */
@Deprecated
public final class BusErrorCodes {

    /**
     * BusError accepts any string code, so these values are a convention. A code such as DB_ERROR
     * is matched with ordinary string equals.
     */
    public static final String CONTROLLER_START_ERROR = "CONTROLLER_START_ERROR";
    public static final String SERVICE_NOT_CONFIGURED = "SERVICE_NOT_CONFIGURED";

    public static final String NO_CONFIG_INFO = "NO_CONFIG_INFO";

    public static final String NO_TENANTS = "NO_TENANTS";

    public static final String CONTEXT_IS_MISSING = "CONTEXT_IS_MISSING";
    public static final String PARAMETER_IS_MISSING = "PARAMETER_IS_MISSING";

    public static final String DB_ERROR = "DB_ERROR";

    public static final String SERVICE_INTERNAL = "SERVICE_INTERNAL";

    public static final String BAD_ARGUMENT = "BAD_ARGUMENT";

    public static final String FAILED_TO_CREATE_CHANNEL = "FAILED_TO_CREATE_CHANNEL";
    public static final String FAILED_TO_REGISTER_SERVICE = "FAILED_TO_REGISTER_SERVICE";
    public static final String FAILED_TO_UNREGISTER_SERVICE = "FAILED_TO_UNREGISTER_SERVICE";

    public static final String SERVICE_ALREADY_STARTED = "SERVICE_ALREADY_STARTED";

    public static final String INVALID_JSON = "INVALID_JSON";

    public static final String NO_ID = "NO_ID";
    public static final String NO_REALM = "NO_REALM";

    public static final String FAILED_TO_REGISTER_CHANNEL = "FAILED_TO_REGISTER_CHANNEL";

    public static final String AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String ACCESS_DENIED = "ACCESS_DENIED";

    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    public static final String SERVICE_ERROR = "SERVICE_ERROR";

    /**
     * Private constructor, so no instances can be created outside the class.
     */
    private BusErrorCodes() {
    }
}

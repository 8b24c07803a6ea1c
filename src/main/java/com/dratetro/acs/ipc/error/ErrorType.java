package com.dratetro.acs.ipc.error;

/**
 * Lists all possible error type identifiers, that are sent over IPC connection in case of failure
 */
public final class ErrorType {
    /**
     * These strings are sent to peers as error type identifiers, so changing a value changes what
     * remote clients receive.
     */
    public static final String FORBIDDEN_BY_POLICIES = "forbiddenByPolicies";
    public static final String INTERNAL = "internal";
    public static final String FORBIDDEN_MULTIPLE = "forbiddenMultiple";
    public static final String CONNECTION = "connection";
    public static final String AUTHENTICATION = "authentication";

    /**
     * Only holds constants and is never instantiated.
     */
    private ErrorType() {
    }
}

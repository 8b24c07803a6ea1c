/*
 * Two origin kinds, each with a lowercase text value used for lookup.
 */
package com.dratetro.acs.bus.error;

public enum ErrorOriginType {
    SERVICE("service"),
    INTERNAL("internal");

    private final String value;

    ErrorOriginType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches the exact, case-sensitive value. Anything else, including null or "Service", falls
     * back to INTERNAL.
     */
    public static ErrorOriginType fromString(final String value) {
        for (final ErrorOriginType origin : ErrorOriginType.values()) {
            if (origin.getValue().equals(value)) {
                return origin;
            }
        }
        return INTERNAL;
    }
}

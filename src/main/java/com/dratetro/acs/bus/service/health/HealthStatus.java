/*
 * Enumerates service health states, each carrying a lowercase wire string; fromString maps a
 * string back to a constant, and toString wraps the string for logging.
 */
package com.dratetro.acs.bus.service.health;

/**
 * Defines all possible status values.
 */
public enum HealthStatus {
    OK("ok"),
    NOTAVAILABLE("notavailable"),
    RECOVERING("recovering"),
    ERROR("error"),
    UNKNOWN("unknown"),
    ;

    private final String status;

    HealthStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public static HealthStatus fromString(String status) {
        // Lowercasing makes matching case-insensitive, so "Recovering" yields RECOVERING; a null
        // argument throws NullPointerException at this call.
        switch(status.toLowerCase()) {
            case "ok":
                return OK;

            case "notavailable":
                return NOTAVAILABLE;

            case "recovering":
                return RECOVERING;

            case "error":
                return ERROR;

            case "unknown":
                return UNKNOWN;

            default:
                // Unrecognized status values map to null.
                return null;
        }
    }

    @Override
    public String toString() {
        return "HealthStatus{" +
                "status='" + status + '\'' +
                '}';
    }
}

/*
 * Immutable pair of a StatusCode and a details string, set in the constructor and only read
 * afterwards.
 */
package com.dratetro.acs.bus.service.status;

/**
 * The status of a service with optional details.
 */
public class ServiceStatus {

    private final StatusCode code;
    private final String details;

    public ServiceStatus(StatusCode code, String details) {
        this.code = code;
        this.details = details;
    }

    public StatusCode getCode() {
        return code;
    }

    public String getDetails() {
        return details;
    }
}

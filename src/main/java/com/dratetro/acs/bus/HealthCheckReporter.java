package com.dratetro.acs.bus;

import com.dratetro.acs.bus.service.health.HealthStatus;

/**
 * Interface for reporting the health status from within a health check method
 * @param <T>
 */
public interface HealthCheckReporter<T> {

    /**
     * Callback method to report the health status of health check method
     * @param status
     * @param details
     */
    void report(HealthStatus status, T details);
}

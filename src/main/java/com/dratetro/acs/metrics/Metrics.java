/*
 * Chooses which MetricsFacade the program gets: the facade from createNullMetrics when metrics are
 * switched off by environment or the Dropwizard engine cannot be built, otherwise a
 * Dropwizard-backed one from MetricsImpl.
 */
package com.dratetro.acs.metrics;

import com.dratetro.acs.metrics.impl.NullMetricsFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade to hide which metrics engine is used.
 */
public final class Metrics {
    private static final Logger LOG = LoggerFactory.getLogger(Metrics.class);

    private Metrics() {
    }

    public static MetricsFacade createNullMetrics() {
        return new NullMetricsFacade();
    }

    public static MetricsFacade createMetrics() {
        if (!MetricsEnv.isMetricsEnabled()) {
            LOG.info("bus-metrics is disabled. Bus-metrics is configurable by providing {} environment variable.", MetricsEnv.ENV_METRICS_ENABLED);
            return createNullMetrics();
        }
        try {
            // Dropwizard types are referenced only inside MetricsImpl, so a missing library
            // surfaces here as NoClassDefFoundError rather than when Metrics itself loads.
            return MetricsImpl.createMetrics();
        } catch (NoClassDefFoundError e) {
            LOG.warn("Cannot setup bus-metrics since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.");
            return createNullMetrics();
        } catch (Throwable e) {
            LOG.warn("Cannot setup bus-metrics since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.", e);
            return createNullMetrics();
        }
    }

}

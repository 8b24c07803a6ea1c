package com.dratetro.acs.metrics;

import com.codahale.metrics.MetricRegistry;

/**
 * Builds metric names.
 */
public final class MetricsName {

    private MetricsName() {
    }

    /**
     * Joins the non-empty parts with '.', e.g. name("a", null, "b") gives "a.b".
     */
    public static String name(String name, String... names) {
        return MetricRegistry.name(name, names);
    }

    /**
     * The base name of a service's metrics, e.g. "avid.example.v2".
     */
    public static String fromServiceInfo(String serviceType, int serviceVersion) {
        return name(serviceType, "v" + serviceVersion);
    }
}

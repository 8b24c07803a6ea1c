package com.dratetro.acs.metrics;

/**
 * Matches on the metric name alone. The Dropwizard filter also receives the metric itself.
 */
public interface MetricFilter {
    /**
     * Returns {@code true} if the metric matches the filter; {@code false} otherwise.
     * 
     * @param name the metric name
     * @return {@code true} if the metric matches the filter
     */
    boolean matches(String name);

    /**
     * A {@link MetricFilter} which matches all metrics.
     */
    MetricFilter ALL = new MetricFilter() {
        @Override
        public boolean matches(String name) {
            return true;
        }
    };

    /**
     * Filters out all metrics with "internal." prefix in name.
     */
    MetricFilter FILTER_INTERNAL = new MetricFilter() {
        @Override
        public boolean matches(String name) {
            // The prefix includes the dot and is case-sensitive, so "internalfoo" still passes. A
            // null name throws.
            return !name.startsWith("internal.");
        }
    };
}

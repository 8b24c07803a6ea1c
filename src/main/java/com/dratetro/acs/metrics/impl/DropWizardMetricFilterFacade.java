package com.dratetro.acs.metrics.impl;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;

/**
 * Allows to convert {@link com.dratetro.acs.metrics.MetricFilter} to a DropWizard one.
 *
 */
public class DropWizardMetricFilterFacade implements MetricFilter {

    private final com.dratetro.acs.metrics.MetricFilter filter;

    /**
     * @param filter the metric filter
     */
    public DropWizardMetricFilterFacade(final com.dratetro.acs.metrics.MetricFilter filter) {

        this.filter = filter;
    }

    @Override
    public boolean matches(final String name, final Metric metric) {

        // A null filter accepts every metric. Only the name is checked, and the metric itself is
        // ignored.
        return (filter == null ? true : filter.matches(name));
    }
}

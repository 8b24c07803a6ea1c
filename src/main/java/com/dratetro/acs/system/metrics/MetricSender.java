/*
 * Declares a metric sending contract whose add and enqueue methods return a MetricSender, so calls
 * can be chained.
 */
package com.dratetro.acs.system.metrics;

public interface MetricSender {

    void send(MetricUnit unit, String metricName, Number val);

    @Deprecated
    MetricSender addCategory(String metricId, String categoryDescription);

    MetricSender addDimension(String dimensionName, String dimensionValue);

    MetricSender enqueue(MetricUnit unit, String metricName, Number val);

    boolean flush();
}

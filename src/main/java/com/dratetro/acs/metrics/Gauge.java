package com.dratetro.acs.metrics;

/**
 * A "gauge" is an instantaneous measurement of a value. e.g. Think of the speedometer on your car.
 */
public interface Gauge<T> extends Metric {
    /**
     * @return the metric's current value.
     */
    T getValue();

}

package com.dratetro.acs.metrics;

/**
 * A metric which calculates the distribution of a value
 */
public interface Histogram extends Metric {
    /**
     * Adds a recorded value.
     * 
     * @param value the length of the value
     */
    void update(int value);

    /**
     * Adds a recorded value.
     * 
     * @param value the length of the value
     */
    void update(long value);
}

package com.dratetro.acs.metrics;

/** Simple counter interface */
public interface Counter extends Metric {
    /** Increment the counter by 1 */
    void inc();

    /**
     * Increment the counter by n in one call.
     */
    void inc(long n);

    /** Decrement the counter by 1 */
    void dec();

    /**
     * Decrement the counter by n in one call.
     */
    void dec(long n);

    /**
     * @return the current count.
     */
    long getCount();
}

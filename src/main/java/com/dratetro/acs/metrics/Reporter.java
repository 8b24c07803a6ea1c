/*
 * Drives a metrics reporter: one-off report, start with optional period or random delay, and
 * close.
 */
package com.dratetro.acs.metrics;

import java.util.concurrent.TimeUnit;

public interface Reporter {
    void report();

    void start(long period, TimeUnit unit, boolean randomDelay);

    void start(long period, TimeUnit unit);

    void start();

    void close();
}

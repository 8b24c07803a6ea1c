package com.dratetro.acs.metrics.impl;

import com.dratetro.acs.metrics.Reporter;

import java.util.concurrent.TimeUnit;

/**
 * Null implementation of the reporter. Prevent checking
 * null condition in the calling code.
 *
 */
public class NullReporter implements Reporter {

    /**
     * Every method does nothing, so callers can start and close a reporter without null checks. A
     * start with randomDelay creates no timer thread.
     */
    @Override
    public void report() {

        // do nothing
    }

    @Override
    public void start(final long period, final TimeUnit unit, final boolean randomDelay) {

        // do nothing
    }

    @Override
    public void start() {

        // do nothing
    }

    @Override
    public void start(final long period, final TimeUnit unit) {

        // do nothing
    }

    @Override
    public void close() {

        // do nothing
    }
}

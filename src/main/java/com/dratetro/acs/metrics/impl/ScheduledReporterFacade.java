/*
 * Wraps a Dropwizard ScheduledReporter in the project's Reporter interface and forwards report,
 * start and close to it. The randomDelay start hands this facade to MetricsHelper, which later
 * calls start(period, unit) on it from a daemon timer thread.
 */
package com.dratetro.acs.metrics.impl;

import com.dratetro.acs.metrics.Reporter;
import com.dratetro.acs.metrics.helper.MetricsHelper;
import com.codahale.metrics.ScheduledReporter;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Adapter from {@link ScheduledReporter} to a {@link Reporter}.
 *
 */
public class ScheduledReporterFacade implements Reporter {

    private final ScheduledReporter reporter;

    /**
     * Creates a new ScheduledReporterFacade instance.
     * @param reporter instance of the scheduled reporter
     */
    public ScheduledReporterFacade(@Nonnull final ScheduledReporter reporter) {

        this.reporter = reporter;
    }

    /**
     * @see com.codahale.metrics.ScheduledReporter#report()
     */
    @Override
    public void report() {

        reporter.report();
    }

    @Override
    public void start(final long period, final TimeUnit unit, final boolean randomDelay) {

        if (randomDelay) {
            final String name = "Metrics ScheduledReporterFacade delayed starter";
            // Any RuntimeException from that later start is caught and logged at debug by the
            // helper, so it never reaches the caller of this method.
            MetricsHelper.startReportTaskWithRandomDelay(period, unit, name, this);
        } else {
            start(period, unit);
        }
    }

    @Override
    public void start() {

        // The default period here is 5 seconds, half of CustomReporter's 10.
        reporter.start(5, TimeUnit.SECONDS);
    }

    /**
     * @see com.codahale.metrics.ScheduledReporter#start(long, java.util.concurrent.TimeUnit)
     */
    @Override
    public void start(final long period, final TimeUnit unit) {

        reporter.start(period, unit);
    }

    /**
     *
     * @see com.codahale.metrics.ScheduledReporter#close()
     */
    @Override
    public void close() {

        reporter.close();
    }

}

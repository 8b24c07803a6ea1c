/*
 * Writes every metric of a Dropwizard registry to the log named "metrics", one info line per
 * metric in key=value form, after a banner line for each pass. ScheduledReporter calls report with
 * the filtered metrics grouped by type. Each group is logged in turn, and within a group in the
 * sorted key order of its map. The caller chooses the rate and duration units, and they are
 * written on timer and meter lines.
 */
package com.dratetro.acs.metrics.impl;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample Metrics LogReporter implementation
 *
 */
public class LogReporter extends ScheduledReporter {

    /**
     * The logger is named "metrics" rather than after the class, so its output can be routed by
     * that name in the logging configuration.
     */
    private static final Logger LOG = LoggerFactory.getLogger("metrics");

    public LogReporter(final MetricRegistry registry,
                       final TimeUnit rateUnit,
                       final TimeUnit durationUnit,
                       final MetricFilter filter) {

        // rateUnit and durationUnit set the factors behind convertRate and convertDuration: with
        // MINUTES as rate unit a rate of 2 per second is logged as 120, and with MILLISECONDS as
        // duration unit 3,000,000 ns is logged as 3.0.
        super(registry, "log-reporter", filter, rateUnit, durationUnit);
    }

    @Override
    public void report(final SortedMap<String, Gauge> gauges,
                       final SortedMap<String, Counter> counters,
                       final SortedMap<String, Histogram> histograms,
                       final SortedMap<String, Meter> meters,
                       final SortedMap<String, Timer> timers) {

        LOG.info("========== metrics report ========== ");

        for (final Map.Entry<String, Gauge> entry : gauges.entrySet()) {
            reportGauge(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Counter> entry : counters.entrySet()) {
            reportCounter(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Histogram> entry : histograms.entrySet()) {
            reportHistogram(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Meter> entry : meters.entrySet()) {
            reportMeter(entry.getKey(), entry.getValue());
        }
        for (final Map.Entry<String, Timer> entry : timers.entrySet()) {
            reportTimer(entry.getKey(), entry.getValue());
        }
    }

    private void reportHistogram(final String key, final Histogram hist) {

        // Histogram values are logged as recorded, without unit conversion, and without p75 or
        // median.
        final Snapshot s = hist.getSnapshot();

        LOG.info("type=histo " +
                 "name={} " +
                 "count={} " +
                 "max={} " +
                 "mean={} " +
                 "min={} " +
                 "stddev={} " +
                 "p95={} " +
                 "p98={} " +
                 "p99={} " +
                 "p999={}",
                 key,
                 hist.getCount(),
                 s.getMax(),
                 s.getMean(),
                 s.getMin(),
                 s.getStdDev(),
                 s.get95thPercentile(),
                 s.get98thPercentile(),
                 s.get99thPercentile(),
                 s.get999thPercentile());
    }

    private void reportTimer(final String key, final Timer timer) {

        // Every duration statistic comes from one snapshot and is converted from nanoseconds to
        // the duration unit; the count and the rates are read from the timer itself.
        final Snapshot s = timer.getSnapshot();

        LOG.info("type=timer " +
                 "name={} " +
                 "count={} " +
                 "max={} " +
                 "mean={} " +
                 "min={} " +
                 "stddev={} " +
                 "p95={} " +
                 "p98={} " +
                 "p99={} " +
                 "p999={} " +
                 "mean_rate={} " +
                 "m1_rate={} " +
                 "m5_rate={} " +
                 "m15_rate={} " +
                 "rate_unit={} " +
                 "duration_unit={}",
                 key,
                 timer.getCount(),
                 convertDuration(s.getMax()),
                 convertDuration(s.getMean()),
                 convertDuration(s.getMin()),
                 convertDuration(s.getStdDev()),
                 convertDuration(s.get95thPercentile()),
                 convertDuration(s.get98thPercentile()),
                 convertDuration(s.get99thPercentile()),
                 convertDuration(s.get999thPercentile()),
                 convertRate(timer.getMeanRate()),
                 convertRate(timer.getOneMinuteRate()),
                 convertRate(timer.getFiveMinuteRate()),
                 convertRate(timer.getFifteenMinuteRate()),
                 getRateUnit(),
                 getDurationUnit());
    }

    private void reportMeter(final String key, final Meter value) {

        // The count is a running total since the meter was created, while the rates are scaled to
        // the rate unit.
        LOG.info("type=meter " +
                 "name={} " +
                 "count={} " +
                 "mean_rate={} " +
                 "m1_rate={} " +
                 "m5_rate={} " +
                 "m15_rate={} " +
                 "rate_unit={}",
                 key,
                 value.getCount(),
                 convertRate(value.getMeanRate()),
                 convertRate(value.getOneMinuteRate()),
                 convertRate(value.getFiveMinuteRate()),
                 convertRate(value.getFifteenMinuteRate()),
                 getRateUnit());
    }

    private void reportCounter(final String key, final Counter value) {

        // A counter yields only its current value.
        LOG.info("type=counter name={} count={}", key, value.getCount());
    }

    @SuppressWarnings("rawtypes")
    private void reportGauge(final String key, final Gauge value) {

        // Gauge values are logged whatever their type, formatted by the placeholder; a null value
        // appears as null.
        LOG.info("type=gauge name={} value={}", key, value.getValue());
    }

}

/*
 * Pushes the metrics of a Dropwizard registry into a MetricConsumer on a schedule.
 * ScheduledReporter drives report, which walks gauges, counters, histograms, meters and timers in
 * that order. The private report methods turn each metric into named values for the consumer,
 * which is flushed once per pass. Each pass is also timed and counted with a timer and meter that
 * the constructor registers in the same registry, so those two show up in later passes unless the
 * filter excludes them. Rates come out per second and timer durations in milliseconds.
 */
package com.dratetro.acs.metrics.impl;

import static com.dratetro.acs.metrics.MetricsName.name;

import com.dratetro.acs.metrics.MetricConsumer;
import com.dratetro.acs.metrics.Reporter;
import com.dratetro.acs.metrics.helper.MetricsHelper;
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
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User defined reporter. This reporter starts a timer and a meter
 * and consume the metrics attached to a metric registry.
 *
 */
public class CustomReporter extends ScheduledReporter implements Reporter {

    private final MetricConsumer consumer;
    private static final Logger LOG = LoggerFactory.getLogger(CustomReporter.class);

    /**
     * Shared by all instances so each reporter gets its own suffix; registry.timer and
     * registry.meter return the existing metric for a name already in use, so without the id two
     * reporters on one registry would share one timer and one meter.
     */
    private static AtomicInteger FACTORY_ID = new AtomicInteger();
    private Timer timer;
    private Meter meter;

    /**
     * Creates a new CustomReporter instance.
     *
     * @param registry the registry
     * @param consumer reporter call-backs
     * @param metricFilter a filter for registered metrics
     */
    public CustomReporter(@Nonnull final MetricRegistry registry,
                          @Nonnull final MetricConsumer consumer,
                          @Nonnull final MetricFilter metricFilter) {

        // Seconds as rate unit and milliseconds as duration unit set the factors used by
        // convertRate and convertDuration; for example a timer snapshot value of 2,500,000 ns
        // becomes 2.5 after convertDuration.
        super(registry, "metric-reporter", metricFilter, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
        this.consumer = consumer;

        // The first instance gets 1, giving names such as metrics-reporter-1.timer.
        final int id = FACTORY_ID.incrementAndGet();
        this.timer = registry.timer("metrics-reporter-" + id + ".timer");
        this.meter = registry.meter("metrics-reporter-" + id + ".meter");
    }

    @Override
    public void start(final long period, final TimeUnit unit, final boolean randomDelay) {

        // With randomDelay the start call is postponed on a separate daemon timer thread by a
        // delay drawn below one period; for a period of 10 seconds it runs after 0 to 9999 ms, and
        // this method returns at once.
        if (randomDelay) {
            final String name = "Metrics CustomReporter delayed starter";
            MetricsHelper.startReportTaskWithRandomDelay(period, unit, name, this);
        } else {
            start(period, unit);
        }
    }

    @Override
    public void start() {

        // Default when no period is given: one report every 10 seconds.
        start(10, TimeUnit.SECONDS);
    }

    @Override
    public void report(final SortedMap<String, Gauge> gauges,
                       final SortedMap<String, Counter> counters,
                       final SortedMap<String, Histogram> histograms,
                       final SortedMap<String, Meter> meters,
                       final SortedMap<String, Timer> timers) {

        LOG.debug("Report Metrics");

        // Timing starts before the first metric is read and stops after the consumer flush, so the
        // recorded duration includes the flush.
        final Timer.Context time = timer.time();
        // The meter is marked with the number of metrics in this pass, e.g. 2 gauges, 3 counters
        // and 1 timer mark 6.
        meter.mark(gauges.size() + counters.size() + histograms.size() + meters.size() + timers.size());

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
        // Flush runs once, after all five groups have been handed to the consumer; its return
        // value is only logged.
        LOG.debug("flush metrics: {}", consumer.flush());
        time.stop();
    }

    private void reportHistogram(final String key, final Histogram hist) {

        // All statistics come from one snapshot, so they describe the same sample set; they are
        // passed as recorded, with no duration conversion, unlike reportTimer.
        final Snapshot s = hist.getSnapshot();
        consumer.putMillis(name(key, "p75"), s.get75thPercentile());
        consumer.putMillis(name(key, "p95"), s.get95thPercentile());
        consumer.putMillis(name(key, "p98"), s.get98thPercentile());
        consumer.putMillis(name(key, "p99"), s.get99thPercentile());
        consumer.putMillis(name(key, "p999"), s.get999thPercentile());
        consumer.putMillis(name(key, "min"), s.getMin());
        consumer.putMillis(name(key, "max"), s.getMax());
        consumer.putMillis(name(key, "mean"), s.getMean());
        consumer.putMillis(name(key, "median"), s.getMedian());
        consumer.putMillis(name(key, "stddev"), s.getStdDev());
        consumer.putCount(name(key, "count"), hist.getCount());
    }

    private void reportTimer(final String key, final Timer timer) {

        // Timer snapshots hold nanoseconds, which convertDuration turns into milliseconds before
        // they reach putMillis.
        final Snapshot s = timer.getSnapshot();

        consumer.putMillis(name(key, "p75"), convertDuration(s.get75thPercentile()));
        consumer.putMillis(name(key, "p95"), convertDuration(s.get95thPercentile()));
        consumer.putMillis(name(key, "p98"), convertDuration(s.get98thPercentile()));
        consumer.putMillis(name(key, "p99"), convertDuration(s.get99thPercentile()));
        consumer.putMillis(name(key, "p999"), convertDuration(s.get999thPercentile()));
        consumer.putMillis(name(key, "min"), convertDuration(s.getMin()));
        consumer.putMillis(name(key, "max"), convertDuration(s.getMax()));
        consumer.putMillis(name(key, "mean"), convertDuration(s.getMean()));
        consumer.putMillis(name(key, "median"), convertDuration(s.getMedian()));
        consumer.putMillis(name(key, "stddev"), convertDuration(s.getStdDev()));

        consumer.putCount(name(key, "count"), timer.getCount());
        // Rates are events per second, since convertRate uses the seconds rate unit given to the
        // constructor.
        consumer.putCountPerSecond(name(key, "meanRate"), convertRate(timer.getMeanRate()));
        consumer.putCountPerSecond(name(key, "m1_rate"), convertRate(timer.getOneMinuteRate()));
        consumer.putCountPerSecond(name(key, "m5_rate"), convertRate(timer.getFiveMinuteRate()));
        consumer.putCountPerSecond(name(key, "m15_rate"), convertRate(timer.getFifteenMinuteRate()));
    }

    private void reportMeter(final String key, final Meter value) {

        consumer.putCount(name(key, "count"), value.getCount());
        consumer.putCountPerSecond(name(key, "meanRate"), convertRate(value.getMeanRate()));
        consumer.putCountPerSecond(name(key, "m1_rate"), convertRate(value.getOneMinuteRate()));
        consumer.putCountPerSecond(name(key, "m5_rate"), convertRate(value.getFiveMinuteRate()));
        consumer.putCountPerSecond(name(key, "m15_rate"), convertRate(value.getFifteenMinuteRate()));
    }

    private void reportCounter(final String key, final Counter value) {

        consumer.putCount(name(key, "count"), value.getCount());
    }

    @SuppressWarnings("rawtypes")
    private void reportGauge(final String key, final Gauge value) {

        // Only numeric gauges reach the consumer, and under the bare key with no suffix; strings,
        // booleans and null values are logged at debug and skipped.
        if (value.getValue() instanceof Number) {
            consumer.putCount(key, ((Number) value.getValue()));
        } else {
            LOG.debug("Cannot consume gauge metric since it is not a number: {}", key);
        }
    }
}

/*
 * Adapts a Dropwizard MetricRegistry to the MetricsFacade interface, so callers work only with the
 * project's Counter, Meter, Histogram, Timer and Gauge types. Each lookup method fetches or
 * creates the metric in the registry by name and wraps it in a small private adapter that forwards
 * every call. All state lives in the registry, so wrappers obtained separately for the same name
 * update the same metric. timerLazy measures from the moment it is called and picks the timer name
 * only when stopped.
 */
package com.dratetro.acs.metrics.impl;

import com.dratetro.acs.metrics.Counter;
import com.dratetro.acs.metrics.Gauge;
import com.dratetro.acs.metrics.Histogram;
import com.dratetro.acs.metrics.Meter;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.Timer;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Facade over the dropwizard implementation. Hide the
 * dropwizard API from the users.
 *
 */
public final class DropwizardMetricsFacade implements MetricsFacade {

    /**
     * Holds all metric state; the facade and its wrappers keep none of their own.
     */
    private final MetricRegistry registry;

    /**
     * Creates a new DropwizardMetricsFacade instance.
     * @param registry the metric registry
     */
    public DropwizardMetricsFacade(final MetricRegistry registry) {

        this.registry = registry;
    }
    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#getImpl()
     */
    @Override
    @CheckForNull
    public Object getImpl() {

        // Returns the live registry itself, so changes made through it are seen by every wrapper
        // handed out here.
        return this.registry;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#histogram(java.lang.String)
     */
    @Override
    @Nonnull
    public Histogram histogram(@Nonnull final String name) {

        // registry.histogram returns the histogram already under the name or registers a new one,
        // and throws IllegalArgumentException if the name holds a metric of another type; timer,
        // counter and meter below follow the same rule. Each call makes a new wrapper, but
        // wrappers for one name share the underlying histogram.
        return new DefaultHistogram(this.registry.histogram(name));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#remove(java.lang.String)
     */
    @Override
    public boolean remove(@Nonnull final String name) {

        // True only if a metric was registered under the name and has now been removed.
        return this.registry.remove(name);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#registerGauge(java.lang.String, com.dratetro.acs.metrics.Gauge)
     */
    @Override
    public <T> void registerGauge(@Nonnull final String name, @Nonnull final Gauge<T> gauge) {

        // Unlike the lookup methods, register does not reuse an entry: a second gauge under a name
        // already taken throws IllegalArgumentException.
        this.registry.register(name, new GaugeImpl<T>(gauge));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#timer(java.lang.String)
     */
    @Override
    @Nonnull
    public Timer timer(@Nonnull final String name) {

        return new DefaultTimer(this.registry.timer(name));
    }

    @Override
    @Nonnull
    public Timer.ContextLazy timerLazy() {

        // The start time is taken when timerLazy is called, not when a timer is chosen; nanoTime
        // suits this because only the difference is used.
        final long start = System.nanoTime();

        return new Timer.ContextLazy() {

            @Override
            public long stop(final String name) {

                // Every stop measures from the same start, so calling stop twice records two
                // overlapping durations; with start at 1,000 ns and stop at 4,000 ns, 3,000 ns is
                // recorded and returned.
                final long duration = System.nanoTime() - start;
                // The timer is looked up by name only here, so one lazy context can be recorded
                // under whichever timer fits the outcome, and that timer is created on first use.
                timer(name).update(duration, TimeUnit.NANOSECONDS);
                return duration;
            }
        };
    }

    // ------------------------------------------------------------------------
    //  MetricsFacade:: inner class facade
    // ------------------------------------------------------------------------

    private static class GaugeImpl<T> implements com.codahale.metrics.Gauge<T> {

        /**
         * Each read of the registered Dropwizard gauge calls straight through to this project
         * gauge, with no caching.
         */
        private final Gauge<T> gauge;

        /**
         * Creates a new GaugeImpl instance.
         * @param gauge the gauge
         */
        public GaugeImpl(final Gauge<T> gauge) {

            this.gauge = gauge;
        }

        @Override
        public T getValue() {

            return this.gauge.getValue();
        }

    }

    /**
     * Both int and long updates forward unchanged to the same Dropwizard histogram.
     */
    private static class DefaultHistogram implements Histogram {

        private final com.codahale.metrics.Histogram histogram;

        /**
         * Creates a new DefaultHistogram instance.
         * @param histogram the dropwizard histogram
         */
        public DefaultHistogram(final com.codahale.metrics.Histogram histogram) {

            this.histogram = histogram;
        }

        @Override
        public void update(final int value) {

            this.histogram.update(value);
        }

        @Override
        public void update(final long value) {

            this.histogram.update(value);
        }

    }

    private static class DefaultTimer implements Timer {

        private final com.codahale.metrics.Timer timer;

        /**
         * Creates a new DefaultTimer instance.
         * @param timer the dropwizard timer
         */
        public DefaultTimer(final com.codahale.metrics.Timer timer) {
            super();
            this.timer = timer;
        }

        @Override
        public void update(final long duration, @Nonnull final TimeUnit unit) {

            this.timer.update(duration, unit);
        }

        @Override
        @Nonnull
        public Context time() {

            // Each call starts a new Dropwizard context, so overlapping timings on one timer are
            // measured independently.
            return new DefaultTimeContext(this.timer.time());
        }

        private static class DefaultTimeContext implements Context {

            private final com.codahale.metrics.Timer.Context time;

            /**
             * Creates a new DefaultTimeContext instance.
             * @param time the dropwizard timer context
             */
            public DefaultTimeContext(final com.codahale.metrics.Timer.Context time) {
                super();
                this.time = time;
            }

            @Override
            public long stop() {

                // Records the elapsed time into the timer and returns it in nanoseconds; stopping
                // the same context twice records twice.
                return this.time.stop();
            }

        }

    }

    /**
     * Amounts given to inc and dec pass through unchanged, so a negative amount moves the count
     * the other way.
     */
    private static class DefaultCounter implements Counter {

        private final com.codahale.metrics.Counter counter;

        /**
         * Creates a new DefaultCounter instance.
         * @param counter the dropwizard counter
         */
        public DefaultCounter(final com.codahale.metrics.Counter counter) {

            this.counter = counter;
        }

        @Override
        public void dec() {

            this.counter.dec();
        }

        @Override
        public void dec(final long i) {

            this.counter.dec(i);
        }

        @Override
        public void inc() {

            this.counter.inc();
        }

        @Override
        public void inc(final long i) {

            this.counter.inc(i);
        }

        @Override
        public long getCount() {

            return this.counter.getCount();
        }
    }

    /**
     * mark(count) records count events at once; mark(5) adds 5 to the meter's count and feeds its
     * rates.
     */
    private static class DefaultMeter implements Meter {

        private final com.codahale.metrics.Meter meter;

        /**
         * Creates a new DefaultMeter instance.
         * @param meter the dropwizard meter
         */
        public DefaultMeter(final com.codahale.metrics.Meter meter) {

            this.meter = meter;
        }

        @Override
        public void mark() {

            this.meter.mark();
        }

        @Override
        public void mark(final long count) {

            this.meter.mark(count);
        }

    }

    @Override
    @Nonnull
    public Counter counter(@Nonnull final String name) {

        return new DefaultCounter(this.registry.counter(name));
    }

    @Override
    @Nonnull
    public Meter meter(@Nonnull final String name) {

       return new DefaultMeter(this.registry.meter(name));
    }
}

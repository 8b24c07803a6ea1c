/*
 * Provides a MetricsFacade that records nothing, so callers need no null checks when metrics are
 * off. Each facade instance builds one no-op object per metric kind up front and returns that same
 * object for every name. Updates are dropped, reads and stop calls give 0, and there is no
 * registry behind it.
 */
package com.dratetro.acs.metrics.impl;

import com.dratetro.acs.metrics.Counter;
import com.dratetro.acs.metrics.Gauge;
import com.dratetro.acs.metrics.Histogram;
import com.dratetro.acs.metrics.Meter;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.Timer;

import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Defines the metric facade null pattern.
 *
 */
public class NullMetricsFacade implements MetricsFacade {

    /**
     * Created once per facade and shared by every name, so lookups allocate nothing and the
     * returned object says nothing about the name asked for.
     */
    private final NullMeter meter = new NullMeter();
    private final NullHistogram histogram = new NullHistogram();
    private final NullTimer timer = new NullTimer();
    private final NullCounter counter = new NullCounter();
    private final NullContextLazy lazyTimer = new NullContextLazy();

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#remove(java.lang.String)
     */
    @Override
    public boolean remove(@Nonnull final String name) {

        // Reports success for any name, even one never registered.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#getImpl()
     */
    @Override
    @CheckForNull
    public Object getImpl() {

        // There is no backing implementation, so callers of getImpl get null here, as the
        // CheckForNull annotation marks.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#registerGauge(java.lang.String, com.dratetro.acs.metrics.Gauge)
     */
    @Override
    public <T> void registerGauge(@Nonnull final String name, @Nonnull final Gauge<T> gauge) {

        // do nothing
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#timer(java.lang.String)
     */
    @Override
    @Nonnull
    public Timer timer(@Nonnull final String name) {

        // The same NullTimer is returned for every name, and its time() also returns one shared
        // context.
        return this.timer;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#timerLazy()
     */
    @Override
    @Nonnull
    public Timer.ContextLazy timerLazy() {

        // Its stop returns 0 and never measures elapsed time, unlike the Dropwizard facade.
        return this.lazyTimer;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dratetro.acs.metrics.MetricsFacade#histogram(java.lang.String)
     */
    @Override
    @Nonnull
    public Histogram histogram(@Nonnull final String name) {

        return this.histogram;
    }

    @Override
    @Nonnull
    public Counter counter(@Nonnull final String name) {

        return this.counter;
    }

    @Override
    @Nonnull
    public Meter meter(@Nonnull final String name) {

        return this.meter;
    }

    // ------------------------------------------------------------------------
    //  MetricsFacade:: inner class nullobject
    // ------------------------------------------------------------------------

    private static class NullTimer implements Timer {

        /**
         * One context is reused for every time() call; it holds no state.
         */
        NullContext ctx = new NullContext();

        @Override
        public void update(final long duration, @Nonnull final TimeUnit unit) {

            // do nothing
        }

        @Override
        @Nonnull
        public Context time() {

            return this.ctx;
        }

        private static class NullContext implements Context {

            @Override
            public long stop() {

                // Zero elapsed time, however long the timed code ran.
                return 0;
            }
        }
    }

    private static class NullHistogram implements Histogram {

        @Override
        public void update(final int value) {

            // do nothing
        }

        @Override
        public void update(final long value) {

        }

    }

    private static class NullCounter implements Counter {

        @Override
        public void dec() {

            // do nothing
        }

        @Override
        public void dec(final long i) {

            // do nothing
        }

        @Override
        public void inc() {

            // do nothing
        }

        @Override
        public void inc(final long i) {

           // do nothing
        }

        @Override
        public long getCount() {

            // Always 0, whatever inc and dec calls came before.
            return 0;
        }
    }

    private static class NullContextLazy implements Timer.ContextLazy {

        @Override
        public long stop(final String name) {

            return 0;
        }

    }

    private static class NullMeter implements Meter {

        @Override
        public void mark() {

            // do nothing
        }

        @Override
        public void mark(final long n) {

            // do nothing
        }
    }
}

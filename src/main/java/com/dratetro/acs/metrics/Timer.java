package com.dratetro.acs.metrics;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * <p>
 * A timer metric which aggregates timing durations.
 * </p>
 */
public interface Timer extends Metric {
    /**
     * Adds a recorded duration.
     * 
     * @param duration the length of the duration
     * @param unit the scale unit of {@code duration}
     */
    void update(long duration, @Nonnull TimeUnit unit);

    /**
     * Returns a new {@link Context}.
     * 
     * @return a new {@link Context}
     * @see Context
     */
    @Nonnull
    Context time();

    /**
     * Each call to time() returns a new context. stop ends it and returns the elapsed time.
     */
    interface Context {
        /**
         * @return the time elapsed since the timer was started
         */
        long stop();

    }

    /**
     * Obtained from MetricsFacade.timerLazy without a metric name; stop takes a key instead.
     */
    interface ContextLazy {
        /**
         * @return the time elapsed since the timer was started
         */
        long stop(String key);

    }
}

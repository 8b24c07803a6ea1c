/*
 * Hands out named counters, meters, histograms, timers and gauges without exposing which metrics
 * engine holds them.
 */
package com.dratetro.acs.metrics;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public interface MetricsFacade {

    @Nonnull
    Counter counter(@Nonnull String name);

    @Nonnull
    Meter meter(@Nonnull String name);

    @Nonnull
    Histogram histogram(@Nonnull String name);

    @Nonnull
    Timer timer(@Nonnull String name);

    @Nonnull
    Timer.ContextLazy timerLazy();

    <T> void registerGauge(@Nonnull String name, @Nonnull Gauge<T> gauge);

    /**
     * Other code casts this to MetricRegistry only after an instanceof check, which a null result
     * fails.
     */
    @CheckForNull
    Object getImpl();

    boolean remove(@Nonnull String name);

}

/*
 * Decorates thread factories and executors with Dropwizard instrumentation that records into the
 * facade's registry. Every method makes the same check: if the facade's implementation object is a
 * MetricRegistry it returns a Dropwizard instrumented wrapper around the delegate, otherwise the
 * delegate itself, so callers can decorate unconditionally and keep plain behaviour under a facade
 * with no registry.
 */
package com.dratetro.acs.metrics;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.InstrumentedThreadFactory;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;

/**
 * Utilities for using metrics with instrumented thread pools.
 * To add metrics to existing executor service just add one level of decoration like
 * ExecutorService executor = Executors.newFixedThreadPool(1);
 * executor = Threads.instrumentedExecutorService(executor, metrics);
 * If the facade is not backed by a MetricRegistry, the delegate is returned unchanged.
 */
public final class Threads {
    private Threads(){
        
    }

    /**
     * The name is handed to the Dropwizard wrapper as the base for the metric names it registers.
     */
    public static ThreadFactory instrumentedThreadFactory(@Nonnull ThreadFactory delegate, @Nonnull MetricsFacade registry, @Nonnull String name) {
        if(registry.getImpl() instanceof MetricRegistry) {
            return new InstrumentedThreadFactory(delegate, (MetricRegistry)registry.getImpl(), name);
        } else {
            return delegate;
        }
    }

    /**
     * Without a name, the Dropwizard wrapper chooses the metric names itself.
     */
    public static ThreadFactory instrumentedThreadFactory(@Nonnull ThreadFactory delegate, @Nonnull MetricsFacade registry) {
        if(registry.getImpl() instanceof MetricRegistry) {
            return new InstrumentedThreadFactory(delegate, (MetricRegistry)registry.getImpl());
        } else {
            return delegate;
        }
    }
    
    /**
     * The result is a new object around the delegate, so the caller must keep using the returned
     * reference for submitted work to be measured.
     */
    public static ExecutorService instrumentedExecutorService(@Nonnull ExecutorService delegate, @Nonnull MetricsFacade registry) {
        if(registry.getImpl() instanceof MetricRegistry) {
            return new InstrumentedExecutorService(delegate, (MetricRegistry)registry.getImpl());
        } else {
            return delegate;
        }
    }

    public static ExecutorService instrumentedExecutorService(@Nonnull ExecutorService delegate, @Nonnull MetricsFacade registry, @Nonnull String name) {
        if(registry.getImpl() instanceof MetricRegistry) {
            return new InstrumentedExecutorService(delegate, (MetricRegistry)registry.getImpl(), name);
        } else {
            return delegate;
        }
    }

    public static ExecutorService instrumentedScheduledExecutorService(@Nonnull ScheduledExecutorService delegate, @Nonnull MetricsFacade registry) {
        if(registry.getImpl() instanceof MetricRegistry) {
            return new InstrumentedExecutorService(delegate, (MetricRegistry)registry.getImpl());
        } else {
            return delegate;
        }
    }

    /**
     * Returns the scheduled variant of the wrapper, so scheduling methods stay available through
     * the result; the delegate comes back as is when no registry backs the facade.
     */
    public static ScheduledExecutorService instrumentedScheduledExecutorService(@Nonnull ScheduledExecutorService delegate, @Nonnull MetricsFacade registry, @Nonnull String name) {
        if(registry.getImpl() instanceof MetricRegistry) {
            return new InstrumentedScheduledExecutorService(delegate, (MetricRegistry)registry.getImpl(), name);
        } else {
            return delegate;
        }
    }

    
}

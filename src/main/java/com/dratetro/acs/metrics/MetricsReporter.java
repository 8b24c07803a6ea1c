/*
 * Creates Reporter instances while keeping Dropwizard classes out of this class: each factory
 * delegates to MetricsReporterImpl inside a try block, so a missing metrics-core jar or any other
 * construction failure returns a shared NullReporter instead of propagating. The composite
 * reporter fans each lifecycle call out to a fixed array of child reporters in array order.
 */
package com.dratetro.acs.metrics;

import com.dratetro.acs.metrics.helper.MetricsHelper;
import com.dratetro.acs.metrics.impl.NullReporter;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MetricsReporter {
    private static final Logger LOG = LoggerFactory.getLogger(MetricsReporter.class);
    /**
     * One instance serves every fallback, so callers may receive the same object from different
     * factory methods.
     */
    private static final NullReporter NULL_REPORTER = new NullReporter();

    private MetricsReporter() {
    }

    /**
     * The array is stored as passed, with no null check; with no arguments every loop over the
     * children runs zero times.
     */
    public static Reporter composite(Reporter... reporters) {
        return new CompositeReporter(reporters);
    }
    
    /**
     * Builds a reporter that pushes metrics accepted by filter into consumer; a facade not backed
     * by a MetricRegistry also yields the null reporter, via MetricsReporterImpl.
     */
    public static Reporter createReporter(@Nonnull MetricsFacade facade, @Nonnull MetricConsumer consumer, @Nonnull MetricFilter filter) {
        try {
            return MetricsReporterImpl.createReporter(facade, consumer, filter);
        } catch (NoClassDefFoundError e) {
            LOG.warn("Cannot setup metrics reporter since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.");
            return NULL_REPORTER;
        } catch (Throwable e) {
            LOG.warn("Cannot setup metrics reporter since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.", e);
            return NULL_REPORTER;
        }

    }

   
    public static Reporter createJmxReporter(@Nonnull MetricsFacade facade, @Nonnull String prefix) {
        try {
            return MetricsReporterImpl.createJmxReporter(facade, prefix);
        } catch (NoClassDefFoundError e) {
            LOG.warn("Cannot setup metrics jmx reporter since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.");
            return NULL_REPORTER;
        } catch (Throwable e) {
            LOG.warn("Cannot setup metrics jmx reporter since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.", e);
            return NULL_REPORTER;
        }
    }
    
    public static Reporter createLogReporter(@Nonnull MetricsFacade facade, @Nonnull TimeUnit rate, @Nonnull TimeUnit duration) {
        try {
            return MetricsReporterImpl.createLogReporter(facade, rate,duration);
        } catch (NoClassDefFoundError e) {
            LOG.warn("Cannot setup metrics log reporter since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.");
            return NULL_REPORTER;
        } catch (Throwable e) {
            LOG.warn("Cannot setup metrics log reporter since io.dropwizard.metrics:metrics-core library is not available in the classpath. Fallback to null implementation.", e);
            return NULL_REPORTER;
        }
    }

    private static class CompositeReporter implements Reporter {
        private final Reporter[] reporters;

        public CompositeReporter(Reporter... reporters) {
            this.reporters = reporters;

        }

        /**
         * Children run in array order; an exception from one propagates and the remaining children
         * are skipped.
         */
        @Override
        public void report() {
            for (Reporter r : reporters) {
                r.report();
            }
        }

        @Override
        public void start(long period, TimeUnit unit, boolean randomDelay) {
            // With randomDelay the whole composite is handed to MetricsHelper as one unit, instead
            // of each child being started with randomDelay itself.
            if(randomDelay) {
                String name = "Metrics CompositeReporter delayed starter";
                MetricsHelper.startReportTaskWithRandomDelay(period, unit, name, this);
            } else {
                start(period, unit);
            }
        }

        /**
         * Passes the same period and unit to every child; each child decides how to use them.
         */
        @Override
        public void start(long period, TimeUnit unit) {
            for (Reporter r : reporters) {
                r.start(period, unit);
            }
            
        }

        @Override
        public void start() {
            for (Reporter r : reporters) {
                r.start();
            }    
        }

        /**
         * Closes children in array order; as with report, an exception from one stops the loop.
         */
        @Override
        public void close() {
            for (Reporter r : reporters) {
                r.close();
            }
            
        }
        
    }
}

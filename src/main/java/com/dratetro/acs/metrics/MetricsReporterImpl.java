/*
 * Creates the Dropwizard-dependent reporters, reached from MetricsReporter's guarded calls. Each
 * factory checks that the facade's implementation object is a MetricRegistry and otherwise returns
 * a shared NullReporter, which also covers a null implementation. Matching registries are wrapped
 * in adapters that expose the Reporter lifecycle.
 */
package com.dratetro.acs.metrics;

import com.dratetro.acs.metrics.helper.MetricsHelper;
import com.dratetro.acs.metrics.impl.CustomReporter;
import com.dratetro.acs.metrics.impl.DropWizardMetricFilterFacade;
import com.dratetro.acs.metrics.impl.LogReporter;
import com.dratetro.acs.metrics.impl.NullReporter;
import com.dratetro.acs.metrics.impl.ScheduledReporterFacade;
import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

final class MetricsReporterImpl {
    private static final NullReporter NULL_REPORTER = new NullReporter();

    private MetricsReporterImpl() {
    }

    static Reporter createReporter(@Nonnull MetricsFacade facade, @Nonnull MetricConsumer consumer, @Nonnull MetricFilter filter) {
        if (facade.getImpl() instanceof MetricRegistry) {
            // The program's MetricFilter is adapted by DropWizardMetricFilterFacade so
            // CustomReporter can apply it to registry entries.
            return new CustomReporter((MetricRegistry)facade.getImpl(), consumer, new DropWizardMetricFilterFacade(filter));
        }
        return NULL_REPORTER;
    }

    
    static Reporter createJmxReporter(@Nonnull MetricsFacade facade, @Nonnull String prefix) {
        if (facade.getImpl() instanceof MetricRegistry) {
            // MBeans are registered under the given prefix as their JMX domain.
            JmxReporter r = JmxReporter.forRegistry((MetricRegistry)facade.getImpl()).inDomain(prefix).build();
            return new JmxReporterFacade(r);
        }
        return NULL_REPORTER;
    }
    
    static Reporter createLogReporter(@Nonnull MetricsFacade facade, @Nonnull TimeUnit rate, @Nonnull TimeUnit duration) {
        if (facade.getImpl() instanceof MetricRegistry) {
            // Passes rate and duration through to LogReporter with the match-all Dropwizard
            // filter, so no registry entry is excluded.
            return new ScheduledReporterFacade(new LogReporter((MetricRegistry) facade.getImpl(), rate, duration,
                    com.codahale.metrics.MetricFilter.ALL));
        }
        return NULL_REPORTER;
    }

    /**
     * Adapts JmxReporter, which publishes live values rather than reporting on a schedule, so
     * report is empty and both start overloads call the reporter's no-argument start.
     */
    private static class JmxReporterFacade implements Reporter {
        private final JmxReporter r;

        public JmxReporterFacade(JmxReporter r) {
            this.r = r;
        }

        @Override
        public void report() {

        }

        @Override
        public void start(long period, TimeUnit unit, boolean randomDelay) {
            if (randomDelay) {
                String name = "Metrics JmxReporterFacade delayed starter";
                MetricsHelper.startReportTaskWithRandomDelay(period, unit, name, this);
            } else {
                start(period, unit);
            }
        }

        @Override
        public void start() {
            r.start();
        }

        @Override
        public void start(long period, TimeUnit unit) {
            r.start();

        }

        @Override
        public void close() {
            r.close();
        }

    }

}

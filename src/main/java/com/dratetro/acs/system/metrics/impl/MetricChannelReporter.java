/*
 * Builds the metrics reporter for a bus client by combining two reporters under one composite: one
 * passes metrics that pass MetricFilter.FILTER_INTERNAL through MetricConsumerImpl into a
 * MetricChannelSender, which batches them and posts them to a bus channel, and the other exposes
 * the same metrics over JMX under the default prefix.
 */
package com.dratetro.acs.system.metrics.impl;

import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.metrics.MetricFilter;
import com.dratetro.acs.metrics.MetricsEnv;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.MetricsReporter;
import com.dratetro.acs.metrics.Reporter;

public final class MetricChannelReporter {

    private MetricChannelReporter() {
    }

    /**
     * Reads the batch size from the environment, falling back to 50 when the variable is unset or
     * not a plain integer; a value of zero or below turns off automatic flushing in the sender.
     */
    private static int getAutoFlush() {
        String val = System.getenv("ACS_CHANNEL_REPORTER_AUTO_FLUSH_COUNT");
        if (val != null) {
            try {
                return Integer.valueOf(val);
            } catch (NumberFormatException ignore) {
                return 50;
            }
        }
        return 50;
    }

    public static Reporter create(final BusAccessClient client, MetricsFacade metrics) {

        final MetricChannelSender sender = new MetricChannelSender(client, MetricsEnv.defaultPrefix());
        sender.setAutoFlushCount(getAutoFlush());
        // Every metric queued after this carries the metrics tag as a dimension.
        sender.addDimension("metricTag", MetricsEnv.getMetricsTag());

        return MetricsReporter.composite(new Reporter[] {
                MetricsReporter.createReporter(metrics, new MetricConsumerImpl(sender), MetricFilter.FILTER_INTERNAL),
                MetricsReporter.createJmxReporter(metrics, MetricsEnv.defaultPrefix()) });
    }

}

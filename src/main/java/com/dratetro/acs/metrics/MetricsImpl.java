/*
 * Builds the Dropwizard-backed facade: a fresh MetricRegistry per call, preloaded with a filtered
 * subset of JVM gauges named under the jvm prefix, then wrapped in DropwizardMetricsFacade. Each
 * gauge set goes through filterMetrics, which copies the matching entries into a new map and
 * exposes that map as a MetricSet.
 */
package com.dratetro.acs.metrics;

import com.dratetro.acs.metrics.impl.DropwizardMetricsFacade;
import com.codahale.metrics.JvmAttributeGaugeSet;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade to hide which metrics engine is used.
 */
class MetricsImpl {
    private static final Logger LOG = LoggerFactory.getLogger(Metrics.class);

    private MetricsImpl() {
    }

    static MetricsFacade createMetrics() {
        MetricRegistry registry = new MetricRegistry();
        // JVM gauges are added before wrapping, so any reporter built from the returned facade
        // sees them.
        registerJVMMetrics(registry);
        DropwizardMetricsFacade m = new DropwizardMetricsFacade(registry);
        LOG.info("bus-metrics is enabled.");
        return m;
    }

    private static void registerJVMMetrics(MetricRegistry registry) {
        // Sets are registered in this order, so if a later one fails the earlier ones stay
        // registered; the failure is logged and the facade is still returned without the remaining
        // JVM gauges.
        try {
            registry.registerAll(jvmMetrics());
            registry.registerAll(memoryMetrics());
            registry.registerAll(new GarbageCollectorMetricSet());
        } catch (Throwable e) {
            LOG.info("Cannot setup jvm bus-metrics since io.dropwizard.metrics:metrics-jvm library is not available in the classpath.");
        }
    }

    private static MetricSet jvmMetrics() {
        return filterMetrics(new JvmAttributeGaugeSet(), "jvm", new com.codahale.metrics.MetricFilter() {
            @Override
            public boolean matches(String name, com.codahale.metrics.Metric metric) {
               // Keeps only uptime from the JVM attribute gauges.
               return name.startsWith("uptime");
            }
        });
    }

    private static MetricSet memoryMetrics() {
        return filterMetrics(new MemoryUsageGaugeSet(), "jvm", new com.codahale.metrics.MetricFilter() {
            @Override
            public boolean matches(String name, com.codahale.metrics.Metric metric) {
               // Keeps heap, non-heap and total memory gauges; names under any other prefix are
               // dropped.
               return name.startsWith("heap") || name.startsWith("non-heap") || name.startsWith("total");
            }
        });
    }

    private static MetricSet filterMetrics(MetricSet set, String prefix, com.codahale.metrics.MetricFilter filter) {
        final Map<String, com.codahale.metrics.Metric> s = new HashMap<>();
        for(Map.Entry<String, com.codahale.metrics.Metric> e: set.getMetrics().entrySet()) {
            if(filter.matches(e.getKey(), e.getValue())) {
                // A null prefix keeps the original name; otherwise the name is built by
                // MetricsName.name from prefix and key.
                if (prefix == null) {
                    s.put(e.getKey(), e.getValue());
                } else {
                    s.put(MetricsName.name(prefix, e.getKey()), e.getValue());
                }
            }
        }
        // The returned set hands back the same map on every getMetrics call.
        return new MetricSet() {
            
            @Override
            public Map<String, com.codahale.metrics.Metric> getMetrics() {
                return s;
            }
        };
    }

}

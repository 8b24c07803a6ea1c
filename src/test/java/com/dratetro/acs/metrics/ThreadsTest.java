/*
 * Checks that Threads wraps executors so they report to the facade's registry: three submitted
 * tasks give three submits and three timed runs, one delayed task gives one scheduled-once count,
 * and with null metrics the executor comes back unwrapped.
 */
package com.dratetro.acs.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ThreadsTest {

    @Test
    void instrumentedExecutorsCountTheirTasksOnlyWithARegistry() throws Exception {
        MetricsFacade metrics = Metrics.createMetrics();
        // The facade from createMetrics exposes a Dropwizard MetricRegistry, so the counts can be
        // read under names built from each prefix.
        MetricRegistry registry = (MetricRegistry) metrics.getImpl();
        ExecutorService pool = Threads.instrumentedExecutorService(Executors.newFixedThreadPool(2), metrics, "test.pool");
        ScheduledExecutorService scheduler = Threads.instrumentedScheduledExecutorService(Executors.newSingleThreadScheduledExecutor(), metrics, "test.scheduler");
        try {
            for (int i = 0; i < 3; i++) {
                // get() waits for each task, so all three are counted before the assertions.
                pool.submit(() -> { }).get();
            }
            scheduler.schedule(() -> { }, 1, TimeUnit.MILLISECONDS).get();

            assertEquals(3, registry.meter("test.pool.submitted").getCount());
            assertEquals(3, registry.timer("test.pool.duration").getCount());
            assertEquals(1, registry.meter("test.scheduler.scheduled.once").getCount());
            // With null metrics the very same executor object is returned, not a wrapper.
            assertSame(pool, Threads.instrumentedExecutorService(pool, Metrics.createNullMetrics(), "test.none"));
        } finally {
            pool.shutdown();
            scheduler.shutdown();
        }
    }
}

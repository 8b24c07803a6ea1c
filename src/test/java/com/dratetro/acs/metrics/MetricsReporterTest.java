/*
 * Checks that a log reporter writes one line for each metric, by recording a counter and a timer,
 * capturing System.err during one report() call and searching the text.
 */
package com.dratetro.acs.metrics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MetricsReporterTest {

    @Test
    void logReporterWritesEveryMetricToTheLog() {
        MetricsFacade metrics = Metrics.createMetrics();
        metrics.counter("test.log.counter").inc(5);
        metrics.timer("test.log.timer").update(3, TimeUnit.MILLISECONDS);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The report is expected on System.err, so it is swapped for a buffer and put back in
        // finally.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            MetricsReporter.createLogReporter(metrics, TimeUnit.SECONDS, TimeUnit.MILLISECONDS).report();
        } finally {
            System.setErr(err);
        }

        String text = log.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("type=counter name=test.log.counter count=5"), text);
        // The space after max=3.0 means that value must end there, not start a longer number.
        assertTrue(text.contains("type=timer name=test.log.timer count=1 max=3.0 "), text);
    }
}

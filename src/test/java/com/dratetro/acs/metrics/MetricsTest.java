/*
 * Checks that Metrics.createMetrics gives a facade without an implementation when
 * ACS_METRICS_ENABLED is false. The running JVM's environment cannot be changed, so Child runs in
 * a new java process with the variable set and prints getImpl(), which must come out as null.
 */
package com.dratetro.acs.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void metricsAreOffWhenAcsMetricsEnabledIsNotTrue() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Child.class.getName());
        builder.environment().put("ACS_METRICS_ENABLED", "false");
        // The child's stderr goes to this process so its failures show in the test output; stdout
        // is read to its end before waiting.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process child = builder.start();
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        assertEquals("null", output.trim());
    }

    /** Runs in a child JVM, where the environment can be set. */
    static final class Child {
        public static void main(String[] args) {
            System.out.println(Metrics.createMetrics().getImpl());
        }
    }
}

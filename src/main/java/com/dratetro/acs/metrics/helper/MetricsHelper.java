package com.dratetro.acs.metrics.helper;

import com.dratetro.acs.metrics.Reporter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class. allows to use the metrics independently of underlying implementation.
 *
 */
public final class MetricsHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsHelper.class);

    private MetricsHelper() {

        super();
    }

    /**
     * Starts the report task with a random delay based on the period.
     *
     * @param period Period of time between two reports
     * @param unit   Unit of time
     * @param name   Name of the scheduler task for debugging purpose
     * @param reporter Report callback
     */
    public static void startReportTaskWithRandomDelay(final long period, final TimeUnit unit, final String name, final Reporter reporter) {

        // Calls the two-argument start, so the delayed task starts the reporter's normal
        // fixed-rate schedule and does not pass through the random-delay path again.
        final TimerTask task = new TimerTask() {

            @Override
            public void run() {

                try {
                    reporter.start(period, unit);
                } catch (RuntimeException e) {
                    // The reporter was closed before its delayed start came due.
                    LOG.debug("Delayed start of {} skipped: {}", name, e.toString());
                }
            }
        };

        startTaskWithRandomDelay(period, unit, name, task);
    }

    private static void startTaskWithRandomDelay(final long period, final TimeUnit unit, final String name, final TimerTask task) {

        // A new timer thread is created per call and ended once its task has run. It is a daemon
        // thread, so a start that is still pending never keeps the JVM from exiting.
        final Timer timer = new Timer(name, true);
        // The delay is uniform in [0, period) milliseconds. For example, with a period of 10
        // seconds the delay is 0 to 9999 ms, which spreads out reporters started together.
        final long initialDelay = new Double(Math.floor(Math.random() * unit.toMillis(period))).longValue();

        // Runs only once. After that the reporter's own scheduler controls the period.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
                timer.cancel();
            }
        }, initialDelay);
        LOG.info("Scheduled metrics task with initial delay: {}ms", initialDelay);
    }
}

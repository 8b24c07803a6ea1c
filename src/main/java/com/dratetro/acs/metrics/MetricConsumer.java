/*
 * Receives named metric values tagged as milliseconds, per-second rates or plain counts, then
 * flushes them.
 */
package com.dratetro.acs.metrics;

public abstract class MetricConsumer {
    public abstract void putMillis(String name, Number value);

    public abstract void putCountPerSecond(String name, Number value);

    public abstract void putCount(String name, Number value);

    public abstract boolean flush();
}

package com.dratetro.acs.system.metrics.impl;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.system.metrics.MetricSender;
import com.dratetro.acs.system.metrics.MetricUnit;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metric sender implementation that posts the collected metrics to a data
 * channel.
 *
 * Dimensions attached to every metric can be specified with the addDimension
 * method.
 */
@Deprecated
public class MetricChannelSender implements MetricSender {
    private static final Logger LOG = LoggerFactory.getLogger(MetricChannelSender.class);
    private static final String METRIC_CHANNEL = "avid.system.metrics";
    private static final String PUT_METRIC_SUBJECT = "putAll";

    private final BusAccessClient client;
    private final String namespace;

    private final List<MetricDimension> dimensions;
    private final List<MetricData> metrics;

    /**
     * -1 leaves auto flush off until it is set. Any value of zero or less does the same.
     */
    private volatile int autoFlushCount = -1;

    public MetricChannelSender(final BusAccessClient client, final String namespace) {
        this.client = client;
        this.namespace = namespace;

        // Synchronized lists let enqueue, addDimension and flush be called from different threads.
        dimensions = Collections.synchronizedList(new ArrayList<MetricDimension>());
        metrics = Collections.synchronizedList(new ArrayList<MetricData>());
    }

    public int getAutoFlushCount() {
        return autoFlushCount;
    }

    public void setAutoFlushCount(final int autoFlushCount) {
        this.autoFlushCount = autoFlushCount;
    }

    /**
     * Adds a custom dimension that is attached to every metric sent.
     *
     * @param name
     *            dimension name like "APP" or "REGION"
     * @param value
     *            must be non-NULL (no checks in place...)
     *
     */
    private void putDimension(String name, String value) {
        dimensions.add(new MetricDimension(name, value));
    }

    @Deprecated
    public final MetricSender addCategory(String name, String value) {
        putDimension(name, value);
        return this;
    }

    public final MetricSender addDimension(String name, String value) {
        putDimension(name, value);
        return this;
    }

    /**
     * Schedule a metric value to be sent along with the others scheduled so far
     * (auto flush disabled), or schedule a metric value and flush all the
     * scheduled ones (auto flush enabled).
     */
    @Override
    public final MetricSender enqueue(final MetricUnit unit, final String name, final Number value) {
        // Rejected values are logged and dropped, so callers never get an exception for them.
        if (value == null) {
            LOG.error("Ignore metric '{}' since value is Null or Infinite", name);
            return this;
        }

        if (isInfOrNaN(value)) {
            LOG.debug("Ignore metric '{}' since value is NaN or Infinite", name);
            return this;
        }

        // The shared dimensions list is stored by reference, not copied, so dimensions added later
        // also appear on metrics still queued.
        metrics.add(new MetricData(unit, name, value, dimensions));

        // Checked after adding, so with a count of 50 the 50th enqueue flushes. Concurrent callers
        // may both flush; the second one finds an empty list and returns false.
        if (autoFlushCount > 0 && metrics.size() >= autoFlushCount) {

            flush();
        }

        return this;
    }

    /* Flush all the pending metric data to the channel */
    @Override
    public boolean flush() {

        List<MetricData> toSend;

        // Locking the synchronized list itself makes copy and clear atomic against add, so no
        // metric is lost or sent twice.
        synchronized (metrics) {
            if (metrics.isEmpty()) {
                return false;
            }
            toSend = new ArrayList<>(metrics);
            metrics.clear();
        }

        final ChannelMessage message = new MutableChannelMessage(METRIC_CHANNEL, PUT_METRIC_SUBJECT);
        message.data().put("namespace", namespace);
        // Converting the metrics to JSON iterates the shared dimensions list, so it holds that
        // list's lock.
        synchronized (dimensions) {
            message.data().put("metrics", toSend);
        }

        try {
            final AsyncCallback<Void> callback = new AsyncCallback<Void>() {

                @Override
                public void onSuccess(Void result) {

                    LOG.trace("Metrics flushed successfully");

                }

                @Override
                public void onError(CallbackError error) {
                    
                    LOG.trace("Failed to flush metrics: {}", error.getMessage());

                }
            };
            // The metrics are already removed from the queue; if posting throws, they are dropped,
            // not requeued. true means posted, not delivered, because async errors are only
            // traced.
            client.postToChannel(message, callback);
            return true;
        } catch (BusAccessException ex) {
            LOG.warn("Failed to flush metrics: {}", ex.getMessage());
        }
        return false;
    }

    /**
     * Synchronous metric single data send. This method will send always a
     * single metric (no matter the state of the auto flush).
     */
    public void send(final MetricUnit unit, final String name, final Number value) {
        // Flushes everything pending, not just this value. If the value is rejected, earlier
        // queued metrics still go out.
        enqueue(unit, name, value).flush();
    }

    /**
     * Represents a single metric data to be submitted to channel. Carries the
     * data name, value, unit and its timestamp.
     */
    private class MetricData {

        @JsonProperty
        private final MetricUnit unit;
        @JsonProperty
        private final String name;
        @JsonProperty
        private final Number value;
        /**
         * The timestamp is taken at enqueue time and serialized as a UTC string with milliseconds.
         */
        @JsonProperty
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = "UTC")
        private final Date timestamp;
        @JsonProperty
        private final List<MetricDimension> dimensions;

        public MetricData(final MetricUnit unit, final String name, final Number value,
                final List<MetricDimension> dimensions) {
            this.unit = unit;
            this.name = name;
            this.value = value;
            this.dimensions = dimensions;
            this.timestamp = new Date();
        }
    }

    private class MetricDimension {
        @JsonProperty
        public final String name;
        @JsonProperty
        public final String value;

        public MetricDimension(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Only Float and Double are checked; every other Number type passes.
     */
    private boolean isInfOrNaN(final Number value) {
        if (value instanceof Float) {
            return Float.isNaN(value.floatValue()) || Float.isInfinite(value.floatValue());
        } else if (value instanceof Double) {
            return Double.isNaN(value.doubleValue()) || Double.isInfinite(value.doubleValue());
        }
        return false;
    }
}

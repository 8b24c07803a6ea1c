/*
 * Adapts MetricConsumer callbacks to a MetricSender: each put method queues the value on the
 * sender with the unit that method stands for, and flush hands over to the sender.
 */
package com.dratetro.acs.system.metrics.impl;

import com.dratetro.acs.metrics.MetricConsumer;
import com.dratetro.acs.system.metrics.MetricSender;
import com.dratetro.acs.system.metrics.MetricUnit;

final class MetricConsumerImpl extends MetricConsumer {
    public MetricSender sender;

    public MetricConsumerImpl(MetricSender sender) {
        this.sender = sender;
    }

    public void putMillis(String name, Number value) {
        sender.enqueue(MetricUnit.MILLISECONDS, name, value);
    }

    public void putCountPerSecond(String name, Number value) {
        sender.enqueue(MetricUnit.COUNT_PER_SECOND, name, value);
    }

    public void putCount(String name, Number value) {
        sender.enqueue(MetricUnit.COUNT, name, value);
    }

    /**
     * Returns whatever the sender returns; MetricChannelSender returns false when nothing was
     * queued or posting failed.
     */
    public boolean flush() {
        
        return sender.flush();
    }

}

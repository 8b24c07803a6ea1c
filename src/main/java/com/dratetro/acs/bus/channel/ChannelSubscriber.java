package com.dratetro.acs.bus.channel;

import javax.annotation.Nonnull;

/**
 * Older listener with two callbacks: one per received message and one when a channel closes.
 */
@Deprecated
public interface ChannelSubscriber {
    /**
     * Callback for receiving a message from a channel.
     *
     * @param message the received message with context
     */
    void onChannelMessage(@Nonnull final ChannelMessage message);

    /**
     * Callback for notifying that a channel is closing
     *
     * @param channel the channel being closed
     */
    void onEndOfChannel(@Nonnull final String channel);
}

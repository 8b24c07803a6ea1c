package com.dratetro.acs.bus.channel;

/**
 * Callback invoked with a context holding each received channel message.
 */
public interface ChannelMessageHandler {
    /**
     * @param context the callback context
     */
    void onChannelMessage(ChannelContext context);
}

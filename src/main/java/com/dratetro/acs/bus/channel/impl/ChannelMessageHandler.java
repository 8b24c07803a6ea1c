package com.dratetro.acs.bus.channel.impl;

import com.dratetro.acs.bus.channel.ChannelMessage;

/**
 * Simplified version of {@link Consumer}
 */
public interface ChannelMessageHandler {
	/**
	 * Implement custom message processor
	 * @param subscriptionId subscription reference
	 * @param message message received from {@link ChannelSubscriber}
	 */
	void handleMessage(String subscriptionId, ChannelMessage message);
}

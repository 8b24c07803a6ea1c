package com.dratetro.acs.bus.channel.impl;

/**
 * Internal data
 */
public enum ChannelControlCommand {
	/**
	 * This command is issued to channel peers to notify about first message on channel
	 */
	CREATE,
	/**
	 * EOC control command part
	 */
	EOC
}

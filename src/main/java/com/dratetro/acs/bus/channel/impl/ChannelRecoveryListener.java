package com.dratetro.acs.bus.channel.impl;

import com.dratetro.acs.bus.BusAccessException;

/**
 * Part of connection recovery mechanism
 */
public interface ChannelRecoveryListener {

	/**
	 * This method is invoked when bus connection fails and recovered later
	 * @throws BusAccessException
	 */
	void recoverChannels() throws BusAccessException;
}

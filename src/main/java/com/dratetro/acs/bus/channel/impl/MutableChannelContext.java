package com.dratetro.acs.bus.channel.impl;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;

import javax.annotation.Nonnull;

/**
 * Mutable channel context
 */
@Deprecated
public class MutableChannelContext implements ChannelContext {

	private String name;

	/**
	 *  Create common channel context
	 */
	public MutableChannelContext(String name) {
		this.name = name;
	}

	/**
	 * Set channel name to modify context at runtime
	 * @param name
	 */
	public void setName(@Nonnull String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public ChannelMessage getChannelMessage() {
		// Always null; this context holds only a channel name, with no message attached.
		return null;
	}

	/**
	 * Always null; no bus access is kept here.
	 */
	public BusAccess getBusAccess() {
		return null;
	}
}

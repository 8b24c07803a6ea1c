/*
 * Pairs a channel message, which gets its channel and subject from the superclass, with the raw
 * Data it was built from, so handlers can still read the unparsed payload.
 */
package com.dratetro.acs.bus.channel.impl;

import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.message.data.Data;

import javax.annotation.Nonnull;

/**
 * ChannelMessage with access to raw {@link Data}.
 */
public class ParsedChannelMessage extends MutableChannelMessage {

	private final Data originalMessage;
	
	public ParsedChannelMessage(@Nonnull Data original,
			@Nonnull String channel,
			@Nonnull String subject) {
		super(channel, subject);
		// Only the reference is stored.
		this.originalMessage = original;
	}

	/**
	 * @return raw message 
	 */
	public Data getOriginalMessage() {
		return originalMessage;
	}

}

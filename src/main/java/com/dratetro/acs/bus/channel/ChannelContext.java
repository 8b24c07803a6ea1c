/*
 * Bus access context that also exposes the received channel message.
 */
package com.dratetro.acs.bus.channel;

import com.dratetro.acs.bus.BusAccessContext;

public interface ChannelContext extends BusAccessContext {
    ChannelMessage getChannelMessage();
}

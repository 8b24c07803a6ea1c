/*
 * Mutable in-memory channel message. Channel and subject are fixed at construction, while the
 * context and data set start empty and are returned as the same objects on every call, so callers
 * fill them in place. It carries no original data, so getOriginalMessage always yields null.
 */
package com.dratetro.acs.bus.channel;

import com.dratetro.acs.bus.message.MutableMessageContext;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.message.data.LinkedHashMapDataSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A basic and mutable implementation of the message stored in a channel
 */
public class MutableChannelMessage implements ChannelMessage {
    private final String channel;
    private final String subject;
    private final MutableMessageContext context;
    private final DataSet data;

    public MutableChannelMessage(@Nonnull final String channel, @Nonnull final String subject) {
        this.channel = channel;
        this.subject = subject;
        // Each message owns a fresh context and data set, so entries added through one message
        // never appear in another.
        this.context = new MutableMessageContext();
        this.data = new LinkedHashMapDataSet();
    }

    @Override
    @Nonnull
    public String getChannel() {
        return this.channel;
    }

    @Override
    @Nonnull
    public String getSubject() {
        return this.subject;
    }

    @Nonnull
    @Override
    public MutableMessageContext context() {
        return this.context;
    }

    @Nonnull
    @Override
    public DataSet data() {
        return this.data;
    }

    @Nullable
    @Override
    public Data getOriginalMessage() {
        return null;
    }
}

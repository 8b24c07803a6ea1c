package com.dratetro.acs.bus.channel;

import com.dratetro.acs.bus.message.MessageContext;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.DataSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Read view of a message delivered on a channel; only the original data may be null.
 */
public interface ChannelMessage {
    /**
     * @return the name of the channel associated with the message
     */
    @Nonnull
    String getChannel();
    /**
     * @return the subject of the message
     */
    @Nonnull
    String getSubject();

    /**
     * Message context carried with the message; implementations must never return null.
     */
    @Nonnull
    MessageContext context();

    /**
     * @return the data set associated to the message.
     */
    @Nonnull
    DataSet data();

    /**
     * To access the original Data
     * @return the original Data, or null if there is none
     */
    @Nullable
    Data getOriginalMessage();
}

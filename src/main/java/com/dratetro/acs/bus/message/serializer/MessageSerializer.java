/*
 * Contract for converting service messages and channel messages to and from a wire form T, paired
 * as to/from and toChannel/fromChannel. JsonSerializer and its timing wrapper implement it with
 * String.
 */
package com.dratetro.acs.bus.message.serializer;

import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.message.Message;

import javax.annotation.Nonnull;

public interface MessageSerializer<T>
{
   @Nonnull
   T to(@Nonnull Message msg) throws SerializerException;

   @Nonnull
   T toChannel(@Nonnull ChannelMessage msg) throws SerializerException;

   @Nonnull
   Message from(@Nonnull T in) throws SerializerException;

   @Nonnull
   ChannelMessage fromChannel(@Nonnull T in) throws SerializerException;

   /** @return content-type supported by this serializer implementation */
   @Nonnull
   String defaultContentType();
}

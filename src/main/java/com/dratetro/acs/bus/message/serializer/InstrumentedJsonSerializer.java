/*
 * Wraps any string MessageSerializer with timing and is created through
 * JsonSerializer.instrumented. to and toChannel both record into one serialization timer, and from
 * and fromChannel into one deserialization timer, so message and channel traffic share each
 * metric. Each timer context is stopped in a finally block, so calls that throw
 * SerializerException are timed too. defaultContentType is passed through without timing.
 */
package com.dratetro.acs.bus.message.serializer;

import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.MetricsName;
import com.dratetro.acs.metrics.Timer;

import javax.annotation.Nonnull;

final class InstrumentedJsonSerializer implements MessageSerializer<String>
{
   private final MessageSerializer<String> inner;
   private final Timer serializationTimer;
   private final Timer deserializationTimer;

   public InstrumentedJsonSerializer(@Nonnull MetricsFacade metrics, @Nonnull String name, @Nonnull MessageSerializer<String> inner)
   {
      this.inner = inner;

      // Both timers are obtained once here, named through MetricsName from the given name together
      // with serialization or deserialization; the calls below only start and stop them.
      this.serializationTimer = metrics.timer(MetricsName.name(name, "serialization"));
      this.deserializationTimer = metrics.timer(MetricsName.name(name, "deserialization"));
   }

   @Nonnull
   @Override
   public String to(@Nonnull Message message) throws SerializerException
   {
      Timer.Context time = serializationTimer.time();
      try {
         return inner.to(message);
      }
      finally {
         time.stop();
      }
   }

   @Nonnull
   @Override
   public String toChannel(@Nonnull ChannelMessage message) throws SerializerException
   {
      Timer.Context time = serializationTimer.time();
      try {
         return inner.toChannel(message);
      }
      finally {
         time.stop();
      }
   }

   @Nonnull
   @Override
   public Message from(@Nonnull String input) throws SerializerException
   {
      Timer.Context time = deserializationTimer.time();
      try {
         return inner.from(input);
      }
      finally {
         time.stop();
      }
   }

   @Nonnull
   @Override
   public ChannelMessage fromChannel(@Nonnull String input) throws SerializerException
   {
      Timer.Context time = deserializationTimer.time();
      try {
         return inner.fromChannel(input);
      }
      finally {
         time.stop();
      }
   }

   @Nonnull
   @Override
   public String defaultContentType()
   {
      return inner.defaultContentType();
   }
}

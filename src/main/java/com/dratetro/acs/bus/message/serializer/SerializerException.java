/*
 * Checked exception for serialization failures. Its four constructors mirror those of Exception,
 * and the serializers here use the cause-only and message-plus-cause forms to wrap Jackson errors.
 */
package com.dratetro.acs.bus.message.serializer;

import javax.annotation.Nonnull;

public class SerializerException extends Exception
{
   public SerializerException()
   {
      super();
   }

   public SerializerException(@Nonnull final String message)
   {
      super(message);
   }

   public SerializerException(@Nonnull String message, @Nonnull Throwable cause)
   {
      super(message, cause);
   }

   public SerializerException(@Nonnull Throwable cause)
   {
      super(cause);
   }
}

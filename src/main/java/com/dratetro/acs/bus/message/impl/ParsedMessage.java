/*
 * A MutableMessage that also holds the raw Data it was parsed from. The JSON deserializer builds
 * one around the whole parsed tree, so the original payload stays available.
 */
package com.dratetro.acs.bus.message.impl;

import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.message.data.Data;

public class ParsedMessage extends MutableMessage
{
   private final Data originalMessage;

   public ParsedMessage(Data originalMessage, String serviceType, String serviceRealm, Integer version, String operation)
   {
      super(serviceType, serviceRealm, version, operation);
      this.originalMessage = originalMessage;
   }

   @Override
   public Data getOriginalMessage()
   {
      return originalMessage;
   }

   @Override
   public String toString()
   {
      // Prints only the raw data, not the type, realm or operation.
      return "ParsedMessage{" + "originalMessage=" + originalMessage + '}';
   }
}

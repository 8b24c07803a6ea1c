/*
 * Jackson serializers and deserializers that fix the JSON shape of service messages, channel
 * messages, message contexts and data sets, using the key names held in JsonSerializer.
 * JsonSerializer registers them as one module on its shared ObjectMapper, and they call back into
 * that mapper. writeObjectField and treeToValue send nested contexts and data sets to the matching
 * class here, so writing a message hands its context to the context serializer, and reading a
 * message hands its parameter and result sets to the data set deserializer. Each deserializer
 * first reads its whole input into a tree, then picks fields from it.
 */
package com.dratetro.acs.bus.message.serializer;

import com.dratetro.acs.bus.access.BaseAccessObject;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.impl.ParsedChannelMessage;
import com.dratetro.acs.bus.error.ErrorSet;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageContext;
import com.dratetro.acs.bus.message.MutableMessageContext;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.message.data.JsonData;
import com.dratetro.acs.bus.message.data.LinkedHashMapDataSet;
import com.dratetro.acs.bus.message.impl.ParsedMessage;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

final class BalSerializersDeserializers
{
   private BalSerializersDeserializers()
   {
   }

   /**
    * Writes a service message as one JSON object. Type, realm and version are always written. The
    * context goes through MessageContextJsonSerializer only when its data or its sender data has
    * entries, and each of the three sets is written only when non-empty; the deserializer reads an
    * absent set as empty.
    */
   static class MessageJsonSerializer extends com.fasterxml.jackson.databind.JsonSerializer<Message>
   {
      @Override
      public void serialize(Message value, JsonGenerator jgen, SerializerProvider provider) throws IOException
      {
         jgen.writeStartObject();
         // service type & realm
         jgen.writeStringField(JsonSerializer.KEY_SERVICE_TYPE, value.getServiceType());
         jgen.writeStringField(JsonSerializer.KEY_SERVICE_REALM, value.getServiceRealm());
         // service version
         jgen.writeNumberField(JsonSerializer.KEY_SERVICE_VERSION, value.getServiceVersion());
         // operation value
         if(value.getOperation() != null)
         {
            // Omitted when null, but MessageJsonDeserializer rejects any message without a
            // non-empty op, so such a message cannot be read back.
            jgen.writeStringField(JsonSerializer.KEY_OPERATION, value.getOperation());
         }
         // context
         if(!value.context().isEmpty() || !value.context().senderData().isEmpty())
         {
            // serialize both sender and data information
            jgen.writeObjectField(JsonSerializer.KEY_CONTEXT, value.context());
         }

         // datasets: parameters, results & errors
         if(!value.parameters().isEmpty())
         {
            jgen.writeObjectField(JsonSerializer.KEY_PARAM_SET, value.parameters());
         }
         if(!value.results().isEmpty())
         {
            jgen.writeObjectField(JsonSerializer.KEY_RESULT_SET, value.results());
         }
         if(!value.errors().isEmpty())
         {
            jgen.writeFieldName(JsonSerializer.KEY_ERROR_SET);
            jgen.writeObject(value.errors());
         }
         jgen.writeEndObject();
      }

      /**
       * SimpleModule.addSerializer uses handledType to decide which type this serializer is
       * registered for, so the single-argument addSerializer calls in JsonSerializer depend on it.
       */
      @Override
      public Class<Message> handledType()
      {
         return Message.class;
      }
   }

   /**
    * Writes a channel message: channel and subject always, the context under the same non-empty
    * rule as service messages, and the data set only when it has entries.
    */
   static class ChannelJsonMessageSerializer extends com.fasterxml.jackson.databind.JsonSerializer<ChannelMessage>
   {
      @Override
      public void serialize(ChannelMessage value, JsonGenerator jgen, SerializerProvider provider) throws IOException
      {
         jgen.writeStartObject();
         jgen.writeStringField(JsonSerializer.KEY_CHANNEL, value.getChannel());
         jgen.writeStringField(JsonSerializer.KEY_SUBJECT, value.getSubject());

         if(!value.context().isEmpty() || !value.context().senderData().isEmpty())
         {
            // serialize both sender and data information
            jgen.writeObjectField(JsonSerializer.KEY_CONTEXT, value.context());
         }

         if(!value.data().isEmpty())
         {
            jgen.writeObjectField(JsonSerializer.KEY_DATA_SET, value.data());
         }
         jgen.writeEndObject();
      }

      @Override
      public Class<ChannelMessage> handledType()
      {
         return ChannelMessage.class;
      }
   }

   /**
    * Flattens a context into one object: the sender data goes under the sender key, and each
    * top-level field of the data set sits beside it.
    */
   static class MessageContextJsonSerializer extends com.fasterxml.jackson.databind.JsonSerializer<MessageContext>
   {
      @Override
      public void serialize(MessageContext value, JsonGenerator jgen, SerializerProvider provider) throws IOException
      {
         // The cast requires the generator's codec to be an ObjectMapper, as it is when writing
         // through JsonSerializer's mapper; valueToTree is not available on a plain ObjectCodec.
         ObjectMapper codec = (ObjectMapper)jgen.getCodec();
         jgen.writeStartObject();
         jgen.writeObjectField(JsonSerializer.KEY_SENDER, value.senderData());

         // Turning the data into a tree lets its fields be copied one by one; if the tree is not
         // an object it has no field names, and nothing more is written.
         JsonNode jsonNode = codec.valueToTree(value.data());
         Iterator<String> stringIterator = jsonNode.fieldNames();
         while(stringIterator.hasNext())
         {
            String fieldName = stringIterator.next();
            // Skipping a data key named sender keeps that key from appearing twice. Example:
            // sender {"id":1} with data {"trace":"x","sender":"y"} writes
            // {"sender":{"id":1},"trace":"x"}.
            if(JsonSerializer.KEY_SENDER.equals(fieldName))
            {
               continue;
            }
            JsonNode node = jsonNode.get(fieldName);
            jgen.writeFieldName(fieldName);
            jgen.writeTree(node);
         }

         jgen.writeEndObject();
      }


      @Override
      public Class<MessageContext> handledType()
      {
         return MessageContext.class;
      }
   }

   /**
    * Reads a service message. serviceType and op must be non-empty and serviceVersion must be
    * present, otherwise an IOException is thrown, which JsonSerializer.from wraps in a
    * SerializerException. A missing serviceRealm becomes an empty string and is accepted.
    */
   static class MessageJsonDeserializer extends JsonDeserializer<Message>
   {
      @Override
      public Message deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
      {
         ObjectMapper codec = (ObjectMapper)jp.getCodec();
         JsonNode treeNode = codec.readTree(jp);

         // path returns a missing node instead of null, and its asText is an empty string, so an
         // absent field is caught by the emptiness checks below rather than by a null check.
         String serviceType = treeNode.path(JsonSerializer.KEY_SERVICE_TYPE).asText();
         String serviceRealm = treeNode.path(JsonSerializer.KEY_SERVICE_REALM).asText();

         // ensure couple of essential values are provided for a Message.
         JsonNode version = treeNode.get(JsonSerializer.KEY_SERVICE_VERSION);
         // get returns null only when the key is absent. A JSON null or non-numeric text counts as
         // present, and asInt turns it into 0, which passes the version check. Example:
         // "serviceVersion":"2" gives 2, and "serviceVersion":null gives 0.
         Integer serviceVersion = version != null ? version.asInt() : null;
         String operation = treeNode.path(JsonSerializer.KEY_OPERATION).asText();
         if(serviceType == null || serviceType.isEmpty() || operation == null || operation.isEmpty())
         {
            throw new IOException("Not a valid ACS Bus Message!");
         }
         if(serviceVersion == null)
         {
            throw new IOException(String.format("Version is not defined for serviceType=[%s], serviceRealm=[%s]",
               serviceType,
               serviceRealm));
         }
         // The whole tree, sets included, is kept as the original message; the sets are then
         // copied into the message's own collections.
         Message message = new ParsedMessage(new JsonData(treeNode), serviceType, serviceRealm, serviceVersion, operation);

         JsonNode node = treeNode.get(JsonSerializer.KEY_PARAM_SET);
         // A set that is absent, empty or not a container is skipped, because a scalar has size 0;
         // the message's set then stays empty.
         if(node != null && !node.isMissingNode() && node.size() != 0)
         {
            // treeToValue goes through DataSetJsonDeserializer, and putAll merges the result into
            // the message's existing parameter set.
            message.parameters().putAll(codec.treeToValue(node, DataSet.class));
         }

         node = treeNode.get(JsonSerializer.KEY_RESULT_SET);
         if(node != null && !node.isMissingNode() && node.size() != 0)
         {
            message.results().putAll(codec.treeToValue(node, DataSet.class));
         }

         node = treeNode.get(JsonSerializer.KEY_ERROR_SET);
         if(node != null && !node.isMissingNode() && node.size() != 0)
         {
            // No deserializer for ErrorSet is in this class, so its mapping comes from whatever
            // the mapper otherwise uses for that type.
            message.errors().addAll(codec.treeToValue(node, ErrorSet.class));
         }

         node = treeNode.get(JsonSerializer.KEY_CONTEXT);
         if(node != null && !node.isMissingNode() && node.size() != 0)
         {
            // Parsed by MessageContextJsonDeserializer; both halves are then merged into the
            // message's existing context rather than replacing it.
            MessageContext ctx = codec.treeToValue(node, MessageContext.class);
            message.context().data().putAll(ctx.data());
            message.context().senderData().putAll(ctx.senderData());
         }

         return message;
      }

      @Override
      public Class<?> handledType()
      {
         return Message.class;
      }
   }

   /**
    * Reads a channel message. channel must be non-empty, but an absent subject becomes an empty
    * string and is accepted, because path never yields null.
    */
   static class ChannelMessageJsonDeserializer extends JsonDeserializer<ChannelMessage>
   {
      @Override
      public ChannelMessage deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
      {
         ObjectMapper codec = (ObjectMapper)jp.getCodec();
         JsonNode treeNode = codec.readTree(jp);

         String channel = treeNode.path(JsonSerializer.KEY_CHANNEL).asText();
         String subject = treeNode.path(JsonSerializer.KEY_SUBJECT).asText();

         // ensure couple of essential values are provided for a ChannelMessage.
         if(channel == null || channel.isEmpty() || subject == null)
         {
            throw new IOException("Not a valid ACS Channel Message!");
         }
         // As with service messages, the full tree is kept as the original data before the data
         // set is copied in.
         ParsedChannelMessage message = new ParsedChannelMessage(new JsonData(treeNode), channel, subject);

         JsonNode node = treeNode.get(JsonSerializer.KEY_DATA_SET);
         if(node != null && !node.isMissingNode() && node.size() != 0)
         {
            message.data().putAll(codec.treeToValue(node, DataSet.class));
         }

         node = treeNode.get(JsonSerializer.KEY_CONTEXT);
         if(node != null && !node.isMissingNode() && node.size() != 0)
         {
            MessageContext ctx = codec.treeToValue(node, MessageContext.class);
            message.context().data().putAll(ctx.data());
            message.context().senderData().putAll(ctx.senderData());
         }

         return message;
      }

      @Override
      public Class<?> handledType()
      {
         return ChannelMessage.class;
      }
   }

   /**
    * Turns a JSON object into a LinkedHashMapDataSet, keeping field order and mapping each value
    * by its kind. Example: {"n":5,"ok":true,"x":[1]} gives Integer 5, Boolean true and a JsonData
    * wrapping the array.
    */
   static class DataSetJsonDeserializer extends JsonDeserializer<DataSet>
   {
      @Override
      public DataSet deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
      {
         ObjectCodec codec = jp.getCodec();
         JsonNode treeNode = codec.readTree(jp);
         // no data or empty
         LinkedHashMapDataSet linkedHashMapDataSet = new LinkedHashMapDataSet();
         // A missing or empty tree, or a scalar with size 0, gives an empty set. An array has no
         // field names, so it also ends up empty.
         if(treeNode.isMissingNode() || treeNode.size() == 0)
         {
            return linkedHashMapDataSet;
         }

         Iterator<String> fieldIter = treeNode.fieldNames();
         while(fieldIter.hasNext())
         {
            String key = fieldIter.next();
            JsonNode value = treeNode.get(key);

            if(value.isTextual())
            {
               linkedHashMapDataSet.put(key, value.asText());
            }
            else if(value.isNumber())
            {
               // numberValue keeps the node's own numeric type, such as Integer, Long, Double or
               // BigInteger, depending on how the number was parsed.
               linkedHashMapDataSet.put(key, value.numberValue());
            }
            else if(value.isBoolean())
            {
               linkedHashMapDataSet.put(key, value.asBoolean());
            }
            else if(key.equals(JsonSerializer.KEY_ACCESS))
            {
               // Only a non-scalar access value becomes a BaseAccessObject; a text, number or
               // boolean stored under access was already kept as a plain value above.
               linkedHashMapDataSet.put(key, codec.treeToValue(value, BaseAccessObject.class));
            }
            else // handle the rest as a generic json data
            {
               // Objects, arrays and JSON nulls stay wrapped as JsonData without further
               // conversion.
               linkedHashMapDataSet.put(key, new JsonData(value));
            }
         }

         return linkedHashMapDataSet;
      }
   }

   /**
    * Reads a flattened context back, the inverse of MessageContextJsonSerializer. The sender field
    * becomes sender data; the whole tree is then converted to data, and the sender key is removed
    * from it, so every other top-level field ends up as context data.
    */
   static class MessageContextJsonDeserializer extends JsonDeserializer<MessageContext>
   {
      @Override
      public MessageContext deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException
      {
         MutableMessageContext context = new MutableMessageContext();
         ObjectCodec codec = jp.getCodec();
         JsonNode treeNode = codec.readTree(jp);
         // no data or empty
         if(treeNode.isMissingNode() || treeNode.size() == 0)
         {
            return context;
         }

         // deserialize sender data if exists
         JsonNode senderNode = treeNode.get(JsonSerializer.KEY_SENDER);
         if(senderNode != null)
         {
            // Converted through DataSetJsonDeserializer, so a sender that is not an object gives
            // an empty sender set.
            DataSet senderData = codec.treeToValue(senderNode, DataSet.class);
            context.senderData().putAll(senderData);
         }

         // deserialize the rest as data
            context.data().putAll(codec.treeToValue(treeNode, DataSet.class));

            // remove "sender" key from the "data" set
         context.data().remove(JsonSerializer.KEY_SENDER);
         return context;
      }
   }
}

/*
 * Turns service messages and channel messages into JSON strings and back through one static
 * ObjectMapper, which also converts data sets and service infos. The mapper ignores unknown JSON
 * properties. Its custom handling for messages, contexts and data sets comes from a module that
 * getInstance registers on its first call. The instance holds no state of its own, and parse or
 * write failures surface as SerializerException with the cause attached.
 */
package com.dratetro.acs.bus.message.serializer;

import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageContext;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.metrics.MetricsFacade;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link MessageSerializer} implementation for ACS Bus Service {@link com.dratetro.acs.bus.message.Message Messages},
 * Errors, Parameter & Result Sets and {@link com.dratetro.acs.bus.channel.ChannelMessage Channel Messages}. One central
 * {@link ObjectMapper} is used, registered with all the required serializers/deserializers.
 **/
public final class JsonSerializer implements MessageSerializer<String>
{
   private static final Logger LOG = LoggerFactory.getLogger(JsonSerializer.class);

   /**
    * JSON field names shared with BalSerializersDeserializers; changing one changes the wire
    * format for both writing and reading.
    */
   static final String KEY_SERVICE_TYPE = "serviceType";
   static final String KEY_SERVICE_REALM = "serviceRealm";
   static final String KEY_SERVICE_VERSION = "serviceVersion";
   static final String KEY_OPERATION = "op";
   static final String KEY_CONTEXT = "context";
   static final String KEY_SENDER = "sender";
   static final String KEY_ACCESS = "access";
   static final String KEY_PARAM_SET = "paramSet";
   /**
    * The only key visible outside this package.
    */
   public static final String KEY_RESULT_SET = "resultSet";
   static final String KEY_ERROR_SET = "errorSet";
   static final String KEY_CHANNEL = "channel";
   static final String KEY_SUBJECT = "subject";
   static final String KEY_DATA_SET = "dataSet";

   /**
    * Shared by all callers. With FAIL_ON_UNKNOWN_PROPERTIES off, types read through default
    * mapping, such as ServiceInfo, accept JSON that carries extra fields.
    */
   private static final ObjectMapper MESSAGE_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
   /**
    * Created lazily under the class lock in getInstance and never replaced.
    */
   private static JsonSerializer jsonSerializerInstance;

   /**
    * Get a {@link JsonSerializer} instance which supports the following:
    * <ul>
    *     <li>ACS Bus Requests/Responses</li>
    *     <li>Channel Messages</li>
    *     <li>DataSets</li>
    * </ul>
    */
   @Nonnull
   public static synchronized JsonSerializer getInstance()
   {
      // Synchronization keeps the null check and the module registration together, so the module
      // is registered only once however many threads call here at the same time.
      if(jsonSerializerInstance == null)
      {
         LOG.trace("Creating JsonSerializer instance");
         jsonSerializerInstance = new JsonSerializer();
         // Create and register all the required Serializers and Deserializers for a service Message or ChannelMessage
         SimpleModule balSerializationModule = createServiceMessageModule();
         // Until this runs, MESSAGE_MAPPER has no custom serializers or deserializers; to and
         // from rely on getInstance having run first, and getDataSet calls it itself.
         MESSAGE_MAPPER.registerModule(balSerializationModule);
      }
      return jsonSerializerInstance;
   }

   /**
    * Get a {@link MessageSerializer} implementation which supports metrics collection.
    */
   @Nonnull
   public static MessageSerializer<String> instrumented(@Nonnull MetricsFacade metrics, @Nonnull String namePrefix, @Nonnull MessageSerializer<String> inner)
   {
      // Returns a new wrapper on each call; the inner serializer may be any string serializer, not
      // only this class.
      return new InstrumentedJsonSerializer(metrics, namePrefix, inner);
   }

   /**
    * Add the custom serializers and deserializers for messages, channel messages and message contexts
    * to the given {@link SimpleModule}.
    */
   private static void addSharedSerializersDeserializers(SimpleModule balSerializationModule)
   {
      balSerializationModule.addSerializer(new BalSerializersDeserializers.MessageJsonSerializer());
      balSerializationModule.addSerializer(new BalSerializersDeserializers.ChannelJsonMessageSerializer());
      balSerializationModule.addSerializer(new BalSerializersDeserializers.MessageContextJsonSerializer());
      balSerializationModule.addDeserializer(Message.class, new BalSerializersDeserializers.MessageJsonDeserializer());
      balSerializationModule.addDeserializer(ChannelMessage.class, new BalSerializersDeserializers.ChannelMessageJsonDeserializer());
      balSerializationModule.addDeserializer(MessageContext.class, new BalSerializersDeserializers.MessageContextJsonDeserializer());
   }

   /**
    * Builds the module from the shared message, channel and context handlers plus the DataSet
    * deserializer. No DataSet serializer is added, so data sets are written by whatever the mapper
    * otherwise uses for their type.
    */
   private static SimpleModule createServiceMessageModule()
   {
      SimpleModule balSerializationModule = new SimpleModule("BAL Service Messages Serialization Module");
      addSharedSerializersDeserializers(balSerializationModule);
      balSerializationModule.addDeserializer(DataSet.class, new BalSerializersDeserializers.DataSetJsonDeserializer());
      return balSerializationModule;
   }

   @Nonnull
   @Override
   public String defaultContentType()
   {
      return "application/json";
   }

   @Nonnull
   @Override
   public String to(@Nonnull Message msg) throws SerializerException
   {
      // to and toChannel both go through serializeMessage; the runtime type of msg decides which
      // registered serializer writes it.
      return serializeMessage(msg);
   }

   @Nonnull
   @Override
   public String toChannel(@Nonnull ChannelMessage msg) throws SerializerException
   {
      return serializeMessage(msg);
   }

   /**
    * Deserialize JSON data to a ACS Bus message object
    */
   @Nonnull
   @Override
   public Message from(@Nonnull String jsonText) throws SerializerException
   {
      try
      {
         LOG.trace("Deserialize message {}", jsonText);
         // readValue with Message.class selects MessageJsonDeserializer; its IOException for an
         // invalid message is wrapped below like any parse error.
         return MESSAGE_MAPPER.readValue(jsonText, Message.class);
      }
      catch(IOException e)
      {
         LOG.trace("Failed to deserialize message {}", jsonText);
         throw new SerializerException(e);
      }
   }

   @Override
   @Nonnull
   public ChannelMessage fromChannel(@Nonnull String jsonText) throws SerializerException
   {
      try
      {
         LOG.trace("Deserialize message {}", jsonText);
         return MESSAGE_MAPPER.readValue(jsonText, ChannelMessage.class);
      }
      catch(IOException e)
      {
         LOG.trace("Failed to deserialize message {}", jsonText);
         throw new SerializerException(e);
      }
   }

   private <T> String serializeMessage(@Nonnull T msg) throws SerializerException
   {
      try
      {
         LOG.trace("Serializing message {}", msg);
         return MESSAGE_MAPPER.writeValueAsString(msg);
      }
      catch(JsonProcessingException e)
      {
         LOG.trace("Failed to serialize message {}", msg);
         // Only JsonProcessingException is caught, because that is what writeValueAsString
         // declares.
         throw new SerializerException(e);
      }
   }

   /**
    * Parse a JSON String and return a DataSet object.
    */
   public static DataSet getDataSet(String json) throws IOException, SerializerException
   {
      getInstance();
      return MESSAGE_MAPPER.readValue(json, DataSet.class);
   }

   /**
    * Does not call getInstance, so it writes through whatever modules the mapper has when it is
    * called.
    */
   public static String serializeServiceInfo(@Nonnull ServiceInfo serviceInfo) throws SerializerException
   {
      try
      {
         return MESSAGE_MAPPER.writeValueAsString(serviceInfo);
      }
      catch(IOException e)
      {
         throw new SerializerException("Failed to serialize service info", e);
      }
   }

   public static ServiceInfo deserializeServiceInfo(@Nonnull String serviceInfo) throws SerializerException
   {
      try
      {
         // Like serializeServiceInfo, it does not call getInstance; the failure message includes
         // the whole input string.
         return MESSAGE_MAPPER.readValue(serviceInfo, ServiceInfo.class);
      }
      catch(IOException e)
      {
         throw new SerializerException(String.format("Failed to deserialize [%s] to [%s]", serviceInfo, ServiceInfo.class.getName()), e);
      }
   }
}

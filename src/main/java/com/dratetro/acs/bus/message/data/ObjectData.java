/*
 * Wraps an arbitrary object and produces its JSON tree on demand, which ObjectNodeSerializer
 * writes out when Jackson serializes it.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonSerialize(using = ObjectNodeSerializer.class)
@Immutable
public final class ObjectData extends BaseData<Object> {

  private static final Logger LOG = LoggerFactory.getLogger(ObjectData.class);

  public ObjectData(@Nonnull Object data) {
    super(data);
  }

  public JsonData asJsonData() {
    try {
      JsonData jsonData;
      // A JsonNode is wrapped as it is, and any other object goes to the JsonData(Object)
      // constructor. An IllegalArgumentException from that becomes DataFormatException, with the
      // cause only logged at trace level.
      if (data instanceof JsonNode) {
        jsonData = new JsonData((JsonNode)data);
      } else {
        jsonData = new JsonData(data);
      }
      return jsonData;
    } catch (IllegalArgumentException e) {
      LOG.trace("Failed to convert data to JsonNode", e);
      throw new DataFormatException("Cannot convert type " + data.getClass() + " to JSON");
    }
  }

  public JsonNode asJson() {

    return asJsonData().get();
  }

}

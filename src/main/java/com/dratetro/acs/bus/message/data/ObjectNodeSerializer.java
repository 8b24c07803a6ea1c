/*
 * Serializes an ObjectData by writing the tree from its asJson method, so conversion failures
 * surface as DataFormatException during writing.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

class ObjectNodeSerializer extends JsonSerializer<ObjectData> {

  /**
   * Writes the JSON tree of the wrapped object.
   */
  @Override
  public void serialize(ObjectData value, JsonGenerator jgen, SerializerProvider provider)
      throws IOException {

    jgen.writeTree(value.asJson());
  }

}

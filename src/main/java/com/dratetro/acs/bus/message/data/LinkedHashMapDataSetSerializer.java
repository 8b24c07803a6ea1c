/*
 * Makes Jackson write a LinkedHashMapDataSet as the JSON object its asJson method builds, so
 * entries appear in insertion order and dates appear as text.
 */
package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

class LinkedHashMapDataSetSerializer extends JsonSerializer<LinkedHashMapDataSet>{

  @Override
  public void serialize(LinkedHashMapDataSet value, JsonGenerator jgen, SerializerProvider provider)
      throws IOException {

    jgen.writeTree(value.asJson().data);
  }

}

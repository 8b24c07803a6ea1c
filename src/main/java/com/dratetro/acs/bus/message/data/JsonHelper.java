package com.dratetro.acs.bus.message.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Helper functions for conversion between {@link LinkedHashMapDataSet} instances and JSON objects.
 *
 */
public final class JsonHelper {

  private JsonHelper() {

    // All static members
  }

  /**
   * Returns a map which contains all the field/value pairs in the supplied object.
   */
  public static <T> LinkedHashMapDataSet convertObjectToMap(T object) {

    final JsonNode jsonDataSet = new ObjectData(object).asJson();
    return jsonDataSetToLinkedHashMapDataSet(jsonDataSet);
  }

  public static LinkedHashMapDataSet jsonNodeAsLinkedHashMapDataSet(@Nonnull JsonNode jsonDataSet) {

    return jsonDataSetToLinkedHashMapDataSet(jsonDataSet);
  }

  private static LinkedHashMapDataSet jsonDataSetToLinkedHashMapDataSet(JsonNode jsonDataSet) {

    final LinkedHashMapDataSet linkedHashMapDataSet = new LinkedHashMapDataSet();
    // A missing or childless node gives an empty map; arrays also add nothing, having no field
    // names.
    if (!jsonDataSet.isMissingNode() && jsonDataSet.size() != 0) {
      final Iterator<String> fieldIter = jsonDataSet.fieldNames();
      while (fieldIter.hasNext()) {
        final String key = fieldIter.next();
        final JsonNode value = jsonDataSet.get(key);

        if (value.isTextual()) {
          linkedHashMapDataSet.put(key, value.asText());
        } else if (value.isNumber()) {
          // Static type is Number, so numbers become NumberData<Number> around whichever type
          // Jackson parsed.
          linkedHashMapDataSet.put(key, value.numberValue());
        } else if (value.isBoolean()) {
          linkedHashMapDataSet.put(key, value.asBoolean());
        } else {
          // Objects, arrays and JSON null stay as trees, stored as JsonData.
          linkedHashMapDataSet.put(key, new JsonData(value));
        }
      }
    }

    return linkedHashMapDataSet;
  }

}

/*
 * Jackson deserializer that reads a JSON value as a String and turns it into a MetricUnit through
 * MetricUnit.fromString.
 */
package com.dratetro.acs.system.metrics;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/** Custom deserializer for {@link MetricUnit} */
class MetricUnitDeserializer extends JsonDeserializer<MetricUnit> {
    @Override
    public MetricUnit deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {

        ObjectCodec oc = jsonParser.getCodec();

        // No check is made here, so a string that fromString does not match yields whatever
        // fromString returns for it.
        return MetricUnit.fromString(oc.readValue(jsonParser, String.class));
    }
}

/*
 * Jackson serializer that writes a MetricUnit as a bare JSON string of its name rather than as an
 * object.
 */
package com.dratetro.acs.system.metrics;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

class MetricUnitSerializer extends JsonSerializer<MetricUnit> {
    @Override
    public void serialize(MetricUnit value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        // MetricUnitDeserializer passes such a string to MetricUnit.fromString on the way back.
        jgen.writeString(value.getName());
    }
}

/*
 * Jackson serializer, named by the JsonSerialize annotation on StatusCode, that writes each
 * constant as its status string, so WARNING becomes "warning".
 */
package com.dratetro.acs.bus.service.status;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/** Custom serializer for {@link StatusCode} */
class StatusCodeSerializer extends JsonSerializer<StatusCode> {
    @Override
    public void serialize(StatusCode value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {

        // Writes a bare JSON string rather than an object.
        jgen.writeString(value.getStatus());
    }
}

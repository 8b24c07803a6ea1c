/*
 * Writes an AccessPolicy as a JSON object with a single field, for example {"external": value},
 * where the value comes from getValue().
 */
package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.service.security.AccessPolicy;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class AccessPolicySerializer extends JsonSerializer<AccessPolicy> {
	@Override
	public void serialize(AccessPolicy value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		jgen.writeFieldName("external");
		jgen.writeString(value.getValue());
		jgen.writeEndObject();
	}
}

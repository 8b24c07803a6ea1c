/*
 * Writes a map of example names to JSON texts as one JSON object whose values are the texts
 * embedded as JSON, not as strings.
 */
package com.dratetro.acs.bus.service.info;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Writes each example's JSON text as it is, the reverse of {@link ExamplesDeserializer}.
 */
public class ExamplesSerializer extends JsonSerializer<Map<String, String>> {
	@Override
	public void serialize(Map<String, String> value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		for (Map.Entry<String, String> example : value.entrySet()) {
			jgen.writeFieldName(example.getKey());
			// Raw output: the string is neither quoted nor checked, so it must already be valid
			// JSON; an entry "x" with text {"a":1} writes "x":{"a":1}.
			jgen.writeRawValue(example.getValue());
		}
		jgen.writeEndObject();
	}
}

package com.dratetro.acs.bus.service.info;

import com.dratetro.acs.bus.service.security.AccessPolicy;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Reads the object written by {@link AccessPolicySerializer}, e.g. {"external": "authenticated"}.
 * A missing or unknown value gives FORBIDDEN.
 */
public class AccessPolicyDeserializer extends JsonDeserializer<AccessPolicy> {
	@Override
	public AccessPolicy deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
		JsonNode external = jsonParser.getCodec().<JsonNode>readTree(jsonParser).get("external");
		return AccessPolicy.fromString(external == null ? null : external.asText());
	}
}

/*
 * Turns a JSON object into a map from each field name to that field's value rendered back as JSON
 * text. For example, {"a":{"x":1},"b":"s"} gives a -> {"x":1} and b -> "s" with the quotes kept.
 */
package com.dratetro.acs.bus.service.info;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExamplesDeserializer extends JsonDeserializer<Map<String, String>> {
	@Override
	public Map<String, String> deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
		// A HashMap does not keep the order in which the example names appear in the JSON.
		Map<String, String> result = new HashMap<>();
		ObjectCodec oc = jsonParser.getCodec();
		TreeNode node = oc.readTree(jsonParser);

		Iterator<String> fieldNames = node.fieldNames();
		while (fieldNames.hasNext()) {
			String exampleName = fieldNames.next();
			// toString serializes the whole subtree, so each value stays JSON text rather than
			// becoming a plain string.
			result.put(exampleName, node.get(exampleName).toString());
		}
		return result;
	}
}

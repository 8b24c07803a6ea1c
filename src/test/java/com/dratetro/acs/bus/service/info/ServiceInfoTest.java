/*
 * Checks that ServiceInfo operations read back as an empty map both after setOperations(null) and
 * after deserializing JSON whose ops field is null.
 */
package com.dratetro.acs.bus.service.info;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.message.serializer.JsonSerializer;

import org.junit.jupiter.api.Test;

class ServiceInfoTest {

    @Test
    void missingOperationsGiveAnEmptyMap() throws Exception {
        ServiceInfo info = new ServiceInfo("t", "r", 1);
        info.setOperations(null);
        assertTrue(info.getOperations().isEmpty());

        // The serialized empty map is rewritten to an explicit null; the next line confirms the
        // rewrite took place.
        String json = JsonSerializer.serializeServiceInfo(new ServiceInfo("t", "r", 1)).replace("\"ops\":{}", "\"ops\":null");
        assertTrue(json.contains("\"ops\":null"));
        assertTrue(JsonSerializer.deserializeServiceInfo(json).getOperations().isEmpty());
    }
}

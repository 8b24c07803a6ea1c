/*
 * Jackson serializer, named by the JsonSerialize annotation on ServiceScope, that writes a
 * constant as its scope string, so MULTIZONE becomes "multi-zone".
 */
package com.dratetro.acs.bus.zone;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/** Custom serializer for {@link ServiceScope} */
class ServiceScopeSerializer extends JsonSerializer<ServiceScope> {
    @Override
    public void serialize(ServiceScope value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {

        // ServiceScope.create, the JsonCreator, matches this same string when reading it back.
        jgen.writeString(value.getScope());
    }
}

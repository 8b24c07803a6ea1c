/*
 * Public immutable triple of service type, realm and version naming where an error came from,
 * mapped to JSON by field name.
 */
package com.dratetro.acs.bus.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorOrigin {
    @JsonProperty
    public final String type;
    @JsonProperty
    public final String realm;
    @JsonProperty
    public final int version;

    @JsonCreator
    public ErrorOrigin(@JsonProperty(value = "type") final String type, @JsonProperty(value = "realm") final String realm, @JsonProperty(value = "version") final int version) {
        this.type = type;
        this.realm = realm;
        this.version = version;
    }

    @Override
    public String toString() {
        // Renders as {type.realm.version}, for example {svc.global.3}.
        return "{" + this.type + "." + this.realm + "." + this.version + "}";
    }
}

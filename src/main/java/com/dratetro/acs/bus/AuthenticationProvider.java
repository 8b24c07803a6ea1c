package com.dratetro.acs.bus;

import java.util.HashMap;
import java.util.Map;

/**
 * Credentials a bus access presents to the gateway when it connects.
 */
public abstract class AuthenticationProvider {

    private final String type;
    private final Map<String, String> params;

    protected AuthenticationProvider(String type, Map<String, String> params) {
        this.type = type;
        this.params = params;
    }

    /**
     * @return the parameters with "authType", never null
     */
    public Map<String, String> asMap() {
        Map<String, String> map = params == null ? new HashMap<>() : new HashMap<>(params);
        map.putIfAbsent("authType", type);
        return map;
    }
}

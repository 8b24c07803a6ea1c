/*
 * Builds an authentication provider whose credential map holds the client id and secret under the
 * serviceIdentityToken auth type. That type is passed both as the provider's first argument and
 * inside the map.
 */
package com.dratetro.acs.bus.security;

import com.dratetro.acs.bus.AuthenticationProvider;

import java.util.HashMap;
import java.util.Map;

public class ClientAuthentication extends AuthenticationProvider {
    public ClientAuthentication(String clientId, String clientSecret) {
        super("serviceIdentityToken", getMap(clientId, clientSecret));
    }

    private static Map<String, String> getMap(String clientId, String clientSecret) {
        Map<String, String> auth = new HashMap<String, String>(3);
        auth.put("authType", "serviceIdentityToken");
        auth.put("clientId", clientId);
        auth.put("clientSecret", clientSecret);
        return auth;
    }

}

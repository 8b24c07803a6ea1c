/*
 * Checks how IpcEnvAwareBusAccessSettings picks each setting between a JVM system property and the
 * map passed in, and how the broker user and password read back after being set directly or
 * through a URL.
 */
package com.dratetro.acs.bus.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.acs.service.IpcEnvAwareBusAccessSettings;

import java.util.Map;

import org.junit.jupiter.api.Test;

class EnvAwareBusAccessSettingsTest {

    /**
     * The system property that, per these assertions, shadows the map key gateway.host.
     */
    private static final String PROPERTY = "com.dratetro.acs.bus.BusAccessSettings.gateway.host";

    @Test
    void systemPropertyWinsOverTheMapUnlessTheMapPrefersOsgiAndEmptyValuesCountAsUnset() {
        System.setProperty(PROPERTY, "property.host");
        // System properties are global to the JVM, so the finally block clears this one for the
        // tests that follow.
        try {
            assertEquals("property.host", new IpcEnvAwareBusAccessSettings(Map.of("gateway.host", "map.host")).getGatewayHost());
            assertEquals("map.host", new IpcEnvAwareBusAccessSettings(
                    Map.of("gateway.host", "map.host", "preferred.configuration.source", "osgi")).getGatewayHost());
            // An empty map value counts as unset even with the osgi preference, so the property is
            // used.
            assertEquals("property.host", new IpcEnvAwareBusAccessSettings(
                    Map.of("gateway.host", "", "preferred.configuration.source", "osgi")).getGatewayHost());

            // From here an empty property counts as unset: the map value wins, and with both empty
            // the host falls back to 127.0.0.1.
            System.setProperty(PROPERTY, "");
            assertEquals("map.host", new IpcEnvAwareBusAccessSettings(Map.of("gateway.host", "map.host")).getGatewayHost());
            assertEquals("127.0.0.1", new IpcEnvAwareBusAccessSettings(Map.of("gateway.host", "")).getGatewayHost());
        } finally {
            System.clearProperty(PROPERTY);
        }
    }

    @Test
    void brokerPasswordMayHoldColonsBeEmptyOrBeMissing() {
        IpcEnvAwareBusAccessSettings settings = new IpcEnvAwareBusAccessSettings(
                Map.of("broker.host", "broker.example", "broker.user", "guest", "broker.password", "a:b"));
        assertEquals("guest", settings.getBrokerUser());
        // The colon stays inside the password; it is not split off as a user:password pair.
        assertEquals("a:b", settings.getBrokerPassword());

        settings.setBrokerPassword("");
        settings.setBrokerUser("admin");
        assertEquals("admin", settings.getBrokerUser());
        assertEquals("", settings.getBrokerPassword());

        // A URL with only a user part must still leave the password as the empty string.
        settings.setBrokerUrl("amqp://guest@broker.example:5672");
        assertEquals("", settings.getBrokerPassword());
    }
}

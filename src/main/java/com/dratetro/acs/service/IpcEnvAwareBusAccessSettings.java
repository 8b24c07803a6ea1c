/*
 * Supplies the fallback values that the EnvAwareBusAccessSettings base uses when a setting is
 * absent from the environment. The broker scheme, user, password, host and discovery zone
 * fallbacks are null and the broker port is 0. The gateway fallbacks name a local host, two ports
 * and the wss protocol, and the remaining getters return fixed numbers and flags.
 */
package com.dratetro.acs.service;

import com.dratetro.acs.bus.impl.EnvAwareBusAccessSettings;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Class contains client configuration settings read from the environment or if absent uses default ones.
 */
public class IpcEnvAwareBusAccessSettings extends EnvAwareBusAccessSettings {
    /**
     * The gateway defaults are a port, a separate unsecure port, the wss (secure WebSocket) scheme
     * and the IPv4 loopback address. Without other settings, the gateway is therefore looked for
     * on the same machine.
     */
    private static final int DEFAULT_GATEWAY_PORT = 9900;
    private static final int DEFAULT_GATEWAY_UNSECURE_PORT = 9966;
    private static final String DEFAULT_GATEWAY_PROTOCOL_SEQUENCE = "wss";
    private static final String DEFAULT_GATEWAY_HOST = "127.0.0.1";

    public IpcEnvAwareBusAccessSettings() {
    }

    /**
     * Passes a map of defaults to the base class; the no-argument constructor passes none.
     */
    public IpcEnvAwareBusAccessSettings(Map<String, String> defaults) {
        super(defaults);
    }

    @Nonnull
    protected String getDefaultBrokerScheme() {
        return null;
    }

    @Nonnull
    protected String getDefaultBrokerUser() {
        return null;
    }

    @Nonnull
    protected String getDefaultBrokerPassword() {
        return null;
    }

    @Nonnull
    protected String getDefaultBrokerHost() {
        return null;
    }

    protected int getDefaultBrokerPort() {
        return 0;
    }

    protected int getDefaultBrokerHeartbeat() {
        return 580;
    }

    @Nonnull
    protected String getDefaultDiscoveryAz() {
        return null;
    }

    protected long getDefaultQueryTimeout() {
        return 10 * 1000;
    }

    protected int getDefaultInitialConnectionAttempts() {
        return -1;
    }

    protected int getDefaultReconnectionAttempts() {
        return -1;
    }

    protected int getDefaultBusReconnectionDelay() {
        return 1000;
    }

    protected int getDefaultGatewayPort() {
        return DEFAULT_GATEWAY_PORT;
    }

    protected int getDefaultGatewayUnsecurePort() {
        return DEFAULT_GATEWAY_UNSECURE_PORT;
    }

    protected String getDefaultGatewayProtocolSequence() {
        return DEFAULT_GATEWAY_PROTOCOL_SEQUENCE;
    }

    protected String getDefaultGatewayHost() {
        return DEFAULT_GATEWAY_HOST;
    }

    /**
     * The only public fallback getter here; all the others are protected.
     */
    public int getDefaultNumberOfConsumers() {
        return 1;
    }

    protected int getDefaultServicePrefetchCount() {
        return 1;
    }

    protected boolean getDefaultServiceAutoAck() {
        return true;
    }

    protected boolean getDefaultServiceQueueAutoAck() {
        return true;
    }

    /**
     * Returns 0 for the simultaneous requests count, unlike the consumer and prefetch fallbacks,
     * which return 1.
     */
    protected int getDefaultServiceSimultaneousRequestsCount() {
        return 0;
    }

    protected boolean getDefaultChannelQueueAutoAck() {
        return true;
    }

    protected boolean getDefaultSendToAnyCompatible() {
        return true;
    }
}

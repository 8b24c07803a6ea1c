/*
 * Read-only view of a bus access's connection settings: query timeout, attempts and delays, and
 * the gateway host, ports and protocol. The unsecure port is an Integer and so may be null.
 */
package com.dratetro.acs.bus;

/**
 * Settings of a bus access.
 */
public interface BusAccessSettings {

    long getQueryTimeout();

    boolean getSendToAnyCompatible();

    int getInitialConnectionAttempts();

    int getReconnectionAttempts();

    int getBusReconnectionDelay();

    String getGatewayHost();

    int getGatewayPort();

    Integer getGatewayUnsecurePort();

    String getGatewayProtocolSequence();
}

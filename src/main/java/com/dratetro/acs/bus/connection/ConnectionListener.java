/*
 * Callback pair for connect and disconnect events, each receiving its event object.
 */
package com.dratetro.acs.bus.connection;

public interface ConnectionListener {
    void onConnect(ConnectEvent connectEvent);
    void onDisconnect(DisconnectEvent disconnectEvent);
}

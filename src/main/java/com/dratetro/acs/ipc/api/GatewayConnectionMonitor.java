/*
 * Controls a gateway connection monitor: start it, stop it, or send a ping.
 */
package com.dratetro.acs.ipc.api;

public interface GatewayConnectionMonitor {
    void startMonitor();
    void stopMonitor();
    void ping();
}

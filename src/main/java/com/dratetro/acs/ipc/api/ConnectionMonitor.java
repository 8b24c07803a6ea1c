/*
 * Callback pair that is notified when a connection is lost and when it is recovered.
 */
package com.dratetro.acs.ipc.api;

public interface ConnectionMonitor {

    void connectionLost();

    void connectionRecovered();
}

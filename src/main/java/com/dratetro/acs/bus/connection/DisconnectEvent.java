/*
 * Marker type passed to ConnectionListener.onDisconnect; it declares no members.
 */
package com.dratetro.acs.bus.connection;

public interface DisconnectEvent {
}

/*
 * Marker type carried by ConnectionListener.onConnect; it declares no members.
 */
package com.dratetro.acs.bus.connection;

public interface ConnectEvent {
}

/*
 * Declares the connecting side of the bus: connect overloads, disconnect, and the views through
 * which services are hosted or called. zone returns only a BusAccessClient, so a named zone can be
 * called but not registered on. localZone and multiZone return a full BusAccessHost. BusAccess
 * itself extends BusAccessHost, so its own calls and registrations are available directly.
 */
package com.dratetro.acs.bus;

import com.dratetro.acs.bus.connection.ConnectionListener;
import com.dratetro.acs.bus.zone.IcsZone;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Access to the message bus: connects, then serves and calls through the local zone, a given zone
 * or all zones.
 */
public interface BusAccess extends BusAccessHost {

    /**
     * The overloads combine an optional broker URL or BusAccessSettings with an optional executor
     * service and connection listener.
     */
    void connect() throws BusAccessException;

    void connect(ConnectionListener connectionListener) throws BusAccessException;

    void connect(ExecutorService executorService) throws BusAccessException;

    void connect(ExecutorService executorService, ConnectionListener connectionListener) throws BusAccessException;

    void connect(@Nonnull String brokerConnectURL) throws BusAccessException;

    void connect(@Nonnull String brokerConnectURL, ConnectionListener connectionListener) throws BusAccessException;

    void connect(@Nonnull String brokerConnectURL, ExecutorService executorService) throws BusAccessException;

    void connect(@Nonnull String brokerConnectURL, ExecutorService executorService, ConnectionListener connectionListener)
            throws BusAccessException;

    void connect(@Nonnull BusAccessSettings settings) throws BusAccessException;

    void connect(@Nonnull BusAccessSettings settings, ConnectionListener connectionListener) throws BusAccessException;

    void connect(@Nonnull BusAccessSettings settings, ExecutorService executorService) throws BusAccessException;

    void connect(@Nonnull BusAccessSettings settings, ExecutorService executorService, ConnectionListener connectionListener)
            throws BusAccessException;

    void disconnect();

    @Nonnull
    BusAccessClient zone(@Nonnull String zoneId);

    @Nonnull
    BusAccessHost localZone();

    @Nonnull
    BusAccessHost multiZone();

    /**
     * Reports the zone through the callback; the deprecated form below returns it directly.
     */
    void getZone(AsyncCallback<IcsZone> asyncCallback);

    @Deprecated
    IcsZone getZone();

    boolean isMultizone();
}

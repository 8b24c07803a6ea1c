/*
 * Builds bus accesses that reach the broker through a websocket endpoint using protocol buffers.
 * Each access is a ProxyBusAccess over a new broker client and endpoint, and is connected with the
 * current settings when asked. activate replaces the settings from a property map, so accesses
 * made later use the new values. A shared access is created lazily and is disconnected by
 * deactivate.
 */
package com.dratetro.acs.service;

import com.dratetro.acs.bus.AuthenticationProvider;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessFactory;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.ipc.protobuf.service.ServiceWebsocketEndpoint;
import com.dratetro.acs.metrics.Metrics;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.service.access.ProxyBusAccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpcBusAccessFactory implements BusAccessFactory {
    private static final Logger LOG = LoggerFactory.getLogger(IpcBusAccessFactory.class);
    private BusAccess sharedBusAccess;
    private IpcEnvAwareBusAccessSettings settings;

    public IpcBusAccessFactory() {
        this(new IpcEnvAwareBusAccessSettings());
    }

    public IpcBusAccessFactory(IpcEnvAwareBusAccessSettings settings) {
        this.settings = settings;
    }

    @Override
    public BusAccess createBusAccess(AuthenticationProvider authenticationProvider, boolean connected) throws BusAccessException {
        BusAccess bus;
        try {
            // Every call builds its own metrics, endpoint and broker client, so separate accesses
            // share none of them.
            MetricsFacade metrics = Metrics.createMetrics();
            LOG.info("IPC is 'Websocket with protocol buffers'");
            IpcServiceIpcEndpoint serviceEndpoint = new ServiceWebsocketEndpoint(metrics);

            IpcMessageBrokerClient broker = new IpcMessageBrokerClient(authenticationProvider, serviceEndpoint, metrics);
            bus = new ProxyBusAccess(broker, serviceEndpoint, metrics);
        } catch (IOException e) {
            throw new BusAccessException(e);
        }
        // When connected is false, the caller must connect the access before using it.
        if (connected) {
            bus.connect(settings);
        }
        return bus;
    }

    @Override
    @Deprecated
    public BusAccess createBusAccess(boolean connected) throws BusAccessException {
        LOG.info("[DEPRECATED] IpcBusAccessFactory.createBusAccess must not be used");
        // Passes a null authentication provider.
        return this.createBusAccess(null, connected);
    }

    @Deprecated
    @Override
    public synchronized BusAccess getSharedBusAccess() throws BusAccessException {
        LOG.info("[DEPRECATED] IpcBusAccessFactory.getSharedBusAccess must not be used.");
        // Synchronized so that concurrent first calls create only one shared access.
        if (this.sharedBusAccess == null) {
            this.sharedBusAccess = createBusAccess(null, true);
        }

        return this.sharedBusAccess;
    }

    void activate(final Map<?, ?> properties) {
        settings = new IpcEnvAwareBusAccessSettings(toStringMap(properties));
    }

    /**
     * Drops entries with a null key or value and converts the rest with toString. For example,
     * {a=1, b=null} becomes {a="1"}.
     */
    private Map<String, String> toStringMap(final Map<?, ?> properties) {
        Map<String, String> out = new HashMap<>();
        for (final Map.Entry<?, ?> entry : properties.entrySet()) {
            final Object key = entry.getKey();
            if (key != null) {
                final Object value = entry.getValue();
                if (value != null) {
                    out.put(key.toString(), value.toString());
                }
            }
        }
        return out;
    }

    /**
     * Only a shared access created by getSharedBusAccess is disconnected. Accesses returned by
     * createBusAccess are left to their callers.
     */
    synchronized void deactivate() {
        if (this.sharedBusAccess != null) {
            LOG.info("Disconnecting bus access over factory deactivate method");
            sharedBusAccess.disconnect();
        }
    }

    @Override
    public String toString() {
        // Shows the broker URL from the settings currently in use.
        return getClass().getSimpleName() + "[" + settings.getBrokerUrl() + "]";
    }
}

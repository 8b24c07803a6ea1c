package com.dratetro.acs.service;

import com.dratetro.acs.bus.AuthenticationProvider;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.connection.ConnectEvent;
import com.dratetro.acs.bus.connection.ConnectionListener;
import com.dratetro.acs.bus.connection.DisconnectEvent;
import com.dratetro.acs.stubs.gateway.StandInGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the gateway stand-in on a free port and makes bus accesses from IpcBusAccessFactory that
 * point at it. Closing disconnects them and stops the stand-in.
 */
final class GatewayFixture implements AutoCloseable {

    /** The connection events in the order the listener saw them. */
    static final class Events implements ConnectionListener {
        private final BlockingQueue<String> seen = new LinkedBlockingQueue<>();

        @Override
        public void onConnect(ConnectEvent event) {
            seen.add("connect");
        }

        @Override
        public void onDisconnect(DisconnectEvent event) {
            seen.add("disconnect");
        }

        String next() throws InterruptedException {
            // A reconnect with a registered service waits 20 s for the unregister over the dead link.
            return seen.poll(60, TimeUnit.SECONDS);
        }
    }

    StandInGateway gateway;
    final int port;
    private final Set<String> clients;
    private final List<BusAccess> buses = new ArrayList<>();

    GatewayFixture(String... clients) {
        this.clients = Set.of(clients);
        gateway = new StandInGateway(0, this.clients);
        port = gateway.start();
    }

    /** Stops the stand-in and starts a new one on the same port. */
    void restartGateway() {
        gateway.stop();
        gateway = new StandInGateway(port, clients);
        gateway.start();
    }

    Map<String, String> settingsMap() {
        Map<String, String> map = new HashMap<>();
        map.put("gateway.protocol.sequence", "ws");
        map.put("gateway.unsecure.port", String.valueOf(port));
        map.put("initial.connection.attempts", "3");
        map.put("bus.reconnection.delay", "300");
        return map;
    }

    IpcEnvAwareBusAccessSettings settings() {
        return new IpcEnvAwareBusAccessSettings(settingsMap());
    }

    BusAccess bus(AuthenticationProvider auth, boolean connected) throws BusAccessException {
        BusAccess bus = new IpcBusAccessFactory(settings()).createBusAccess(auth, connected);
        buses.add(bus);
        return bus;
    }

    BusAccess bus() throws BusAccessException {
        return bus(null, true);
    }

    static <T> FutureAsyncResult<T> await(FutureAsyncCallback<T> callback) throws Exception {
        return callback.get(15, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        for (BusAccess bus : buses) {
            bus.disconnect();
        }
        gateway.stop();
    }
}

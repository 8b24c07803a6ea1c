/*
 * Connects a service to the secure gateway over a websocket and forwards every bus operation to a
 * GatewayClient built during connect. connect reads gateway ports and protocol sequence from the
 * configuration, creates the client, sets the connected flag and registers the instance. Every
 * delegating method goes through getClientOrFail, so calls before connect or after disconnect fail
 * with an IpcException rather than reaching a missing client. startMonitor runs a periodic
 * keep-alive that pings the gateway and reports failures to the connection monitor given to
 * connect. That task reads the client field directly, so it relies on connect having set it.
 * disconnect clears the flag first, waits briefly for the gateway's acknowledgement, then stops
 * the client.
 */
package com.dratetro.acs.ipc.protobuf.service;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.concurrency.NamedThreadFactory;
import com.dratetro.acs.ipc.api.ConnectionMonitor;
import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.api.IpcMessageOptions;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.ipc.api.IpcServiceStatus;
import com.dratetro.acs.ipc.api.WebsocketRequestCallback;
import com.dratetro.acs.ipc.api.response.EnvironmentInfo;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.RuntimeConfigConstants;
import com.dratetro.acs.ipc.protobuf.Settings;
import com.dratetro.acs.ipc.protobuf.client.GatewayClient;
import com.dratetro.acs.ipc.transport.IpcTransport;
import com.dratetro.acs.metrics.Metrics;
import com.dratetro.acs.metrics.MetricsFacade;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceWebsocketEndpoint implements IpcServiceIpcEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceWebsocketEndpoint.class);
    /**
     * Environment variable holding the keep-alive delay in milliseconds; read once per
     * startMonitor call.
     */
    private static final String ENV_KEEPALIVE_INTERVAL = "ACS_WEBSOCKET_KEEPALIVE_INTERVAL";
    private static final int DEFAULT_KEEPALIVE_INTERVAL = 5000; // 5 seconds

    /**
     * Milliseconds disconnect waits for the gateway to acknowledge the instance disconnect before
     * stopping the client anyway.
     */
    public static final int DISCONNECT_TIMEOUT = 5000;

    /**
     * Written by connect and disconnect and read by caller threads and the keep-alive thread,
     * hence volatile.
     */
    private volatile GatewayClient gatewayClient;
    /**
     * Kept apart from the client reference so disconnect can refuse new calls at once, before the
     * client has finished stopping.
     */
    private volatile boolean connected;
    private final MetricsFacade metrics;
    /**
     * Created by startMonitor and shut down and cleared by stopMonitor.
     */
    private ScheduledExecutorService websocketKeepAliveJob;
    /**
     * Stored by connect; the keep-alive task calls connectionLost on it whenever a ping fails.
     */
    private ConnectionMonitor connectionMonitor;

    public ServiceWebsocketEndpoint() {
        // Without a metrics facade, a null metrics instance is used.
        this(Metrics.createNullMetrics());
    }

    public ServiceWebsocketEndpoint(@Nonnull MetricsFacade metrics) {
        this.metrics = metrics;
    }

    @Override
    public void connect(@Nonnull String instanceId, String requestId, @Nonnull IpcGatewayToService serviceConnector,
                        @Nonnull Map<String, String> configuration, @Nullable Map<String, String> auth,
                        @Nonnull ConnectionMonitor connectionMonitor) throws IpcException {
        this.connectionMonitor = connectionMonitor;

        // Resolved first so a runtime name without a single '@' fails with IllegalStateException
        // before any gateway setup.
        String[] pidAndHostname = getPidAndHostname();

        // validateConfiguration treats -1 for either port as missing.
        int port = Settings.getIntFromConfig(configuration, Settings.GATEWAY_PORT);
        int unsecurePort = Settings.getIntFromConfig(configuration, Settings.GATEWAY_UNSECURE_PORT);
        String protocolSequence = configuration.get(Settings.GATEWAY_PROTOCOL_SEQUENCE);
        String hostname = configuration.get(Settings.GATEWAY_HOST);

        validateConfiguration(port, unsecurePort, protocolSequence);

        LOG.debug("Starting Secure Gateway client on host {}, port {}, unsecure port {}, protocol sequence {}", hostname, port, unsecurePort, protocolSequence);
        try {
            // Any construction failure is wrapped in an IpcException; connected stays false, so
            // the endpoint remains unusable.
            gatewayClient = new GatewayClient(hostname, port, unsecurePort, protocolSequence, serviceConnector, metrics);
        } catch (Exception e) {
            throw new IpcException("Failed to create websocket endpoint", e);
        }
        // Must be set before connectInstance, which goes through getClientOrFail and would
        // otherwise refuse.
        connected = true;

        // indicate that websocket pings and health checks on the transport are supported
        configuration.put(RuntimeConfigConstants.WEBSOCKET_PING_SUPPORTED, "true");
        configuration.put(RuntimeConfigConstants.CONNECTOR_API_HEALTH_CHECK_SUPPORTED, "true");

        // The pid part is parsed with Integer.valueOf; a non-numeric value throws
        // NumberFormatException. For "4321@node1" the pid is 4321 and the host is "node1".
        connectInstance(instanceId, requestId, Integer.valueOf(pidAndHostname[0]), pidAndHostname[1], configuration, auth);
    }

    /**
     * Checks the supplied ports and protocol sequence and throws a IpcException if an invalid parameter is supplied.
     *
     * @param port
     *         The https port on the secure gateway.
     * @param unsecurePort
     *         The http port on the secure gateway.
     * @param protocolSequence
     *         The protocol sequence.
     * @throws IpcException
     *         If any of the supplied arguments is invalid.
     */
    private void validateConfiguration(int port, int unsecurePort, String protocolSequence) throws IpcException {
        // -1 is the value checked for an absent port; any other number, including zero, passes.
        if (port == -1) {
            throw new IpcException("ACS_GATEWAY_PORT is missing in configuration");
        }
        if (unsecurePort == -1) {
            throw new IpcException("ACS_GATEWAY_UNSECURE_PORT is missing in configuration");
        }
        if (protocolSequence == null || protocolSequence.isEmpty()) {
            throw new IpcException("ACS_GATEWAY_PROTOCOL_SEQUENCE is missing in configuration");
        }
    }

    @Override
    public void disconnect(String instanceId, String requestId, boolean keepServerOpen) throws IpcException {
        // Cleared before anything else so concurrent delegating calls fail fast while the client
        // shuts down.
        connected = false;
        if (gatewayClient != null) {
            try {
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                // Counts down whether or not the gateway reports a failure cause, so the wait
                // below ends on any completion.
                WebsocketRequestCallback callback = new WebsocketRequestCallback() {
                    @Override
                    public void completed(Throwable cause) {
                        countDownLatch.countDown();
                    }
                };
                gatewayClient.disconnectInstance(instanceId, requestId, callback);
                // The boolean result is ignored, so after at most five seconds the client is
                // stopped whether or not the acknowledgement came.
                countDownLatch.await(DISCONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                LOG.info("Unable send disconnect signal to Secure Gateway");
                LOG.debug(e.getMessage(), e);
            }
            try {
                gatewayClient.stop();
                // Nulled only after a successful stop; if stop throws, the reference stays but
                // connected is already false, so getClientOrFail still refuses it.
                gatewayClient = null;
            } catch (Exception e) {
                LOG.info("Unable to stop websocket client gracefully");
                LOG.debug(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public Map<String, String> connectInstance(@Nonnull String instanceId, String requestId, int pid, @Nonnull String host
            , @Nonnull Map<String, String> instanceConfiguration, @Nullable Map<String, String> auth) throws IpcException {
        return getClientOrFail().connectInstance(instanceId, requestId, pid, host, instanceConfiguration, auth);
    }

    @Override
    public Map<String, String> connectInstanceFrom(IpcTransport channel, @Nonnull String instanceId, String requestId, int pid, @Nonnull String host, @Nonnull String ip, @Nonnull Map<String, String> instanceConfiguration, @Nullable Map<String, String> auth) throws IpcException {
        // Returns the given configuration unchanged without contacting the gateway.
        return instanceConfiguration;
    }

    @Override
    public void disconnectInstance(String instanceId, String requestId, WebsocketRequestCallback callback) throws IpcException {
        getClientOrFail().disconnectInstance(instanceId, requestId, callback);
    }

    @Override
    public void registerService(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull String serviceInfo,
                                boolean multizone) throws IpcException {
        getClientOrFail().registerService(instanceId, requestId, serviceInfo, multizone);
    }

    @Override
    public void unregisterService(@Nonnull String instanceId, String requestId) throws IpcException {
        getClientOrFail().unregisterService(instanceId, requestId);
    }

    @Override
    public void unregisterClient(@Nonnull String instanceId, String requestId) throws IpcException {
        // Unregistering a client is carried out as an instance disconnect with no completion
        // callback.
        getClientOrFail().disconnectInstance(instanceId, requestId, null);
    }

    @Override
    public void setStatus(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull IpcServiceStatus status, String statusInfo) throws IpcException {
        getClientOrFail().setStatus(instanceId, requestId, status, statusInfo);
    }

    @Override
    public void query(@Nonnull String instanceId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String zone, @Nonnull String queryId) throws IpcException {
        getClientOrFail().query(instanceId, message, options, zone, queryId);
    }

    @Override
    public void send(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String zone) throws IpcException {
        getClientOrFail().send(instanceId, requestId, message, options, zone);
    }

    @Override
    public void broadcast(@Nonnull String instanceId, String requestId, @Nonnull String message, @Nullable IpcMessageOptions options,
                          @Nonnull String zone) throws IpcException {
        getClientOrFail().broadcast(instanceId, requestId, message, options, zone);
    }

    @Override
    public String subscribeToChannel(@Nonnull String instanceId, String requestId, @Nonnull String channelName,
                                     @Nonnull List<String> bindings, boolean multizone, @Nullable String subscriberId,
                                     ChannelOptions options) throws IpcException {
        return getClientOrFail().subscribeToChannel(instanceId, requestId, channelName, bindings, multizone,
                subscriberId, options);
    }

    @Override
    public void postToChannel(@Nonnull String instanceId, String requestId, @Nonnull String message, @Nonnull String zone) throws IpcException {
        getClientOrFail().postToChannel(instanceId, requestId, message, zone);

    }

    @Override
    public void unsubscribeFromChannel(@Nonnull String instanceId, String requestId,
                                       @Nonnull String channelName, @Nonnull String subscriberId, boolean multizone) throws IpcException {
        getClientOrFail().unsubscribeFromChannel(instanceId, requestId, channelName, subscriberId, multizone);
    }

    @Override
    public void unsubscribeFromChannels(@Nonnull String instanceId, String requestId, @Nonnull String subscriberId,
                                        boolean multizone) throws IpcException {
        getClientOrFail().unsubscribeFromChannels(instanceId, requestId, subscriberId, multizone);
    }

    @Override
    public void getEnvironmentInfo(String instanceId,
                                   AsyncCallback<EnvironmentInfo> asyncCallback) throws IpcException {
        getClientOrFail().getEnvironmentInfo(instanceId, asyncCallback);
    }

    @Override
    public boolean isMultizoneEnv(@Nonnull String instanceId) throws IpcException {
        return getClientOrFail().isMultizoneEnv(instanceId);
    }

    @Override
    public void sendResponse(String instanceId, String requestId, String message, String error) throws IpcException {
        getClientOrFail().sendResponse(instanceId, requestId, message, error);
    }

    @Override
    public void ack(String instanceId, String requestId) throws IpcException {
        getClientOrFail().ack(instanceId, requestId);
    }

    /**
     * Returns the client. If it is not connected an exception will be thrown.
     *
     * @return The client.
     * @throws IpcException
     *         If it is not connected.
     */
    private GatewayClient getClientOrFail() throws IpcException {
        // A local copy, so the null check and the return use the same reference even if disconnect
        // clears the field in between.
        GatewayClient client = gatewayClient;
        if (connected && client != null) {
            return client;
        } else {
            throw new IpcException("Not connected to secure gateway");
        }
    }

    /**
     * Get pid and hostname as a string list
     *
     * @return A string list where the first element contains the pid and the second one the hostname.
     */
    private static String[] getPidAndHostname() {
        String jmxName = ManagementFactory.getRuntimeMXBean().getName();
        // On common JVMs the name has the form "pid@hostname"; "4321@node1" splits into two parts,
        // while a name without '@', or with a second one, gives a different count and is rejected.
        String[] pidAndHostname = jmxName.split("@");
        if (pidAndHostname.length != 2) {
            throw new IllegalStateException("Couldn't get PID and/or hostname");
        }
        return pidAndHostname;
    }

    @Override
    public void startMonitor() {
        websocketKeepAliveJob = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("Websocket keepalive job", true));
        // Initial delay of zero sends the first ping at once; each later ping starts the
        // configured delay after the previous one ends, so slow pings never overlap.
        websocketKeepAliveJob.scheduleWithFixedDelay(
                getKeepAliveTask(),
                0,
                getIntEnvVar(ENV_KEEPALIVE_INTERVAL, DEFAULT_KEEPALIVE_INTERVAL),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void stopMonitor() {
        if (websocketKeepAliveJob != null) {
            // shutdown stops further runs but lets a ping already in progress finish.
            websocketKeepAliveJob.shutdown();
            websocketKeepAliveJob = null;
        }
    }

    @Override
    public void ping() {
        // Incoming pings are only logged; no reply is sent from here.
        LOG.trace("ServiceWebsocketEndpoint received ping");
    }

    private Runnable getKeepAliveTask() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the field directly instead of using getClientOrFail, so it pings even
                    // when the connected flag is false.
                    gatewayClient.ping();
                } catch (IpcException e) {
                    // Each failed ping reports the loss again; the schedule continues, so a later
                    // ping is still attempted.
                    connectionMonitor.connectionLost();
                    LOG.trace("Failed to send ping", e);
                }
            }
        };
    }

    private int getIntEnvVar(String name, int failsafeDefault) {
        // An unset variable gives the default; a set value such as "2000" becomes 2000 ms, and a
        // non-numeric one throws NumberFormatException out of startMonitor.
        return System.getenv(name) == null ?
                failsafeDefault : Integer.valueOf(System.getenv(name));
    }
}

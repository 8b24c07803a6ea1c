/*
 * A bus client that reaches a gateway through an IPC endpoint, and that also serves as the adapter
 * for the single service a connection may carry. connect() builds a small gateway configuration,
 * creates one BusGatewayToService to receive acks, responses and callbacks, and waits for the
 * connect ack through SyncRequestSender. Registration, unregistration and disconnect use the same
 * wait-for-ack pattern. Outgoing messages are serialized to JSON, and a handler or callback is
 * registered under a fresh request id before the endpoint is called. A lost connection leads
 * through connectionLost() to reconnect(), which tears the session down, connects again,
 * re-registers the service and replays channel subscriptions. The fields set by connect() are read
 * by most other methods, so connect() must run first.
 */
package com.dratetro.acs.service;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.AuthenticationProvider;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessConnectionException;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessSettings;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.annotations.Subscribe;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.channel.impl.ChannelControlCommand;
import com.dratetro.acs.bus.channel.impl.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.impl.ChannelRecoveryListener;
import com.dratetro.acs.bus.channel.impl.ChannelSubscriberAdapter;
import com.dratetro.acs.bus.connection.ConnectionListener;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.events.StatusChangedEvent;
import com.dratetro.acs.bus.impl.DefaultCallbackError;
import com.dratetro.acs.bus.impl.MessageBrokerClient;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.message.data.ObjectData;
import com.dratetro.acs.bus.message.serializer.JsonSerializer;
import com.dratetro.acs.bus.message.serializer.MessageSerializer;
import com.dratetro.acs.bus.message.serializer.SerializerException;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.bus.service.adapter.MessageProcessingHelper;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.bus.service.adapter.ServiceRequestHandler;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.events.ServiceStartedEvent;
import com.dratetro.acs.bus.service.events.ServiceStartingEvent;
import com.dratetro.acs.bus.service.events.ServiceStoppedEvent;
import com.dratetro.acs.bus.service.events.ServiceStoppingEvent;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.status.ServiceStatus;
import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.bus.zone.ServiceScope;
import com.dratetro.acs.ipc.api.ConnectionMonitor;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.ipc.api.response.EnvironmentInfo;
import com.dratetro.acs.ipc.exception.IpcAuthenticationException;
import com.dratetro.acs.ipc.exception.IpcConnectionException;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.exception.IpcGatewayInternalException;
import com.dratetro.acs.ipc.protobuf.Settings;
import com.dratetro.acs.ipc.util.IpcUtil;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.MetricsName;
import com.dratetro.acs.metrics.Timer;
import com.dratetro.acs.service.exception.BusAccessForbiddenByPoliciesException;
import com.dratetro.acs.service.exception.BusAccessForbiddenMultipleServicesRegistrationException;
import com.dratetro.acs.utils.LogThrottler;
import com.dratetro.acs.utils.UUIDProvider;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Three roles meet here: broker client, connection monitor handed to the endpoint on connect, and
 * the service adapter returned by getServiceAdapter. Incoming channel messages are passed on to
 * every handler collected by getChannelSubscriberAdapter.
 */
public class IpcMessageBrokerClient implements MessageBrokerClient<AccessInfo>, ConnectionMonitor, ChannelMessageHandler,
        ServiceAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(IpcMessageBrokerClient.class);

    /**
     * Key under which the JSON form of the AccessInfo is added to the connect configuration,
     * overwritten on each attempt.
     */
    private static final String ACCESS_OBJECT = "service.access.object";

    /**
     * Used when the constructor receives a null provider, so authenticationProvider is never null
     * afterwards and its map is always sent with connect.
     */
    private static final AuthenticationProvider DEFAULT_AUTHENTICATION_PROVIDER = new IpAuthenticationProvider();

    /**
     * One serializer instance handles query, send, broadcast and channel posts.
     */
    private final MessageSerializer<String> jsonSerializer = JsonSerializer.getInstance();

    private final IpcServiceIpcEndpoint serviceIpcEndpoint;
    /**
     * Filled by getChannelSubscriberAdapter and replayed by recoverChannelSubscription after a
     * reconnect; duplicates collapse because it is a set.
     */
    private final Set<ChannelRecoveryListener> channelRecoveryListeners;
    /**
     * Used as a concurrent set: only the keys are read, by handleMessage. Registering the same
     * handler twice keeps one entry, so it is called once per message.
     */
    private final Map<ChannelMessageHandler, Integer> channelMessageHandlers;
    private final AuthenticationProvider authenticationProvider;

    /**
     * Built by connect and reset to null at the start of each non-reconnect connect. The endpoint
     * delivers acks and responses to it, and every SyncRequestSender waits on it.
     */
    private BusGatewayToService gatewayToService;
    private AccessInfo accessInfo;
    /**
     * Set only after a connect ack that handleConnectError lets through. Cleared by disconnect()
     * and before each reconnect attempt.
     */
    private boolean connected;
    /**
     * Last settings given to connect, or the merged ones built by configure; reconnect after a
     * connection loss reads this field.
     */
    private BusAccessSettings settings;
    private ExecutorService mqExecutor;
    /**
     * Context of the one allowed service; while non-null, getServiceAdapter refuses another until
     * resetServiceContext clears it.
     */
    private ServiceContext serviceContext;
    /** Set once the gateway acknowledges the registration, cleared by the first stop. */
    private volatile boolean started;
    /**
     * Stored on every connect attempt; notifyConnected and notifyDisconnected skip it when null.
     */
    private ConnectionListener connectionListener;
    private final MetricsFacade metrics;
    private final LogThrottler throttler = new LogThrottler();

    /**
     * Only stores collaborators; no gateway traffic happens until connect.
     */
    IpcMessageBrokerClient(AuthenticationProvider authenticationProvider, IpcServiceIpcEndpoint serviceIpcEndpoint, @Nonnull MetricsFacade metrics) throws IOException {

        this.authenticationProvider = authenticationProvider == null ? DEFAULT_AUTHENTICATION_PROVIDER : authenticationProvider;

        this.serviceIpcEndpoint = serviceIpcEndpoint;
        this.channelRecoveryListeners = Collections.synchronizedSet(new HashSet<ChannelRecoveryListener>());
        this.channelMessageHandlers = new ConcurrentHashMap<>();
        this.metrics = metrics;
    }

    @Override
    public BusAccessSettings connect(@Nonnull final AccessInfo accessInfo, @Nullable ExecutorService mqExecutor) throws BusAccessException {
        // Each overload builds a fresh settings object, connects with it and returns it so the
        // caller sees the values actually used.
        final BusAccessSettings settings = new IpcEnvAwareBusAccessSettings();
        this.connect(settings, accessInfo, mqExecutor, null);
        return settings;
    }

    @Override
    public BusAccessSettings connect(@Nonnull final AccessInfo accessInfo, @Nullable ExecutorService mqExecutor, ConnectionListener connectionListener) throws BusAccessException {
        final BusAccessSettings settings = new IpcEnvAwareBusAccessSettings();
        this.connect(settings, accessInfo, mqExecutor, connectionListener);
        return settings;
    }

    @Override
    public BusAccessSettings connect(String url, @Nonnull final AccessInfo accessInfo, @Nullable ExecutorService mqExecutor) throws BusAccessException {
        final BusAccessSettings settings = new IpcEnvAwareBusAccessSettings();
        this.connect(settings, accessInfo, mqExecutor, null);
        return settings;
    }

    @Override
    public void connect(final BusAccessSettings settings, @Nonnull final AccessInfo accessInfo, ExecutorService mqExecutor) throws BusAccessException {
        connect(settings,accessInfo,mqExecutor,null);
    }

    @Override
    public void connect(final BusAccessSettings settings, @Nonnull final AccessInfo accessInfo,
                        ExecutorService mqExecutor, ConnectionListener connectionListener) throws BusAccessException {
        connect(settings, accessInfo, mqExecutor, connectionListener, false);
    }

    /**
     * Shared by every public connect and by reconnect. With initial attempts n > 0 it tries n
     * times. Negative n tries until success or interruption. For example, n = 3 failing every time
     * runs i = 0, 1 and 2, sleeping the reconnection delay after each failure, then throws
     * BusAccessConnectionException. With reconnect set, the loop condition stays true, but any
     * failure is rethrown, so one call makes one attempt.
     */
    private void connect(final BusAccessSettings settings, @Nonnull final AccessInfo accessInfo,
                        ExecutorService mqExecutor, ConnectionListener connectionListener, boolean reconnect)
            throws BusAccessException {

        // Already connected means nothing to do, which is why reconnect clears the flag before
        // calling in here.
        if (this.connected) return;

        // Zero initial attempts returns quietly, leaving connected false and throwing nothing; the
        // reconnect path ignores this setting.
        if (settings.getInitialConnectionAttempts() == 0 && !reconnect) {
            LOG.warn("Number of initial connection attempts is 0. Won't try to connect.");
            return;
        }

        // on reconnect the connection information is logged by reconnect() itself
        if (!reconnect) logConnectionInformation(settings);

        // The throttler thins out repeated failure logs. reconnect() starts its own, so it is
        // started here only if inactive, and the finally block stops it only for non-reconnect
        // calls.
        if(!throttler.isActive()) throttler.start();

        try {
            // Built once per call; only the ACCESS_OBJECT entry is rewritten on each attempt.
            Map<String, String> configuration = createServiceConfiguration(settings);
            // disconnect() stops the message handler's executors, so a new connect builds a new one.
            if (!reconnect) this.gatewayToService = null;
            for (int i = 0; i < settings.getInitialConnectionAttempts() || settings.getInitialConnectionAttempts() < 0 || reconnect; i++) {

                // Refreshed on every attempt, even failing ones, so reconnect, disconnect and the
                // messaging methods see the values of the latest call.
                this.connectionListener = connectionListener;
                this.accessInfo = accessInfo;
                this.settings = settings;
                this.mqExecutor = mqExecutor;

                // Created once per connect and reused across its attempts and reconnects, so
                // response handlers and callbacks registered on it are kept.
                if (this.gatewayToService == null) {
                    this.gatewayToService =
                            new BusGatewayToService(this.serviceIpcEndpoint, mqExecutor, this,
                                    this.metrics, this.serviceIpcEndpoint, accessInfo);
                }

                try {
                    configuration.put(ACCESS_OBJECT, new ObjectData(accessInfo).asJson().toString());

                    // The request id ties the gateway's ack to this attempt; SyncRequestSender
                    // waits on gatewayToService up to GATEWAY_CLIENT_RESPONSE_WAIT for it.
                    final String requestId = UUIDProvider.uuidAsString();
                    SyncRequestSender syncRequestSender = new SyncRequestSender(Settings.GATEWAY_CLIENT_RESPONSE_WAIT);

                    AckResult result = syncRequestSender.execute(new Callable<Void>() {
                        public Void call() throws Exception {
                            // The endpoint is handed gatewayToService for inbound traffic and this
                            // client as its connection monitor, along with the configuration and
                            // authentication map.
                            serviceIpcEndpoint.connect(
                                    accessInfo.getId(),
                                    requestId,
                                    gatewayToService,
                                    configuration,
                                    authenticationProvider == null ? null : authenticationProvider.asMap(),
                                            IpcMessageBrokerClient.this);

                            return null;
                        }
                    }, requestId, this.gatewayToService);

                    // An ack error of type authentication, connection or internal makes
                    // handleConnectError throw. Authentication ends the loop in the first catch
                    // below; the other two are retried like any other failure.
                    if (result.callbackError != null) {
                        // Server error. Log as ERROR
                        handleConnectError(result.callbackError.getMessage(), result.callbackError.getType().getName());
                    }

                    // notifyConnected fires only on a first connect; on the reconnect path
                    // connectionRecovered notifies once service and channels are restored.
                    this.connected = true;

                    if (!reconnect)
                        notifyConnected();

                    // Monitoring starts only after a successful connect.
                    serviceIpcEndpoint.startMonitor();
                    break;
                } catch (IpcAuthenticationException e) {
                    LOG.info("Authentication failure trying to connect to Secure Gateway: {}", e.getMessage());
                    throw new BusAccessForbiddenByPoliciesException(e.getMessage());
                } catch (Exception e) {
                    LOG.trace(e.getMessage(), e);
                    tryToDisconnect(accessInfo, true);

                    // On reconnect the failure goes back to reconnect(), whose loop does the
                    // counting and the delay.
                    if (reconnect) {
                        throw new BusAccessException("Failed to connect", e);
                    }
                    if (throttler.doLog()) {
                        LOG.debug(e.getMessage(), e);
                        final String spannedTime = throttler.getThrottlingPeriod();
                        if (spannedTime != null) {
                            String additionalMessage = String.format("Failed to connect for %s. Trying again...", spannedTime);
                            LOG.warn(additionalMessage);
                        } else {
                            LOG.warn("Failed to connect. Trying again...");
                        }
                    }
                    // An interrupt during the delay ends the retries. Control then reaches the
                    // connected check below, which throws.
                    try {
                        Thread.sleep(settings.getBusReconnectionDelay());
                    } catch (InterruptedException e1) {
                        LOG.trace(e1.getMessage(), e1);
                        break;
                    }
                }
            }
        } finally {
            if(!reconnect) throttler.stop();
        }

        // Reached when attempts run out or an interrupt breaks the loop. The message quotes the
        // configured count, so with a negative count only an interrupt gets here.
        if (!this.connected) {
            LOG.error("Failed to connect to secure gateway after attempting {} times", settings.getInitialConnectionAttempts());
            throw new BusAccessConnectionException(String.format("Failed to connect to secure gateway after attempting %s times", settings.getInitialConnectionAttempts()));
        }
    }

    /**
     * Builds the same gateway configuration that connect uses, only to log host, both ports,
     * protocol sequence and whether IpcUtil trusts self-signed certificates; no state changes.
     */
    private void logConnectionInformation(BusAccessSettings settings) {
        final Map<String, String> configuration = createServiceConfiguration(settings);

        final int gatewayPort = Settings.getIntFromConfig(configuration, Settings.GATEWAY_PORT);
        final int gatewayUnsecurePort = Settings.getIntFromConfig(configuration, Settings.GATEWAY_UNSECURE_PORT);
        final String protocolSequence = configuration.get(Settings.GATEWAY_PROTOCOL_SEQUENCE);
        final String host = configuration.get(Settings.GATEWAY_HOST);

        LOG.info("Trying to connect Secure Gateway: host=[{}], secure port=[{}], unsecure port=[{}], protocols=[{}]",
                host, gatewayPort, gatewayUnsecurePort, protocolSequence);

        if (IpcUtil.trustSelfSigned()) {
            LOG.info("Trust to self-signed certificates");
        } else {
            LOG.info("Do not trust to self-signed certificates");
        }
    }

    /**
     * Sends a disconnect and waits up to GATEWAY_CLIENT_DISCONNECT_WAIT for its ack. Every failure
     * is logged and swallowed, so the connect retry loop, disconnect() and reconnect carry on
     * regardless. The ack's error field is not examined. keepServerOpen is true between attempts
     * and on reconnect, and false only from disconnect().
     */
    private void tryToDisconnect(@Nonnull final AccessInfo accessInfo, final boolean keepServerOpen) {
        try {
            final String requestId = UUIDProvider.uuidAsString();
            SyncRequestSender syncRequestSender = new SyncRequestSender(Settings.GATEWAY_CLIENT_DISCONNECT_WAIT);

            syncRequestSender.execute(new Callable<Void>() {
                public Void call() throws Exception {
                    serviceIpcEndpoint.disconnect(accessInfo.getId(), requestId, keepServerOpen);

                    return null;
                }
            }, requestId, this.gatewayToService);


        } catch (Exception e) {
            LOG.error("Failed to disconnect IpcMessageBrokerClient", e);
            LOG.trace(e.getMessage(), e);
        }
    }

    @Override
    public boolean isConnected(boolean confirmInternalConnectionState) {
        return this.connected
                && this.serviceIpcEndpoint.isConnected();
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Needs a prior connect(), since accessInfo and gatewayToService are set there. The flag is
     * cleared first so isConnected() reports false during teardown.
     */
    @Override
    public void disconnect() {
        // Order of teardown: mark disconnected, stop monitoring, stop the service through the
        // adapter held by accessInfo, close the session, notify the listener. gatewayToService is
        // stopped in finally even if a step throws, which is why connect builds a new one.
        try {
            this.connected = false;

            serviceIpcEndpoint.stopMonitor();

            if (this.accessInfo.getServiceAdapter() != null) {
                this.accessInfo.getServiceAdapter().stop(true, null);
            }

            tryToDisconnect(this.accessInfo, false);
            notifyDisconnected();
        } finally {
            gatewayToService.stop();
        }
    }

    /**
     * The response handler is registered before the query goes out. If the IPC call fails, the
     * handler is removed and the failure is thrown.
     */
    @Override
    public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler, MessageOptions options, String zoneId) throws BusAccessException {
        String messageText;
        // queryId carries both UUID and string form; the string keys the response handler and
        // travels with the query so the response can be matched to it.
        final UUIDProvider.UUIDHolder queryId = UUIDProvider.uuidHolder();

        try {
            // The client transaction id is added before serialization so that it is part of the
            // JSON text.
            MessageProcessingHelper.addClientTransactionIdIfNotProvided(msg.context());
            messageText = jsonSerializer.to(msg);
        } catch (SerializerException e) {
            this.gatewayToService.removeResponseHandler(queryId.uuid);
            throw new BusAccessException(e.getMessage(), e);
        }

        // The handler is wrapped by instrumentHandler, which starts the query timer now.
        this.gatewayToService.addResponseHandler(queryId.uuidAsString, instrumentHandler(msg, handler));

        try {
            // Message options are converted to their IPC form; zoneId is passed through unchanged.
            this.serviceIpcEndpoint.query(accessInfo.getId(), messageText, IpcUtil.apiMessageOptionsToIpc(options), zoneId, queryId.uuidAsString);
        } catch (IpcException e) {
            this.gatewayToService.removeResponseHandler(queryId.uuid);
            throw new BusAccessException(e.getMessage(), e);
        }
    }

    @Override
    public void send(@Nonnull Message msg, MessageOptions options, @Nonnull String zoneId, AsyncCallback<Void> asyncCallback) throws BusAccessException {

        // Meter name comes from the message's service type, version and operation. It is marked
        // before serialization, so attempts that fail to serialize are counted too.
        this.metrics.meter(MetricsName.name("client.send.meter", toMetricBaseName(msg))).mark();
        String messageText;

        try {
            MessageProcessingHelper.addClientTransactionIdIfNotProvided(msg.context());
            messageText = jsonSerializer.to(msg);
        } catch (SerializerException e) {
            throw new BusAccessException(e.getMessage(), e);
        }

        try {
            final String requestId = UUIDProvider.uuidAsString();

            // The callback is registered under requestId before the endpoint call so the ack can
            // find it; a null callback registers nothing.
            addAsyncCallback(asyncCallback, requestId);
            this.serviceIpcEndpoint.send(accessInfo.getId(), requestId, messageText, IpcUtil.apiMessageOptionsToIpc(options),zoneId);

        } catch (IpcException e) {
            throw new BusAccessException(e.getMessage(), e);
        }
    }

    @Override
    public void broadcast(@Nonnull Message msg, MessageOptions options, @Nonnull String zoneId, AsyncCallback<Void> asyncCallback) throws BusAccessException {

        // Same flow as send, under a meter name built from "client.broadcast" and "meter" plus the
        // message base name.
        this.metrics.meter(MetricsName.name("client.broadcast", "meter", toMetricBaseName(msg))).mark();

        String messageText;
        try {
            MessageProcessingHelper.addClientTransactionIdIfNotProvided(msg.context());
            messageText = jsonSerializer.to(msg);
        } catch (SerializerException e) {
            throw new BusAccessException(e.getMessage(), e);
        }

        final String requestId = UUIDProvider.uuidAsString();
        addAsyncCallback(asyncCallback, requestId);

        try {
            this.serviceIpcEndpoint.broadcast(accessInfo.getId(), requestId, messageText,IpcUtil.apiMessageOptionsToIpc(options), zoneId);
        } catch (IpcException e) {
            throw new BusAccessException(e.getMessage(), e);
        }
    }

    @Override
    @Deprecated
    public void sendChannelControlMessage(@Nonnull String channelName, @Nonnull ChannelControlCommand command, @Nullable String targetZoneId) throws BusAccessException {
        LOG.warn("sendChannelControlMessage is deprecated");
    }

    @Override
    public void postToChannel(@Nonnull ChannelMessage msg, @Nullable String targetZoneId, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        try {
            // One meter covers all channel posts, with no per-service name.
            this.metrics.meter("client.postChannel.meter").mark();

            MessageProcessingHelper.addClientTransactionIdIfNotProvided(msg.context());
            // Channel messages use toChannel rather than the message form used by send.
            String messageText = jsonSerializer.toChannel(msg);

            // A null target zone is sent as an empty string. As in send and broadcast, IPC
            // failures are rethrown.
            String id = targetZoneId;

            if (id == null) {
                id = "";
            }

            final String requestId = UUIDProvider.uuidAsString();
            addAsyncCallback(asyncCallback, requestId);

            this.serviceIpcEndpoint.postToChannel(accessInfo.getId(), requestId, messageText, id);

        } catch (IpcException | SerializerException e) {
            throw new BusAccessException(e.getMessage(), e);
        }
    }

    /**
     * Requires connect() first, because the adapter shares the endpoint, accessInfo and
     * gatewayToService. The recovery listener is kept so reconnect() can restore its channels.
     */
    @Override
    public ChannelSubscriberAdapter getChannelSubscriberAdapter(ChannelSubscriber subscriber, ChannelOptions options, boolean isMultiZone, ChannelRecoveryListener recoveryListener, ChannelMessageHandler channelMessageHandler, BusAccess busAccess) {
        // Recording the listener lets reconnect replay this subscription. Recording the handler
        // makes handleMessage deliver to it. Each call returns a new adapter bound to the current
        // accessInfo and gatewayToService.
        this.channelRecoveryListeners.add(recoveryListener);
        this.channelMessageHandlers.put(channelMessageHandler, channelMessageHandler.hashCode());
        return new IpcChannelSubscriberAdapter(isMultiZone, options, this.serviceIpcEndpoint, this.accessInfo, this.gatewayToService);
    }

    @Override
    public ChannelSubscriberAdapter getChannelSubscriberAdapter(com.dratetro.acs.bus.channel.ChannelMessageHandler handler, ChannelOptions options, boolean isMultiZone, ChannelRecoveryListener recoveryListener, ChannelMessageHandler channelMessageHandler, BusAccess busAccess) {
        // Same registration and adapter construction as the overload above.
        this.channelRecoveryListeners.add(recoveryListener);
        this.channelMessageHandlers.put(channelMessageHandler, channelMessageHandler.hashCode());
        return new IpcChannelSubscriberAdapter(isMultiZone, options, this.serviceIpcEndpoint, this.accessInfo, this.gatewayToService);
    }

    @Override
    public ServiceAdapter getServiceAdapter(ServiceContext serviceCtx) throws BusAccessForbiddenMultipleServicesRegistrationException {

        // The current implementation only support one service per MessageBrokerClient.
        // So if a serviceContext has already been set here any attempt of setting a new one
        // must fail
        if (this.serviceContext != null) {
            throw new BusAccessForbiddenMultipleServicesRegistrationException("Only one service is allowed per BusAccess");
        }

        // The one-service check runs first, so a second call with null reports the
        // multiple-services exception rather than this one.
        if (serviceCtx == null) {
            throw new IllegalArgumentException("ServiceContext can't be null");
        }

        this.serviceContext = serviceCtx;
        // Subscribing this adapter to the context's events routes StatusChangedEvents to
        // serviceStatusChanged. gatewayToService receives the context too;
        // recoverServiceRegistration sets it again after a reconnect.
        serviceCtx.subscribeToEvents(this);

        this.gatewayToService.setServiceContext(serviceCtx);

        return this;
    }

    public ServiceRequestHandler createRequestHandler(ServiceContext context) {
        // Always throws; no request handler is created by this client.
        throw new UnsupportedOperationException();
    }

    public void setRegistryClient(RegistryClient registry) {
        // Nothing to do
    }

    /**
     * Each attempt tears down, reconnects with a single connect try, re-registers the service,
     * replays channels and notifies the listener. Any BusAccessException from these steps counts
     * as a failed attempt. For example, reconnection attempts = 2 with both failing sleeps the
     * delay twice, then throws BusAccessConnectionException. A negative count retries until
     * success or interrupt. A count of zero only tears down and returns without an exception.
     */
    public void reconnect(BusAccessSettings settings) throws BusAccessException{
        if (settings.getReconnectionAttempts() == 0) {
            LOG.warn("Number of reconnection attempts is 0. Won't try to reconnect");
            disconnectBeforeRecoverConnection();
            return;
        }
        logConnectionInformation(settings);
        // Started here and stopped in finally; the inner connect with reconnect true leaves it
        // running.
        throttler.start();
        try {
            for (int i = 0; i < settings.getReconnectionAttempts() || settings.getReconnectionAttempts() < 0; i++) {
                // Runs before every attempt, the first included, so a stale session is closed with
                // keepServerOpen true before connecting again.
                disconnectBeforeRecoverConnection();
                try {
                    recoverGatewayConnection();
                    recoverServiceRegistration();
                    recoverChannelSubscription();
                    connectionRecovered();
                    break;
                } catch (BusAccessException e) {
                    if(throttler.doLog()) {
                        LOG.debug(e.getMessage(), e);
                        final String spannedTime = throttler.getThrottlingPeriod();
                        if (spannedTime != null) {
                            String additionalMessage = String.format("Failed to recover connection for %s. Trying again...", spannedTime);
                            LOG.warn(additionalMessage);
                        } else {
                            LOG.warn("Failed to recover connection. Trying again...");
                        }
                    }
                    try {
                        Thread.sleep(settings.getBusReconnectionDelay());
                    } catch (InterruptedException e1) {
                        LOG.trace(e1.getMessage(), e1);
                        // An interrupt ends the retries; the connected check below then decides
                        // whether to throw.
                        break;
                    }
                }
            }
        } finally {
                throttler.stop();
        }

        if (!this.connected) {
            LOG.error("Failed to reconnect to secure gateway after attempting {} times", settings.getReconnectionAttempts());
            throw new BusAccessConnectionException(String.format("Failed to reconnect to secure gateway after attempting %s times", settings.getReconnectionAttempts()));
        }
    }

    /**
     * Shared teardown for reconnect. The service adapter held by accessInfo is stopped with force
     * and no callback, so its unregister waits for an ack. The connected flag is cleared first so
     * connect will proceed.
     */
    private void disconnectBeforeRecoverConnection() {
        this.connected = false;
        if (this.accessInfo.getServiceAdapter() != null) {
            this.accessInfo.getServiceAdapter().stop(true, null);
        }

        // when the connection suddenly drops we should still try to disconnect before reconnecting
        tryToDisconnect(this.accessInfo, true);
    }

    @Subscribe
    public void serviceStatusChanged(StatusChangedEvent event) {
        // The event's callback, if any, is registered under requestId before the status is sent.
        // The core status code is mapped to the IPC code and sent with its details. IPC failures
        // are logged and not rethrown.
        final String requestId = UUIDProvider.uuidAsString();
        addAsyncCallback(event.getAsyncCallback(), requestId);

        ServiceStatus serviceStatus = event.getServiceContext().getServiceStatus();

        try {
            this.serviceIpcEndpoint.setStatus(accessInfo.getId(), requestId,
                    IpcUtil.coreStatusCodeToIpc(serviceStatus.getCode()), serviceStatus.getDetails());
        } catch (IpcException e) {
            LOG.error("Failed to change service status", e);
        }
    }

    private void recoverGatewayConnection() throws BusAccessException {
        // Uses the stored settings field and the values saved by the last connect. With reconnect
        // true, connect skips logging, keeps gatewayToService, does not notify, and rethrows a
        // failure.
        connect(settings, this.accessInfo, this.mqExecutor, this.connectionListener, true);
    }

    private void recoverServiceRegistration() throws BusAccessException {
        // Only when accessInfo holds an adapter. The context is set on gatewayToService again
        // before start() re-registers the service.
        if (this.accessInfo.getServiceAdapter() != null) {
            this.gatewayToService.setServiceContext(this.serviceContext);
            this.accessInfo.getServiceAdapter().start();
        }
    }

    private void recoverChannelSubscription() throws BusAccessException {
        // Iterating a Collections.synchronizedSet requires holding its lock, so listeners added
        // meanwhile wait until recovery finishes.
        synchronized (channelRecoveryListeners) {
            for (ChannelRecoveryListener listener : channelRecoveryListeners) {
                listener.recoverChannels();
            }
        }
    }

    /**
     * A null callback means no request is sent. Without a local registry, Zone.LOCAL is
     * reported instead of an error.
     */
    public void getIcsZone(final AsyncCallback<IcsZone> asyncCallback) {
        if (asyncCallback == null) {
            LOG.info("Asynchronous callback is not provided");
            return;
        }

        try {

            // Asks the endpoint for environment info and reports the zone id of the local
            // registry.
            this.serviceIpcEndpoint.getEnvironmentInfo(this.accessInfo.getId(),
                    new AsyncCallback<EnvironmentInfo>() {

                        public void onSuccess(EnvironmentInfo result) {
                            Registry localRegistry = result.getRegistry().getLocalRegistry();
                            if (localRegistry == null) {
                                asyncCallback.onSuccess(new IcsZone(Zone.LOCAL, null));
                            } else {
                                asyncCallback.onSuccess(new IcsZone(localRegistry.getZone().getId(), null));
                            }
                        }

                        public void onError(CallbackError error) {
                            asyncCallback.onError(error);
                        }
                    }
            );
        } catch (IpcException e) {
            LOG.error("Failed to get IcsZone", e);
            // A synchronous IPC failure is turned into an INTERNAL callback error, so the caller
            // is answered either way.
            asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, "Failed to get IcsZone"));
        }
    }

    public IcsZone getIcsZone() {
        // Blocking form: it waits up to GATEWAY_CLIENT_RESPONSE_WAIT ms. A timeout, an exception
        // or a null result all give Zone.DEFAULT_LOCAL_ZONE.
        final FutureAsyncCallback<IcsZone> asyncCallback = new FutureAsyncCallback<IcsZone>();
        getIcsZone(asyncCallback);
        IcsZone icsZone = Zone.DEFAULT_LOCAL_ZONE;
        try {
            FutureAsyncResult<IcsZone> icsZoneResult = asyncCallback.get(Settings.GATEWAY_CLIENT_RESPONSE_WAIT, TimeUnit.MILLISECONDS);

            icsZone = icsZoneResult.result;
        } catch (Exception e) {
            LOG.warn("Failed to get ICS Zone");
            LOG.trace(e.getMessage(), e);
        }
        return (icsZone != null) ? icsZone : Zone.DEFAULT_LOCAL_ZONE;
    }

    public boolean isMultizone() {
        try {
            // An IPC failure is logged and treated as a single-zone environment.
            return this.serviceIpcEndpoint.isMultizoneEnv(this.accessInfo.getId());
        } catch (IpcException e) {
            LOG.error("Failed to check whether environment is multizone or not", e);
            return false;
        }
    }

    /**
     * Takes the gateway's proxy configuration: the settings it names, under their OSGi names,
     * replace the current ones for what follows, reconnects included; the others keep their
     * values.
     */
    public BusAccessSettings configure(@Nonnull Map<String, String> proxyConfiguration) {
        // The base map carries the four gateway keys plus five numeric settings. Entries in
        // proxyConfiguration win. For example, current reconnection attempts 5 and a proxy entry
        // "reconnection.attempts" = "-1" give -1 in the new settings, while a gateway host absent
        // from the proxy map keeps its value.
        Map<String, String> merged = createServiceConfiguration(this.settings);
        merged.put("query.timeout", String.valueOf(this.settings.getQueryTimeout()));
        merged.put("send.to.any.compatible", String.valueOf(this.settings.getSendToAnyCompatible()));
        merged.put("initial.connection.attempts", String.valueOf(this.settings.getInitialConnectionAttempts()));
        merged.put("reconnection.attempts", String.valueOf(this.settings.getReconnectionAttempts()));
        merged.put("bus.reconnection.delay", String.valueOf(this.settings.getBusReconnectionDelay()));
        merged.putAll(proxyConfiguration);
        this.settings = new IpcEnvAwareBusAccessSettings(merged);
        return this.settings;
    }

    /**
     * Only the gateway host, both ports and the protocol sequence; used for connect, for logging
     * and as the base of configure.
     */
    private Map<String, String> createServiceConfiguration(BusAccessSettings settings) {
        Map<String, String> result = new HashMap<String, String>();

        result.put(Settings.GATEWAY_HOST, settings.getGatewayHost());
        result.put(Settings.GATEWAY_PORT, Integer.toString(settings.getGatewayPort()));
        result.put(Settings.GATEWAY_UNSECURE_PORT, Integer.toString(settings.getGatewayUnsecurePort()));
        result.put(Settings.GATEWAY_PROTOCOL_SEQUENCE, settings.getGatewayProtocolSequence());

        return result;
    }

    /**
     * Listener exceptions are logged and kept from the connect and reconnect flow; the listener is
     * called with a null argument.
     */
    private void notifyConnected() {
        try {
            if (this.connectionListener != null) {
                this.connectionListener.onConnect(null);
            }
        } catch (Exception e) {
            LOG.warn("Error occurred in the ConnectionListener", e);
        }
    }

    private void notifyDisconnected() {
        try {
            if (this.connectionListener != null) {
                this.connectionListener.onDisconnect(null);
            }
        } catch (Exception e) {
            LOG.warn("Error occurred in the ConnectionListener", e);
        }
    }

    /**
     * Entry point when the connection drops: monitoring stops, the listener hears of the
     * disconnect, then reconnect runs with the stored settings. A final reconnect failure is only
     * traced, leaving the client disconnected.
     */
    public void connectionLost() {
        try {
            serviceIpcEndpoint.stopMonitor();
            notifyDisconnected();
            reconnect(settings);
        } catch (BusAccessException e) {
            LOG.trace(e.getMessage(), e);
        }
    }

    public void connectionRecovered() {
        // Called by reconnect only after the gateway, service registration and channels are all
        // restored.
        notifyConnected();
    }


    @Override
    public void handleMessage(String subscriberId, ChannelMessage msg) {
        // Every registered handler gets every message; ConcurrentHashMap gives no defined order
        // among them.
        for (ChannelMessageHandler handler : channelMessageHandlers.keySet()) {
            handler.handleMessage(subscriberId, msg);
        }
    }


    public void resetServiceContext() {
        // Clearing both fields lets a later getServiceAdapter succeed and stops gatewayToService
        // using the old context.
        this.serviceContext = null;
        this.gatewayToService.setServiceContext(null);
    }

    /**
     * The timer starts when the wrapper is built, just before the query goes out. Each completion
     * path stops it in finally, even if the caller's handler throws. A response carrying errors, a
     * processing error and a timeout each mark their own meter under the same base name.
     */
    private ResponseHandler instrumentHandler(final Message msg, final ResponseHandler handler) {
        final String baseName = toMetricBaseName(msg);
        final Timer.Context time = metrics.timer(MetricsName.name("client.query.timer", baseName)).time();
        return new ResponseHandler() {
            @Override
            public void onResponse(@Nonnull Message response) {
                try {
                    handler.onResponse(response);
                } finally {
                    time.stop();
                    if (!response.errors().isEmpty()) {
                        metrics.meter(MetricsName.name("client.query.error", baseName)).mark();
                    }
                }
            }

            @Override
            public void onMessageProcessingError(@Nonnull String error) {
                try {
                    handler.onMessageProcessingError(error);
                } finally {
                    time.stop();
                    metrics.meter(MetricsName.name("client.query.error", baseName)).mark();
                }
            }

            @Override
            public void onTimeout() {
                try {
                    handler.onTimeout();
                } finally {
                    time.stop();
                    metrics.meter(MetricsName.name("client.query.timeout", baseName)).mark();
                }
            }
        };
    }


    private String toMetricBaseName(Message msg) {
        return toMetricBaseName(msg, msg.getOperation());
    }

    private String toMetricBaseName(Message msg, String operation) {
        // For example, a message of some service type, version and operation yields a name built
        // by MetricsName from the type and version, followed by the operation.
        return MetricsName.name(MetricsName.fromServiceInfo(msg.getServiceType(), msg.getServiceVersion()), operation);
    }


    private static class IpAuthenticationProvider extends AuthenticationProvider {
        /**
         * Default provider identified by "ip", with null as its second argument.
         */
        IpAuthenticationProvider() { super("ip", null); }
    }


    private void handleConnectError(String errorMessage, String errorType)
            throws IpcAuthenticationException, IpcConnectionException, IpcGatewayInternalException {
        // The match is exact and case-sensitive on the type name; each of the three known types is
        // logged at ERROR and thrown.
        switch (errorType) {
            case "authentication": {
                LOG.error("Authentication error: {}", errorMessage);
                throw new IpcAuthenticationException(errorMessage);
            }
            case "connection": {
                LOG.error("Connection error: {}", errorMessage);
                throw new IpcConnectionException(errorMessage);
            }
            case "internal": {
                LOG.error("Gateway internal error: {}", errorMessage);
                throw new IpcGatewayInternalException(errorMessage);
            }
            default:
                // Any other error type is treated as a successful connection.
                LOG.debug("Successfully connected to Secure Gateway");
        }
    }

    /**
     * Adapts the caller's Void callback to the map-typed callback that gatewayToService expects;
     * the map result is dropped and onSuccess gets null. A null callback registers nothing.
     */
    private void addAsyncCallback(AsyncCallback<Void> asyncCallback, final String requestId) {
        if (asyncCallback != null) {

            AsyncCallback<Map<String, String>> callback = new AsyncCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> result) {
                    asyncCallback.onSuccess(null);
                }

                @Override
                public void onError(CallbackError error) {
                    asyncCallback.onError(error);
                }
            };

            gatewayToService.addAsyncCallback(requestId, callback);
        }
    }

    @Override
    public void start() throws BusAccessException {
        try {
            final ServiceInfo serviceInfo = serviceContext.getServiceInfo();
            serviceContext.postEvent(new ServiceStartingEvent(serviceContext));

            final String requestId = UUIDProvider.uuidAsString();

            SyncRequestSender syncRequestSender = new SyncRequestSender(Settings.GATEWAY_CLIENT_RESPONSE_WAIT);

            AckResult result = syncRequestSender.execute(new Callable<Void>() {
                public Void call() throws Exception {
                    serviceIpcEndpoint.registerService(accessInfo.getId(), requestId, JsonSerializer.serializeServiceInfo(serviceInfo),
                            serviceInfo.getScope().equals(ServiceScope.MULTIZONE));

                    return null;
                }
            }, requestId, this.gatewayToService);

            if (result.callbackError != null) {
                switch (result.callbackError.getType()) {
                    case FORBIDDEN_BY_POLICIES:
                        throw new BusAccessForbiddenByPoliciesException(result.callbackError.getMessage());
                    case FORBIDDEN_MULTIPLE:
                        throw new BusAccessForbiddenMultipleServicesRegistrationException(result.callbackError.getMessage());
                    default:
                        throw new BusAccessException(result.callbackError.getMessage());
                }
            }
            this.started = true;
            serviceContext.postEvent(new ServiceStartedEvent(serviceContext));
        } catch (SerializerException e) {
            LOG.error("ServiceInfo serialization failure", e);
            // Serialization failure is reported as an IllegalArgumentException rather than a bus
            // exception.
            throw new IllegalArgumentException(e);
        } catch (BusAccessException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as a missing ack, are wrapped as BusAccessException carrying
            // only the message.
            throw new BusAccessException(e.getMessage());
        }
    }

    @Override
    public @Nonnull ServiceContext getServiceContext() {
        return serviceContext;
    }

    /**
     * With a callback, unregistering is asynchronous. Without one, it waits up to 20 000 ms for
     * the ack. force only reaches the stopping and stopped events, which a started service gets
     * once however often it is stopped. Failures never propagate and are logged through the
     * throttler.
     */
    @Override
    public void stop(boolean force, AsyncCallback<Void> asyncCallback) {
        // Taken before unregisterService resets the context, which it does before the ack.
        final ServiceContext context = this.started ? this.serviceContext : null;
        // Cleared at once, so a second stop finds started false, takes a null context and posts no
        // events.
        this.started = false;
        if (context != null) {
            context.postEvent(new ServiceStoppingEvent(context, force));
        }

        try {
            final String requestId = UUIDProvider.uuidAsString();


            // Async path: the stopped event and the caller's success follow only a successful ack;
            // an error goes to the caller alone.
            if (asyncCallback != null) {
                addAsyncCallback(new AsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        postStopped(context, force);
                        asyncCallback.onSuccess(result);
                    }

                    @Override
                    public void onError(CallbackError error) {
                        asyncCallback.onError(error);
                    }
                }, requestId);

                serviceIpcEndpoint.unregisterService(accessInfo.getId(), requestId);
            } else {
                SyncRequestSender syncRequestSender = new SyncRequestSender(Settings.GATEWAY_CLIENT_RESPONSE_WAIT);

                AckResult result = syncRequestSender.execute(new Callable<Void>() {
                    public Void call() throws Exception {
                        serviceIpcEndpoint.unregisterService(accessInfo.getId(), requestId);

                        return null;
                    }
                }, requestId, this.gatewayToService);
                // Sync path: the stopped event is posted only when an ack arrived without an
                // error; otherwise nothing is thrown.
                if (result != null && result.callbackError == null) {
                    postStopped(context, force);
                }
            }

        } catch (Exception e) {
            // Failures are logged at INFO only as often as the throttler allows; the full trace
            // goes to TRACE.
            if (throttler.doLog()){
                LOG.info("Failed to unregister service gracefully. instanceId=[{}]", accessInfo.getId());
            }
            LOG.trace(e.getMessage(), e);
        }
    }

    /**
     * A null context, meaning the service was not started, posts nothing.
     */
    private static void postStopped(ServiceContext context, boolean force) {
        if (context != null) {
            context.postEvent(new ServiceStoppedEvent(context, force));
        }
    }

    public boolean isActive() {
        // Reports the endpoint's connection only, not the local connected flag.
        return this.serviceIpcEndpoint.isConnected();
    }
}

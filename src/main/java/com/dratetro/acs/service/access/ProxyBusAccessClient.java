/*
 * Sends every message and channel operation of this client through a MessageBrokerClient, always
 * tagged with the one zone id fixed at construction, and answers registry questions (service
 * versions, availability) from environment info fetched over an IPC endpoint for this client's
 * access id. Asynchronous methods report through an AsyncCallback. Each synchronous variant wraps
 * a FutureAsyncCallback, calls its asynchronous twin and blocks for
 * Settings.GATEWAY_CLIENT_RESPONSE_WAIT milliseconds. The three version lookups share one path:
 * the public method supplies a GetVersionCallable that picks the default, earliest or latest map;
 * getVersionAsync fetches environment info; getVersion finds this zone's registry through
 * getRegistry and applies the callable. A result of -1 means not found and becomes either a
 * callback error or a DestinationNotFoundException. Query options default to the settings' query
 * timeout, or DEFAULT_TIMEOUT when no settings are set.
 */
package com.dratetro.acs.service.access;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessSettings;
import com.dratetro.acs.bus.BusClient;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.DestinationNotFoundException;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.QueryAsyncCallback;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.impl.ChannelControlCommand;
import com.dratetro.acs.bus.channel.impl.MutableChannelContext;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.impl.DefaultCallbackError;
import com.dratetro.acs.bus.impl.FutureResponseHandler;
import com.dratetro.acs.bus.impl.MessageBrokerClient;
import com.dratetro.acs.bus.impl.client.BusClientFactory;
import com.dratetro.acs.bus.impl.registry.ServiceAvailableHelper;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageHelper;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.ipc.api.response.EnvironmentInfo;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.Settings;
import com.dratetro.acs.utils.UUIDProvider;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link BusAccessClient} that forwards to a {@link MessageBrokerClient}.
 */
public class ProxyBusAccessClient implements BusAccessClient {
    private static final Logger LOG = LoggerFactory.getLogger(ProxyBusAccessClient.class);

    /**
     * Fallback timeout that getMessageOptions puts into MessageOptions when settings is null.
     */
    private final static long DEFAULT_TIMEOUT = 10_000L;
    /**
     * Passed to the broker on every send, query, broadcast, channel post and channel control call,
     * and used as the key for choosing the registry in getVersion.
     */
    private final String zoneId;

    private final IpcServiceIpcEndpoint ipcEndpoint;
    private final AccessInfo accessInfo;

    /**
     * Target of every message and channel operation; package code can reach it through
     * getMessageBrokerClient.
     */
    private MessageBrokerClient broker;

    /**
     * Null when the four-argument constructor was used and setSettings has not been called;
     * getMessageOptions then falls back to DEFAULT_TIMEOUT.
     */
    protected BusAccessSettings settings;

    /**
     * @param broker       - {@link MessageBrokerClient} used to deliver messages
     * @param zoneId       - id of the target zone.
     * @param ipcEndpoint  required for environment info
     * @param accessInfo   required for environment info
     */
    public ProxyBusAccessClient(@Nonnull MessageBrokerClient broker,
                                @Nonnull String zoneId,
                                @Nonnull IpcServiceIpcEndpoint ipcEndpoint,
                                @Nonnull AccessInfo accessInfo) {
        this.broker = broker;
        this.zoneId = zoneId;
        this.ipcEndpoint = ipcEndpoint;
        this.accessInfo = accessInfo;
    }

    /**
     * @param broker       - {@link MessageBrokerClient} used to deliver messages
     * @param zoneId       - id of the target zone.
     * @param settings     - {@link BusAccessSettings} with initial settings
     * @param ipcEndpoint  required for environment info
     * @param accessInfo   required for environment info
     */
    public ProxyBusAccessClient(@Nonnull MessageBrokerClient broker,
                                @Nonnull String zoneId, @Nonnull BusAccessSettings settings,
                                @Nonnull IpcServiceIpcEndpoint ipcEndpoint,
                                @Nonnull AccessInfo accessInfo) {
        // Reuses the four-argument constructor so the shared fields are assigned in one place;
        // settings is the only extra state.
        this(broker, zoneId, ipcEndpoint, accessInfo);
        this.settings = settings;
    }

    @Override
    public void query(@Nonnull Message msg, MessageOptions options, QueryAsyncCallback asyncCallback) throws BusAccessException {
        // Adapts the broker's ResponseHandler to the QueryAsyncCallback. A response goes to
        // onSuccess, a processing error string is wrapped as an INTERNAL DefaultCallbackError and
        // logged before onError, and a timeout is forwarded unchanged.
        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onResponse(@Nonnull Message response) {
                asyncCallback.onSuccess(response);
            }

            @Override
            public void onMessageProcessingError(@Nonnull String error) {
                DefaultCallbackError callbackError = new DefaultCallbackError(CallbackErrorType.INTERNAL, error);
                LOG.warn("Internal error occurred on processing message. " +
                        "Error type: [{}]; error message: [{}]",
                        callbackError.getType(), callbackError.getMessage());
                asyncCallback.onError(callbackError);
            }

            @Override
            public void onTimeout() {
                asyncCallback.onTimeout();
            }
        };
        // A null options argument is replaced with settings-based defaults here, whereas send and
        // broadcast pass their options to the broker as given, even when null.
        broker.query(msg, responseHandler, options != null ? options : getMessageOptions(), zoneId);
    }

    @Override
    public void send(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        // Options and callback go to the broker unchanged; null is not replaced with defaults
        // here.
        broker.send(msg, options, zoneId, asyncCallback);
    }

    @Override
    public void broadcast(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        broker.broadcast(msg, options, zoneId, asyncCallback);
    }

    @Override
    public void postToChannel(@Nonnull ChannelMessage msg, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        broker.postToChannel(msg, zoneId, asyncCallback);
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    @Deprecated
    public Message query(@Nonnull Message msg) throws BusAccessException {
        LOG.warn("[DEPRECATED] Synchronous query is deprecated");
        // Blocks by way of the two-argument query, which waits on the future from querySync, so
        // the default timeout governs the wait.
        return query(msg, getMessageOptions());
    }

    @Deprecated
    @Override
    public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler) throws BusAccessException {
        // Always uses the default options; the three-argument overload is the one that takes the
        // caller's options.
        broker.query(msg, handler, getMessageOptions(), zoneId);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public void send(@Nonnull Message msg) throws BusAccessException {
        // Passes null options and a null callback, so no outcome is reported back through this
        // method.
        broker.send(msg, null, zoneId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void broadcast(@Nonnull Message msg) throws BusAccessException {
        broker.broadcast(msg, null, zoneId, null);
    }

    @Nonnull
    @Deprecated
    @Override
    public Message query(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        LOG.warn("[DEPRECATED] Synchronous query is deprecated");
        // The future comes from querySync; MessageHelper turns it into the returned message.
        return MessageHelper.getMessageFromFuture(querySync(msg, options));
    }

    @Nonnull
    @Deprecated
    @Override
    public Future<Message> querySync(@Nonnull Message msg) throws BusAccessException {
        return querySync(msg, getMessageOptions());
    }

    @Nonnull
    @Deprecated
    @Override
    public Future<Message> querySync(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        // The handler gets the same timeout that travels with the query. The future is returned
        // straight away, before any response has arrived.
        FutureResponseHandler handler = new FutureResponseHandler(options.getTimeout());
        query(msg, handler, options);
        return handler.getResponse();
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler, @Nonnull MessageOptions options) throws BusAccessException {
        broker.query(msg, handler, options, zoneId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void send(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        broker.send(msg, options, zoneId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void broadcast(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        broker.broadcast(msg, options, zoneId, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postToChannel(@Nonnull ChannelMessage channelMsg) throws BusAccessException {
        // Uses getTargetZoneId, which returns the same zoneId the other methods pass directly.
        broker.postToChannel(channelMsg, getTargetZoneId(), null);
    }

    private MessageOptions getMessageOptions() {
        // A fresh MessageOptions on each call. With settings null this is MessageOptions(10_000);
        // with settings whose query timeout is 3000 it is MessageOptions(3000).
        return new MessageOptions(settings == null ? DEFAULT_TIMEOUT : settings.getQueryTimeout());
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Deprecated
    @Override
    public ChannelContext createChannel() throws BusAccessException {
        // Builds a name of the form "generated." followed by a UUID string, then takes the
        // named-channel path.
        return createChannel(String.format("generated.%s", UUIDProvider.uuidAsString()));
    }

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Deprecated
    @Override
    public ChannelContext createChannel(@Nonnull String name) throws BusAccessException {
        // @Nonnull is only an annotation and is not checked at run time, so a null name is
        // rejected explicitly before anything reaches the broker.
        if (name == null) {
            throw new IllegalArgumentException("Channel name must not be null");
        }
        // After the CREATE control message goes to this client's zone, a context holding only the
        // name is returned.
        broker.sendChannelControlMessage(name, ChannelControlCommand.CREATE, getTargetZoneId());
        return new MutableChannelContext(name);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    @Override
    public void closeChannel(@Nonnull String name) throws BusAccessException {
        if (name == null) {
            throw new IllegalArgumentException("Channel name must not be null");
        }
        // EOC is the control command sent here to end the named channel in this client's zone.
        broker.sendChannelControlMessage(name, ChannelControlCommand.EOC, getTargetZoneId());
    }

    @Nonnull
    @Override
    public <T> T getProxyClient(@Nonnull Class<T> service) {
        // Hands this client to the factory together with the service interface.
        return BusClientFactory.createProxy(service, this);
    }

    @Nonnull
    @Override
    public <T> BusClient asBusClient(@Nonnull T proxy) {
        return BusClientFactory.asClient(proxy);
    }

    @Override
    public void getDefaultVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        // Without a callback the result could not be delivered, so nothing is fetched and the call
        // only logs at info level.
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        // Reads the realm's entry from the default-versions map. A null map or a missing realm
        // yields null, which getVersion turns into -1.
        GetVersionCallable callable = new GetVersionCallable() {
            @Override
            public Integer call(Registry.RegistryInfoService registryInfoService) {
                return registryInfoService.getDefaultVersions() == null ?
                        null : registryInfoService.getDefaultVersions().get(serviceRealm);
            }
        };
        getVersionAsync(serviceType, asyncCallback, callable);
    }

    @Override
    public void getEarliestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        // Same as the default lookup, but reads the earliest-versions map.
        GetVersionCallable callable = new GetVersionCallable() {
            @Override
            public Integer call(Registry.RegistryInfoService registryInfoService) {
                return registryInfoService.getEarliestVersions() == null ?
                        null : registryInfoService.getEarliestVersions().get(serviceRealm);
            }
        };
        getVersionAsync(serviceType, asyncCallback, callable);
    }

    @Override
    public void getLatestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        // Same as the default lookup, but reads the latest-versions map.
        GetVersionCallable callable = new GetVersionCallable() {
            @Override
            public Integer call(Registry.RegistryInfoService registryInfoService) {
                return registryInfoService.getLatestVersions() == null ?
                        null : registryInfoService.getLatestVersions().get(serviceRealm);
            }
        };
        getVersionAsync(serviceType, asyncCallback, callable);
    }

    @Override
    public void isServiceAvailable(@Nonnull ServiceSignature signature, final AsyncCallback<Boolean> asyncCallback) {
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        try {
            // Availability is decided by ServiceAvailableHelper from the environment's registries
            // holder for this client's zone; an IPC error callback is forwarded as is.
            ipcEndpoint.getEnvironmentInfo(accessInfo.getId(), new AsyncCallback<EnvironmentInfo>() {
                @Override
                public void onSuccess(EnvironmentInfo result) {
                    RegistriesHolder registriesHolder = result.getRegistry();
                    boolean isAvailable = ServiceAvailableHelper.isServiceAvailable(zoneId, signature, registriesHolder);
                    asyncCallback.onSuccess(isAvailable);
                }

                @Override
                public void onError(CallbackError error) {
                    asyncCallback.onError(error);
                }
            });
        } catch (IpcException e) {
            // An IpcException thrown synchronously by getEnvironmentInfo is turned into an
            // INTERNAL callback error, so callers see failures through one channel.
            asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, e.getMessage()));
        }
    }

    @Override
    public int getDefaultVersion(String serviceType, String serviceRealm) throws BusAccessException {
        FutureAsyncCallback<Integer> asyncCallback = new FutureAsyncCallback<>();
        // The asynchronous call may complete the future before getVersionSync starts waiting; the
        // wait then returns at once.
        getDefaultVersion(serviceType, serviceRealm, asyncCallback);

        String msg = "Failed to get default version";

        // getVersionSync does the waiting and turns a missing or -1 result into
        // DestinationNotFoundException.
        return getVersionSync(serviceType, serviceRealm, asyncCallback, msg);
    }

    @Override
    public int getEarliestVersion(String serviceType, String serviceRealm) throws BusAccessException {
        FutureAsyncCallback<Integer> asyncCallback = new FutureAsyncCallback<>();
        getEarliestVersion(serviceType, serviceRealm, asyncCallback);

        String msg = "Failed to get earliest version";

        return getVersionSync(serviceType, serviceRealm, asyncCallback, msg);
    }

    @Override
    public int getLatestVersion(String serviceType, String serviceRealm) throws BusAccessException {
        FutureAsyncCallback<Integer> asyncCallback = new FutureAsyncCallback<>();
        getLatestVersion(serviceType, serviceRealm, asyncCallback);

        String msg = "Failed to get latest version";

        return getVersionSync(serviceType, serviceRealm, asyncCallback, msg);
    }

    @Override
    public boolean isServiceAvailable(@Nonnull ServiceSignature signature) throws BusAccessException {
        FutureAsyncCallback<Boolean> asyncCallback = new FutureAsyncCallback<>();
        isServiceAvailable(signature, asyncCallback);

        Boolean isAvailable = null;
        try {
            // Any exception from the wait, including a timeout, is logged and swallowed, which
            // leaves isAvailable null.
            FutureAsyncResult<Boolean> isAvailableResult = asyncCallback.get(Settings.GATEWAY_CLIENT_RESPONSE_WAIT, TimeUnit.MILLISECONDS);
            isAvailable = isAvailableResult.result;
        } catch (Exception e) {
            LOG.warn("Failed check if service is available");
            LOG.trace(e.getMessage(), e);
        }
        // A null here covers every failure path, so a timeout or IPC error also surfaces as
        // DestinationNotFoundException with the signature's type and realm.
        if (isAvailable == null) {
            throw new DestinationNotFoundException(signature.type, signature.realm);
        }
        return isAvailable;
    }

    /**
     * Package-level accessors give code in this package the zone and broker, and let it replace
     * the settings after construction.
     */
    String getTargetZoneId() {
        return zoneId;
    }

    MessageBrokerClient getMessageBrokerClient() {
        return broker;
    }

    void setSettings(@Nonnull BusAccessSettings settings) {
        this.settings = settings;
    }

    /**
     * Chooses the registry for the zone. The local registry wins when the zone is Zone.LOCAL
     * or matches the local zone id. Otherwise the remote registries are searched by key.
     * Returns null when nothing matches.
     */
    private Registry getRegistry(String zone, EnvironmentInfo info) {
        // Order matters. The LOCAL alias is tested first, then the local registry's own zone id,
        // and only when neither matches is the remote map searched. For example, with a local zone
        // "z1" and remote keys {"z2"}, zone "z2" resolves to the remote registry and "z1" to the
        // local one.
        Registry registry = null;

        if (info.getRegistry().getLocalRegistry() != null &&
                Zone.LOCAL.equals(zone)) {
            registry = info.getRegistry().getLocalRegistry();

        } else if (info.getRegistry().getLocalRegistry() != null &&
                zone.equals(info.getRegistry().getLocalRegistry().getZone().getId())) {
            registry = info.getRegistry().getLocalRegistry();

        } else if (info.getRegistry().getRemoteRegistries() != null) {
            // Linear scan in which the first key equal to the zone wins; no match leaves registry
            // null.
            for (Map.Entry<String, Registry> entry : info.getRegistry().getRemoteRegistries().entrySet()) {
                if (entry.getKey().equals(zone)) {
                    registry = entry.getValue();
                    break;
                }
            }
        }

        return registry;
    }

    private int getVersion(EnvironmentInfo environmentInfo, String serviceType, GetVersionCallable callable) {
        // -1 is the not-found sentinel, and each early return below yields it.
        int version = -1;

        if (environmentInfo.getRegistry() == null) {
            return version;
        }
        // The lookup always uses this client's zoneId; callers cannot choose another zone.
        Registry registry = getRegistry(zoneId, environmentInfo);

        if (registry == null) {
            return version;
        }

        if (registry.getServices() != null) {
            // Services are keyed by serviceType; the realm is chosen afterwards inside the
            // callable.
            Registry.RegistryInfoService registryInfoService = registry.getServices().get(serviceType);
            if (registryInfoService != null) {
                Integer callableVersion = callable.call(registryInfoService);
                // A null from the callable keeps the -1 sentinel.
                if (callableVersion != null) {
                    version = callableVersion;
                }
            }
        }

        return version;
    }

    private int getVersionSync(String serviceType, String serviceRealm, FutureAsyncCallback<Integer> asyncCallback, String msg) throws DestinationNotFoundException {
        // Starts at -1 so that a swallowed exception from the wait reaches the check below and
        // throws.
        Integer version = -1;
        try {
            FutureAsyncResult<Integer> versionResult = asyncCallback.get(Settings.GATEWAY_CLIENT_RESPONSE_WAIT, TimeUnit.MILLISECONDS);
            version = versionResult.result;
        } catch (Exception e) {
            LOG.warn(msg);
            LOG.trace(e.getMessage(), e);
        }
        // Both null and -1 throw, carrying the requested type and realm, whatever the underlying
        // cause was.
        if (version == null || version == -1) {
            throw new DestinationNotFoundException(serviceType, serviceRealm);
        }
        return version;
    }

    private void getVersionAsync(final String serviceType, final AsyncCallback<Integer> asyncCallback, final GetVersionCallable callable) {
        try {
            ipcEndpoint.getEnvironmentInfo(accessInfo.getId(), new AsyncCallback<EnvironmentInfo>() {
                @Override
                public void onSuccess(EnvironmentInfo result) {
                    // Applies the shared registry and zone selection, then the chosen map lookup,
                    // to the fetched environment.
                    int version = getVersion(result, serviceType, callable);

                    // The -1 sentinel becomes an INTERNAL "Destination not found" error rather
                    // than a success carrying -1.
                    if (version == -1) {
                        asyncCallback.onError(
                                new DefaultCallbackError(CallbackErrorType.INTERNAL,
                                        "Destination not found"));
                    } else {
                        asyncCallback.onSuccess(version);
                    }
                }

                @Override
                public void onError(CallbackError error) {
                    asyncCallback.onError(error);
                }
            });
        } catch (IpcException e) {
            // As in isServiceAvailable, a synchronous IPC failure is reported through the callback
            // instead of being thrown.
            asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, e.getMessage()));
        }
    }

    /**
     * Strategy that picks which versions map to read for one service entry; each public version
     * lookup supplies its own implementation.
     */
    private interface GetVersionCallable {
        Integer call(Registry.RegistryInfoService registryInfoService);
    }
}

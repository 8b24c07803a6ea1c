/*
 * Gives one bus-access entry point over a message broker client: connect and disconnect drive the
 * broker, and nearly every messaging, channel, service and version call is passed straight to the
 * local-zone host. Two hosts, local and multizone, share the broker, the AccessInfo and the IPC
 * endpoint, and both get the same settings after each connect or configure. Other zones are
 * reached through per-zone clients that zone() creates once and caches. While connected, a
 * non-daemon keep-alive thread holds the JVM open, and a wrapping connection listener starts and
 * replaces the metrics reporter around each connect and disconnect before passing the events on.
 */
package com.dratetro.acs.service.access;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessHost;
import com.dratetro.acs.bus.BusAccessSettings;
import com.dratetro.acs.bus.BusClient;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.QueryAsyncCallback;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.connection.ConnectEvent;
import com.dratetro.acs.bus.connection.ConnectionListener;
import com.dratetro.acs.bus.connection.DisconnectEvent;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.impl.MessageBrokerClient;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.service.ServiceOptions;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.metrics.MetricsEnv;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.Reporter;
import com.dratetro.acs.service.IpcMessageBrokerClient;
import com.dratetro.acs.system.metrics.impl.MetricChannelReporter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyBusAccess implements BusAccess {

    private static final Logger LOG = LoggerFactory.getLogger(ProxyBusAccess.class);

    /**
     * One task instance for the object's whole life; each connect starts a new thread on it, and
     * one allowToDie call releases every thread waiting on it.
     */
    private final KeepAliveTask keepAliveTask;

    private final ProxyBusAccessHost localZoneAccessHost;

    private final ProxyBusAccessHost multiZoneAccessHost;

    /**
     * Cache of non-local zone clients keyed by zone id, filled only by zone(). Nothing here
     * removes entries, so a client stays cached across disconnects for as long as this object
     * lives.
     */
    private final Map<String, BusAccessClient> clientsByZoneId;

    private final IpcServiceIpcEndpoint serviceIpcEndpoint;

    private final MessageBrokerClient<AccessInfo> broker;

    /**
     * Passed to the broker on every connect and to both hosts at construction; disconnect reads
     * the service adapter from it.
     */
    private final AccessInfo accessInfo = new AccessInfo();

    /**
     * Null until the first successful connect or configure; zone() hands the current value to each
     * new zone client, so a client made before then gets null.
     */
    private BusAccessSettings settings;

    private final MetricsFacade metrics;

    /**
     * Not final because onDisconnect replaces it with a fresh reporter after closing the old one.
     */
    private Reporter busReporter;

    public ProxyBusAccess(MessageBrokerClient<AccessInfo> broker, IpcServiceIpcEndpoint serviceIpcEndpoint, @Nonnull MetricsFacade metrics) {
        this.broker = broker;
        this.serviceIpcEndpoint = serviceIpcEndpoint;
        this.keepAliveTask = new KeepAliveTask();
        // Wrapped so single calls are atomic; the check-then-put in zone() relies on zone() itself
        // being synchronized.
        this.clientsByZoneId = Collections.synchronizedMap(new HashMap<>());
        // Both hosts are built with the same broker, AccessInfo and endpoint; they differ only in
        // the zone constant.
        this.localZoneAccessHost = new ProxyBusAccessHost(broker, this, Zone.LOCAL, accessInfo, serviceIpcEndpoint);
        this.multiZoneAccessHost = new ProxyBusAccessHost(broker, this, Zone.MULTIZONE, accessInfo, serviceIpcEndpoint);
        this.metrics = metrics;
        // The reporter is created stopped. InternalConnectionListener starts it on connect and
        // closes it on disconnect, putting a new stopped one in its place.
        this.busReporter = MetricChannelReporter.create(this, metrics);
    }

    /**
     * Returns the settings stored by the last connect or configure, or null before either.
     */
    public BusAccessSettings getSettings() {
        return this.settings;
    }

    @Deprecated
    public boolean isServiceAvailable(@Nonnull ServiceSignature signature) throws BusAccessException {
        // Blocking check, answered by the local-zone host only.
        return localZone().isServiceAvailable(signature);
    }

    public synchronized void connect() throws BusAccessException {
        // All overloads without settings end in the (executor, listener) form; a null executor is
        // passed to the broker as is, and the wrapper skips a null listener.
        connect((ExecutorService) null);
    }

    public void connect(ConnectionListener connectionListener) throws BusAccessException {
        connect((ExecutorService) null, connectionListener);
    }

    public synchronized void connect(ExecutorService executorService) throws BusAccessException {
        connect(executorService, null);
    }

    /**
     * The settings come from the environment, as the broker reads them, and become the settings
     * for both hosts.
     */
    public void connect(ExecutorService executorService, ConnectionListener connectionListener) throws BusAccessException {
        LOG.info("Connecting to the bus");
        try {
            // The broker returns the settings it built, and those are what postConnect stores. On
            // failure the teardown runs regardless of what isConnected reports; postConnect was
            // not reached, so no keep-alive thread exists yet and allowToDie only clears the flag.
            BusAccessSettings settings = broker.connect(accessInfo, executorService, new InternalConnectionListener(connectionListener));
            postConnect(settings);
        } catch (BusAccessException e) {
            disconnectNoConnectionCheck();
            throw e;
        }
    }

    public synchronized void connect(@Nonnull String brokerConnectURL) throws BusAccessException {
        connect(brokerConnectURL, null, null);
    }

    public void connect(@Nonnull String brokerConnectURL, ConnectionListener connectionListener) throws BusAccessException {
        connect(brokerConnectURL, null, connectionListener);
    }

    public synchronized void connect(@Nonnull String brokerConnectURL, ExecutorService executorService) throws BusAccessException {
        connect(brokerConnectURL, executorService, null);
    }

    public void connect(@Nonnull String brokerConnectURL, ExecutorService executorService, ConnectionListener connectionListener) throws BusAccessException {
        // Only logs; the connect still goes ahead, and postConnect then starts one more keep-alive
        // thread on the shared task.
        if (broker.isConnected()) {
            LOG.warn("Already connected to the bus.");
        }

        LOG.info("Connecting to the bus");
        try {
            BusAccessSettings settings = broker.connect(accessInfo, executorService, new InternalConnectionListener(connectionListener));
            postConnect(settings);
        } catch (BusAccessException e) {
            disconnectNoConnectionCheck();
            throw e;
        }
    }

    @Override
    public synchronized void connect(@Nonnull BusAccessSettings settings) throws BusAccessException {
        connect(settings, null, null);
    }

    public void connect(@Nonnull BusAccessSettings settings, ConnectionListener connectionListener) throws BusAccessException {
        connect(settings, null, connectionListener);
    }

    public synchronized void connect(@Nonnull BusAccessSettings settings, ExecutorService executorService) throws BusAccessException {
        connect(settings, executorService, null);
    }

    public void connect(@Nonnull BusAccessSettings settings, ExecutorService executorService, ConnectionListener connectionListener) throws BusAccessException {
        if (broker.isConnected()) {
            LOG.warn("Already connected to the bus.");
        }
        LOG.info("Connecting to the bus");

        try {
            // Here the caller's settings go to the broker and are also what postConnect stores;
            // any value broker.connect returns is not used.
            broker.connect(settings, accessInfo, executorService, new InternalConnectionListener(connectionListener));
            postConnect(settings);
        } catch (BusAccessException e) {
            disconnectNoConnectionCheck();
            throw e;
        }
    }

    /**
     * Runs only after broker.connect returned without throwing. Settings reach the hosts before
     * the keep-alive thread starts.
     */
    private synchronized void postConnect(BusAccessSettings settings) {
        updateBusAccessClientSettings(settings);
        startKeepAlive();
    }

    /**
     * The gateway's proxy configuration: the broker merges it into its settings, which then reach
     * both hosts. Zone clients made earlier keep theirs, as after a connect.
     */
    public synchronized void configure(@Nonnull Map<String, String> configuration) {
        // The broker must be an IpcMessageBrokerClient here: unlike getZone there is no instanceof
        // check, so any other broker type fails with ClassCastException.
        updateBusAccessClientSettings(((IpcMessageBrokerClient) broker).configure(configuration));
    }

    /**
     * Stores the settings and gives the same object to both hosts; clients already in
     * clientsByZoneId are not updated.
     */
    private void updateBusAccessClientSettings(BusAccessSettings settings) {
        this.settings = settings;
        multiZoneAccessHost.setSettings(settings);
        localZoneAccessHost.setSettings(settings);
    }

    private void startKeepAlive() {
        // Set before the thread starts, so a disconnect that comes first still releases it.
        synchronized (keepAliveTask) {
            keepAliveTask.alive = true;
        }
        // Non-daemon, so the JVM cannot exit on its own while connected. Two connects without a
        // disconnect leave two threads waiting on the same task; the single allowToDie in
        // disconnect wakes and ends both, so connect, connect, disconnect leaves zero keep-alive
        // threads.
        Thread t = new Thread(keepAliveTask);
        t.setDaemon(false);
        t.start();
    }

    @Override
    public synchronized void disconnect() {
        // Returns early when the broker reports not connected, so a second disconnect neither
        // stops services nor touches the keep-alive task again.
        if (!broker.isConnected()) {
            LOG.warn("Already disconnected from the bus.");
            return;
        }

        disconnectNoConnectionCheck();
    }

    private void disconnectNoConnectionCheck() {
        LOG.info("Disconnecting from the bus");

        // Services are stopped while the broker link still exists, then the link is dropped, and
        // only then is the keep-alive thread released.
        disconnectServices();

        broker.disconnect();

        keepAliveTask.allowToDie();
    }

    private void disconnectServices() {
        ServiceAdapter serviceAdapter = accessInfo.getServiceAdapter();
        // Null when nothing has put an adapter on the AccessInfo; then there is nothing to stop.
        if (serviceAdapter != null) {
            serviceAdapter.stop(false, null);
        }
    }

    @Nonnull
    public MetricsFacade getMetrics() {
        return metrics;
    }

    @Nonnull
    public synchronized BusAccessClient zone(@Nonnull String zoneId) {
        FutureAsyncCallback<IcsZone> callback = new FutureAsyncCallback<IcsZone>();
        // getZone answers through a callback, and get() blocks this thread until the broker
        // answers, while holding this object's lock, so other synchronized calls wait too. With a
        // non-IPC broker getZone throws UnsupportedOperationException, which is not caught here.
        this.getZone(callback);
        IcsZone zone = null;
        try {
            FutureAsyncResult<IcsZone> zoneResult = callback.get();
            zone = zoneResult.result;
        } catch (InterruptedException | ExecutionException e) {
            LOG.warn("Failed to get zone");
            LOG.trace(e.getMessage(),e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        // For example, if the broker reports zone east: zone(east) returns the local host,
        // zone(west) builds a ProxyBusAccessClient with the current settings and caches it, and a
        // later zone(west) returns that same object. If the lookup failed, every id maps to the
        // local host and nothing is cached.
        if (zone == null || zoneId.equals(zone.getId())) {
            return localZone();
        } else {
            // containsKey, get and put run under the method lock, so two callers cannot both
            // create a client for one zone id.
            if (clientsByZoneId.containsKey(zoneId)) {
                return clientsByZoneId.get(zoneId);
            } else {
                BusAccessClient busAccessClient = new ProxyBusAccessClient(broker,
                        zoneId,
                        settings,
                        serviceIpcEndpoint,
                        accessInfo);

                clientsByZoneId.put(zoneId, busAccessClient);

                return busAccessClient;
            }
        }
    }

    @Nonnull
    public BusAccessHost localZone() {
        return localZoneAccessHost;
    }

    @Nonnull
    public BusAccessHost multiZone() {
        return multiZoneAccessHost;
    }

    public void getZone(AsyncCallback<IcsZone> asyncCallback) {
        // A null callback means no broker query and no exception, even when the broker is not an
        // IPC one.
        if (asyncCallback == null) {
            return;
        }

        // Only the IPC broker can look up the zone; any other broker type gets
        // UnsupportedOperationException.
        if (broker instanceof IpcMessageBrokerClient) {
            ((IpcMessageBrokerClient)broker).getIcsZone(asyncCallback);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Nullable
    @Deprecated
    public IcsZone getZone() {
        // Same broker restriction as the async form. The IPC broker falls back to the default
        // local zone, so this does not return null.
        if (broker instanceof IpcMessageBrokerClient) {
            return ((IpcMessageBrokerClient) broker).getIcsZone();
        }

        throw new UnsupportedOperationException();
    }

    /**
     * Registration, and every messaging, channel and version call below, goes to the local-zone
     * host only; multizone work needs multiZone() directly.
     */
    public void registerService(@Nonnull Object service, @Nullable ServiceOptions serviceOptions, @Nullable AsyncCallback<ServiceContext> asyncCallback) throws BusAccessException {
        this.localZone().registerService(service, serviceOptions, asyncCallback);
    }

    public void registerService(@Nonnull ServiceInfo info, @Nullable ServiceOptions serviceOptions, @Nullable AsyncCallback<ServiceContext> asyncCallback) throws BusAccessException {
        this.localZone().registerService(info, serviceOptions, asyncCallback);
    }

    @Deprecated
    public synchronized ServiceContext registerService(@Nonnull Object service) throws BusAccessException {
        return localZone().registerService(service);
    }

    @Deprecated
    public synchronized ServiceContext registerService(@Nonnull Object service, @Nullable ServiceOptions options) throws BusAccessException {
        return localZone().registerService(service, options);
    }

    @Deprecated
    public synchronized ServiceContext registerService(@Nonnull ServiceInfo info) throws BusAccessException {
        return localZone().registerService(info);
    }

    @Deprecated
    public synchronized ServiceContext registerService(@Nonnull ServiceInfo info, @Nullable ServiceOptions options) throws BusAccessException {
        return localZone().registerService(info, options);
    }

    /**
     * The callback is forwarded as given, so a null one reaches the host unchanged.
     */
    public void unregisterService(@Nonnull String serviceId, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().unregisterService(serviceId, asyncCallback);
    }

    public void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings, @Nonnull ChannelMessageHandler handler, @Nullable ChannelOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        // Handler-based subscription; bindings and options may be null and are passed on as they
        // are.
        localZone().subscribeToChannel(channelName, bindings, handler, options, asyncCallback);
    }

    public void unsubscribeFromChannels(@Nonnull ChannelMessageHandler handler, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().unsubscribeFromChannels(handler, asyncCallback);
    }

    public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelMessageHandler handler, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().unsubscribeFromChannel(channelName, handler, asyncCallback);
    }

    @Deprecated
    public synchronized void unregisterService(@Nonnull String serviceId) throws BusAccessException {
        // Passes a null callback, so the outcome is not reported back to the caller.
        localZone().unregisterService(serviceId, null);
    }

    public void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings, @Nonnull ChannelSubscriber subscriber, @Nullable ChannelOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        // Same as the handler form but with a ChannelSubscriber; the deprecated overloads below
        // drop the callback and optional arguments.
        localZone().subscribeToChannel(channelName, bindings, subscriber, options, asyncCallback);
    }

    @Deprecated
    public void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber) throws BusAccessException {
        localZone().subscribeToChannel(channelName, subscriber);
    }

    @Deprecated
    public void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber, @Nonnull ChannelOptions options) throws BusAccessException {
        localZone().subscribeToChannel(channelName, subscriber, options);
    }

    @Deprecated
    public void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber) throws BusAccessException {
        localZone().subscribeToChannel(channelName, bindings, subscriber);
    }

    @Deprecated
    public void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber, @Nonnull ChannelOptions options) throws BusAccessException {
        localZone().subscribeToChannel(channelName, bindings, subscriber, options);
    }

    @Deprecated
    public void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().unsubscribeFromChannels(subscriber, asyncCallback);
    }

    @Deprecated
    public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().unsubscribeFromChannel(channelName, subscriber, asyncCallback);
    }

    @Deprecated
    public void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber) throws BusAccessException {
        localZone().unsubscribeFromChannels(subscriber);
    }

    @Deprecated
    public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber) throws BusAccessException {
        localZone().unsubscribeFromChannel(channelName, subscriber);
    }

    public void query(@Nonnull Message msg, MessageOptions options, QueryAsyncCallback asyncCallback) throws BusAccessException {
        // The async messaging calls pass message, options and callback to the host unchanged,
        // nulls included.
        localZone().query(msg, options, asyncCallback);
    }

    public void send(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().send(msg, options, asyncCallback);
    }

    public void broadcast(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().broadcast(msg, options, asyncCallback);
    }

    public void postToChannel(@Nonnull ChannelMessage msg, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        localZone().postToChannel(msg, asyncCallback);
    }

    @Nonnull
    @Deprecated
    public Message query(@Nonnull Message msg) throws BusAccessException {
        // Blocking forms; any waiting and error reporting come from the local-zone host.
        return localZone().query(msg);
    }

    @Deprecated
    public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler) throws BusAccessException {
        localZone().query(msg, handler);
    }

    @Deprecated
    public void send(@Nonnull Message msg) throws BusAccessException {
        localZone().send(msg);
    }

    @Deprecated
    public void broadcast(@Nonnull Message msg) throws BusAccessException {
        localZone().broadcast(msg);
    }

    @Nonnull
    @Deprecated
    public Message query(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        return localZone().query(msg, options);
    }

    @Nonnull
    @Deprecated
    public Future<Message> querySync(@Nonnull Message msg) throws BusAccessException {
        // Returns the host's Future without waiting on it.
        return localZone().querySync(msg);
    }

    @Nonnull
    @Deprecated
    public Future<Message> querySync(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        return localZone().querySync(msg, options);
    }

    @Deprecated
    public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler, @Nonnull MessageOptions options) throws BusAccessException {
        localZone().query(msg, handler, options);
    }

    @Deprecated
    public void send(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        localZone().send(msg, options);
    }

    @Deprecated
    public void broadcast(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        localZone().broadcast(msg, options);
    }

    @Deprecated
    public void postToChannel(@Nonnull ChannelMessage msg) throws BusAccessException {
        localZone().postToChannel(msg);
    }

    @Nonnull
    @Deprecated
    public ChannelContext createChannel() throws BusAccessException {
        // Channel creation and closing are local-zone operations as well.
        return localZone().createChannel();
    }

    @Nonnull
    @Deprecated
    public ChannelContext createChannel(@Nonnull String name) throws BusAccessException {
        return localZone().createChannel(name);
    }

    @Deprecated
    public void closeChannel(@Nonnull String name) throws BusAccessException {
        localZone().closeChannel(name);
    }

    @Nonnull
    public <T> T getProxyClient(@Nonnull Class<T> service) {
        // Proxies and bus-client views come from the local-zone host, so they talk to the local
        // zone.
        return localZone().getProxyClient(service);
    }

    @Nonnull
    public <T> BusClient asBusClient(@Nonnull T proxy) {
        return localZone().asBusClient(proxy);
    }

    public void getDefaultVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        // Version lookups report through the callback; the blocking forms further down return the
        // int directly.
        localZone().getDefaultVersion(serviceType, serviceRealm, asyncCallback);
    }

    public void getEarliestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        localZone().getEarliestVersion(serviceType, serviceRealm, asyncCallback);
    }

    public void getLatestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        localZone().getLatestVersion(serviceType, serviceRealm, asyncCallback);
    }

    public void isServiceAvailable(@Nonnull ServiceSignature signature, AsyncCallback<Boolean> asyncCallback) {
        localZone().isServiceAvailable(signature, asyncCallback);
    }

    public boolean isMultizone() {
        // Answered by the IPC broker, not by the multizone host; any other broker type gets
        // UnsupportedOperationException.
        if (broker instanceof IpcMessageBrokerClient) {
            return ((IpcMessageBrokerClient) broker).isMultizone();
        }

        throw new UnsupportedOperationException();
    }

    @Deprecated
    public int getDefaultVersion(String serviceType, String serviceRealm) throws BusAccessException {
        // Blocking version lookups, delegated unchanged to the local-zone host.
        return localZone().getDefaultVersion(serviceType, serviceRealm);
    }

    @Deprecated
    public int getEarliestVersion(String serviceType, String serviceRealm) throws BusAccessException {
        return localZone().getEarliestVersion(serviceType, serviceRealm);
    }

    @Deprecated
    public int getLatestVersion(String serviceType, String serviceRealm) throws BusAccessException {
        return localZone().getLatestVersion(serviceType, serviceRealm);
    }

    // Holds a non-daemon thread open until allowToDie() is called on disconnect.
    private static final class KeepAliveTask implements Runnable {
        /**
         * Starts false and is set true by startKeepAlive, under the same lock as allowToDie.
         */
        private boolean alive = false;

        @Override
        public void run() {
            // The whole body runs on the keep-alive thread; the thread ends when keepAlive
            // returns.
            keepAlive();
        }

        private synchronized void keepAlive() {
            // Holds the task lock for the whole loop; wait() releases it so allowToDie can take
            // it, clear the flag and notify. The loop re-checks alive after every wake, so a
            // spurious wakeup or an ignored interrupt only puts the thread back to waiting while
            // alive is true.
            while (alive) {
                try {
                    this.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        synchronized void allowToDie() {
            // With no thread waiting this only clears the flag; a later startKeepAlive sets it
            // true again before starting its thread.
            alive = false;
            this.notifyAll();
        }
    }

    /**
     * Wraps the caller's listener, which may be null, so metrics reporting follows the connection;
     * each connect creates a new wrapper.
     */
    private class InternalConnectionListener implements ConnectionListener {
        private final ConnectionListener connectionListener;

        public InternalConnectionListener(ConnectionListener connectionListener) {
            this.connectionListener = connectionListener;
        }

        @Override
        public void onConnect(ConnectEvent event) {
            try {
                // The interval comes from MetricsEnv and is read as seconds. The finally block
                // passes the event on even if start throws, and the exception still propagates
                // afterwards.
                busReporter.start(MetricsEnv.getMetricsReportInterval(), TimeUnit.SECONDS, true);
            } finally {
                if(connectionListener != null) {
                    connectionListener.onConnect(event);
                }
            }
        }

        @Override
        public void onDisconnect(DisconnectEvent event) {
            try {
                // Reporting stops on every disconnect event. A closed reporter cannot be started
                // again, so the next connect starts a new one. The finally block still passes the
                // event on if close throws.
                busReporter.close();
                busReporter = MetricChannelReporter.create(ProxyBusAccess.this, metrics);
            } finally {
                if(connectionListener != null) {
                    connectionListener.onDisconnect(event);
                }
            }
        }
    }
}

package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessSettings;
import com.dratetro.acs.bus.BusClient;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.QueryAsyncCallback;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.access.AccessObject;
import com.dratetro.acs.bus.access.BaseAccessObject;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.connection.ConnectionListener;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.events.eventbus.DefaultEventBus;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.interfaces.BusAccessHostImpl;
import com.dratetro.acs.bus.interfaces.BusAccessImpl;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.bus.service.ServiceOptions;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.metrics.Metrics;
import com.dratetro.acs.metrics.MetricsFacade;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Covers the many calls this class makes to deprecated methods of the local zone host.
 */
@SuppressWarnings("deprecation")
public class DefaultBusAccess extends DefaultEventBus implements BusAccessImpl {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultBusAccess.class);
	
	/**
	 * In milliseconds: zone() waits up to 5000 ms, that is 5 s, for zone information.
	 */
	private static final long DEFAULT_ASYNC_CALLBACK_TIMEOUT = 5000;

	private final KeepAliveTask keepAliveTask;
	private final DefaultBusAccessHost localZoneAccessHost;
    private final DefaultBusAccessHost multiZoneAccessHost;
	private final Map<String, BusAccessClient> clientsByZoneId;
	private MessageBrokerClient<AccessObject> broker;
	private BusAccessSettings settings;
	private AccessObject accessObject = new BaseAccessObject();
	private final RegistryClient registryClient;
	private final MetricsFacade metrics;
	
	public DefaultBusAccess(MessageBrokerClient<AccessObject> broker) {
		// Without an explicit facade, metrics go to the one from Metrics.createNullMetrics().
		this(broker, Metrics.createNullMetrics());
	}
	
	public DefaultBusAccess(MessageBrokerClient<AccessObject> broker, @Nonnull MetricsFacade metrics) {
		// Client access info is set before any connect overload hands accessObject to the broker.
		accessObject.setClientAccessInfo(new AccessInfo());
		
		this.broker = broker;
		keepAliveTask = new KeepAliveTask();
		
		// Each get and put is atomic on its own. The check-then-put in zone() relies on that
		// method being synchronized.
		clientsByZoneId = Collections.synchronizedMap(new HashMap<>());

		// Both hosts share this bus access and broker and differ only in zone id. They are put
		// into clientsByZoneId under these same ids so that zone(id) returns them directly.
		localZoneAccessHost = new DefaultBusAccessHost(this, broker, Zone.LOCAL);
        multiZoneAccessHost = new DefaultBusAccessHost(this, broker, Zone.MULTIZONE);

        clientsByZoneId.put(Zone.LOCAL, localZoneAccessHost);
        clientsByZoneId.put(Zone.MULTIZONE, multiZoneAccessHost);
		
		// Built on this instance. postConnect hands it to the broker and disconnect stops it.
		registryClient = new RegistryClient(this);
		this.metrics = metrics;
	}

	@Nonnull
	public MetricsFacade getMetrics() {
		return metrics;
	}

	@Override
	public BusAccessSettings getSettings() {
		// Null until one of the connect methods has completed.
		return settings;
	}

	/**
	 * Connect to the bus in a synchronous way.
	 * Will use the connect URL of the broker if already set.
	 * Will throw exception if the connect URL of the broker is not set.
	 * 
	 * @throws BusAccessException	If any error occurs during the connecting phase
	 */
    @Override
	public synchronized void connect() throws BusAccessException {
	    // The cast picks the ExecutorService overload; a bare null would be ambiguous among the
	    // String, BusAccessSettings and ConnectionListener overloads.
	    connect((ExecutorService) null);
    }

	/**
	 * This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.
	 *
	 * @param connectionListener
	 * @throws BusAccessException
	 */
	@Override
	public void connect(ConnectionListener connectionListener) throws BusAccessException {
		// Throws an unchecked exception, so a caller that only catches BusAccessException does not
		// handle it.
		throw new UnsupportedOperationException("This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.");
	}

	/**
	 * Connect to the bus in a synchronous way. Can optionally pass a thread pool. If no pool is passed, the new IO
	 * thread is created when connecting. When thread pool is passed, it's used internally.
	 * Will use the connect URL of the broker if already set.
	 * Will throw exception if the connect URL of the broker is not set.
	 *
	 * @param executorService
	 * @throws BusAccessException	If any error occurs during the connecting phase
	 */
    @Override
	public synchronized void connect(ExecutorService executorService) throws BusAccessException {
        LOG.info("Connecting to the bus");
        // The settings returned by the broker replace any earlier ones.
        settings = broker.connect(accessObject, executorService);
        postConnect();
    }

	/**
	 * This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.
	 *
	 * @param executorService
	 * @param connectionListener
	 * @throws BusAccessException
	 */
	@Override
	public void connect(ExecutorService executorService, ConnectionListener connectionListener) throws BusAccessException {
		throw new UnsupportedOperationException("This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.");
	}

	/**
	 * Connect to the bus.
	 *
	 * @param brokerConnectURL	The URL to connect to. Ex: CommonEvents.BROKER_URL_EMBEDED
	 * @throws BusAccessException	If any error occurs during the connecting phase
	 */
    @Override
	public synchronized void connect(@Nonnull String brokerConnectURL) throws BusAccessException {
        // The cast selects the ExecutorService overload over the ConnectionListener one.
        connect(brokerConnectURL, (ExecutorService) null);
    }

	/**
	 * This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.
	 *
	 * @param brokerConnectURL
	 * @param connectionListener
	 * @throws BusAccessException
	 */
	@Override
	public void connect(@Nonnull String brokerConnectURL, ConnectionListener connectionListener) throws BusAccessException {
		throw new UnsupportedOperationException("This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.");
	}

	/**
	 * Connect to the bus. Can optionally pass a thread pool. If no pool is passed, the new IO thread is created when
	 * connecting. When thread pool is passed, it's used internally.
	 *
	 * @param brokerConnectURL	The URL to connect to. Ex: CommonEvents.BROKER_URL_EMBEDED
	 * @throws BusAccessException	If any error occurs during the connecting phase
	 */
	@Override
	public synchronized void connect(@Nonnull String brokerConnectURL, ExecutorService executorService)
			throws BusAccessException {
		// This check only logs. Unlike the settings overload, the method still calls
		// broker.connect and postConnect, which starts another keep-alive thread.
		if (broker.isConnected()) {
			LOG.warn("Already connected to the bus.");
		}
		LOG.info("Connecting to the bus");
		settings = broker.connect(brokerConnectURL, accessObject, executorService);
		postConnect();
	}

	/**
	 * This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.
	 *
	 * @param brokerConnectURL
	 * @param executorService
	 * @param connectionListener
	 * @throws BusAccessException
	 */
	@Override
	public void connect(@Nonnull String brokerConnectURL, ExecutorService executorService, ConnectionListener connectionListener) throws BusAccessException {
		throw new UnsupportedOperationException("This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.");
	}

	/**
	 * Connect to the bus.
	 *
	 * @param settings	The settings to use in order to connect.
	 * @throws BusAccessException	If any error occurs during the connecting phase
	 */
    @Override
	public synchronized void connect(@Nonnull BusAccessSettings settings) throws BusAccessException {
        // The cast selects the ExecutorService overload over the ConnectionListener one.
        connect(settings, (ExecutorService) null);
    }

	/**
	 * This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.
	 *
	 * @param settings
	 * @param connectionListener
	 * @throws BusAccessException
	 */
	@Override
	public void connect(@Nonnull BusAccessSettings settings, ConnectionListener connectionListener) throws BusAccessException {
		throw new UnsupportedOperationException("This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.");
	}

	/**
	 * Connect to the bus. Can optionally pass a thread pool. If no pool is passed, the new IO thread is created when
	 * connecting. When thread pool is passed, it's used internally.
	 *
	 * @param settings	The settings to use in order to connect.
	 * @throws BusAccessException	If any error occurs during the connecting phase
	 */
    @Override
	public synchronized void connect(@Nonnull BusAccessSettings settings, ExecutorService executorService)
			throws BusAccessException {

        // When already connected, the broker reconnects with the new settings and the method
        // returns early. this.settings keeps its earlier value and no extra keep-alive thread is
        // started.
        if (broker.isConnected()) {
            LOG.warn("Already connected to the bus. Triggering reconnect.");
            broker.reconnect(settings);
            return;
        }
        LOG.info("Connecting to the bus");
        broker.connect(settings, accessObject, executorService);
        // Stored only after broker.connect returns; if connect throws, the previous settings stay.
        this.settings = settings;
        postConnect();
    }

	/**
	 * This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.
	 *
	 * @param settings
	 * @param executorService
	 * @param connectionListener
	 * @throws BusAccessException
	 */
	@Override
	public void connect(@Nonnull BusAccessSettings settings, ExecutorService executorService, ConnectionListener connectionListener) throws BusAccessException {
		throw new UnsupportedOperationException("This method is not implemented for regular Java BAL. It is designed and implemented in proxy BAL, ProxyBusAccess class.");
	}

	private synchronized void postConnect() throws BusAccessException {
	    // The keep-alive thread and the broker's registry client are set up only once the broker
	    // reports a live connection. This throws the unchecked IllegalStateException, not
	    // BusAccessException.
	    if (!broker.isConnected()) {
	        throw new IllegalStateException("Cannot perform postConnect on disconnected broker");
        }
		// Each run of postConnect starts a new thread. All of them share keepAliveTask and are
		// released together by disconnect(). Set before the thread starts, so a disconnect that
		// comes first still releases it.
		synchronized (keepAliveTask) {
			keepAliveTask.alive = true;
		}
		Thread t = new Thread(keepAliveTask);
		// Non-daemon: this thread is what keeps the process running while connected.
		t.setDaemon(false);
		t.start();
		broker.setRegistryClient(getRegistryClient());
	}
	
	public RegistryClient getRegistryClient() {
		return registryClient;
	}
	
    /**
     * Disconnects from the bus
     */
    @Override
    public void disconnect() {
		// When the broker is already disconnected, this returns without touching services, the
		// registry client or the keep-alive threads.
		if (!broker.isConnected()) {
			LOG.warn("Already disconnected from the bus.");
			return;
		}
		LOG.info("Disconnecting DefaultBusAccess");
    	// Registered services are stopped before the registry client and the broker are shut down.
    	disconnectServices();
    	try {
	    	// no more updates from registry
	    	LOG.debug("Stopping registry client");
	    	registryClient.stop();
    	} 
    	catch (BusAccessException e) {
    		LOG.warn("Cannot unsubscribe from registry updates", e);
    	}
    	finally {
	    	disconnectClients();

	    	LOG.debug("Disconnecting broker");
			broker.disconnect();
			// Released after the broker disconnect. Once no other non-daemon threads remain, the
			// JVM can exit.
			keepAliveTask.allowToDie();
    	}
    }

	private void disconnectClients() {
		// disconnect the client for local zone, multi zone in order to clear the channel manager instances
        localZoneAccessHost.disconnect();
        multiZoneAccessHost.disconnect();
	}

    private void disconnectServices() {
    	LOG.debug("Disconnecting registered services");
		Set<String> ids = accessObject.getServiceIds();
        for (String id : ids) {
            ServiceAdapter serviceAdapter = accessObject.getServiceAdapter(id);
            // Ids with no adapter are skipped.
            if (serviceAdapter != null)
                serviceAdapter.stop(false, null);
        }
    }

    /**
     * Synchronized so that the look-up-then-create on clientsByZoneId below runs as one step among
     * zone() callers. The caller blocks for up to DEFAULT_ASYNC_CALLBACK_TIMEOUT while the local
     * zone is fetched.
     */
    @Override
    @Nonnull
    public synchronized BusAccessClient zone(@Nonnull String zoneId) {
    	
    	FutureAsyncCallback<IcsZone> asyncCallback = new FutureAsyncCallback<>();
		getZone(asyncCallback);
		
		IcsZone zone = null;
		try {
			// Waits at most 5000 ms. On interrupt, failure or timeout, zone stays null and the id
			// is resolved from the map.
			zone = asyncCallback.get(DEFAULT_ASYNC_CALLBACK_TIMEOUT, TimeUnit.MILLISECONDS).result;
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LOG.warn("Failed to get zone");
			LOG.trace(e.getMessage(), e);
		}
    	
    	// Without zone information the local-zone shortcut is skipped, so even the local zone's
    	// own id gets a separate DefaultBusAccessClient unless it is already in the map.
    	if (zone == null) {
    		LOG.warn("BusAccess can't retrieve zone information.");
    	} else if (zone.getId().equals(zoneId)) {
    		return localZone();
    	}

		// The two fixed ids seeded in the constructor resolve here to localZoneAccessHost and
		// multiZoneAccessHost. Any other id gets a DefaultBusAccessClient that is created once and
		// then cached for the life of this object.
		BusAccessClient busAccessClient = clientsByZoneId.get(zoneId);
		if (busAccessClient == null) {
			busAccessClient = new DefaultBusAccessClient(this, broker, zoneId);
			clientsByZoneId.put(zoneId, busAccessClient);
		}
        return busAccessClient;
    }

	/**
	 * @return BusAccessHost representing bus access to local zone
	 */
    @Override
	@Nonnull
	public BusAccessHostImpl localZone() {
		return localZoneAccessHost;
	}

    /**
     * @return BusAccessHost representing bus access to all connected zones (if possible)
     */
    @Override
	@Nonnull
    public BusAccessHostImpl multiZone() {
        return multiZoneAccessHost;
    }

	@Override
	public void getZone(AsyncCallback<IcsZone> asyncCallback) {
		
	    // With a null callback nobody would receive the result, so no registry lookup is made.
	    if (asyncCallback == null) {
			return;
		}
	    
    	try {
			// Nothing is thrown to the caller. A missing holder, a missing local registry or a
			// BusAccessException all reach the callback as an INTERNAL error.
			RegistriesHolder registriesHolder = registryClient.getRegistry(false);
	    	if (registriesHolder == null || registriesHolder.getLocalRegistry() == null) {
	    		asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, "Registry is not available"));
	    	} else {
	    		Registry registry = registriesHolder.getLocalRegistry();
				asyncCallback.onSuccess(registry.getZone());
	    	}
	    }
		catch (BusAccessException e) {
			LOG.warn("Cannot get zone information.");
			LOG.debug(e.getMessage(), e);
			asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, "Cannot get zone information"));
		}
	}

	/**
	 * Registers a service.
	 *
	 * @param service	an instance of a service to register to bus.
	 * @throws BusAccessException	Could be thrown if the service cannot be instantiated
	 */
	@Override
	public void registerService(@Nonnull Object service, @Nullable ServiceOptions options, @Nullable AsyncCallback<ServiceContext> asyncCallback)
	        throws BusAccessException {
		// Every single-zone operation in this class delegates to localZone(); other zones are
		// reached through zone(id) or multiZone().
		localZone().registerService(service, options, asyncCallback);
	}

	/**
	 * Registers a service.
	 *
	 * @param info		info about the service - properly configured.
	 * @throws BusAccessException	Could be thrown if the service cannot be instantiated
	 */
	@Override
	public void registerService(@Nonnull ServiceInfo info, @Nullable ServiceOptions options, @Nullable AsyncCallback<ServiceContext> asyncCallback)
	        throws BusAccessException {
		localZone().registerService(info, options, asyncCallback);
	}

	/**
	 * Registers a service.
	 *
	 * @param service	the service instance representing the service
	 * @return	a service context instance
	 * @throws BusAccessException
	 * @see com.dratetro.acs.bus.BusAccessClient#registerService(Object)
	 */
    @Deprecated
    public synchronized ServiceContext registerService(@Nonnull Object service)
            throws BusAccessException {
    	return localZone().registerService(service);
    }

    /**
     * Registers a service.
     *
     * @param service	the service instance representing the service
     * @param options   custom service options
     * @return	a service context instance
     * @throws BusAccessException
     * @see com.dratetro.acs.bus.BusAccessClient#registerService(Object)
     */
    @Deprecated
    public synchronized ServiceContext registerService(@Nonnull Object service, @Nullable ServiceOptions options)
            throws BusAccessException {
    	return localZone().registerService(service, options);
    }

	/**
     * Registers a service.
     *
     * @param info		info about the service - properly configured.
     * @return service context
     * @throws BusAccessException
     */
	@Deprecated
    public synchronized ServiceContext registerService(@Nonnull ServiceInfo info)
            throws BusAccessException {
    	return localZone().registerService(info);
    }

    /**
     * Registers a service.
     *
     * @param info		info about the service - properly configured.
     * @param options   custom service options
     * @return service context
     * @throws BusAccessException
     */
	@Deprecated
    public synchronized ServiceContext registerService(@Nonnull ServiceInfo info, @Nullable ServiceOptions options)
            throws BusAccessException {
    	return localZone().registerService(info, options);
    }

    /**
     * Unregisters a service.
     *
     * @param serviceId	the id of service to unregister
     * @throws BusAccessException
     */
	@Override
	public void unregisterService(@Nonnull String serviceId, AsyncCallback<Void> asyncCallback) throws BusAccessException {
		localZone().unregisterService(serviceId, asyncCallback);
	}

	public void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings, @Nonnull ChannelMessageHandler handler,
	                               @Nullable ChannelOptions options, AsyncCallback<Void> asyncCallback)
			throws BusAccessException {
		localZone().subscribeToChannel(channelName, bindings, handler, options, asyncCallback);
	}

	public void unsubscribeFromChannels(@Nonnull ChannelMessageHandler handler, AsyncCallback<Void> asyncCallback)
			throws BusAccessException {
		localZone().unsubscribeFromChannels(handler, asyncCallback);
	}

	public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelMessageHandler handler,
	                                   AsyncCallback<Void> asyncCallback)
			throws BusAccessException {
		localZone().unsubscribeFromChannel(channelName, handler, asyncCallback);
	}

	/**
     * Unregisters a service.
     *
     * @param serviceId	the id of service to unregister
     * @throws BusAccessException
     */
	@Deprecated
    public synchronized void unregisterService(@Nonnull String serviceId)
            throws BusAccessException {
    	// Passes a null callback, so no completion is reported to the caller.
    	localZone().unregisterService(serviceId, null);
    }

    /**
     * To subscribe to a channel to consume messages from there.<br>
     * If the endpoint is already subscribed to the channel, a subscription
     * with a new id is created. Previous subscriptions are NOT cancelled without a call
     * to {@link #unsubscribeFromChannel}. This method is normally used in components that
     * do not extend ComponentBase. Within ComponentBase extended components, {@link IChannelContext#subscribe()}
     * should be used.
     *
     * @param channelName	the channel name to subscribe to and consume from
     * @param subscriber	the object that consumes the channel and whose msgRecvd() is called
     *                      when messages are received
     * @throws BusAccessException	if subscription fails
     */
	@Deprecated
    public void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber)
            throws BusAccessException {
    	localZone().subscribeToChannel(channelName, subscriber);
    }

	/**
     * To subscribe to a channel to consume messages from there.<br>
     * If the endpoint is already subscribed to the channel, a subscription
     * with a new id is created. Previous subscriptions are NOT cancelled without a call
     * to {@link #unsubscribeFromChannel}. This method is normally used in components that
     * do not extend ComponentBase. Within ComponentBase extended components, {@link IChannelContext#subscribe()}
     * should be used.
     *
     * @param channelName	the channel name to subscribe to and consume from
     * @param subscriber	the object that consumes the channel and whose msgRecvd() is called
     *                      when messages are received
     * @param options channel options to allow services to create/update channel specs during registration phase
     * @throws BusAccessException	if subscription fails
     */
    @Deprecated
	public void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber, @Nonnull ChannelOptions options)
            throws BusAccessException {
		localZone().subscribeToChannel(channelName, subscriber, options);
	}
	
	/**
     * To subscribe to a channel to consume messages from there.<br>
     * If the endpoint is already subscribed to the channel, a subscription
     * with a new id is created. Previous subscriptions are NOT cancelled without a call
     * to unsubscribeFromChannel. This method is normally used in components that
     * do not extend ComponentBase. Within ComponentBase extended components, IChannelContext#subscribe()
     * should be used.
     *
     * This overloaded method that allows use of filtering with the channel are ignored by the receiver.
     *
     * @param channelName	the channel name to subscribe to and consume from
     * @param bindings	list of binding keys allowing to filter messages to a given subset of the messages
     *					published on the channel
     * @param subscriber	the object that consumes the channel and whose msgRecvd() is called
     *                      when messages are received
     * @throws BusAccessException	if subscription fails
     */
	@Deprecated
    public void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber)
            throws BusAccessException {
    	localZone().subscribeToChannel(channelName, bindings, subscriber);
    }

	/**
     * To subscribe to a channel to consume messages from there.<br>
     * If the endpoint is already subscribed to the channel, a subscription
     * with a new id is created. Previous subscriptions are NOT cancelled without a call
     * to {@link #unsubscribeFromChannel}. This method is normally used in components that
     * do not extend ComponentBase. Within ComponentBase extended components, {@link IChannelContext#subscribe()}
     * should be used.
     *
     * This overloaded method that allows use of filtering with the channel are ignored by the receiver.
     *
     * @param channelName	the channel name to subscribe to and consume from
     * @param bindings	list of binding keys allowing to filter messages to a given subset of the messages
     *					published on the channel
     * @param subscriber	the object that consumes the channel and whose msgRecvd() is called
     *                      when messages are received
     * @param options channel options to allow services to create/update channel specs during registration phase
     * @param asyncCallback channel subscription response handler
     * @throws BusAccessException	if subscription fails
     */
	@Deprecated
    public void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings, @Nonnull ChannelSubscriber subscriber,
	                               @Nullable ChannelOptions options, AsyncCallback<Void> asyncCallback)
            throws BusAccessException {
    	localZone().subscribeToChannel(channelName, bindings, subscriber, options, asyncCallback);
    }

    /**
     * To subscribe to a channel to consume messages from there.<br>
     * If the endpoint is already subscribed to the channel, a subscription
     * with a new id is created. Previous subscriptions are NOT cancelled without a call
     * to {@link #unsubscribeFromChannel}. This method is normally used in components that
     * do not extend ComponentBase. Within ComponentBase extended components, {@link IChannelContext#subscribe()}
     * should be used.
     *
     * This overloaded method that allows use of filtering with the channel are ignored by the receiver.
     *  @param channelName	the channel name to subscribe to and consume from
     * @param bindings	list of binding keys allowing to filter messages to a given subset of the messages
     *					published on the channel
     * @param subscriber	the object that consumes the channel and whose msgRecvd() is called
     *                      when messages are received
     * @param options channel options to allow services to create/update channel specs during registration phase
     * @throws BusAccessException	if subscription fails
     */
	@Deprecated
	public void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber, @Nonnull ChannelOptions options)
            throws BusAccessException {
		localZone().subscribeToChannel(channelName, bindings, subscriber, options);
    }

    /**
     * To unsubscribe from a channel. If the remote endpoint is subscribed multiple times to this channel,
     * only the subscription related to this subscriber is removed.
     * This method is normally used in components that do not extend ComponentBase. Within ComponentBase extended
     * components, {@link IChannelContext#unsubscribe()} should be used.
     *
     * Subscriptions when the client disconnects are automatically removed.
     *
     * @param subscriber	a subscriber object whose any subscription should be canceled
     * @throws BusAccessException	if unsubscription fails
     * @param asyncCallback channel unsubscription response handler
     */
	@Deprecated
    public void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber, AsyncCallback<Void> asyncCallback)
            throws BusAccessException {
    	localZone().unsubscribeFromChannels(subscriber, asyncCallback);
    }

    /**
     * To unsubscribe from a channel. If the remote endpoint is subscribed multiple times to this channel,
     * only the subscription related to this subscriber is removed.
     * This method is normally used in components that do not extend ComponentBase. Within ComponentBase extended
     * components, {@link IChannelContext#unsubscribe()} should be used.
     *
     * Subscriptions when the client disconnects are automatically removed.
     *
     * @param channelName	channel to unsubscribe from
     * @param subscriber	a subscriber object whose subscription should be canceled
     * @param asyncCallback channel unsubscription response handler
     * @throws BusAccessException	if unsubscription fails
     */
	@Deprecated
	public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber,
                                       AsyncCallback<Void> asyncCallback)
			throws BusAccessException {
		localZone().unsubscribeFromChannel(channelName, subscriber, asyncCallback);
	}

	@Override
	public void query(@Nonnull Message msg, MessageOptions options, QueryAsyncCallback asyncCallback)
			throws BusAccessException {
		localZone().query(msg, options, asyncCallback);
	}

	@Override
	public void send(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback)
			throws BusAccessException {
		localZone().send(msg, options, asyncCallback);
	}

	@Override
	public void broadcast(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback)
			throws BusAccessException {
		localZone().broadcast(msg, options, asyncCallback);
	}

	@Override
	public void postToChannel(@Nonnull ChannelMessage msg, AsyncCallback<Void> asyncCallback)
			throws BusAccessException {
		localZone().postToChannel(msg, asyncCallback);
	}

	/**
	 * Synchronously send a query message
	 * @param msg
	 * @return	Response message
	 * @throws BusAccessException
	 */
	@Nonnull
	@Deprecated
	public Message query(@Nonnull Message msg)
			throws BusAccessException {
    	return localZone().query(msg);
    }

	/**
	 * Synchronously send a query message
	 * @param msg
	 * @param options
	 * @return	Response message
	 * @throws BusAccessException
	 */
	@Nonnull
	@Deprecated
	public Message query(@Nonnull Message msg, @Nonnull MessageOptions options)
			throws BusAccessException {
    	return localZone().query(msg, options);
    }

	/**
	 * Asynchronously send a query message (future based)
	 * @param msg
	 * @return	Future that will contain the response message
	 * @throws BusAccessException	if message couldn't be sent
	 */
	@Nonnull
	@Deprecated
	public Future<Message> querySync(@Nonnull Message msg)
			throws BusAccessException {
    	return localZone().querySync(msg);
    }

	/**
	 * Asynchronously send a query message (future based)
	 * @param msg
	 * @param options
	 * @return	Future that will contain the response message
	 * @throws BusAccessException	if message couldn't be sent
	 */
	@Nonnull
	@Deprecated
	public Future<Message> querySync(@Nonnull Message msg, @Nonnull MessageOptions options)
			throws BusAccessException {
    	return localZone().querySync(msg, options);
    }

	/**
	 * Asynchronously send a query message (callback based)
	 * @param msg		the message to send
	 * @param handler	callback invoked when the response arrives, on timeout or service not found
	 * @throws BusAccessException	if message couldn't be sent
	 *
	 */
	@Deprecated
	public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler)
			throws BusAccessException {
    	localZone().query(msg, handler);
    }

	/**
	 * Asynchronously send a query message (callback based)
	 * @param msg		the message to send
	 * @param handler	callback invoked when the response arrives, on timeout or service not found
	 * @param options	allow specifying timeout
	 * @throws BusAccessException	if message couldn't be sent
	 */
	@Deprecated
	public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler, @Nonnull MessageOptions options)
			throws BusAccessException {
    	localZone().query(msg, handler, options);
    }

	@Deprecated
	public void send(@Nonnull Message msg)
			throws BusAccessException {
    	localZone().send(msg);
    }

	@Deprecated
	public void send(@Nonnull Message msg, @Nonnull MessageOptions options)
			throws BusAccessException {
    	localZone().send(msg, options);
    }

	@Deprecated
	public void broadcast(@Nonnull Message msg)
			throws BusAccessException {
    	localZone().broadcast(msg);
    }

	@Deprecated
	public void broadcast(@Nonnull Message msg, @Nonnull MessageOptions options)
			throws BusAccessException {
    	localZone().broadcast(msg, options);
    }

	@Deprecated
	public void postToChannel(@Nonnull ChannelMessage msg)
			throws BusAccessException {
    	localZone().postToChannel(msg);
    }

    /**
     * Create a new channel
     * @return channel context which can be used to post and subscribe
     * @throws BusAccessException
     */
	@Nonnull
	@Deprecated
	public ChannelContext createChannel()
			throws BusAccessException {
    	return localZone().createChannel();
    }

    /**
     * Creates a channel with a predefined name.<br>
     * If the named channel already exists, returns its context.
     *
     * @param name	name of the channel to be created
     * @return channel context which can be used to post and subscribe
     * @throws BusAccessException
     */
	@Nonnull
	@Deprecated
	public ChannelContext createChannel(@Nonnull String name)
			throws BusAccessException {
    	return localZone().createChannel(name);
    }

	@Deprecated
	public void closeChannel(@Nonnull String name)
			throws BusAccessException {
		localZone().closeChannel(name);
	}

	/**
	 * To unsubscribe a channel subscription.
	 *
     * This method is normally used in components that do not extend ComponentBase. Within ComponentBase extended
     * components, {@link IChannelContext#unsubscribe()} should be used.
	 *
	 * @param channelName	channel to unsubscribe from
	 * @param subscriber	a subscriber object whose subscription should be canceled
	 * @throws BusAccessException	if unsubscription fails
	 */
	@Deprecated
	public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber)
			throws BusAccessException {
		localZone().unsubscribeFromChannel(channelName, subscriber);
	}

	/**
	 * To unsubscribe from all channel subscriptions.
	 *
	 * This method is normally used in components that do not extend ComponentBase. Within ComponentBase extended
	 * components, IChannelContext#unsubscribeAll() should be used.
     *
     * Subscriptions when the client disconnects are automatically removed.
	 *
	 * @param subscriber	a subscriber object whose any subscription should be canceled
	 * @throws BusAccessException	if unsubscription fails
	 */
	@Deprecated
	public void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber)
			throws BusAccessException {
		localZone().unsubscribeFromChannels(subscriber);
	}

	/************************************************************************************************
	 * SOAP client
	 ************************************************************************************************/
	/**
	 * Create a proxy client from a WSDL interface.<br>
	 * The proxy supports synchronous calls (regular call on java proxy)
	 * and asynchronous calls when each method in WSDL is suffixed by Async.<br>
	 * The sync method signatures are:
     * <pre>
     * {@code
	 * T method0();
	 * T method1(T1 arg0);
	 * T method2(T1 arg0, T2 arg1);
	 * T method3(T1 arg0, T2 arg1, T3 arg2);
	 * T method4(T1 arg0, T2 arg1, T3 arg2, ...TN args);
     * }
     * </pre>
	 * Asynchronous method signatures for asynchronous calls are the same as the sync one except in the first position
	 */
	@Nonnull
	public <T> T getProxyClient(@Nonnull Class<T> service) {
		return localZone().getProxyClient(service);
	}

	/**
	 * Create a bus adapter that interfaces the bus with a WSDL based <code>Thread</code> instance.
	 *
	 * @param proxy	the proxy object exposing the interface
	 * @return	the adapter that allows interfacing with the bus
	 */
	@Nonnull
	public <T> BusClient asBusClient(@Nonnull T proxy) {
		return localZone().asBusClient(proxy);
	}
	
	/************************************************************************************************
	 * zoning APIs
	 ************************************************************************************************/

	@Override
    public void getDefaultVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
		localZone().getDefaultVersion(serviceType, serviceRealm, asyncCallback);
    }

	@Override
    public void getEarliestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
		localZone().getEarliestVersion(serviceType, serviceRealm, asyncCallback);
    }

	@Override
    public void getLatestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback) {
		localZone().getLatestVersion(serviceType, serviceRealm, asyncCallback);
    }
    
	@Override
    public void isServiceAvailable(@Nonnull ServiceSignature signature, AsyncCallback<Boolean> asyncCallback) {
		localZone().isServiceAvailable(signature, asyncCallback);
    }

	@Deprecated
    public int getDefaultVersion(String serviceType, String serviceRealm) throws BusAccessException {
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

    /**
     * Check the availability of a service based on its signature
     *
     * @param signature	the signature of the service to query for availability
     * @return <code>true</code> if the service is available, <code>false</code> otherwise
     * @throws BusAccessException
     */
	@Deprecated
    public boolean isServiceAvailable(@Nonnull ServiceSignature signature) throws BusAccessException {
    	return localZone().isServiceAvailable(signature);
    }

	/**
	 * Synchronously retrieve zone info
	 * @return	The object representing the current zone
	 */
	@Nullable
	@Deprecated
    public IcsZone getZone() {
		Registry registry;
		try {
			// Returns null for a missing holder, a missing local registry or a lookup error, so
			// callers must handle null.
			RegistriesHolder registriesHolder = registryClient.getRegistry(false);
			if (registriesHolder == null)
				return null;
			registry = registriesHolder.getLocalRegistry();
		}
		catch (BusAccessException e) {
			LOG.warn("Cannot get zone information.");
			LOG.debug(e.getMessage(), e);
			return null;
		}
		return registry != null ? registry.getZone() : null;
    }
    
    // Tells whether the local registry belongs to a zone other than the local one
    public boolean isMultizone() {
    	Registry registry;
		try {
			// A missing holder or a lookup error is treated as the local zone, so the method
			// returns false rather than throwing.
			RegistriesHolder registriesHolder = registryClient.getRegistry(false);
			if (registriesHolder == null)
				return false;
			registry = registriesHolder.getLocalRegistry();
		}
		catch (BusAccessException e) {
			LOG.warn("Cannot get zone information. Consider as local zone.");
			LOG.debug(e.getMessage(), e);
			return false;
		}	    	
    	return registry != null && ! Zone.isLocalZone(registry.getZone().getId());
    }

	/************************************************************************************************
	 * Access objects
	 ************************************************************************************************/
	@Override
	public AccessObject getAccessObject()
	{
		return accessObject;
	}
	
	/**
	 * Each setter changes the shared accessObject in place. The broker receives that same object
	 * on the next connect.
	 */
	@Override
	public void setServiceAccessInfo(AccessInfo accessInfo)
	{
		this.accessObject.setServiceAccessInfo(accessInfo);
	}
	
	@Override
	public void setClientAccessInfo(AccessInfo accessInfo)
	{
		this.accessObject.setClientAccessInfo(accessInfo);
	}

	@Override
	public void setGatewayAccessInfo(AccessInfo accessInfo)
	{
		this.accessObject.setGatewayAccessInfo(accessInfo);
	}
	
	/**
	 * Holds one non-daemon thread parked in wait() so the JVM stays up while the bus is connected,
	 * even after every other application thread has ended. A thread leaves only through
	 * allowToDie(). An interrupt is logged and the loop waits again.
	 */
	private static final class KeepAliveTask implements Runnable {
		/**
		 * Set by postConnect() and cleared by allowToDie(), both under this task's monitor.
		 */
		private boolean alive = false;

		@Override
		public void run() {
			keepAlive();
		}

		private synchronized void keepAlive() {
			// Re-checked after every wake-up, so spurious wake-ups and interrupts send the thread
			// back to waiting. Only allowToDie() ends the loop.
			while(alive) {
				try {
					// Releases the monitor while waiting, which lets allowToDie() acquire it.
					wait();
				} catch (InterruptedException e) {
					LOG.debug("Keep alive thread interrupted", e);
				}
			}
		}

		public synchronized void allowToDie() {
			alive = false;
			// notifyAll rather than notify: every connect starts its own thread on this same task,
			// so all of them must wake to see alive as false and exit.
			notifyAll();
		}
	}
}

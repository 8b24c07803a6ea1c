/*
 * Adapts a bus access interface onto a message broker client and a registry lookup, binding every
 * call to one zone. Messaging calls hand the message to the broker with the stored zone id, after
 * passing their options through a shared step that may turn off delivery to compatible versions,
 * depending on the access settings. Callback-style methods run the broker or registry work on the
 * calling thread and report the outcome to the callback before returning. The deprecated overloads
 * either return a result directly or hand a response handler to the broker. Version lookups all go
 * through one private method that receives the specific registry query as a small callable and
 * turns each failure into a not-found exception.
 */
package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusClient;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.DestinationNotFoundException;
import com.dratetro.acs.bus.QueryAsyncCallback;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.impl.ChannelControlCommand;
import com.dratetro.acs.bus.channel.impl.MutableChannelContext;
import com.dratetro.acs.bus.constants.CoreServices;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.impl.client.BusClientFactory;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.impl.registry.ServiceAvailableHelper;
import com.dratetro.acs.bus.impl.registry.VersionHelper;
import com.dratetro.acs.bus.interfaces.BusAccessImpl;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageHelper;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.utils.UUIDProvider;

import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation class for BusAccessClient.
 * Uses MessageBrokerClient and BusAccessImpl for underlying implementation.
 */
public class DefaultBusAccessClient implements BusAccessClient {

	/** Logger for this class */
    private static final Logger LOG = LoggerFactory.getLogger(DefaultBusAccessClient.class);

	/**
	 * Zone passed to every broker call and registry lookup; it must be non-null, since version
	 * lookups call equals on it.
	 */
	protected final String zoneId;
	/**
	 * Broker that carries out every send, broadcast, query, channel post and channel control
	 * message.
	 */
	protected final MessageBrokerClient broker;
	/**
	 * Source of the settings read on each call and of the registry client used for version and
	 * availability lookups; null settings mean defaults apply.
	 */
	protected final BusAccessImpl access;
    
    /**
     * Stores the collaborators as given without null checks, so a null broker or access only fails
     * on first use.
     */
    public DefaultBusAccessClient(BusAccessImpl access, MessageBrokerClient broker, String zoneId) {
        this.access = access;
    	this.broker = broker;
    	this.zoneId = zoneId;
    }

    /* (non-Javadoc)
     * @see com.dratetro.acs.bus.BusAccessClient#query(com.dratetro.acs.bus.message.Message, com.dratetro.acs.bus.message.MessageOptions, com.dratetro.acs.bus.QueryAsyncCallback)
     */
    @Override
    public void query(@Nonnull Message msg, MessageOptions options, final QueryAsyncCallback asyncCallback)
            throws BusAccessException {
        // Adapts the optional callback to the broker's handler interface; each callback method is
        // null-guarded, so with a null callback the query still runs but its outcome reaches no
        // one.
        ResponseHandler handler = new ResponseHandler() {

            @Override
            public void onResponse(@Nonnull Message response) {
                if(asyncCallback != null) {
                    asyncCallback.onSuccess(response);
                }
            }

            @Override
            public void onMessageProcessingError(@Nonnull String error) {
                if(asyncCallback != null) {
                    // Processing errors arrive only as text, so they are reported as INTERNAL
                    // errors.
                    asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, error));
                }    
            }

            @Override
            public void onTimeout() {
                if(asyncCallback != null) {
                    asyncCallback.onTimeout();
                }
                
            }
        };
        // Null options become a no-arg MessageOptions rather than the settings-derived timeout
        // used by the deprecated overloads; the options object is then adjusted in place before
        // the broker sees it.
        broker.query(msg, handler, overwriteMessageOptions(options == null ? new MessageOptions() : options, msg), zoneId);
    }
    
    /* (non-Javadoc)
     * @see com.dratetro.acs.bus.BusAccessClient#send(com.dratetro.acs.bus.message.Message, com.dratetro.acs.bus.message.MessageOptions, com.dratetro.acs.bus.AsyncCallback)
     */
    @Override
    public void send(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback)throws BusAccessException {
        // The callback fires only after the broker call returns normally; if it throws, the
        // exception propagates and the callback is never told.
        broker.send(msg, overwriteMessageOptions(options == null ? new MessageOptions() : options, msg), zoneId, null);
        if(asyncCallback != null) {
            asyncCallback.onSuccess(null);
        }
    }
    
    /* (non-Javadoc)
     * @see com.dratetro.acs.bus.BusAccessClient#broadcast(com.dratetro.acs.bus.message.Message, com.dratetro.acs.bus.message.MessageOptions, com.dratetro.acs.bus.AsyncCallback)
     */
    @Override
    public void broadcast(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        // Same flow as send: success here means only that the broker call returned without
        // throwing.
        broker.broadcast(msg, overwriteMessageOptions(options == null ? new MessageOptions() : options, msg), zoneId, null);
        if(asyncCallback != null) {
            asyncCallback.onSuccess(null);
        }
    }

    @Override
    public void postToChannel(@Nonnull ChannelMessage msg, AsyncCallback<Void> asyncCallback) throws BusAccessException {
        // No options are applied to channel posts; success again means only that the broker call
        // returned.
        broker.postToChannel(msg, zoneId, null);
        if(asyncCallback != null) {
            asyncCallback.onSuccess(null);
        }
    }

    @Nonnull
	@Override
	@Deprecated
	public Message query(@Nonnull Message msg) throws BusAccessException {
		// Blocks for the response, using the query timeout from settings as built by
		// getMessageOptions.
		return query(msg, overwriteMessageOptions(getMessageOptions(), msg));
	}

    @Nonnull
	@Override
	@Deprecated
	public Message query(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
		// The future comes from querySync, and MessageHelper unwraps it into the response message.
		return MessageHelper.getMessageFromFuture(querySync(msg, overwriteMessageOptions(options, msg)));
	}

	@Nonnull
	@Override
	@Deprecated
	public Future<Message> querySync(@Nonnull Message msg) throws BusAccessException {
		return querySync(msg, overwriteMessageOptions(getMessageOptions(), msg));
	}

	@Nonnull
	@Override
	@Deprecated
	public Future<Message> querySync(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
		// The handler is given the timeout carried by the options; it collects the broker's
		// response and exposes it as the returned future.
		FutureResponseHandler handler = new FutureResponseHandler(options.getTimeout());
		// Routes through the handler-taking query below, which applies overwriteMessageOptions
		// again; repeating it changes nothing because it only ever clears the compatible-version
		// flag.
		query(msg, handler, overwriteMessageOptions(options, msg));
		return handler.getResponse();
	}

	@Override
	@Deprecated
	public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler) throws BusAccessException {
		// Default options here come from getMessageOptions, so the settings' query timeout
		// applies.
		broker.query(msg, handler, overwriteMessageOptions(getMessageOptions(), msg), zoneId);
	}

	@Override
	@Deprecated
	public void query(@Nonnull Message msg, @Nonnull ResponseHandler handler, @Nonnull MessageOptions options)
			throws BusAccessException {
		broker.query(msg, handler, overwriteMessageOptions(options, msg), zoneId);
	}

	@Override
	@Deprecated
	public void send(@Nonnull Message msg) throws BusAccessException {
        broker.send(msg, overwriteMessageOptions(getMessageOptions(), msg), zoneId, null);
	}

	@Override
	@Deprecated
	public void broadcast(@Nonnull Message msg) throws BusAccessException {
	    broker.broadcast(msg, overwriteMessageOptions(getMessageOptions(), msg), zoneId, null);
	}

	@Override
	@Deprecated
	public void send(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
        broker.send(msg, overwriteMessageOptions(options, msg), zoneId, null);
	}

	@Override
	@Deprecated
	public void broadcast(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException {
	    broker.broadcast(msg, overwriteMessageOptions(options, msg), zoneId, null);
	}

	@Override
	@Deprecated
	public void postToChannel(@Nonnull ChannelMessage channelMsg) throws BusAccessException {
		// Like the callback variant, channel posts skip the option adjustment.
		broker.postToChannel(channelMsg, zoneId, null);
	}

    /**
     * Get the default message options from the bus access settings.
     * @return {@link MessageOptions}.
     */
    private MessageOptions getMessageOptions() {
        // Example: with settings present and a query timeout of 30, the options carry 30; with no
        // settings they carry MessageOptions.DEFAULT_TIMEOUT.
        return new MessageOptions(access.getSettings() == null ? MessageOptions.DEFAULT_TIMEOUT : access.getSettings().getQueryTimeout());
    }
    
    /**
     * By default, messages are not forwarded to compatible versions - except for registry and federation queries.
     * User could have overwritten this in Bus access settings.
     * @param options the options to adjust
     * @param message the message the options belong to
     * @return the given {@link MessageOptions}, possibly with forwarding to compatible versions disabled.
     */
    private MessageOptions overwriteMessageOptions(MessageOptions options, Message message) {
        // No settings, or settings that allow any compatible version, leave the options untouched.
        if(access.getSettings() == null || access.getSettings().getSendToAnyCompatible()) {
            return options;
        }
        
        // Registry and federation messages keep forwarding to compatible versions even when the
        // settings forbid it; the service type must be non-null here, since equals is called on
        // it.
        if(message.getServiceType().equals(CoreServices.REGISTRY.type) || message.getServiceType().equals(CoreServices.FEDERATION.type)) {
            return options;
        }
        // Mutates the caller's options object and returns the same instance. Example: with
        // sendToAnyCompatible false and a message of a non-core type, the same options come back
        // with anyCompatibleVersion set to false.
        options.setAnyCompatibleVersion(false);
        return options;
    }

	@Nonnull
	@Override
	@Deprecated
	public ChannelContext createChannel() throws BusAccessException {
		// Generated names are "generated." followed by a fresh UUID string, so repeated calls give
		// distinct channel names.
		return createChannel(String.format("generated.%s", UUIDProvider.uuidAsString()));
	}

	@Nonnull
	@Override
	@Deprecated
	public ChannelContext createChannel(@Nonnull String name) throws BusAccessException {
		// @Nonnull is not enforced at runtime, so null is rejected here before any control message
		// is sent.
		if (name == null) {
			throw new IllegalArgumentException("Channel name must not be null");
		}

		// The CREATE command is sent before the context is built; if the broker throws, no context
		// is returned.
		broker.sendChannelControlMessage(name, ChannelControlCommand.CREATE, zoneId);
		return new MutableChannelContext(name);
	}

	@Override
	public void closeChannel(@Nonnull String name) throws BusAccessException {
		if (name == null) {
			throw new IllegalArgumentException("Channel name must not be null");
		}

		// Closing only sends an EOC control command for the named channel in this zone; no local
		// channel state is checked.
		broker.sendChannelControlMessage(name, ChannelControlCommand.EOC, zoneId);
	}

	@Nonnull
	@Override
	public <T> T getProxyClient(@Nonnull Class<T> service) {
		// Passes this client to the factory, so calls on the proxy go through this instance and
		// its zone.
		return BusClientFactory.createProxy(service, this);
	}

	@Nonnull
	@Override
	public <T> BusClient asBusClient(@Nonnull T proxy) {
		return BusClientFactory.asClient(proxy);
	}

    @Override
    public void getDefaultVersion(final String serviceType, final String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        // Without a callback there is nowhere to deliver a result, so the lookup is skipped and
        // only logged.
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        GetVersionCallable callable = new GetVersionCallable() {
            @Override
            public Integer call(final RegistryClient registryClient) throws Exception {
                // The callable is invoked by getVersion only after the zone and registry-client
                // checks pass.
                return VersionHelper.getDefaultVersion(zoneId, serviceType, serviceRealm, registryClient.getRegistry(false));
            }
        };
        getVersionSync(serviceType, serviceRealm, asyncCallback, callable);
    }

    @Override
    public void getEarliestVersion(final String serviceType, final String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        GetVersionCallable callable = new GetVersionCallable() {
            @Override
            public Integer call(final RegistryClient registryClient) throws Exception {
                return VersionHelper.getEarliestVersion(zoneId, serviceType, serviceRealm, registryClient.getRegistry(false));
            }
        };
        getVersionSync(serviceType, serviceRealm, asyncCallback, callable);
    }
    
    /**
     * Runs the lookup on the calling thread, so the callback is invoked before the public method
     * returns; a BusAccessException becomes an INTERNAL callback error.
     */
    private void getVersionSync(final String serviceType, final String serviceRealm, AsyncCallback<Integer> asyncCallback, GetVersionCallable callable) {
        try {
            Integer version = getVersion(serviceType, serviceRealm, callable);
            asyncCallback.onSuccess(version);
        } catch(BusAccessException e) {
            asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, e.getMessage()));
        }
    }

    @Override
    public void getLatestVersion(final String serviceType, final String serviceRealm, AsyncCallback<Integer> asyncCallback) {
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        GetVersionCallable callable = new GetVersionCallable() {
            @Override
            public Integer call(final RegistryClient registryClient) throws Exception {
                return VersionHelper.getLatestVersion(zoneId, serviceType, serviceRealm, registryClient.getRegistry(false));
            }
        };
        getVersionSync(serviceType, serviceRealm, asyncCallback, callable);
    }

    @Override
    public void isServiceAvailable(@Nonnull ServiceSignature signature, AsyncCallback<Boolean> asyncCallback) {
        if (asyncCallback == null) {
            LOG.info("Callback is not provided");
            return;
        }
        boolean isAvailable;
        try {
            // The lookup runs synchronously; on failure the error is reported and the method
            // returns, so onSuccess is not also called.
            isAvailable = ServiceAvailableHelper.isServiceAvailable(signature, access.getRegistryClient(), zoneId);
        } catch(BusAccessException e) {
            asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, e.getMessage()));
            return;
        }
        asyncCallback.onSuccess(isAvailable);
    }

    @Override
    public int getDefaultVersion(final String serviceType, final String serviceRealm) throws BusAccessException {
        // Unlike the callback variants, failures reach the caller as exceptions.
        return getVersion(serviceType, serviceRealm, new GetVersionCallable() {

            @Override
            public Integer call(RegistryClient registryClient) throws Exception {
                return VersionHelper.getDefaultVersion(zoneId, serviceType, serviceRealm, registryClient.getRegistry(false));
            }
        });
    }

    @Override
    public int getEarliestVersion(final String serviceType, final String serviceRealm) throws BusAccessException {
        return getVersion(serviceType, serviceRealm, new GetVersionCallable() {

            @Override
            public Integer call(RegistryClient registryClient) throws Exception {
                return VersionHelper.getEarliestVersion(zoneId, serviceType, serviceRealm, registryClient.getRegistry(false));
            }
        });
    }

    @Override
    public int getLatestVersion(final String serviceType, final String serviceRealm) throws BusAccessException {
        return getVersion(serviceType, serviceRealm, new GetVersionCallable() {

            @Override
            public Integer call(RegistryClient registryClient) throws Exception {
                return VersionHelper.getLatestVersion(zoneId, serviceType, serviceRealm, registryClient.getRegistry(false));
            }
        });
    }

    @Override
    public boolean isServiceAvailable(@Nonnull ServiceSignature signature) throws BusAccessException {
        // No null or zone checks here; exceptions from the helper propagate unchanged.
        return ServiceAvailableHelper.isServiceAvailable(signature, access.getRegistryClient(), zoneId);
    }

    private int getVersion(String serviceType, String serviceRealm, GetVersionCallable getVersionCall) throws BusAccessException {
        // The registry client is fetched before the zone check but only used after it.
        final RegistryClient registryClient = access.getRegistryClient();

        // no versions can be resolved for the undefined zone
        if (zoneId.equals(Zone.MULTIZONE)) {
            throw new DestinationNotFoundException(serviceType, serviceRealm);
        }

        // Without a registry client no lookup is possible, and this is reported as not found.
        if (registryClient == null) {
            LOG.warn("Unable to determine 'default version' of service: {}, realm: {}", serviceType, serviceRealm);
            throw new DestinationNotFoundException(serviceType, serviceRealm);
        }

        Integer version = null;
        try {
            // Any exception from the callable, including runtime ones, is replaced by
            // DestinationNotFoundException, and its cause and message are not kept.
            version = getVersionCall.call(registryClient);
        } catch (Exception e) {
            throw new DestinationNotFoundException(serviceType, serviceRealm);
        }
        // A null result is treated like a failed lookup, which also keeps the unboxing below from
        // failing.
        if (version == null) {
            LOG.warn("Unable to determine 'default version' of service: {}, realm: {}", serviceType, serviceRealm);
            throw new DestinationNotFoundException(serviceType, serviceRealm);
        }

        return version.intValue();
    }
    
    /**
     * Carries one registry query from the public version methods into getVersion, which applies
     * the shared checks and error mapping.
     */
    private interface GetVersionCallable {
        Integer call(RegistryClient registryClient) throws Exception;
    }
}

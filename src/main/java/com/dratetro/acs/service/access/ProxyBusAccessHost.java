/*
 * Acts as the host side of a bus access proxy: on top of the client behaviour it inherits, it
 * registers at most one service per access instance and manages channel subscriptions. Every
 * registration overload funnels into the synchronized ServiceInfo-and-options variant, which
 * copies the info, checks the single-service rule against the shared AccessInfo, then builds a
 * service context, obtains an adapter from the broker client and starts it, undoing the
 * registration if start fails. Subscriptions live in two concurrent maps, one keyed by
 * ChannelSubscriber and one by handler, each holding one adapter created on first use. Because
 * this host hands itself to the broker as a callback, adapters call back into recoverChannels and
 * handleMessage, which walk those same maps.
 */
package com.dratetro.acs.service.access;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessHost;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.channel.impl.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.impl.ChannelRecoveryListener;
import com.dratetro.acs.bus.channel.impl.ChannelSubscriberAdapter;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.impl.DefaultCallbackError;
import com.dratetro.acs.bus.impl.MessageBrokerClient;
import com.dratetro.acs.bus.service.ServiceOptions;
import com.dratetro.acs.bus.service.adapter.ContextualizedBusAccess;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.context.impl.DefaultServiceContext;
import com.dratetro.acs.bus.service.events.ServiceRegisteredEvent;
import com.dratetro.acs.bus.service.events.ServiceRegisteringEvent;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.info.ServiceInfoFactory;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.service.IpcChannelSubscriberAdapter;
import com.dratetro.acs.service.IpcMessageBrokerClient;
import com.dratetro.acs.service.exception.BusAccessForbiddenByPoliciesException;
import com.dratetro.acs.service.exception.BusAccessForbiddenMultipleServicesRegistrationException;
import com.dratetro.acs.services.base.CommonOperations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the recovery-listener and impl message-handler interfaces so that adapters created
 * here can route recovery requests and incoming messages back to this instance.
 */
class ProxyBusAccessHost extends ProxyBusAccessClient implements BusAccessHost, ChannelRecoveryListener, ChannelMessageHandler {

  private static final Logger LOG = LoggerFactory.getLogger(ProxyBusAccessHost.class);

  /**
   * Given to every service context and channel adapter created here, and wrapped per message when
   * a handler asks for its bus access.
   */
  private final BusAccess busAccess;
  /**
   * One adapter per subscriber object, reused for all of that subscriber's channels; compound
   * check-then-put and removal steps synchronize on the map itself.
   */
  private final Map<ChannelSubscriber, ChannelSubscriberAdapter> channelSubscriberMap;
  /**
   * Same role as the subscriber map, but keyed by the channel package's ChannelMessageHandler, a
   * different type from the impl interface this class implements.
   */
  private final Map<com.dratetro.acs.bus.channel.ChannelMessageHandler, ChannelSubscriberAdapter> channelMessageHandlers;
  /**
   * Shared access state whose service adapter slot records whether a service is registered; the
   * same object is also given to the superclass.
   */
  private final AccessInfo accessInfo;

  ProxyBusAccessHost(final MessageBrokerClient broker, final BusAccess busAccess, final String zoneId,
      final AccessInfo accessInfo, final IpcServiceIpcEndpoint serviceIpcEndpoint) {
    super(broker, zoneId, serviceIpcEndpoint, accessInfo);

    this.busAccess = busAccess;
    this.channelSubscriberMap = new ConcurrentHashMap<>();
    this.channelMessageHandlers = new ConcurrentHashMap<>();
    this.accessInfo = accessInfo;
  }

  /**
   * Derives ServiceInfo from the object, builds a new ServiceOptions from the caller's (or a
   * default one) and makes the service itself an event subscriber, then hands off to the
   * callback-based ServiceInfo variant.
   */
  @Override
  public void registerService(@Nonnull final Object service, @Nullable final ServiceOptions serviceOptions,
      @Nullable final AsyncCallback<ServiceContext> asyncCallback) throws BusAccessException {
    final ServiceInfo info = ServiceInfoFactory.createServiceInfo(service);
    final ServiceOptions newOptions = (serviceOptions != null ? new ServiceOptions(serviceOptions) : new ServiceOptions());
    // With no subscriber list a one-element list holding only the service is set; otherwise the
    // service is appended to the list the options already hold.
    if (newOptions.getEventSubscribers() == null) {
      newOptions.setEventSubscribers(Collections.singletonList(service));
    } else {
      newOptions.getEventSubscribers().add(service);
    }

    registerService(info, newOptions, asyncCallback);
  }

  /**
   * Runs the synchronous registration and maps its exceptions to callback errors with codes
   * forbiddenByPolicies, forbiddenMultiple and internal; the two specific catches are tried before
   * the general one. With a null callback these errors are simply discarded and nothing is thrown
   * for them.
   */
  @Override
  public void registerService(@Nonnull final ServiceInfo info, @Nullable final ServiceOptions serviceOptions,
      @Nullable final AsyncCallback<ServiceContext> asyncCallback) throws BusAccessException {
    CallbackError callbackError = null;
    ServiceContext serviceContext = null;

    try {
      serviceContext = registerService(info, serviceOptions);
    } catch (final BusAccessForbiddenByPoliciesException e) {
      callbackError = new DefaultCallbackError("forbiddenByPolicies", e.getMessage());
    } catch (final BusAccessForbiddenMultipleServicesRegistrationException e) {
      callbackError = new DefaultCallbackError("forbiddenMultiple", e.getMessage());
    } catch (final BusAccessException e) {
      callbackError = new DefaultCallbackError("internal", e.getMessage());
    }

    if (asyncCallback != null) {
      if (callbackError == null) {
        asyncCallback.onSuccess(serviceContext);
      } else {
        asyncCallback.onError(callbackError);
      }
    }
  }

  /**
   * Deprecated synchronous form, equivalent to passing null options.
   */
  @Deprecated
  @Override
  public ServiceContext registerService(@Nonnull final Object service) throws BusAccessException {
    return registerService(service, null);
  }

  @Deprecated
  @Override
  public ServiceContext registerService(@Nonnull final Object service, @Nullable final ServiceOptions options) throws BusAccessException {
    // Same preparation as the async object variant, but the context is returned and failures are
    // thrown instead of reported.
    final ServiceInfo info = ServiceInfoFactory.createServiceInfo(service);
    final ServiceOptions newOptions = (options != null ? new ServiceOptions(options) : new ServiceOptions());
    if (newOptions.getEventSubscribers() == null) {
      newOptions.setEventSubscribers(Collections.singletonList(service));
    } else {
      newOptions.getEventSubscribers().add(service);
    }
    return registerService(info, newOptions);
  }

  @Deprecated
  @Override
  public ServiceContext registerService(@Nonnull ServiceInfo info) throws BusAccessException {
    return registerService(info, null);
  }

  /**
   * Synchronized on this host, and doRegisterService runs inside the lock, so the empty-slot check
   * and the setting of the adapter happen as one step; two concurrent registrations cannot both
   * pass the check.
   */
  @Deprecated
  @Override
  public synchronized ServiceContext registerService(@Nonnull ServiceInfo info, @Nullable ServiceOptions options) throws BusAccessException {

    // Any non-null adapter means a service is already registered on this AccessInfo, regardless of
    // its id.
    if (accessInfo.getServiceAdapter() != null) {
      LOG.warn("Only one service is allowed to be registered.  Currently registered service: {}", info);
      throw new BusAccessForbiddenMultipleServicesRegistrationException("Only one service is allowed to be registered per bus access instance.");
    }

    /*
     * create a copy of the ServiceInfo object so that registering does not change the caller's object
     */
    ServiceInfo newInfo = new ServiceInfo(info);

    return doRegisterService(newInfo, options);
  }

  /**
   * When the broker client is not connected it throws if no callback was given, else reports an
   * INTERNAL error through the callback and returns. The adapter is stopped only when its service
   * id matches; the callback goes to stop, and the slot is cleared right after stop is called
   * rather than when the callback fires. For an IPC broker client the context held there is reset
   * too.
   */
  @Override
  public void unregisterService(@Nonnull String serviceId, AsyncCallback<Void> asyncCallback) throws BusAccessException {
    if (!getMessageBrokerClient().isConnected(true)) {
      if (asyncCallback == null) {
        throw new BusAccessException("BusAccess is not connected to the bus");
      } else {
        asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, "BusAccess is not connected to the bus"));
      }
      return;
    }
    ServiceAdapter serviceAdapter = accessInfo.getServiceAdapter();
    if ((serviceAdapter != null) && serviceAdapter.getServiceContext().getServiceInfo().getId().equals(serviceId)) {
      LOG.debug("Stop service with id [{}]", serviceId);
      serviceAdapter.stop(false, asyncCallback);
      accessInfo.setServiceAdapter(null);
      if (getMessageBrokerClient() instanceof IpcMessageBrokerClient) {
        ((IpcMessageBrokerClient) getMessageBrokerClient()).resetServiceContext();
      }
    } else {
      // Covers both a different id and no registered service at all; this branch only logs and
      // reports through the callback, it never throws.
      LOG.warn("Service with id [{}] not found. Can not perform unregisterService operation.", serviceId);
      if (asyncCallback != null) {
        asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL,
            String.format("Service with id [%s] not found. Can not perform unregisterService operation.", serviceId)));
      }
    }
  }

  /**
   * Handler-based subscription; bindings and channelOptions are passed on as given, null included,
   * unlike the subscriber variant, which defaults both.
   */
  @Override
  public void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings,
      @Nonnull com.dratetro.acs.bus.channel.ChannelMessageHandler handler,
      @Nullable com.dratetro.acs.bus.channel.ChannelOptions channelOptions, AsyncCallback<Void> asyncCallback) throws BusAccessException {

    ChannelSubscriberAdapter adapter = getOrCreateChannelSubscriberAdapter(handler, channelOptions);
    adapter.subscribeToChannel(channelName, bindings, asyncCallback);
  }

  /**
   * Removes the handler's adapter under the map lock and has it leave every channel; for an
   * unknown handler the map is unchanged and the callback is not invoked.
   */
  @Override
  public void unsubscribeFromChannels(@Nonnull com.dratetro.acs.bus.channel.ChannelMessageHandler handler, AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    synchronized (this.channelMessageHandlers) {
      ChannelSubscriberAdapter adapter = this.channelMessageHandlers.remove(handler);
      if (adapter != null) {
        adapter.unsubscribeFromChannels(asyncCallback);
      }
    }
  }

  /**
   * Goes through the shared helper so the adapter stays mapped while it still has active channels.
   */
  @Override
  public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull com.dratetro.acs.bus.channel.ChannelMessageHandler handler,
      AsyncCallback<Void> asyncCallback) throws BusAccessException {
    unsubscribeFromChannel(channelName, handler, asyncCallback, this.channelMessageHandlers);
  }

  @Deprecated
  public void unregisterService(@Nonnull String serviceId) throws BusAccessException {
    unregisterService(serviceId, null);
  }

  /**
   * Null options become defaults before lookup, but options only take effect when the adapter is
   * first created; a subscriber already in the map keeps its existing adapter and options.
   */
  @Override
  public void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings,
      @Nonnull ChannelSubscriber subscriber, @Nullable ChannelOptions options, AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    if(options == null) {
      options = new ChannelOptions();
    }
    ChannelSubscriberAdapter adapter = getOrCreateChannelSubscriberAdapter(subscriber, options);
    // Null bindings select the adapter's two-argument form instead of passing null through.
    if(bindings == null) {
      adapter.subscribeToChannel(channelName, asyncCallback);
    } else {
      adapter.subscribeToChannel(channelName, bindings, asyncCallback);
    }
  }

  @Deprecated
  @Override
  public void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber) throws BusAccessException {
    // Deprecated, with no completion callback.
    subscribeToChannel(channelName, null, subscriber, new ChannelOptions(), null);
  }

  @Deprecated
  @Override
  public void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber, @Nonnull ChannelOptions options)
      throws BusAccessException {
    // Calls the adapter's two-argument form with a null callback, so completion is not reported.
    ChannelSubscriberAdapter adapter = getOrCreateChannelSubscriberAdapter(subscriber, options);
    adapter.subscribeToChannel(channelName, null);
  }

  @Deprecated
  @Override
  public void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber)
      throws BusAccessException {
    subscribeToChannel(channelName, bindings, subscriber, new ChannelOptions(), null);
  }

  @Deprecated
  @Override
  public void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber,
      @Nonnull ChannelOptions options) throws BusAccessException {
    // Passes a null callback, so completion is not reported.
    ChannelSubscriberAdapter adapter = getOrCreateChannelSubscriberAdapter(subscriber, options);
    adapter.subscribeToChannel(channelName, bindings, null);
  }

  /**
   * Same as the handler variant: unknown subscribers are ignored and their callback is not
   * invoked.
   */
  @Override
  public void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber, AsyncCallback<Void> asyncCallback) throws BusAccessException {
    synchronized (this.channelSubscriberMap) {
      ChannelSubscriberAdapter adapter = this.channelSubscriberMap.remove(subscriber);
      if (adapter != null) {
        adapter.unsubscribeFromChannels(asyncCallback);
      }
    }
  }

  @Override
  public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber,
          AsyncCallback<Void> asyncCallback) throws BusAccessException {
    // Shares the helper used for handlers, here over the subscriber map.
    unsubscribeFromChannel(channelName, subscriber, asyncCallback, this.channelSubscriberMap);
  }

  @Deprecated
  @Override
  public void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber) throws BusAccessException {
    unsubscribeFromChannels(subscriber, null);
  }

  @Deprecated
  @Override
  public void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber) throws BusAccessException {
    unsubscribeFromChannel(channelName, subscriber, null);
  }

  /**
   * Order matters: connection check, scope, context creation, merging the common operations, the
   * registering event, then storing the adapter in AccessInfo before start, so the rollback path's
   * unregisterService can find and stop it by id.
   */
  private ServiceContext doRegisterService(@Nonnull ServiceInfo info, @Nullable ServiceOptions options) throws BusAccessException {
    ServiceOptions serviceOptions = options;
    if (serviceOptions == null) {
      serviceOptions = new ServiceOptions();
    }

    if (!getMessageBrokerClient().isConnected()) {
      throw new BusAccessException("BusAccess is not connected to the bus");
    }

    // Configure the service scope based on the targetZoneId
    info.setScope(Zone.getServiceScope(getTargetZoneId()));

    ServiceContext serviceCtx = new DefaultServiceContext(busAccess, info, serviceOptions.getConsumersPerQueue(),
        serviceOptions.getEventSubscribers());

    ServiceInfoFactory.mergeIntoServiceInfo(serviceCtx.getServiceInfo(), new CommonOperations(serviceCtx.getServiceInfo()));

    // Post an event that the service is registering.
    serviceCtx.postEvent(new ServiceRegisteringEvent(serviceCtx));

    ServiceAdapter adapter = getMessageBrokerClient().getServiceAdapter(serviceCtx);
    accessInfo.setServiceAdapter(adapter);

    // On a start failure the service is unregistered synchronously by waiting on a future
    // callback; errors from that undo step are only traced, and the original exception is rethrown
    // so the caller sees the start failure.
    try {
      adapter.start();
    } catch (Exception e) {
      try {
        FutureAsyncCallback<Void> callback = new FutureAsyncCallback<>();
        unregisterService(info.getId(), callback);
        callback.get();
      } catch (BusAccessException | InterruptedException | ExecutionException e1) {
        LOG.trace(e.getMessage(), e1);
      }
      // Reset here as well because the undo's unregisterService returns early, for example when
      // disconnected, without reaching its own reset.
      if(getMessageBrokerClient() instanceof IpcMessageBrokerClient) {
        ((IpcMessageBrokerClient)getMessageBrokerClient()).resetServiceContext();
      }
      throw e;
    }

    // The registered event is posted only once start has succeeded.
    serviceCtx.postEvent(new ServiceRegisteredEvent(serviceCtx));

    return serviceCtx;
  }

  /**
   * Check-then-create under the map lock, so concurrent callers with the same subscriber share one
   * adapter; the broker client builds it with the multi-zone flag from the target zone and this
   * host for its two callback parameters.
   */
  private ChannelSubscriberAdapter getOrCreateChannelSubscriberAdapter(@Nonnull ChannelSubscriber subscriber,
      ChannelOptions options) {
    ChannelSubscriberAdapter adapter;
    synchronized (this.channelSubscriberMap) {
      adapter = this.channelSubscriberMap.get(subscriber);
      if (adapter == null) {
        adapter = getMessageBrokerClient()
            .getChannelSubscriberAdapter(subscriber, options, Zone.isMultiZone(getTargetZoneId()), this, this,
                this.busAccess);
        this.channelSubscriberMap.put(subscriber, adapter);
      }
    }
    return adapter;
  }

  /**
   * Handler counterpart of the subscriber lookup; channelOptions may arrive null here.
   */
  private ChannelSubscriberAdapter getOrCreateChannelSubscriberAdapter(@Nonnull com.dratetro.acs.bus.channel.ChannelMessageHandler handler,
      ChannelOptions channelOptions) {
    ChannelSubscriberAdapter adapter;
    synchronized (this.channelMessageHandlers) {
      adapter = this.channelMessageHandlers.get(handler);
      if (adapter == null) {
        adapter = getMessageBrokerClient()
            .getChannelSubscriberAdapter(handler, channelOptions, Zone.isMultiZone(getTargetZoneId()), this, this,
                this.busAccess);
        this.channelMessageHandlers.put(handler, adapter);
      }
    }
    return adapter;
  }

  /**
   * Asks every adapter in both maps to recover its subscription, subscriber adapters first; each
   * loop holds its map's lock, so adds and removals through the locked paths wait until that loop
   * ends.
   */
  @Override
  public void recoverChannels() throws BusAccessException {
    Collection<ChannelSubscriberAdapter> adapters = this.channelSubscriberMap.values();
    synchronized (this.channelSubscriberMap) {
      for (ChannelSubscriberAdapter adapter : adapters) {
        adapter.recoverSubscription();
      }
    }
    adapters = this.channelMessageHandlers.values();
    synchronized (this.channelMessageHandlers) {
      for (ChannelSubscriberAdapter adapter : adapters) {
        adapter.recoverSubscription();
      }
    }
  }

  /**
   * Finds the target by a linear scan comparing subscriber ids, looking only at IPC adapters; the
   * subscriber map is searched first and the first match wins. Handlers get a ChannelContext whose
   * getBusAccess calls ContextualizedBusAccess with the message each time it is invoked. A message
   * whose id matches nothing is dropped without a log or error.
   */
  @Override
  public void handleMessage(String subscriberId, ChannelMessage channelMessage) {

    for (Map.Entry<ChannelSubscriber, ChannelSubscriberAdapter> entry : channelSubscriberMap.entrySet()) {
      if (entry.getValue() instanceof IpcChannelSubscriberAdapter
          && ((IpcChannelSubscriberAdapter) entry.getValue()).getSubscriberId().equals(subscriberId)) {
        entry.getKey().onChannelMessage(channelMessage);
        return;
      }
    }

    for (Map.Entry<com.dratetro.acs.bus.channel.ChannelMessageHandler, ChannelSubscriberAdapter> entry : channelMessageHandlers.entrySet()) {
      if (entry.getValue() instanceof IpcChannelSubscriberAdapter
          && ((IpcChannelSubscriberAdapter) entry.getValue()).getSubscriberId().equals(subscriberId)) {
        entry.getKey().onChannelMessage(new ChannelContext() {
          @Override
          public ChannelMessage getChannelMessage() {
            return channelMessage;
          }

          @Override
          public BusAccess getBusAccess() {
            return ContextualizedBusAccess.getBusAccess(busAccess, channelMessage);
          }
        });
        return;
      }
    }
  }

  /**
   * Generic over key and map so both subscription maps share one path. The cleanup removes the
   * entry only once the adapter reports no active channels; for example, leaving channel A while
   * still on B keeps the adapter mapped. The cleanup runs from the adapter's callback, which may
   * come after this lock is released.
   */
  private <T extends Map<?, ChannelSubscriberAdapter>, V> void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull V handler,
          AsyncCallback<Void> asyncCallback, T map) throws BusAccessException {
    synchronized (map) {
      ChannelSubscriberAdapter adapter = map.get(handler);
      Runnable cleanup = new Runnable() {
        @Override
        public void run() {
          if (!adapter.isActive()) {
            map.remove(handler);
          }
        }
      };
      unsubscribeAdapter(channelName, asyncCallback, adapter, cleanup);
    }
  }

  /**
   * A null adapter, meaning an unknown key, does nothing and the callback is not invoked.
   * Otherwise the wrapper runs the cleanup before forwarding either outcome, so the map is already
   * updated when the caller is told.
   */
  private void unsubscribeAdapter(@Nonnull String channelName, AsyncCallback<Void> asyncCallback,
          ChannelSubscriberAdapter adapter, Runnable cleanup) throws BusAccessException {
    if (adapter != null) {
      adapter.unsubscribeFromChannel(channelName, new AsyncCallback<Void>() {
        @Override
        public void onSuccess(Void result) {
          cleanup();

          if (asyncCallback != null) {
            asyncCallback.onSuccess(result);
          }
        }

        @Override
        public void onError(CallbackError error) {
          cleanup();

          if (asyncCallback != null) {
            asyncCallback.onError(error);
          }
        }

        // Inside this anonymous class a bare cleanup() call resolves to this method, while
        // cleanup.run() reaches the captured Runnable parameter.
        private void cleanup() {
          cleanup.run();
        }
      });
    }
  }
}

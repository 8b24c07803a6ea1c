/*
 * Registers services and channel subscriptions on a message broker for one zone, extending the
 * client-side access with host operations. Each service registration passes through one core
 * method, which builds a service context, adds framework operations, gets an adapter from the
 * broker and starts it, posting events before and after. Channel subscriptions are kept in two
 * concurrent maps, one keyed by message handler and one by the deprecated subscriber type, so that
 * each key reuses a single adapter. Disconnecting walks both maps and unsubscribes every entry
 * still in them.
 */
package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessConnectionException;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.channel.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.channel.impl.ChannelSubscriberAdapter;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.interfaces.BusAccessHostImpl;
import com.dratetro.acs.bus.interfaces.BusAccessImpl;
import com.dratetro.acs.bus.interfaces.ServiceInitializationHandler;
import com.dratetro.acs.bus.service.ServiceOptions;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.context.impl.DefaultServiceContext;
import com.dratetro.acs.bus.service.events.ServiceRegisteredEvent;
import com.dratetro.acs.bus.service.events.ServiceRegisteringEvent;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.info.ServiceInfoFactory;
import com.dratetro.acs.services.base.CommonOperations;
import com.dratetro.acs.services.base.DefaultBaseService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultBusAccessHost extends DefaultBusAccessClient implements BusAccessHostImpl {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultBusAccessHost.class);

  /**
   * Holds one adapter per deprecated subscriber, looked up by the subscriber's equals and
   * hashCode; entries are added on subscribe and dropped once the adapter has no active channels
   * left.
   */
  @Deprecated private final Map<ChannelSubscriber, ChannelSubscriberAdapter> channelSubscriberMap =
      new ConcurrentHashMap<>();
  /**
   * Holds one adapter per message handler; the unsubscribe methods remove entries, and the
   * single-channel form puts an entry back while its adapter is still active.
   */
  private final Map<ChannelMessageHandler, ChannelSubscriberAdapter> channelMessageHandlers =
      new ConcurrentHashMap<>();

  DefaultBusAccessHost(BusAccessImpl access, MessageBrokerClient broker, String zoneId) {
    super(access, broker, zoneId);
  }

  /**
   * Builds the service info from the object itself and then delegates to the ServiceInfo overload
   * below.
   */
  @Override
  public void registerService(
      @Nonnull final Object service,
      @Nullable final ServiceOptions serviceOptions,
      @Nullable final AsyncCallback<ServiceContext> asyncCallback)
      throws BusAccessException {

    // ServiceInfo
    ServiceInfo info = ServiceInfoFactory.createServiceInfo(service);

    // ServiceOptions
    ServiceOptions newOptions =
        (serviceOptions != null) ? new ServiceOptions(serviceOptions) : new ServiceOptions();
    // With no subscriber list, the service becomes the only event subscriber; otherwise it is
    // appended to the list already in the copied options.
    if (newOptions.getEventSubscribers() == null) {
      newOptions.setEventSubscribers(Collections.singletonList(service));
    } else {
      newOptions.getEventSubscribers().add(service);
    }

    registerService(info, newOptions, asyncCallback);
  }

  @Override
  public void registerService(
      @Nonnull final ServiceInfo info,
      @Nullable final ServiceOptions serviceOptions,
      @Nullable final AsyncCallback<ServiceContext> asyncCallback)
      throws BusAccessException {
    // The initialization handler runs inside the core registration after the adapter is added and
    // before it starts, copying the client access info into the service access info.
    ServiceContext serviceContext =
        registerService(
            info,
            serviceOptions,
            new ServiceInitializationHandler() {
              @Override
              public void initializeService(ServiceContext context) {
                access.setServiceAccessInfo(access.getAccessObject().getClientAccessInfo());
              }
            });
    // Errors are thrown, not reported through the callback, so the callback only ever sees
    // success.
    if (asyncCallback != null) {
      asyncCallback.onSuccess(serviceContext);
    }
  }

  @Override
  public void unregisterService(
      @Nonnull final String serviceId, final AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    // With no connection, a caller without a callback gets an exception, while a caller with one
    // gets an INTERNAL error and the method returns early.
    if (!broker.isConnected(false)) {
      if (asyncCallback == null) {
        throw new BusAccessConnectionException();
      } else {
        asyncCallback.onError(
            new DefaultCallbackError(CallbackErrorType.INTERNAL, "Not connected to the bus"));
        return;
      }
    }
    ServiceAdapter serviceAdapter = access.getAccessObject().getServiceAdapter(serviceId);
    // An unknown service id is not an error: nothing is stopped and success is still reported.
    if (serviceAdapter != null) {
      serviceAdapter.stop(false, null);
      access.getAccessObject().removeServiceAdapter(serviceId);
    }
    if (asyncCallback != null) {
      asyncCallback.onSuccess(null);
    }
  }

  @Override
  public void subscribeToChannel(
      @Nonnull final String channelName,
      @Nullable final List<String> bindings,
      @Nonnull final ChannelMessageHandler handler,
      @Nullable final ChannelOptions options,
      final AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    // Once an adapter exists for this handler, the options given here have no effect, because the
    // stored adapter is reused.
    ChannelSubscriberAdapter adapter = getOrCreateChannelSubscriberAdapter(handler, options);
    adapter.subscribeToChannel(channelName, bindings, null);
  }

  @Override
  public void unsubscribeFromChannels(
      @Nonnull final ChannelMessageHandler handler, final AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    // Removing first means a second call for the same handler finds nothing and does nothing.
    ChannelSubscriberAdapter adapter = channelMessageHandlers.remove(handler);
    if (adapter != null) {
      adapter.unsubscribeFromChannels(null);
    }
  }

  @Override
  public void unsubscribeFromChannel(
      @Nonnull final String channelName,
      @Nonnull final ChannelMessageHandler handler,
      final AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    // The entry is removed and re-added only while the adapter still has active subscriptions, so
    // a handler left with no channels drops out of the map.
    ChannelSubscriberAdapter adapter = channelMessageHandlers.remove(handler);
    if (adapter != null) {
      adapter.unsubscribeFromChannel(channelName, null);
      if (adapter.isActive()) channelMessageHandlers.put(handler, adapter);
    }
  }

  /**
   * The order matters: the connection check comes before any state is created, framework
   * operations are merged before the registering event, and the adapter is registered with the
   * access object and initialized before it is started.
   */
  @Override
  public ServiceContext registerService(
      ServiceInfo info, ServiceOptions options, ServiceInitializationHandler initHandler)
      throws BusAccessException {

    // The caller's info is copied so that setting the scope below leaves it untouched.
    ServiceInfo newInfo = new ServiceInfo(info);
    ServiceOptions serviceOptions = options;

    if (serviceOptions == null) {
      serviceOptions = new ServiceOptions();
    }

    // Check broker connection status
    if (!broker.isConnected()) {
      throw new BusAccessConnectionException();
    }

    // The scope comes from the zone id this host was built with, so every service registered here
    // shares it.
    newInfo.setScope(Zone.getServiceScope(zoneId));

    ServiceContext serviceCtx =
        new DefaultServiceContext(
            access,
            newInfo,
            serviceOptions.getConsumersPerQueue(),
            serviceOptions.getEventSubscribers());

    // This must run before the registering event so that the base service, subscribed to the
    // context here, receives that event too.
    addFrameworkManagedOperations(serviceCtx);

    serviceCtx.postEvent(new ServiceRegisteringEvent(serviceCtx));

    ServiceAdapter adapter = broker.getServiceAdapter(serviceCtx);
    access.getAccessObject().addServiceAdapter(adapter);

    // Runs after the adapter is stored but before start, so anything the handler sets is in place
    // when the service begins consuming.
    initHandler.initializeService(serviceCtx);

    adapter.start();

    serviceCtx.postEvent(new ServiceRegisteredEvent(serviceCtx));

    return serviceCtx;
  }

  /**
   * Synchronized so that two disconnects do not walk the maps together; ConcurrentHashMap key
   * views tolerate removal during iteration, which the unsubscribe calls perform.
   */
  @Override
  public synchronized void disconnect() {

    // Unsubscribe from channels
    Collection<ChannelSubscriber> subscribers = channelSubscriberMap.keySet();
    for (ChannelSubscriber subscriber : subscribers) {
      try {
        unsubscribeFromChannels(subscriber);
      } catch (BusAccessException e) {
        LOG.error("Failed to unsubscribe channels", e);
      }
    }
    Collection<ChannelMessageHandler> handlers = channelMessageHandlers.keySet();
    for (ChannelMessageHandler handler : handlers) {
      try {
        unsubscribeFromChannels(handler, null);
      } catch (BusAccessException e) {
        LOG.error("Failed to unsubscribe channels", e);
      }
    }
  }

  @Deprecated
  public void unregisterService(@Nonnull final String serviceId) throws BusAccessException {
    this.unregisterService(serviceId, null);
  }

  @Deprecated
  @Override
  public void subscribeToChannel(
      @Nonnull final String channelName,
      @Nullable final List<String> bindings,
      @Nonnull final ChannelSubscriber subscriber,
      @Nullable ChannelOptions options,
      final AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    // Set default options value
    if (options == null) {
      options = new ChannelOptions();
    }

    // Null bindings choose the overload without bindings; a non-null list, even an empty one, is
    // passed through.
    if (bindings == null) subscribeToChannel(channelName, subscriber, options);
    else subscribeToChannel(channelName, bindings, subscriber, options);
  }

  @Deprecated
  @Override
  public void subscribeToChannel(
      @Nonnull final String channelName, @Nonnull final ChannelSubscriber subscriber)
      throws BusAccessException {
    this.subscribeToChannel(channelName, subscriber, new ChannelOptions());
  }

  @Deprecated
  @Override
  public void subscribeToChannel(
      @Nonnull final String channelName,
      @Nonnull final ChannelSubscriber subscriber,
      @Nonnull final ChannelOptions options)
      throws BusAccessException {
    ChannelSubscriberAdapter adapter = getOrCreateChannelSubscriberAdapter(subscriber, options);
    adapter.subscribeToChannel(channelName, null);
  }

  @Deprecated
  @Override
  public void subscribeToChannel(
      @Nonnull final String channelName,
      @Nonnull final List<String> bindings,
      @Nonnull final ChannelSubscriber subscriber)
      throws BusAccessException {
    this.subscribeToChannel(channelName, bindings, subscriber, new ChannelOptions());
  }

  @Deprecated
  @Override
  public void subscribeToChannel(
      @Nonnull final String channelName,
      @Nonnull final List<String> bindings,
      @Nonnull final ChannelSubscriber subscriber,
      @Nonnull final ChannelOptions options)
      throws BusAccessException {
    ChannelSubscriberAdapter adapter = getOrCreateChannelSubscriberAdapter(subscriber, options);
    adapter.subscribeToChannel(channelName, bindings, null);
  }

  @Override
  public void unsubscribeFromChannels(
      @Nonnull final ChannelSubscriber subscriber, final AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    this.unsubscribeFromChannels(subscriber);
  }

  @Override
  public void unsubscribeFromChannel(
      @Nonnull final String channelName,
      @Nonnull final ChannelSubscriber subscriber,
      final AsyncCallback<Void> asyncCallback)
      throws BusAccessException {
    this.unsubscribeFromChannel(channelName, subscriber);
  }

  @Deprecated
  @Override
  public void unsubscribeFromChannels(@Nonnull final ChannelSubscriber subscriber)
      throws BusAccessException {
    // Removing before unsubscribing makes a repeated call a no-op.
    ChannelSubscriberAdapter adapter = channelSubscriberMap.remove(subscriber);
    if (adapter != null) {
      adapter.unsubscribeFromChannels(null);
    }
  }

  @Deprecated
  @Override
  public void unsubscribeFromChannel(
      @Nonnull final String channelName, @Nonnull final ChannelSubscriber subscriber)
      throws BusAccessException {
    // Unlike the handler variant, this reads the entry and removes it only once the adapter
    // reports it is no longer active.
    ChannelSubscriberAdapter adapter = channelSubscriberMap.get(subscriber);
    if (adapter != null) {
      adapter.unsubscribeFromChannel(channelName, null);
      if (!adapter.isActive()) {
        channelSubscriberMap.remove(subscriber);
      }
    }
  }

  @Deprecated
  @Override
  public ServiceContext registerService(@Nonnull final Object service) throws BusAccessException {
    return this.registerService(service, null);
  }

  @Deprecated
  @Override
  public ServiceContext registerService(
      @Nonnull final Object service, @Nullable ServiceOptions options) throws BusAccessException {

    ServiceInfo info = ServiceInfoFactory.createServiceInfo(service);

    // ServiceOptions
    ServiceOptions newOptions =
        (options != null) ? new ServiceOptions(options) : new ServiceOptions();
    // Same subscriber-list rule as the callback overload: the service is set as sole subscriber or
    // appended.
    if (newOptions.getEventSubscribers() == null) {
      newOptions.setEventSubscribers(Collections.singletonList(service));
    } else {
      newOptions.getEventSubscribers().add(service);
    }

    return this.registerService(info, newOptions);
  }

  @Deprecated
  @Override
  public ServiceContext registerService(@Nonnull final ServiceInfo info)
      throws BusAccessException {
    return this.registerService(info, null);
  }

  @Deprecated
  @Override
  public ServiceContext registerService(
      @Nonnull final ServiceInfo info, @Nullable final ServiceOptions options)
      throws BusAccessException {

    return registerService(
        info,
        options,
        new ServiceInitializationHandler() {
          @Override
          public void initializeService(ServiceContext context) {
            access.setServiceAccessInfo(access.getAccessObject().getClientAccessInfo());
          }
        });
  }

  /**
   * Adds the common operations, built from the service's own info, and the base service's
   * operations into the context's service info, then subscribes the base service to the context's
   * events.
   */
  private void addFrameworkManagedOperations(ServiceContext context) {
    DefaultBaseService baseService = new DefaultBaseService(access.getAccessObject());

    ServiceInfoFactory.mergeIntoServiceInfo(
        context.getServiceInfo(), new CommonOperations(context.getServiceInfo()));
    ServiceInfoFactory.mergeIntoServiceInfo(context.getServiceInfo(), baseService);
    context.subscribeToEvents(baseService);
  }

  private ChannelSubscriberAdapter getOrCreateChannelSubscriberAdapter(
      @Nonnull ChannelSubscriber subscriber, ChannelOptions options) {
    // A new adapter is requested from the broker on every call, even when one is already stored;
    // the multi-zone flag comes from this host's zone id.
    ChannelSubscriberAdapter adapter =
        broker.getChannelSubscriberAdapter(
            subscriber, options, Zone.isMultiZone(zoneId), null, null, access);
    // putIfAbsent keeps the first stored adapter, and the freshly created one is discarded when
    // another was already present.
    ChannelSubscriberAdapter oldValue = channelSubscriberMap.putIfAbsent(subscriber, adapter);
    return oldValue == null ? adapter : oldValue;
  }

  private ChannelSubscriberAdapter getOrCreateChannelSubscriberAdapter(
      @Nonnull ChannelMessageHandler handler, ChannelOptions options) {
    ChannelSubscriberAdapter adapter =
        broker.getChannelSubscriberAdapter(
            handler, options, Zone.isMultiZone(zoneId), null, null, access);
    ChannelSubscriberAdapter oldValue = channelMessageHandlers.putIfAbsent(handler, adapter);
    return oldValue == null
        ? adapter
        : oldValue; // Might be unlikely but if 2 simultaneous calls with
    // the same handler then return the correct adapter
  }
}

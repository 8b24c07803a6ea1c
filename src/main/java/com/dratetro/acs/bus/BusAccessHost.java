/*
 * Declares the hosting side of the bus on top of the calling side: registering and unregistering
 * services, and subscribing to channels with a ChannelMessageHandler or a ChannelSubscriber.
 * Callback-based registration reports the ServiceContext of the new service; the deprecated forms
 * block and return that context or throw. Subscriptions are removed per handler or subscriber,
 * from one channel or from all of them.
 */
package com.dratetro.acs.bus;

import com.dratetro.acs.bus.channel.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.service.ServiceOptions;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.info.ServiceInfo;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers services and subscribes to channels, besides the calls of {@link BusAccessClient}.
 */
public interface BusAccessHost extends BusAccessClient {

    /**
     * A service can be given as an annotated object, as the example's Calculator is, or as a
     * ServiceInfo; options and callback are both nullable.
     */
    void registerService(@Nonnull Object service, @Nullable ServiceOptions serviceOptions,
            @Nullable AsyncCallback<ServiceContext> asyncCallback) throws BusAccessException;

    void registerService(@Nonnull ServiceInfo info, @Nullable ServiceOptions serviceOptions,
            @Nullable AsyncCallback<ServiceContext> asyncCallback) throws BusAccessException;

    @Deprecated
    ServiceContext registerService(@Nonnull Object service) throws BusAccessException;

    @Deprecated
    ServiceContext registerService(@Nonnull Object service, @Nullable ServiceOptions options) throws BusAccessException;

    @Deprecated
    ServiceContext registerService(@Nonnull ServiceInfo info) throws BusAccessException;

    @Deprecated
    ServiceContext registerService(@Nonnull ServiceInfo info, @Nullable ServiceOptions options) throws BusAccessException;

    /**
     * Removes a service by its id string rather than by the registered object.
     */
    void unregisterService(@Nonnull String serviceId, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    /**
     * Bindings and options may be null; the example passes the binding "calculator.*" and a lambda
     * handler.
     */
    void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings, @Nonnull ChannelMessageHandler handler,
            @Nullable ChannelOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    /**
     * Removes the handler from every channel it subscribed to; the next overload removes it from
     * one channel only.
     */
    void unsubscribeFromChannels(@Nonnull ChannelMessageHandler handler, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelMessageHandler handler,
            AsyncCallback<Void> asyncCallback) throws BusAccessException;

    /**
     * The same subscription for a ChannelSubscriber; its deprecated blocking forms follow, with or
     * without bindings and options.
     */
    void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings, @Nonnull ChannelSubscriber subscriber,
            @Nullable ChannelOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    @Deprecated
    void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber) throws BusAccessException;

    @Deprecated
    void subscribeToChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber, @Nonnull ChannelOptions options)
            throws BusAccessException;

    @Deprecated
    void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber)
            throws BusAccessException;

    @Deprecated
    void subscribeToChannel(@Nonnull String channelName, @Nonnull List<String> bindings, @Nonnull ChannelSubscriber subscriber,
            @Nonnull ChannelOptions options) throws BusAccessException;

    /**
     * Unsubscribe forms for a ChannelSubscriber, from all channels or from one, mirroring the
     * handler forms.
     */
    void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber,
            AsyncCallback<Void> asyncCallback) throws BusAccessException;

    @Deprecated
    void unsubscribeFromChannels(@Nonnull ChannelSubscriber subscriber) throws BusAccessException;

    @Deprecated
    void unsubscribeFromChannel(@Nonnull String channelName, @Nonnull ChannelSubscriber subscriber) throws BusAccessException;
}

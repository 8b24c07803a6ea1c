/*
 * Sends channel subscribe and unsubscribe requests over an IPC endpoint and keeps a record of each
 * channel's binding keys so that recoverSubscription can replay them. Each request gets a fresh
 * request id, and a callback registered under that id with the gateway turns the reply into a call
 * on the caller's optional callback. The subscriber id starts as a random UUID, is replaced by
 * whatever the endpoint returns on subscribe, and is sent with later unsubscribes. An IpcException
 * from the endpoint is rethrown as BusAccessException.
 */
package com.dratetro.acs.service;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.impl.ChannelSubscriberAdapter;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.utils.UUIDProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPC-based channel subscriber adapter.
 */
public class IpcChannelSubscriberAdapter implements ChannelSubscriberAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(IpcChannelSubscriberAdapter.class);

    private final IpcServiceIpcEndpoint serviceIpcEndpoint;
    private final boolean isMultizone;
    private final ChannelOptions options;
    private final AccessInfo accessInfo;
    /**
     * Maps each channel name to the union of binding keys subscribed so far. Subscribe writes it,
     * unsubscribe reply callbacks clear it, and recovery reads it.
     */
    private final Map<String, Set<String>> bindingsMap;
    private final BusGatewayToService gatewayToService;
    /**
     * Sent to the endpoint on each subscribe and then overwritten with the id it returns, so later
     * calls reuse the endpoint's id.
     */
    private String subscriberId = UUIDProvider.uuidAsString();

    public IpcChannelSubscriberAdapter(boolean isMultiZone, ChannelOptions options,
                                       @Nonnull IpcServiceIpcEndpoint serviceIpcEndpoint,
                                       @Nonnull AccessInfo accessInfo,
                                       BusGatewayToService gatewayToService) {
        this.serviceIpcEndpoint = serviceIpcEndpoint;
        this.isMultizone = isMultiZone;
        // A null options argument is replaced by a default ChannelOptions, so the endpoint never
        // receives null options.
        this.options = options == null ? new ChannelOptions() : options;
        this.accessInfo = accessInfo;
        this.bindingsMap = new ConcurrentHashMap<>(1);
        this.gatewayToService = gatewayToService;
    }

    @Override
    public void subscribeToChannel(@Nonnull String channelName, AsyncCallback<Void> asyncCallback)
            throws BusAccessException {
        // Subscribing with no bindings still records the channel, with an empty set, so it is
        // replayed on recovery.
        List<String> bindings = Collections.emptyList();
        subscribeToChannel(channelName, bindings, asyncCallback);
    }

    @Override
    public void subscribeToChannel(@Nonnull String channelName, @Nullable List<String> bindings,
                                   AsyncCallback<Void> asyncCallback)
            throws BusAccessException {
        // Null bindings are treated as empty, which keeps the HashSet copy below from throwing.
        if (bindings == null) {
            bindings = Collections.emptyList();
        }

        try {
            final String requestId = UUIDProvider.uuidAsString();
            // The reply callback is registered before the request is sent, so a reply keyed by
            // requestId has a callback to find. The reply map itself is discarded, and the caller
            // sees success with null.
            gatewayToService.addAsyncCallback(requestId, new AsyncCallback<Map<String, String>>(){
                @Override
                public void onSuccess(Map<String, String> result) {
                    if(asyncCallback != null) {
                        asyncCallback.onSuccess(null);
                    }
                }

                @Override
                public void onError(CallbackError error) {
                    if(asyncCallback != null) {
                        asyncCallback.onError(error);
                    }
                }
            });

            subscriberId = serviceIpcEndpoint.subscribeToChannel(accessInfo.getId(), requestId, channelName, bindings, isMultizone, subscriberId, options);

            // Bindings are recorded as soon as the endpoint call returns without an exception,
            // before the asynchronous reply arrives. They are copied into a new set so that later
            // merges never touch the caller's list.
            addBindings(channelName, new HashSet<>(bindings));
        } catch (IpcException e) {
            throw new BusAccessException(e.getMessage(), e);
        }
    }

    @Override
    public void unsubscribeFromChannels(AsyncCallback<Void> asyncCallback)
            throws BusAccessException  {
        try {
            final String requestId = UUIDProvider.uuidAsString();
            gatewayToService.addAsyncCallback(requestId, new AsyncCallback<Map<String, String>>(){
                @Override
                public void onSuccess(Map<String, String> result) {
                    // Every recorded binding is dropped on both success and error replies, so
                    // recoverSubscription replays nothing afterwards.
                    cleanup();
                    if(asyncCallback != null) {
                        asyncCallback.onSuccess(null);
                    }
                }

                @Override
                public void onError(CallbackError error) {
                    cleanup();
                    if(asyncCallback != null) {
                        asyncCallback.onError(error);
                    }
                }
                private void cleanup(){
                    bindingsMap.clear();
                }
            });
            serviceIpcEndpoint.unsubscribeFromChannels(accessInfo.getId(), requestId, subscriberId, isMultizone);
        } catch (IpcException e) {
            throw new BusAccessException(e.getMessage(), e);
        }
    }

    @Override
    public void unsubscribeFromChannel(@Nonnull String channelName, AsyncCallback<Void> asyncCallback)
            throws BusAccessException {
        try {
            final String requestId = UUIDProvider.uuidAsString();
            gatewayToService.addAsyncCallback(requestId, new AsyncCallback<Map<String, String>>(){
                @Override
                public void onSuccess(Map<String, String> result) {
                    // Only this channel's entry is removed, on success or error alike, so other
                    // channels are still recovered.
                    cleanup();
                    if(asyncCallback != null) {
                        asyncCallback.onSuccess(null);
                    }
                }

                @Override
                public void onError(CallbackError error) {
                    cleanup();
                    if(asyncCallback != null) {
                        asyncCallback.onError(error);
                    }
                }

                private void cleanup(){
                    bindingsMap.remove(channelName);
                }
            });
            serviceIpcEndpoint.unsubscribeFromChannel(accessInfo.getId(), requestId, channelName, subscriberId, isMultizone);
        } catch (IpcException e) {
            throw new BusAccessException(e.getMessage(), e);
        }
    }

    @Override
    public boolean isActive() {
        // Reports the endpoint's connection state, not whether any channel is subscribed.
        return serviceIpcEndpoint.isConnected();
    }

    @Override
    public void recoverSubscription() throws BusAccessException {
        // Resubscribes each recorded channel with its full binding set copied into a list, so the
        // merge in addBindings adds nothing new. Reply outcomes are only logged at trace level. A
        // BusAccessException for one channel propagates and skips the remaining channels.
        for (final Map.Entry<String, Set<String>> entry : this.bindingsMap.entrySet()) {
            subscribeToChannel(entry.getKey(), new LinkedList<>(entry.getValue()), new AsyncCallback<Void>(){
                @Override
                public void onSuccess(Void result) {
                    LOG.trace("Successfully recovered subscription. Channel=[{}]", entry.getKey());
                }

                @Override
                public void onError(CallbackError error) {
                    LOG.trace("Failed to recover channel subscription. Channel=[{}]. Error=[{}].", entry.getKey(), error.getMessage());
                }
            }
            );
        }
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    private void addBindings(@Nonnull final String channelName, final Set<String> bindings) {
        // Merges into an existing set. For example, subscribing channel a with [x] and then [y]
        // leaves a mapped to {x, y}, and duplicate keys collapse because the values are sets.
        Set<String> channelBindings = this.bindingsMap.get(channelName);

        if (channelBindings == null) {
            this.bindingsMap.put(channelName, bindings);
        } else {
            channelBindings.addAll(bindings);
        }
    }
}

/*
 * Declares the calls a service makes toward the gateway: registering and unregistering, reporting
 * status, sending queries, messages and broadcasts, managing channel subscriptions, acknowledging,
 * and connecting or disconnecting instances. Every method may throw IpcException. Two results
 * arrive through callbacks rather than return values: getEnvironmentInfo hands an EnvironmentInfo
 * to an AsyncCallback, and disconnectInstance reports through a WebsocketRequestCallback.
 */
package com.dratetro.acs.ipc.api;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.ipc.api.response.EnvironmentInfo;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.transport.IpcTransport;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IpcServiceToGateway {
    /**
     * The same token parameter reappears in later calls such as setStatus, send, broadcast and
     * ack.
     */
    void registerService(@Nonnull String serviceName, @Nonnull String version,
                         @Nonnull String token, boolean completeWrapping) throws IpcException;

    void unregisterService(@Nonnull String token, String serverTag) throws IpcException;

    void unregisterClient(@Nonnull String serviceName, String sessionId) throws IpcException;

    void setStatus(@Nonnull String token, @Nonnull String serviceName, @Nonnull IpcServiceStatus status, @Nullable String message) throws IpcException;

    /**
     * Unlike send, query takes a sourceId and no token; options may be null in both.
     */
    void query(@Nonnull String serviceName, @Nonnull String sessionId, @Nullable IpcMessageOptions options, @Nonnull String sourceId, @Nonnull String payload) throws IpcException;

    void send(@Nonnull String token, @Nonnull String serviceName, @Nonnull String sessionId,
              @Nullable IpcMessageOptions options, @Nonnull String payload) throws IpcException;

    void broadcast(@Nonnull String token, String sender, @Nonnull String serviceName, @Nullable IpcMessageOptions options, @Nonnull String payload) throws IpcException;

    /**
     * The only channel method that returns a value; interceptorId may be null, while the
     * eventMatch list must not be.
     */
    String subscribeToChannel(@Nonnull String token, final String sessionId, @Nonnull final String service, @Nonnull List<String> eventMatch, boolean durable, @Nullable final String interceptorId, ChannelOptions options) throws IpcException;

    void postToChannel(@Nonnull String token, final String sessionId, @Nonnull final String location, @Nonnull final String body) throws IpcException;

    void unsubscribeFromChannel(@Nonnull String serviceName, String clientTag, @Nonnull String channelName, @Nonnull String subscriptionId, boolean durable) throws IpcException;

    /**
     * Takes a name prefix instead of a single channel name and subscription id.
     */
    void unsubscribeFromChannels(@Nonnull String serviceName, String clientTag, @Nonnull String prefix, boolean durable) throws IpcException;

    void getEnvironmentInfo(String token, AsyncCallback<EnvironmentInfo> environmentInfoFuture) throws IpcException;

    boolean isMultizoneEnv(@Nonnull String serviceName) throws IpcException;

    void sendResponse(String token, String serviceName, String sessionId, String subscriptionId) throws IpcException;

    void ack(String token, String subscriptionId) throws IpcException;

    /**
     * Both connect methods return a string map and accept a null reconnectParams;
     * connectInstanceFrom also takes an existing IpcTransport and a sessionId.
     */
    Map<String, String> connectInstance(@Nonnull String serviceName,
                            String host,
                            int port,
                            @Nonnull String version,
                            @Nonnull Map<String, String> options,
                            @Nullable Map<String, String> reconnectParams) throws IpcException;

    Map<String, String> connectInstanceFrom(IpcTransport transport,
                                            @Nonnull String serviceName,
                                            String host,
                                            int port,
                                            @Nonnull String sessionId,
                                            @Nonnull String version,
                                            @Nonnull Map<String, String> options,
                                            @Nullable Map<String, String> reconnectParams) throws IpcException;

    /**
     * Completion is reported to callback.completed together with a Throwable cause.
     */
    void disconnectInstance(String serviceName,
                            String sessionId,
                            WebsocketRequestCallback callback) throws IpcException;
}

/*
 * Declares the calls the gateway makes into a service: delivering requests, responses, channel
 * messages and acknowledgements; the lifecycle commands start, stop, suspend and resume; ping; and
 * proxy or service configuration. Every method may throw IpcException, and most parameters are
 * marked non-null.
 */
package com.dratetro.acs.ipc.api;

import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.handler.ServicePlainResponseHandler;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IpcGatewayToService {

    /**
     * The reply goes to the given ServicePlainResponseHandler, which carries no nullness
     * annotation.
     */
    void sendRequest(@Nonnull String serviceName, @Nonnull String instanceId,
                     @Nonnull String payload, boolean durable, ServicePlainResponseHandler responseHandler) throws IpcException;

    /**
     * errorCode and payload may each be null, while the service name, instance id and messageId
     * must not be.
     */
    void sendResponse(@Nonnull String serviceName, @Nonnull String instanceId,
                      @Nonnull String messageId, @Nullable String errorCode, @Nullable String payload, boolean durable) throws IpcException;

    void channelMessage(@Nonnull final String serviceName,
                        @Nonnull final String instanceId,
                        @Nonnull final String body) throws IpcException;

    void sendAcknowledgement(@Nonnull String serviceName, @Nonnull String instanceId, String messageId,
                             String errorCode, Map<String, String> errorParams) throws IpcException;

    void startService(@Nonnull String serviceName) throws IpcException;

    void stopService(@Nonnull String serviceName) throws IpcException;

    void suspendService(@Nonnull String serviceName) throws IpcException;

    void resumeService(@Nonnull String serviceName) throws IpcException;

    void ping(@Nonnull String serviceName) throws IpcException;

    /**
     * Proxy configuration arrives as a string map, whereas configureService takes a single string.
     */
    void configureProxy(@Nonnull String proxyName, @Nonnull Map<String, String> configuration) throws IpcException;

    void configureService(final @Nonnull String serviceName, final @Nonnull String configuration) throws IpcException;
}

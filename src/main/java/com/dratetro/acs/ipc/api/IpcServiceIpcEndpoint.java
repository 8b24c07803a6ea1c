/*
 * Combines the service-to-gateway calls and gateway connection monitoring with connect, disconnect
 * and a check of whether the endpoint is connected.
 */
package com.dratetro.acs.ipc.api;

import com.dratetro.acs.ipc.exception.IpcException;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IpcServiceIpcEndpoint extends IpcServiceToGateway, GatewayConnectionMonitor {

    /**
     * connect is given the gateway-to-service interface and a ConnectionMonitor; reconnectParams
     * may be null, and instanceId carries no annotation.
     */
    void connect(@Nonnull String serviceName, String instanceId, @Nonnull IpcGatewayToService gateway,
                            @Nonnull Map<String, String> settings, @Nullable Map<String, String> reconnectParams,
                            @Nonnull ConnectionMonitor connectionMonitor) throws IpcException;

    void disconnect(String serviceName, String instanceId, boolean permanent) throws IpcException;

    boolean isConnected();
}

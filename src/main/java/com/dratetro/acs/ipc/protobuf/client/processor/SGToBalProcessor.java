package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;

/**
 * This is a parent class for processors that handle messages of different types
 * received from message-oriented-middleware.
 */
public abstract class SGToBalProcessor {
    /**
     * Shared by every subclass to forward decoded messages to the service side.
     */
    private final IpcGatewayToService ipcGatewayToService;

    SGToBalProcessor(IpcGatewayToService ipcGatewayToService) {
        this.ipcGatewayToService = ipcGatewayToService;
    }

    /**
     * Handle message received from message-oriented-middleware.
     *
     * @param header      message header
     * @param genericData message body
     * @throws IpcException in case of problems.
     */
    public abstract void handle(SGHeader header, SGGenericData genericData) throws IpcException;

    /**
     * Package-private, so only processors in this package can reach the service.
     */
    IpcGatewayToService getIpcGatewayToService() {
        return ipcGatewayToService;
    }
}

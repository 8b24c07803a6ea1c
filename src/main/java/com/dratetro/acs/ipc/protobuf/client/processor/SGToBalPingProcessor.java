/*
 * Forwards a ping to the gateway service using only the instance id from the header; the message
 * body and metadata are not read.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;

class SGToBalPingProcessor extends SGToBalProcessor {
    SGToBalPingProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        getIpcGatewayToService().ping(header.getInstanceId());
    }
}

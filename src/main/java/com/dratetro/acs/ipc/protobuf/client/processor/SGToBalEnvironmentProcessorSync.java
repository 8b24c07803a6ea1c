/*
 * Synchronous counterpart of the environment processor: it reuses the same JSON decoding and
 * passes the result to handleResponse of the synchronous reply base, which is built with the
 * client response wait setting. A body that cannot be parsed is rethrown as IpcException rather
 * than reported to a callback.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.api.response.EnvironmentInfo;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.Settings;

import java.io.IOException;

public class SGToBalEnvironmentProcessorSync extends SGToBalSyncReplyProcessor<EnvironmentInfo> {
    SGToBalEnvironmentProcessorSync(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService, Settings.GATEWAY_CLIENT_RESPONSE_WAIT);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        try {
            EnvironmentInfo envInfo = SGToBalEnvironmentProcessorAsync.getEnvironmentInfo(genericData);
            handleResponse(envInfo, header);
        } catch (IOException e) {
            throw new IpcException("Failed to receive environment info", e);
        }
    }
}

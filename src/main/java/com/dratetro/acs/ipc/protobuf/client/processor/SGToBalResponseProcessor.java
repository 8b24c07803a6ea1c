/*
 * Passes a reply body, decoded as UTF-8, to sendResponse together with the header's instance and
 * request ids and three metadata values: error text, error type and a timeout flag. The defaults
 * given here are null for both error values and false for the timeout flag.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.ipc.protobuf.util.Utility;

class SGToBalResponseProcessor extends SGToBalProcessor {
    SGToBalResponseProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        SGVariantMap metadata = genericData.getMetadata();

        String error = Utility.tryGetKeyValueOrDefault("error", metadata, (String) null);
        String errorType = Utility.tryGetKeyValueOrDefault("errorType", metadata, (String) null);
        // Metadata is read without a hasMetadata check; an unset field reads as the empty default
        // map.
        boolean timedOut = Utility.tryGetKeyValueOrDefault("timeout", metadata, false);

        getIpcGatewayToService().sendResponse(header.getInstanceId(), genericData.getBody().toStringUtf8(),
                                              header.getRequestId(),
                                              errorType, error, timedOut);
    }
    
}

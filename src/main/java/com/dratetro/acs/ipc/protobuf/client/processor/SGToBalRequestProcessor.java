/*
 * Forwards an incoming request body, decoded as UTF-8, to sendRequest with the header's instance
 * and request ids. The "sendResponseToSG" metadata flag, with a default of true, is passed along
 * to say whether a response is expected back.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.ipc.protobuf.util.Utility;

class SGToBalRequestProcessor extends SGToBalProcessor {

    SGToBalRequestProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        // Unlike the other processors, this one does not test hasMetadata. For an unset message
        // field, the generated protobuf getter returns the empty default instance, so the lookup
        // below still runs.
        SGVariantMap metadata = genericData.getMetadata();
        boolean sendResponse = Utility.tryGetKeyValueOrDefault("sendResponseToSG", metadata, true);
        
        getIpcGatewayToService().sendRequest(header.getInstanceId(),
                                             genericData.getBody().toStringUtf8(),
                                             header.getRequestId(),
                                             sendResponse, null);
    }
    
}

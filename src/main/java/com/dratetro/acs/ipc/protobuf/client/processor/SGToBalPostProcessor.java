/*
 * Delivers a publication to one subscriber: the UTF-8 body goes to channelMessage with the
 * header's instance id and the "subscriberId" from the metadata. Messages without metadata, or
 * without that id, are logged with their action and dropped, so nothing reaches the gateway
 * service.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.ipc.protobuf.util.Utility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SGToBalPostProcessor extends SGToBalProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(SGToBalPostProcessor.class);

    SGToBalPostProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        if (!genericData.hasMetadata()) {
            LOG.warn("Missing metadata for '{}' command", genericData.getAction());
            return;
        }

        SGVariantMap metadata = genericData.getMetadata();
        String subscriberId = Utility.tryGetKeyValueOrDefault("subscriberId", metadata, (String) null);
        // Only a null result counts as a missing subscriber; any non-null value, even an empty
        // one, is forwarded.
        if (subscriberId == null) {
            LOG.warn("Missing subscriberId for '{}' command", genericData.getAction());
            return;
        }

        // send the publication to its designated subscriber
        getIpcGatewayToService().channelMessage(header.getInstanceId(),
                                                genericData.getBody().toStringUtf8(),
                                                subscriberId);
    }
}

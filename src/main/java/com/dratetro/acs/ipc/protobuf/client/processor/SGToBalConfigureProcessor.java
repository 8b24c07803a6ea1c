/*
 * Applies configuration commands. The metadata "type" value, compared without case, decides
 * between two paths: the UTF-8 body goes to configureService, or the "proxyConfiguration" map,
 * turned into a string map, goes to configureProxy. Messages without metadata, or with any other
 * type, are logged and dropped.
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

class SGToBalConfigureProcessor extends SGToBalProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(SGToBalConfigureProcessor.class);

    SGToBalConfigureProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        if (!genericData.hasMetadata()) {
            LOG.warn("Missing metadata for '{}' command", genericData.getAction());
            return;
        }

        SGVariantMap metadata = genericData.getMetadata();
        // get the configuration type
        String type = Utility.tryGetKeyValueOrDefault("type", metadata, "");
        // The comparison ignores case, so "Service" and "SERVICE" both select this branch.
        if ("service".equalsIgnoreCase(type)) {
            getIpcGatewayToService().configureService(header.getInstanceId(), genericData.getBody().toStringUtf8());
        } else if ("proxy".equalsIgnoreCase(type)) {
            SGVariantMap configuration =
                    Utility.tryGetKeyValueOrDefault("proxyConfiguration", metadata, (SGVariantMap) null);
            getIpcGatewayToService().configureProxy(header.getInstanceId(),
                                                    Utility.variantStringMapToMap(configuration));
        } else {
            LOG.warn("Invalid configuration type: {}", type);
        }
    }
    
}

/*
 * Turns control commands into lifecycle calls on the gateway service for the header's instance id.
 * The metadata "type" value chooses the call: start, stop, suspend or resume. Missing metadata, a
 * missing type or an unrecognised type each produce a warning and no call.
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

class SGToBalControlProcessor extends SGToBalProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(SGToBalControlProcessor.class);

    SGToBalControlProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        if (!genericData.hasMetadata()) {
            LOG.warn("Missing metadata for '{}' command", genericData.getAction());
            return;
        }

        SGVariantMap metadata = genericData.getMetadata();
        String type = Utility.tryGetKeyValueOrDefault("type", metadata, (String) null);
        // Checked before the switch because switching on a null String throws
        // NullPointerException.
        if (type == null) {
            LOG.warn("Missing type for '{}' command", genericData.getAction());
            return;
        }

        // A String switch matches exactly and is case-sensitive, unlike the configure processor,
        // so "Start" falls to the default branch.
        switch (type) {
            case "start":
                getIpcGatewayToService().startService(header.getInstanceId());
                break;
            case "stop":
                getIpcGatewayToService().stopService(header.getInstanceId());
                break;
            case "suspend":
                getIpcGatewayToService().suspendService(header.getInstanceId());
                break;
            case "resume":
                getIpcGatewayToService().resumeService(header.getInstanceId());
                break;
            default:
                LOG.warn("Unknown type '{}' for '{}' command", type, genericData.getAction());
        }
    }
    
}

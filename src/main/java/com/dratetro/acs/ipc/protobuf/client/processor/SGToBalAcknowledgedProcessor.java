/*
 * Handles acknowledgement messages by taking optional error, runtime and requestedAction values
 * from the metadata and passing them, with the header's instance and request ids, to the gateway
 * service's sendAcknowledgement. When the message carries no metadata, the acknowledgement is
 * still sent, with all three values null. For a connect acknowledgement, the runtime properties
 * are also written to the info log before the acknowledgement is forwarded.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.ipc.protobuf.util.Utility;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SGToBalAcknowledgedProcessor extends SGToBalProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(SGToBalAcknowledgedProcessor.class);
    /**
     * SLF4J pattern with two placeholders, filled with a property key and its value.
     */
    public static final String GATEWAY_PROPERTY_FORMAT_STRING = "Gateway property '{}': '{}'";

    SGToBalAcknowledgedProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        // Stays null unless the metadata holds a "runtime" map, so sendAcknowledgement may receive
        // null here even when metadata exists.
        Map<String, String> runtime = null;

        if (genericData.hasMetadata()) {
            SGVariantMap metadata = genericData.getMetadata();

            String error = Utility.tryGetKeyValueOrDefault("error", metadata, (String) null);
            SGVariantMap sgVariantMap = Utility.tryGetKeyValueOrDefault("runtime", metadata, (SGVariantMap) null);
            if (sgVariantMap != null) {
                runtime = Utility.variantStringMapToMap(sgVariantMap);
            }
            String requestedAction = Utility.tryGetKeyValueOrDefault("requestedAction", metadata, (String) null);

            // Logging runs before the acknowledgement is forwarded, so the properties reach the
            // log even if sendAcknowledgement throws.
            logGatewayRuntimeProperties(runtime, requestedAction);

            getIpcGatewayToService().sendAcknowledgement(header.getInstanceId(),
                                                        header.getRequestId(),
                                                        requestedAction,
                                                        error,
                                                        runtime);
        } else {
            // Without metadata the instance and request ids are still acknowledged, so the sender
            // is answered either way.
            getIpcGatewayToService().sendAcknowledgement(header.getInstanceId(),
                                                        header.getRequestId(),
                                                        null,
                                                        null,
                                                        null);
        }
    }

    private void logGatewayRuntimeProperties(Map<String, String> runtime, String requestedAction) {
        // Logs only when both inputs are present and the action equals "bal_to_sg_connect"
        // ignoring case. For example, action "BAL_TO_SG_CONNECT" with runtime {version=2,
        // errorCode=5} logs only version.
        if ((requestedAction == null) || (runtime == null) ||
                !requestedAction.equalsIgnoreCase("bal_to_sg_connect")) {
            return;
        }

        for (Map.Entry<String, String> entry : runtime.entrySet()) {
            // Keys beginning with "error" are left out of the log.
            if (!entry.getKey().startsWith("error")) {
                LOG.info(GATEWAY_PROPERTY_FORMAT_STRING, entry.getKey(), entry.getValue());
            }
        }
    }
}

/*
 * Decodes an environment reply, a JSON body that describes a local registry and named remote
 * registries, into EnvironmentInfo. It then completes the pending asynchronous request whose id
 * matches the header. A body that cannot be parsed becomes an INTERNAL callback error for that
 * request instead of an exception. The parsing method is static so the synchronous variant can
 * share it.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.impl.DefaultCallbackError;
import com.dratetro.acs.bus.impl.registry.JsonBackedRegistry;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.api.response.EnvironmentInfo;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SGToBalEnvironmentProcessorAsync extends SGToBalAsyncReplyProcessor<EnvironmentInfo> {
    private static final Logger LOG = LoggerFactory.getLogger(SGToBalEnvironmentProcessorAsync.class);

    SGToBalEnvironmentProcessorAsync(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    @Override
    public void handle(SGHeader header, SGGenericData genericData) throws IpcException {
        try {
            EnvironmentInfo envInfo = getEnvironmentInfo(genericData);
            handleResponse(envInfo, header);
        } catch (IOException e) {
            LOG.trace(e.getMessage(), e);
            // The detailed cause goes only to the trace log; the callback receives a fixed
            // message.
            handleError(header,
                        new DefaultCallbackError(CallbackErrorType.INTERNAL, "Failed to receive environment info"));
        }
    }

    /**
     * Expected shape: {"registry":{"local":{...},"remote":{"a":{...},"b":{...}}}}, which yields
     * one local registry and a remote map with keys a and b. Without "registry", the local
     * registry is null and the remote map is empty. readTree throws IOException on malformed JSON.
     */
    static EnvironmentInfo getEnvironmentInfo(SGGenericData genericData) throws IOException {
        // A new mapper on each call keeps this static method free of shared state.
        ObjectMapper om = new ObjectMapper();
        JsonNode jsonNode = om.readTree(genericData.getBody().toByteArray());
        JsonNode registry = jsonNode.get("registry");
        JsonBackedRegistry localRegistryImpl = null;
        Map<String, Registry> remote = new HashMap<>();
        if (registry != null) {
            JsonNode localRegistry = registry.get("local");
            if (localRegistry != null) {
                localRegistryImpl = new JsonBackedRegistry(localRegistry);
            }
            JsonNode remoteRegistries = registry.get("remote");
            if (remoteRegistries != null) {
                // fields() walks an object's name/value pairs; for a non-object node it yields
                // nothing, and remote then stays empty.
                Iterator<Map.Entry<String, JsonNode>> iterator = remoteRegistries.fields();
                while (iterator.hasNext()) {
                    Map.Entry<String, JsonNode> remoteRegistry = iterator.next();
                    remote.put(remoteRegistry.getKey(), new JsonBackedRegistry(remoteRegistry.getValue()));
                }
            }
        }
        return new EnvironmentInfo(new RegistriesHolder(localRegistryImpl, remote));
    }
    
}

/*
 * Assembles the SGPacket for each bal_to_sg_* and sg_to_bal_* action by packing call arguments
 * into an SGVariantMap of named variant entries. It passes that map, with an optional string body,
 * to Packet.createRequestPacket. Methods taking a requestId or deliveryTag use it as the header
 * request id, and those without one let Packet generate a fresh id. Several methods size their
 * entry array by which optional values are present, so those keys are left out instead of sent
 * empty.
 */
package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.ipc.api.IpcMessageOptions;
import com.dratetro.acs.ipc.api.IpcServiceStatus;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantList;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory class that provides methods for creating protobuf packet
 */
public class ProtobufPacketFactory {

    private ProtobufPacketFactory() {
    }

    /**
     * Sends four metadata entries and no body. Utility turns the runtime and auth maps into
     * variant string maps.
     */
    public static SGPacket balToSgConnect(@Nonnull String instanceId, @Nonnull String requestId, int pid, String host, Map<String, String> runtime, Map<String, String> auth) {

        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("pid", Variant.createVariant(pid)),
                VariantEntry.createEntry("host", Variant.createVariant(host)),
                VariantEntry.createEntry("runtime", Variant.createVariant(Utility.mapToVariantStringMap(runtime))),
                VariantEntry.createEntry("auth", Variant.createVariant(Utility.mapToVariantStringMap(auth)))
        );

        return Packet.createRequestPacket(instanceId, "bal_to_sg_connect", requestId, metadata, null);
    }

    public static SGPacket balToSgDisconnect(@Nonnull String instanceId, @Nonnull String requestId) {
        return Packet.createRequestPacket(instanceId, "bal_to_sg_disconnect", requestId);
    }

    /**
     * The service description travels as the packet body, and the multizone flag is the only
     * metadata entry.
     */
    public static SGPacket balToSgRegister(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull String serviceInfo, boolean multizone) {

        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("multizone", Variant.createVariant(multizone))
        );

        return Packet.createRequestPacket(instanceId, "bal_to_sg_register", requestId, metadata, serviceInfo);
    }

    public static SGPacket balToSgUnregister(@Nonnull String instanceId, @Nonnull String requestId) {
        return Packet.createRequestPacket(instanceId, "bal_to_sg_unregister", requestId);
    }

    /**
     * Status is sent as the enum's getName value. A null message is replaced by an empty string,
     * so the info key is always present.
     */
    public static SGPacket balToSgStatus(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull IpcServiceStatus statusEnum, @Nullable String statusMessage) {

        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("status", Variant.createVariant(statusEnum.getName())),
                VariantEntry.createEntry("info", Variant.createVariant(statusMessage == null ? "" : statusMessage))
        );

        return Packet.createRequestPacket(instanceId, "bal_to_sg_status", requestId, metadata, null);
    }

    /**
     * Unlike the send and broadcast variants, this one takes message before requestId. All three
     * delegate to balToSgRequest with routingKey stored under the zone key and a fixed requestType
     * of query, send or broadcast.
     */
    public static SGPacket balToSgRequestQuery(@Nonnull String instanceId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String routingKey, @Nonnull String requestId) {
        return balToSgRequest(instanceId, message, options, routingKey, requestId, "query");
    }

    public static SGPacket balToSgRequestSend(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String routingKey) {
        return balToSgRequest(instanceId, message, options, routingKey, requestId, "send");
    }

    public static SGPacket balToSgRequestBroadcast(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String routingKey) {
        return balToSgRequest(instanceId, message, options, routingKey, requestId, "broadcast");
    }

    public static SGPacket balToSgSubscribe(String instanceId, String requestId, String channelName, List<String> bindingRoutingNames, boolean multizone, String subscriberId, ChannelOptions options) {

        // options must be non-null because isShared is read here. isShared true gives slots 0 to
        // 4, with sharedName last, while false leaves the array at four.
        SGVariantPair[] entries = new SGVariantPair[options.isShared ? 5 : 4];

        // VariantList.createList turns the binding names into one list value stored under the
        // bindings key.
        SGVariantList bindings = VariantList.createList(bindingRoutingNames);
        entries[0] = VariantEntry.createEntry("channelName", Variant.createVariant(channelName));
        entries[1] = VariantEntry.createEntry("bindings", Variant.createVariant(bindings));
        entries[2] = VariantEntry.createEntry("subscriberId", Variant.createVariant(subscriberId));
        entries[3] = VariantEntry.createEntry("multizone", Variant.createVariant(multizone));
        if(options.isShared) {
            entries[4] = VariantEntry.createEntry("sharedName", Variant.createVariant(options.sharedName));
        }

        SGVariantMap metadata = VariantMap.createMap(entries);

        return Packet.createRequestPacket(instanceId, "bal_to_sg_subscribe", requestId, metadata, null);
    }

    public static SGPacket balToSgPost(String instanceId, String requestId, String message, String routingName) {
        // routingName is stored under the zone key, and the message becomes the body.
        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("zone", Variant.createVariant(routingName))
        );

        return Packet.createRequestPacket(instanceId, "bal_to_sg_post", requestId, metadata, message);
    }

    public static SGPacket balToSgUnsubscribe(String instanceId, String requestId, String channelName, String subscriberId, boolean multizone) {

        // A null channelName shrinks the array to two so no null slot reaches createMap. When
        // present, the channel entry comes last.
        SGVariantPair[] entries = new SGVariantPair[channelName == null ? 2 : 3];
        entries[0] = VariantEntry.createEntry("subscriberId", Variant.createVariant(subscriberId));
        entries[1] = VariantEntry.createEntry("multizone", Variant.createVariant(multizone));
        if (channelName != null) {
            entries[2] = VariantEntry.createEntry("channelName", Variant.createVariant(channelName));
        }

        SGVariantMap metadata = VariantMap.createMap(entries);

        return Packet.createRequestPacket(instanceId, "bal_to_sg_unsubscribe", requestId, metadata, null);
    }

    /**
     * No request id is passed, so a new one is generated. The zone is always Zone.LOCAL, not one
     * supplied by the caller.
     */
    public static SGPacket balToSgEnvironment(String instanceId) {
        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("zone", Variant.createVariant(Zone.LOCAL))
        );
        return Packet.createRequestPacket(instanceId, "bal_to_sg_environment", metadata);
    }

    public static SGPacket balToSgResponse(String instanceId, String requestId, String body,String errorMessage) {

        // Error metadata is added only for a non-empty message. Otherwise metaData stays null and
        // Packet leaves the metadata field unset, so a null and an empty errorMessage build the
        // same packet.
        SGVariantMap metaData = null;
        if (errorMessage != null && !errorMessage.isEmpty()) {
            metaData = VariantMap.createMap(
                    VariantEntry.createEntry("error", Variant.createVariant(errorMessage))
            );
        }
        return Packet.createRequestPacket(instanceId, "bal_to_sg_response", requestId, metaData, body);
    }

    public static SGPacket balToSgAck(String instanceId, String requestId) {
        return Packet.createRequestPacket(instanceId, "bal_to_sg_ack", requestId);
    }

    public static SGPacket sgToBalRequest(@Nonnull String instanceId, @Nonnull String message, @Nonnull String deliveryTag, boolean sendResultBack) {

        // The deliveryTag becomes the header request id, and sendResultBack is sent under the
        // sendResponseToSG key.
        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("sendResponseToSG", Variant.createVariant(sendResultBack))
        );

        return Packet.createRequestPacket(instanceId, "sg_to_bal_request", deliveryTag, metadata, message);
    }

    public static SGPacket sgToBalResponse(String instanceId, String message, String deliveryTag, String errorType, String error, boolean isTimeout) {

        boolean errorMsgNotEmpty = error != null && !error.isEmpty();
        boolean errorTypeNotEmpty = errorType != null && !errorType.isEmpty();
        // One slot for timeout plus one per non-empty error field. For example, error "boom" with
        // errorType null gives two entries, timeout then error, and both present gives three with
        // errorType last.
        int entriesLength = 1 + (errorMsgNotEmpty ? 1 : 0) + (errorTypeNotEmpty ? 1 : 0);

        SGVariantPair[] entries = new SGVariantPair[entriesLength];
        int i = 0;
        entries[i++] = VariantEntry.createEntry("timeout", Variant.createVariant(isTimeout));
        if (errorMsgNotEmpty)
            entries[i++] = VariantEntry.createEntry("error", Variant.createVariant(error));
        // errorType always fills the final slot, so the index is not advanced after it.
        if (errorTypeNotEmpty)
            entries[i] = VariantEntry.createEntry("errorType", Variant.createVariant(errorType));

        SGVariantMap metadata = VariantMap.createMap(entries);
        return Packet.createRequestPacket(instanceId, "sg_to_bal_response", deliveryTag, metadata, message);
    }

    public static SGPacket sgToBalPost(String instanceId, String message, String subscriberId) {
        // No request id is taken here, so Packet generates a new one, as it also does for control,
        // ping and both configure methods.
        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("subscriberId", Variant.createVariant(subscriberId))
        );
        return Packet.createRequestPacket(instanceId, "sg_to_bal_post", metadata, message);
    }

    public static SGPacket sgToBalControl(String instanceId, String command) {
        SGVariantMap metadata = VariantMap.createMap(
                VariantEntry.createEntry("type", Variant.createVariant(command))
        );
        return Packet.createRequestPacket(instanceId, "sg_to_bal_control", metadata);
    }

    public static SGPacket sgToBalPing(String instanceId) {
        return Packet.createRequestPacket(instanceId, "sg_to_bal_ping");
    }

    public static SGPacket sgToBalConfigureProxy(String instanceId, Map<String, String> proxyConfig) {
        // Proxy settings go as a variant string map under proxyConfiguration with no body, whereas
        // the service form below sends its info as the body.
        SGVariantMap metaData = VariantMap.createMap(
                VariantEntry.createEntry("type", Variant.createVariant("proxy")),
                VariantEntry.createEntry("proxyConfiguration", Variant.createVariant(Utility.mapToVariantStringMap(proxyConfig)))
        );

        return sgToBalConfigure(instanceId, metaData, null);
    }

    public static SGPacket sgToBalConfigureService(String instanceId, String info) {
        SGVariantMap metaData = VariantMap.createMap(
                VariantEntry.createEntry("type", Variant.createVariant("service"))
        );

        return sgToBalConfigure(instanceId, metaData, info);
    }

    public static SGPacket sgToBalAcknowledged(SGHeader header, SGGenericData data, String errorMessage) {
        // An empty runtime map is passed, so the overload below still writes a runtime entry.
        return sgToBalAcknowledged(header, data, errorMessage, Collections.emptyMap());
    }
    
    public static SGPacket sgToBalAcknowledged(SGHeader header, SGGenericData data, String errorMessage, Map<String, String> runtime) {
        // Copies instance id and request id from the acknowledged packet's header and echoes its
        // action back as requestedAction.
        return sgToBalAcknowledged(header.getInstanceId(), header.getRequestId(), data.getAction(), errorMessage, runtime);
    }

    public static SGPacket sgToBalAcknowledged(String instanceId, String requestId, String action, String errorMessage, Map<String, String> runtime) {
        ArrayList<SGVariantPair> entries = new ArrayList<>();

        // Both branches add requestedAction, and a non-empty error only puts an error entry ahead
        // of it. The order is then error, requestedAction, runtime instead of requestedAction,
        // runtime.
        if (errorMessage != null  && !errorMessage.isEmpty()) {
            entries.add(VariantEntry.createEntry("error", Variant.createVariant(errorMessage)));
            entries.add(VariantEntry.createEntry("requestedAction", Variant.createVariant(action)));
        } else
            entries.add(VariantEntry.createEntry("requestedAction", Variant.createVariant(action)));


        // The runtime entry is always present and always last.
        entries.add(VariantEntry.createEntry("runtime", Variant.createVariant(Utility.mapToVariantStringMap(runtime))));

        SGVariantMap metadata = VariantMap.createMap(entries);
        return Packet.createRequestPacket(instanceId, "sg_to_bal_acknowledged", requestId, metadata, null);
    }

    /**
     * The public callers' routingKey arrives here as zone. Without options only zone and
     * requestType are sent, and with options three more entries follow in a fixed order.
     */
    private static SGPacket balToSgRequest(@Nonnull String instanceId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String zone, @Nullable String requestId, @Nonnull String type) {

        SGVariantPair[] entries = new SGVariantPair[options == null ? 2 : 5];
        entries[0] = VariantEntry.createEntry("zone", Variant.createVariant(zone));
        entries[1] = VariantEntry.createEntry("requestType", Variant.createVariant(type));

        if (options != null) {
            entries[2] = VariantEntry.createEntry("anyCompatibleVersion", Variant.createVariant(options.isAnyCompatibleVersion()));
            // The cast to long selects the long overload of createVariant, so timeout is sent as a
            // long value.
            entries[3] = VariantEntry.createEntry("timeout", Variant.createVariant((long) options.getTimeout()));
            entries[4] = VariantEntry.createEntry("durable", Variant.createVariant(options.isDurable()));
        }

        SGVariantMap metadata = VariantMap.createMap(entries);
        // A null requestId falls back to the overload that generates a fresh id instead of setting
        // null on the header.
        return requestId == null ? Packet.createRequestPacket(instanceId, "bal_to_sg_request", metadata, message) : Packet.createRequestPacket(instanceId, "bal_to_sg_request", requestId, metadata, message);
    }

    /**
     * Both configure variants share the sg_to_bal_configure action and differ only in their type
     * metadata and body.
     */
    private static SGPacket sgToBalConfigure(String instanceId, SGVariantMap metaData, String body) {
        return Packet.createRequestPacket(instanceId, "sg_to_bal_configure", metaData, body);
    }
}

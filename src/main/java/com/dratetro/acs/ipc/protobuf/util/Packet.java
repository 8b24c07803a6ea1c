/*
 * Builds SGPacket protobuf messages with a header and a generic-data section, renders them as
 * single-line text, and creates timed parser and writer objects. All packet building ends in one
 * of the two five-field createRequestPacket methods, and the shorter overloads only fill in null
 * defaults. Overloads without a requestId parameter get a fresh id from UUIDProvider.
 * createResponsePacket reuses the ids of an incoming header. Every built header carries the
 * VERSION string.
 */
package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.utils.UUIDProvider;
import com.google.protobuf.ByteString;

/**
 * Provides static methods to help build and parse packets.
 */
public class Packet {

    /**
     * Header version string stamped on every packet this class builds, including responses.
     */
    private static String VERSION = "1";

    private Packet() {
        //Prevent creation
    }

    /**
     * Create a new instance of {@link PacketParser}.
     *
     * @param metricsFacade to time parsing operations.
     * @param prefix        the name of the timer metric.
     * @return a new instance.
     */
    public static PacketParser createParser(MetricsFacade metricsFacade, String prefix) {
        // Each call builds a new parser, and the timer is looked up from metricsFacade by prefix
        // once, at creation, not on every parse.
        return new PacketParser(metricsFacade.timer(prefix));
    }

    /**
     * Create a new instance of {@link PacketWriter}.
     *
     * @param metricsFacade to time write operations.
     * @param prefix        the name of the timer metric.
     * @return a new instance.
     */
    public static PacketWriter createWriter(MetricsFacade metricsFacade, String prefix) {
        return new PacketWriter(metricsFacade.timer(prefix));
    }

    public static BusIpcProtobufGenerated.SGPacket createRequestPacket(String instanceId, String action) {
        return createRequestPacket(instanceId, action, null, null);
    }

    public static BusIpcProtobufGenerated.SGPacket createRequestPacket(String instanceId, String action, BusIpcProtobufGenerated.SGVariantMap metaData) {
        return createRequestPacket(instanceId, action, metaData, null);
    }

    /**
     * Calling getHeaderBuilder and getGenericDataBuilder marks both sub-messages as set, so the
     * built packet always has a header and generic data even when metaData and body are null. The
     * request id comes fresh from UUIDProvider on each call, so two packets built from identical
     * arguments still differ.
     */
    public static BusIpcProtobufGenerated.SGPacket createRequestPacket(String instanceId, String action, BusIpcProtobufGenerated.SGVariantMap metaData, String body) {
        BusIpcProtobufGenerated.SGPacket.Builder packetBuilder = BusIpcProtobufGenerated.SGPacket.newBuilder();
        packetBuilder.getHeaderBuilder()
                .setVersion(VERSION)
                .setRequestId(UUIDProvider.uuidAsString())
                .setInstanceId(instanceId);

        packetBuilder.getGenericDataBuilder().setAction(action);
        // Generated protobuf setters throw NullPointerException on null, so metadata and body are
        // set only when given, and an absent one stays at its protobuf default.
        if (metaData != null) {
            packetBuilder.getGenericDataBuilder().setMetadata(metaData);
        }
        if (body != null) {
            // The body is stored as the string's UTF-8 bytes, so "é" becomes two bytes on the
            // wire.
            packetBuilder.getGenericDataBuilder().setBody(ByteString.copyFromUtf8(body));
        }

        return packetBuilder.build();
    }

    public static BusIpcProtobufGenerated.SGPacket createRequestPacket(String instanceId, String action, String requestId) {
        return createRequestPacket(instanceId, action, requestId, null, null);
    }

    /**
     * Same as the four-argument form, except the caller supplies the request id, which lets
     * replies and acknowledgements carry the id of the packet they answer.
     */
    public static BusIpcProtobufGenerated.SGPacket createRequestPacket(String instanceId, String action, String requestId, BusIpcProtobufGenerated.SGVariantMap metaData, String body) {
        BusIpcProtobufGenerated.SGPacket.Builder packetBuilder = BusIpcProtobufGenerated.SGPacket.newBuilder();
        packetBuilder.getHeaderBuilder()
                .setVersion(VERSION)
                .setRequestId(requestId)
                .setInstanceId(instanceId);

        packetBuilder.getGenericDataBuilder().setAction(action);
        if (metaData != null) {
            packetBuilder.getGenericDataBuilder().setMetadata(metaData);
        }
        if (body != null) {
            packetBuilder.getGenericDataBuilder().setBody(ByteString.copyFromUtf8(body));
        }

        return packetBuilder.build();
    }


    /**
     * The reply takes instance id and request id from the incoming header so the other side can
     * match it to its request. The version written is this class's VERSION, not the one in
     * originalHeader.
     */
    public static BusIpcProtobufGenerated.SGPacket createResponsePacket(BusIpcProtobufGenerated.SGPacket.SGHeader originalHeader, String action, BusIpcProtobufGenerated.SGVariantMap metaData, String body) {
        return createRequestPacket(originalHeader.getInstanceId(), action, originalHeader.getRequestId(), metaData, body);
    }

    public static String asString(BusIpcProtobufGenerated.SGPacket packet) {
        StringBuilder builder = new StringBuilder();
        builder.append("Packet{");

        if (packet.hasHeader()) {
            builder.append("header={");
            // Protobuf text format puts each field on its own line and indents nested fields by
            // two spaces. Stripping newline-plus-indent first and then bare newlines collapses the
            // message onto one line.
            builder.append(packet.getHeader().toString().replace("\n  ", "").replace("\n", ""));
            builder.append('}');
        }

        // Generic data is appended whether or not the packet has it, and an unset field prints as
        // its empty default.
        builder.append(",genericData={");
        builder.append(packet.getGenericData().toString().replace("\n  ", "").replace("\n", ""));
        builder.append('}');

        builder.append('}');

        return builder.toString();
    }
}

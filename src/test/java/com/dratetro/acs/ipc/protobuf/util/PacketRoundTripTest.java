/*
 * Checks that a subscribe packet built by ProtobufPacketFactory survives being written and parsed
 * by Packet: the action comes back in the generic data, the request and instance ids in the
 * header, and each argument in the metadata map under its own key with its own type. It also
 * checks how Utility.tryGetKeyValueOrDefault reads that map: a missing key gives the default, and
 * a key holding a type other than the default's is refused.
 */
package com.dratetro.acs.ipc.protobuf.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantList;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.metrics.Metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class PacketRoundTripTest {

    @Test
    void subscribePacketKeepsActionIdsAndTypedMetadataOnTheWire() throws Exception {
        SGPacket sent = ProtobufPacketFactory.balToSgSubscribe("instance-1", "request-7", "news",
                List.of("sport.*", "weather"), true, "subscriber-3", new ChannelOptions("group"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Null metrics suffice; the byte stream between writer and parser is the whole round trip.
        Packet.createWriter(Metrics.createNullMetrics(), "writer").write(sent, out);
        SGPacket read = Packet.createParser(Metrics.createNullMetrics(), "parser").parse(new ByteArrayInputStream(out.toByteArray()));

        assertEquals("bal_to_sg_subscribe", read.getGenericData().getAction());
        assertEquals("request-7", read.getHeader().getRequestId());
        assertEquals("instance-1", read.getHeader().getInstanceId());
        SGVariantMap metadata = read.getGenericData().getMetadata();
        assertEquals("news", Utility.tryGetKeyValueOrDefault("channelName", metadata, ""));
        // The cast null selects the SGVariantList overload, so bindings is read as a list and
        // turned into strings.
        assertEquals(List.of("sport.*", "weather"),
                Utility.toStringList(Utility.tryGetKeyValueOrDefault("bindings", metadata, (SGVariantList) null)));
        assertEquals("subscriber-3", Utility.tryGetKeyValueOrDefault("subscriberId", metadata, ""));
        assertTrue(Utility.tryGetKeyValueOrDefault("multizone", metadata, false));
        assertEquals("group", Utility.tryGetKeyValueOrDefault("sharedName", metadata, ""));
        // A key that is absent returns the default given.
        assertFalse(Utility.tryGetKeyValueOrDefault("absent", metadata, false));

        // multizone holds a boolean, so asking for it with a String default must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Utility.tryGetKeyValueOrDefault("multizone", metadata, ""));
    }
}

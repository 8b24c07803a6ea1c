package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;
import com.dratetro.acs.metrics.Timer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provide a method to read, from the wire, a packet.
 */
public final class PacketParser {

    private final Timer timer;

    PacketParser(Timer timer) {
        this.timer = timer;
    }

    /**
     * @param in the input stream containing the packet to parse.
     * @return the parsed packet.
     * @throws IOException in case of problems.
     */
    public BusIpcProtobufGenerated.SGPacket parse(InputStream in) throws IOException {
        // Stopped in finally so failed and interrupted reads are timed too. The time includes any
        // blocking while waiting for bytes on the stream.
        Timer.Context context = timer.time();
        try {
            // Expects the varint length prefix that PacketWriter writes. Returns null when the
            // stream is already at its end.
            return BusIpcProtobufGenerated.SGPacket.parseDelimitedFrom(in);
        } finally {
            context.stop();
        }
    }
}

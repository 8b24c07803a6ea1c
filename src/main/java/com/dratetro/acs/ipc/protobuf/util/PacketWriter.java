package com.dratetro.acs.ipc.protobuf.util;

import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;
import com.dratetro.acs.metrics.Timer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides a way to write a packet.
 *
 * <pre>
 * new PacketWriter(timer).write(packet, output);
 * </pre>
 */
public class PacketWriter {

    private final Timer timer;

    PacketWriter(Timer timer) {
        this.timer = timer;
    }

    /**
     * Write the packet into the stream.
     *
     * @param packet the packet to write.
     * @param out    the output stream to write into.
     * @throws IOException in case anything goes wrong.
     */
    public void write(BusIpcProtobufGenerated.SGPacket packet, OutputStream out) throws IOException {
        // Stopped in finally so writes that throw are still recorded by the timer.
        Timer.Context context = timer.time();
        try {
            // Length-prefixed so several packets can follow each other on one stream and be split
            // again by PacketParser.
            packet.writeDelimitedTo(out);
        } finally {
            context.stop();
        }
    }
}

package com.dratetro.acs.ipc.protobuf.client.processor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.dratetro.acs.ipc.api.WebsocketRequestCallback;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket;
import com.dratetro.acs.ipc.protobuf.util.Packet;
import com.dratetro.acs.ipc.protobuf.util.ProtobufPacketFactory;
import com.dratetro.acs.ipc.transport.IpcTransport;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class EnvironmentReplyTest {

    @Test
    void anUnreadableReplyToARequestWithoutCallbackIsDropped() {
        // Every method is empty, so the test exercises only the processor's own handling of the
        // reply.
        IpcTransport transport = new IpcTransport() {
            public void ping() {
            }

            public void send(byte[] serializedMessage, boolean durable, WebsocketRequestCallback callback) {
            }

            public InetSocketAddress getDestinationAddress() {
                return null;
            }
        };
        // Checks that SGToBalEnvironmentProcessorAsync handles a reply it cannot parse, to a
        // request sent with a null callback, without throwing.
        SGToBalEnvironmentProcessorAsync processor = new SGToBalEnvironmentProcessorAsync(null);
        SGPacket request = ProtobufPacketFactory.balToSgEnvironment("instance-1");
        // The request is sent with a null callback, so nothing waits on the reply.
        processor.request(request, transport, null);

        // The reply reuses the request header, so it answers that pending request, and its data is
        // text that is not JSON.
        SGPacket reply = Packet.createResponsePacket(request.getHeader(), SGToBalProcessorFactory.SG_TO_BAL_ENVIRONMENT, null, "not json");
        assertDoesNotThrow(() -> processor.handle(reply.getHeader(), reply.getGenericData()));
    }
}

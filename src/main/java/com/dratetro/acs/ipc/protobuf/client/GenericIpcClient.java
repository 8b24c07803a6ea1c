/*
 * Base for IPC clients that serializes protobuf packets with a PacketWriter and sends them over
 * the transport a subclass returns from getIpcTransport. Subclasses must have that transport ready
 * before they call ping or sendPacket.
 */
package com.dratetro.acs.ipc.protobuf.client;

import com.dratetro.acs.ipc.api.WebsocketRequestCallback;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;
import com.dratetro.acs.ipc.protobuf.util.PacketWriter;
import com.dratetro.acs.ipc.transport.IpcTransport;

import java.io.ByteArrayOutputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base client for IPC communication over an {@link IpcTransport}.
 */
abstract class GenericIpcClient {
    private final static Logger LOG = LoggerFactory.getLogger(GenericIpcClient.class);

    /**
     * Packet writer.
     */
    private final PacketWriter writer;

    /**
     * This must be overridden by the transport specific implementation.
     *
     * @return IPC transport instance.
     */
    abstract protected IpcTransport getIpcTransport();

    /**
     * Constructor
     *
     * @param writer Packet writer.
     */
    GenericIpcClient(@Nonnull PacketWriter writer) {
        this.writer = writer;
    }

    public void ping() throws IpcException {
        // Delegates to the transport, which a subclass must have set up before this is called.
        getIpcTransport().ping();
    }

    void sendPacket(BusIpcProtobufGenerated.SGPacket packet) throws IpcException {
        // Sends with no callback.
        sendPacket(packet, null);
    }

    void sendPacket(BusIpcProtobufGenerated.SGPacket packet, WebsocketRequestCallback callback) throws IpcException {
        // The whole packet is buffered in memory and then sent as one byte array, so each packet
        // makes one transport send, always with the flag set to false.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            writer.write(packet, output);
            getIpcTransport().send(output.toByteArray(), false, callback);
        } catch (Exception e) {
            // Every failure, whether from writing or from the transport, is rethrown as
            // IpcException with the same message.
            throw new IpcException(e.getMessage(), e);
        }
    }
}

package com.dratetro.acs.ipc.transport;

import com.dratetro.acs.ipc.api.WebsocketRequestCallback;
import com.dratetro.acs.ipc.exception.IpcException;

import java.net.InetSocketAddress;

/**
 * Common interface for all transport implementations used for IPC.
 * This class hides the details of the used transport from the transport users.
 */
public interface IpcTransport {

    /**
     * Sends ping to the peer.
     *
     * @throws IpcException if something goes wrong sending the ping.
     */
    void ping() throws IpcException;

    /**
     * Send the serialized message to the peer.
     *
     * @param serializedMessage message to send serialized in a format readable by the peer.
     * @param durable whether the message is durable.
     * @param callback the object where callback is given to in case of error when sending message or on successful send.
     * @throws IpcException if something goes wrong sending the plain message.
     */
    void send(byte[] serializedMessage, boolean durable, WebsocketRequestCallback callback) throws IpcException;

    /**
     * Get the destination address of this transport instance.
     *
     * @return inet socket address of the destination. Contains IP address and port.
     */
    InetSocketAddress getDestinationAddress();
}

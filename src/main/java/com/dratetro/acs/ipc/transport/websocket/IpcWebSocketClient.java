package com.dratetro.acs.ipc.transport.websocket;

import com.dratetro.acs.ipc.api.WebsocketRequestCallback;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.transport.IpcClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpcWebSocketClient implements IpcClient {

    private static final Logger LOG = LoggerFactory.getLogger(IpcWebSocketClient.class);
    private WebSocketClientEndpoint websocket;

    /**
     * Creates a WebSocket IPC connection to the Secure Gateway service.
     *
     * The protocols listed in {@code protocolSequence} are tried in order until one connects.
     *
     * @param host the host that the Secure Gateway service is running at
     * @param port the port used for encrypted ({@code wss}) connections
     * @param unsecurePort the port used for non-encrypted ({@code ws}) connections
     * @param protocolSequence a comma-separated list of {@code wss,ws} giving the order of connection attempts
     * @param timeout how long to wait for a connection attempt, in milliseconds
     * @param messageHandler a {@link MessageHandler} implementation to process response payloads
     * @throws URISyntaxException if provided {@code host} has invalid characters
     * @throws InterruptedException if blocking connection is interrupted
     * @throws IpcException if failed to establish connection
     */
    public IpcWebSocketClient(String host, int port, int unsecurePort, String protocolSequence, int timeout, MessageHandler messageHandler) throws URISyntaxException, InterruptedException, IpcException {
        try {
            websocket = new WebSocketClientEndpoint(host, port, unsecurePort, protocolSequence, timeout, messageHandler);
        } catch (IpcException e) {
            close();
            throw e;
        } catch (Exception e) {
            close();
            throw new IpcException("Failed to connect", e);
        }
    }

    @Override
    public void close() {
        try {
            if (websocket != null) {
                websocket.close();
            }
        } catch (IOException e) {
            LOG.error("Failed to close websocket connection gracefully");
            LOG.debug(e.getMessage(), e);
        }
    }

    @Override
    public void ping() throws IpcException {
        websocket.ping();
    }

    @Override
    public void send(byte[] output, boolean disconnect, WebsocketRequestCallback callback) throws IpcException {
        try {
            websocket.send(output, callback);
        } catch (Exception e) {
            throw new IpcException("Failed to send message", e);
        }
    }

    /**
     * @return the destination InetSocketAddress
     */
    public InetSocketAddress getDestinationAddress() {
        if (websocket != null) {
            return websocket.getRemoteSocketAddress();
        } else {
            return null;
        }
    }
}

/*
 * Opens one WebSocket connection to a gateway and hands each complete binary message it receives
 * to a message handler. The constructor builds deduplicated candidate addresses from a
 * comma-separated scheme list and calls createWsConnection on each in turn until one succeeds.
 * Each attempt creates its own XNIO worker and buffer pool in shared fields, and close() releases
 * the channel, worker and pool, so a failed attempt is cleaned up before the next one. Sends and
 * pings are queued onto the channel's IO thread rather than written from the caller's thread.
 */
package com.dratetro.acs.ipc.transport.websocket;

import com.dratetro.acs.ipc.api.WebsocketRequestCallback;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.transport.IpcClient;
import com.dratetro.acs.ipc.util.IpcUtil;

import io.undertow.protocols.ssl.UndertowXnioSsl;
import io.undertow.server.XnioByteBufferPool;
import io.undertow.websockets.client.WebSocketClient;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.CloseMessage;
import io.undertow.websockets.core.WebSocketCallback;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSocketVersion;
import io.undertow.websockets.core.WebSockets;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnio.BufferAllocator;
import org.xnio.ByteBufferSlicePool;
import org.xnio.IoFuture;
import org.xnio.OptionMap;
import org.xnio.Pool;
import org.xnio.Xnio;
import org.xnio.XnioWorker;

class WebSocketClientEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketClientEndpoint.class);
    /**
     * A zero-length buffer, so each ping carries no application data and one static instance can
     * serve all pings.
     */
    private static final ByteBuffer PING_BUFFER = ByteBuffer.allocate(0);
    private static final String WS_PATH = "/ws";
    /**
     * The order of this array does not set the attempt order, which comes from protocolSequence;
     * it only maps a scheme name to whether the secure or the unsecure port is used.
     */
    private static final ProtocolDefinition[] SUPPORTED_PROTOCOLS = {new ProtocolDefinition("wss", true), new ProtocolDefinition("ws", false)};
    private WebSocketChannel webSocketChannel;
    private XnioWorker worker;
    private XnioByteBufferPool byteBufferPool;
    /**
     * Applies to each connection attempt, so the constructor can block for up to the number of
     * addresses times this many milliseconds.
     */
    private final int timeout;

    WebSocketClientEndpoint(String host, int securePort, int unsecurePort, String protocolSequence, int timeout, IpcClient.MessageHandler messageHandler) throws IOException, IpcException, URISyntaxException, KeyManagementException, NoSuchAlgorithmException {

        this.timeout = timeout;
        // A sequence naming no supported scheme yields an empty array, in which case no connection
        // attempt is made.
        ConnectionAddress[] addresses = getConnectionAddresses(host, securePort, unsecurePort, protocolSequence);

        // try each address in order; only the last failure is rethrown
        for (int i = 0; i < addresses.length; i++) {
            try {
                createWsConnection(messageHandler, addresses[i]);
                // Stops at the first success, so the channel, worker and pool fields keep the
                // values from that attempt.
                break;
            } catch (Exception e) {
                // Releases the worker and pool of the failed attempt before the next attempt
                // overwrites those fields.
                close();
                if (i == addresses.length - 1) {
                    throw e;
                }
            }
        }
    }

    private ConnectionAddress[] getConnectionAddresses(String host, int securePort, int unsecurePort, String protocolSequence) throws URISyntaxException {
        // No trimming is done, so "wss, ws" gives " ws", which matches no scheme and is logged and
        // skipped.
        String[] protocols = protocolSequence.split(",");
        // Keeps first-seen order and drops repeats by ConnectionAddress equality, so "ws,wss,ws"
        // yields two addresses, ws then wss.
        Set<ConnectionAddress> connectionAddresses = new LinkedHashSet<>();

        for (String protocol : protocols) {
            ProtocolDefinition protocolDefinition = getProtocol(protocol);
            if (protocolDefinition == null) {
                LOG.warn("Unsupported protocol is provided: {}", protocol);
            } else {
                // Secure schemes get securePort and the others get unsecurePort.
                ConnectionAddress connectionAddress = new ConnectionAddress(getWsUri(host, protocolDefinition.secure ? securePort : unsecurePort, protocolDefinition.secure), protocolDefinition);
                connectionAddresses.add(connectionAddress);
            }
        }
        ConnectionAddress[] addresses = new ConnectionAddress[connectionAddresses.size()];
        return connectionAddresses.toArray(addresses);
    }

    /**
     * Exact, case-sensitive match on the scheme name, so "WSS" returns null.
     */
    private ProtocolDefinition getProtocol(String protocol) {
        for (ProtocolDefinition protocolDefinition : SUPPORTED_PROTOCOLS) {
            if (protocolDefinition.schema.equals(protocol)) {
                return protocolDefinition;
            }
        }
        return null;
    }

    private void createWsConnection(IpcClient.MessageHandler messageHandler, ConnectionAddress connectionAddress) throws IOException, IpcException, NoSuchAlgorithmException, KeyManagementException {

        final Xnio xNio = Xnio.getInstance();
        // A new worker is created with default options on every attempt.
        worker = xNio.createWorker(OptionMap.builder().getMap());

        // Hands out 16 KiB direct buffers sliced from 320 KiB regions, giving 20 buffers per
        // region.
        Pool<ByteBuffer> bufferPool = new ByteBufferSlicePool(BufferAllocator.DIRECT_BYTE_BUFFER_ALLOCATOR, 16 * 1024, 320 * 1024);
        byteBufferPool = new XnioByteBufferPool(bufferPool);

        WebSocketClient.ConnectionBuilder connectionBuilder = WebSocketClient.connectionBuilder(worker, byteBufferPool, connectionAddress.uri);
        // The SSL setting is attached on every attempt, including plain ws ones.
        connectionBuilder.setSsl(new UndertowXnioSsl(xNio, null, SslUtils.getSSLContext(IpcUtil.trustSelfSigned())));
        connectionBuilder.setVersion(WebSocketVersion.V13);

        IoFuture<WebSocketChannel> ioFuture = connectionBuilder.connect();
        // Waits at most timeout milliseconds; a failed connect and one still pending after the
        // wait both fall to the else branch and end with the same exception.
        IoFuture.Status status = ioFuture.await(timeout, TimeUnit.MILLISECONDS);

        if (status.equals(IoFuture.Status.DONE)) {
            logConnectionInformation(connectionAddress);
            // The future is already DONE here, so get() returns without blocking.
            webSocketChannel = ioFuture.get();

            webSocketChannel.getReceiveSetter().set(new AbstractReceiveListener() {

                @Override
                protected void onError(WebSocketChannel channel, Throwable error) {
                    super.onError(channel, error);
                    LOG.warn("Error on websocket connection: {}", error.getMessage());
                }

                @Override
                protected void onCloseMessage(CloseMessage cm, WebSocketChannel channel) {
                    super.onCloseMessage(cm, channel);
                    LOG.info("Websocket connection was closed");
                }

                @Override
                protected void onFullBinaryMessage(final WebSocketChannel channel, BufferedBinaryMessage message) throws IOException {

                    try {
                        ByteBuffer[] resource = message.getData().getResource();
                        ByteBuffer byteBuffer = WebSockets.mergeBuffers(resource);
                        // The handler receives the whole message as one array after its frames
                        // have been merged into a single buffer.
                        messageHandler.handleMessage(byteBuffer.array());
                    } finally {
                        // Returns the pooled buffers even if the handler throws, so slices from
                        // byteBufferPool are not held by handled messages.
                        message.getData().free();
                    }
                }
            });
            // The listener is installed first so that no frame is delivered before it is in place.
            webSocketChannel.resumeReceives();
        } else {
            // Abandons the pending connect and releases this attempt's worker and pool before the
            // constructor moves on or rethrows.
            ioFuture.cancel();
            close();
            throw new IpcException("Failed to connect to Secure Gateway");
        }
    }

    private void logConnectionInformation(ConnectionAddress connectionAddress) {
        LOG.info("Connection to Secure Gateway at: {}", connectionAddress.uri.toString());
        if (connectionAddress.protocolDefinition.secure) {
            LOG.info("Connection is encrypted");
        } else {
            LOG.warn("Connection is not encrypted");
        }
    }


    public void send(final byte[] bytes, final WebsocketRequestCallback callback) {

        // Runs on the channel's IO thread, so this method returns before the frame is written;
        // write errors surface only through the callback, and with a null callback nothing reports
        // them.
        webSocketChannel.getIoThread().execute(new Runnable() {
            @Override
            public void run() {

                WebSocketCallback<Void> websocketCallback = null;

                if (callback != null) {
                    websocketCallback = new WebSocketCallback<Void>() {
                        @Override
                        public void complete(WebSocketChannel webSocketChannel, Void aVoid) {
                            // A null throwable tells the caller the send succeeded, while onError
                            // passes the failure.
                            callback.completed(null);
                        }

                        @Override
                        public void onError(WebSocketChannel webSocketChannel, Void aVoid, Throwable throwable) {
                            callback.completed(throwable);
                        }
                    };
                }

                WebSockets.sendBinary(ByteBuffer.wrap(bytes), webSocketChannel, websocketCallback);
            }
        });
    }

    InetSocketAddress getRemoteSocketAddress() {
        return webSocketChannel.getDestinationAddress();
    }

    public void close() throws IOException {
        if (webSocketChannel != null) {
            try {
                // Sends a normal-closure frame (code 1000) and blocks; if the peer already closed,
                // the exception is logged and ignored so the channel, worker and pool are still
                // released.
                WebSockets.sendCloseBlocking(CloseReason.CloseCodes.NORMAL_CLOSURE.getCode(), "Close connection to Secure Gateway", webSocketChannel);
            } catch (Exception e) {
                LOG.trace(e.getMessage(), e);
                LOG.debug("Websocket channel already closed");
            }
            // The channel is closed before the worker shuts down because the channel runs on that
            // worker's IO threads.
            webSocketChannel.close();
        }

        if (worker != null) {
            worker.shutdown();
        }

        if (byteBufferPool != null) {
            byteBufferPool.close();
        }
    }

    void ping() throws IpcException {
        // Checks the channel state before queuing the ping, which send does not do.
        failIfClosed();

        webSocketChannel.getIoThread().execute(new Runnable() {
            @Override
            public void run() {

                WebSockets.sendPing(PING_BUFFER, webSocketChannel, null);
            }
        });
    }

    private void failIfClosed() throws IpcException {
        int closeCode = webSocketChannel.getCloseCode();
        // Passes only when the channel is open and its recorded close code is -1 or not a valid
        // close code; every other state throws.
        if (webSocketChannel.isOpen() && (closeCode == -1 || !CloseMessage.isValid(closeCode))) {
            return;
        } else {
            throw new IpcException("Socket closed");
        }
    }

    private URI getWsUri(String address, int port, boolean secure) throws URISyntaxException {
        return new URI(String.format("%s://%s:%s%s", getWsScheme(secure), address, port, WS_PATH));
    }

    private String getWsScheme(boolean secure) {
        return secure ? "wss" : "ws";
    }

    /**
     * Pairs a URI with its protocol; equals and hashCode let the LinkedHashSet drop duplicate
     * addresses.
     */
    private static class ConnectionAddress {
        private final URI uri;
        private final ProtocolDefinition protocolDefinition;

        public ConnectionAddress(URI uri, ProtocolDefinition protocolDefinition) {
            this.uri = uri;
            this.protocolDefinition = protocolDefinition;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ConnectionAddress)) {
                return false;
            }
            ConnectionAddress that = (ConnectionAddress) o;
            return Objects.equals(uri, that.uri) && Objects.equals(protocolDefinition, that.protocolDefinition);
        }

        @Override
        public int hashCode() {
            return Objects.hash(uri, protocolDefinition);
        }
    }

    /**
     * Equality covers both the scheme name and the secure flag, which keeps ConnectionAddress
     * equality consistent.
     */
    private static class ProtocolDefinition {
        private final String schema;
        private final boolean secure;

        ProtocolDefinition(String schema, boolean secure) {
            this.schema = schema;
            this.secure = secure;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ProtocolDefinition)) {
                return false;
            }
            ProtocolDefinition that = (ProtocolDefinition) o;
            return secure == that.secure && Objects.equals(schema, that.schema);
        }

        @Override
        public int hashCode() {
            return Objects.hash(schema, secure);
        }
    }
}

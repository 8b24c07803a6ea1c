package com.dratetro.acs.ipc.transport;

/**
 * Interface for IPC client.
 */
public interface IpcClient extends IpcTransport {

    /**
     * Closes the client connection
     */
    void close();

    /**
     * Receives each incoming message as raw bytes, so decoding is left to the handler.
     */
    interface MessageHandler {
        void handleMessage(byte[] message);
    }
}

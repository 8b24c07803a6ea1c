package com.dratetro.acs.ipc.exception;

/**
 * Indicates a connection failure during a call over IPC connection
 */
public class IpcConnectionException extends IpcException {
    /**
     * Carries only a message and no cause.
     */
    public IpcConnectionException(String message) {
        super(message);
    }
}

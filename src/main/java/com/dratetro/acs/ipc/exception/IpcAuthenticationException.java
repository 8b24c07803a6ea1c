package com.dratetro.acs.ipc.exception;

/**
 * Indicates an authentication failure during a call over IPC connection
 */
public class IpcAuthenticationException extends IpcException {
    /**
     * Carries only a message and no cause.
     */
    public IpcAuthenticationException(String message) {
        super(message);
    }
}

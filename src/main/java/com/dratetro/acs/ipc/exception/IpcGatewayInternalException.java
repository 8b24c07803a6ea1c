package com.dratetro.acs.ipc.exception;

/**
 * Indicates an internal failure of ACS Gateway, while processing a call made over IPC connection
 */
public class IpcGatewayInternalException extends IpcException {
    /**
     * Carries only a message and no cause.
     */
    public IpcGatewayInternalException(String message) {
        super(message);
    }
}

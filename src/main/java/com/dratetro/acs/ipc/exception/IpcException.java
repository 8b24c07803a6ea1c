package com.dratetro.acs.ipc.exception;

/**
 * Indicates a failure of a call over IPC connection
 */
public class IpcException extends Exception {

    public IpcException(String message) {
        super(message);
    }

    public IpcException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.dratetro.acs.bus;

/**
 * Unchecked failure of a typed bus client call.
 */
public class BusClientRuntimeException extends RuntimeException {

    public BusClientRuntimeException(String message) {
        super(message);
    }

    public BusClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusClientRuntimeException(Throwable cause) {
        super(cause);
    }
}

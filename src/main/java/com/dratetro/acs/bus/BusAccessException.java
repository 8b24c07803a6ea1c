/*
 * Checked failure thrown by the bus access interfaces, built from nothing, a message, a message
 * and cause, or a cause.
 */
package com.dratetro.acs.bus;

/**
 * Failure of a bus access operation.
 */
public class BusAccessException extends Exception {

    public BusAccessException() {
    }

    public BusAccessException(String message) {
        super(message);
    }

    public BusAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusAccessException(Throwable cause) {
        super(cause);
    }
}

package com.dratetro.acs.bus;

/**
 * The bus access is not connected to the bus.
 */
public class BusAccessConnectionException extends BusAccessException {

    public BusAccessConnectionException() {
        super("Not connected to the bus");
    }

    public BusAccessConnectionException(String message) {
        super(message);
    }
}

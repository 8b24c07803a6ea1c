package com.dratetro.acs.bus;

/**
 * No service of the given type and realm is known.
 */
public class DestinationNotFoundException extends BusAccessException {

    public DestinationNotFoundException(String serviceType, String serviceRealm) {
        super("Destination not found: " + serviceType + " in realm " + serviceRealm);
    }
}

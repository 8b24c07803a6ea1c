/*
 * Creates BusAccess instances from an authentication provider and a connected flag; the example
 * passes null and true.
 */
package com.dratetro.acs.bus;

/**
 * Creates bus accesses.
 */
public interface BusAccessFactory {

    BusAccess createBusAccess(AuthenticationProvider authenticationProvider, boolean connected) throws BusAccessException;

    @Deprecated
    BusAccess createBusAccess(boolean connected) throws BusAccessException;

    @Deprecated
    BusAccess getSharedBusAccess() throws BusAccessException;
}

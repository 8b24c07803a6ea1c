package com.dratetro.acs.bus;

/**
 * A callback context that gives access to the bus.
 */
public interface BusAccessContext {

    BusAccess getBusAccess();
}

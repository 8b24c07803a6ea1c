/*
 * Bus access exception thrown with a fixed message when the registry is unavailable.
 */
package com.dratetro.acs.bus;

public class RegistryNotAvailableException extends BusAccessException {

    public RegistryNotAvailableException() {
        super("Registry not available.");
    }

}

/*
 * This exception has the same message-only shape as the policy exception, but as its own subtype
 * it gets a separate catch branch.
 */
package com.dratetro.acs.service.exception;

import com.dratetro.acs.bus.BusAccessException;

import javax.annotation.Nonnull;

public class BusAccessForbiddenMultipleServicesRegistrationException extends BusAccessException {
    public BusAccessForbiddenMultipleServicesRegistrationException(@Nonnull String message) {
        super(message);
    }
}

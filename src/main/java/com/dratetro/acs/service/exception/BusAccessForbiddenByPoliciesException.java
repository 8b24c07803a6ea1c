/*
 * A BusAccessException subtype that holds only a message, so handlers can catch this case apart
 * from other bus access errors.
 */
package com.dratetro.acs.service.exception;

import com.dratetro.acs.bus.BusAccessException;

import javax.annotation.Nonnull;

public class BusAccessForbiddenByPoliciesException extends BusAccessException {
    public BusAccessForbiddenByPoliciesException(@Nonnull String message) {
        super(message);
    }
}

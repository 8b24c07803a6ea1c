/*
 * Bus access exception for timeouts, with an optional message.
 */
package com.dratetro.acs.bus;

import javax.annotation.Nonnull;

public class TimeOutException extends BusAccessException {
    /**
     * No message is passed to the superclass here.
     */
    public TimeOutException() {
    }

    public TimeOutException(@Nonnull final String message) {
        super(message);
    }
}

/*
 * Unchecked exception raised when a Data value cannot be shown or converted in the requested form;
 * its constructors pass straight to RuntimeException's.
 */
package com.dratetro.acs.bus.message.data;

import javax.annotation.Nonnull;

public class DataFormatException extends RuntimeException {

    public DataFormatException() {
        super();
    }

    public DataFormatException(@Nonnull String message) {
        super(message);
    }

    public DataFormatException(@Nonnull String message, @Nonnull Throwable throwable) {
        super(message, throwable);
    }

    public DataFormatException(@Nonnull Throwable throwable) {
        super(throwable);
    }
}

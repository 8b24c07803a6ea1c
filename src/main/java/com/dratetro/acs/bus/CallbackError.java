package com.dratetro.acs.bus;

/**
 * Error reported to an {@link AsyncCallback}.
 */
public interface CallbackError {

    CallbackErrorType getType();

    String getMessage();
}

/*
 * Immutable holder for the outcome of an asynchronous call: a result, an error, or a timeout flag.
 */
package com.dratetro.acs.bus;

public class FutureAsyncResult<T> {

    public final T result;
    public final CallbackError error;
    public final boolean timeout;

    public FutureAsyncResult(T result, CallbackError error, boolean timeout) {
        this.result = result;
        this.error = error;
        this.timeout = timeout;
    }

}

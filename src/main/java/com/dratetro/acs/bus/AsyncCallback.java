package com.dratetro.acs.bus;

/**
 * Receives the outcome of an asynchronous bus call: either a result or an error.
 */
public interface AsyncCallback<T> {

    void onSuccess(T result);

    void onError(CallbackError error);
}

/*
 * Single callback that a finished request calls with a Throwable cause.
 */
package com.dratetro.acs.ipc.api;

public interface WebsocketRequestCallback {
    void completed(Throwable errorCause);
}

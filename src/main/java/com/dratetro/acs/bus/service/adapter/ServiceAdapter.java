/*
 * Lifecycle contract for a service adapter: it exposes its context, starts, stops with an async
 * callback, and reports whether it is active.
 */
package com.dratetro.acs.bus.service.adapter;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.service.context.ServiceContext;

import javax.annotation.Nonnull;

public interface ServiceAdapter {

    @Nonnull
    ServiceContext getServiceContext();

    void start() throws BusAccessException;

    void stop(boolean immediate, AsyncCallback<Void> asyncCallback);

    boolean isActive();
}

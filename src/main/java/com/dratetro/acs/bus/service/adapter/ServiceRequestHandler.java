/*
 * Contract for processing bus requests: started and stopped around use, it handles each request
 * with a response handler and turns processing errors into a non-null reply.
 */
package com.dratetro.acs.bus.service.adapter;

import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.message.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ServiceRequestHandler {

    void start() throws Exception;

    void stop() throws Exception;

    void handleRequest(String correlationId, Message request, boolean sendResultBack, ServiceResponseHandler responseHandler, long received);

    @Nonnull
    Message handleProcessingError(@Nullable Message request, BusError error);
}

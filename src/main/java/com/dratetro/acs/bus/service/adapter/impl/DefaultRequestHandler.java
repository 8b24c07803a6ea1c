/*
 * Runs each incoming request through MessageProcessingHelper against the service's info and bus
 * access, then stamps the reply with sender access and zone, posts receiving, responding and
 * timing events on the service context, and forwards the reply when the caller asks for it.
 * Requests whose operation is "restRequest" take two passes: an error-free first result gets the
 * request's context data merged in and is executed again, and the extracted result is relabelled
 * with the original operation. Acks from the helper go straight to the caller's response handler.
 * start and stop do nothing.
 */
package com.dratetro.acs.bus.service.adapter.impl;

import com.dratetro.acs.bus.access.AccessObject;
import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.events.OperationStatisticsEvent;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.service.adapter.MessageProcessingHelper;
import com.dratetro.acs.bus.service.adapter.ServiceRequestHandler;
import com.dratetro.acs.bus.service.adapter.ServiceResponseHandler;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.events.ServiceReceivingMessageEvent;
import com.dratetro.acs.bus.service.events.ServiceRespondingMessageEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultRequestHandler implements ServiceRequestHandler {

    private final RegistryClient registryClient;
    private final AccessObject accessObject;
    private final ServiceContext context;

    public DefaultRequestHandler(ServiceContext context, RegistryClient registryClient, AccessObject accessObject) {
        this.context = context;
        this.registryClient = registryClient;
        this.accessObject = accessObject;
    }

    /**
     * Nothing to set up; all state is given to the constructor.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void handleRequest(String correlationId, Message request, boolean sendResultBack,
                              ServiceResponseHandler responseHandler, long expiration) {

        // Created with placeholder values; processResponse later sets its error flag, time and
        // operation before posting it.
        OperationStatisticsEvent opStatistic =
                new OperationStatisticsEvent("unknown", -1, false, false);

        // Posted before any processing, so subscribers see the request before its reply.
        this.context.postEvent(new ServiceReceivingMessageEvent(this.context, request));

        // Duration runs from here to the stop time taken in processResponse, so for restRequest it
        // spans both passes.
        long startTime = System.currentTimeMillis();

        // Literal on the left, so a null operation simply takes the single-pass branch.
        if ("restRequest".equals(request.getOperation())) {

            MessageProcessingHelper.execute(this.context.getServiceInfo(), request,
                    new ServiceResponseHandler() {

                        @Override
                        public void handleResponse(Message restRequestResponse) {
                            // The second execution runs only when the first result has no errors;
                            // otherwise the first result is the reply.
                            if (restRequestResponse.errors().isEmpty()) {

                                // Gives the second pass the original request's context data;
                                // putAll overwrites any key already present in the first result
                                // with the request's value.
                                restRequestResponse.context().data().putAll(request.context().data());

                                // The first result itself becomes the request of the second
                                // execution.
                                MessageProcessingHelper.execute(
                                        DefaultRequestHandler.this.context.getServiceInfo(),
                                        restRequestResponse, new ServiceResponseHandler() {

                                            @Override
                                            public void handleResponse(Message response) {

                                                // The extracted result may be a different message
                                                // object, hence the reassignment.
                                                response = MessageProcessingHelper.extractRestRequestResult(
                                                        response, DefaultRequestHandler.this.context.getServiceInfo());

                                                // replace with the requested operation
                                                response.setOperation(request.getOperation());

                                                processResponse(request, sendResultBack, responseHandler,
                                                        response, opStatistic, startTime);
                                            }

                                            @Override
                                            public void ack() {
                                                responseHandler.ack();
                                            }
                                        }, context.getBusAccess());
                            } else {
                                // A first result with errors skips the second pass and becomes the
                                // reply.
                                processResponse(request, sendResultBack, responseHandler,
                                        restRequestResponse, opStatistic, startTime);
                            }
                        }

                        @Override
                        public void ack() {
                            responseHandler.ack();
                        }
                    }, this.context.getBusAccess());
        } else {
            // Any other operation needs a single execution.
            MessageProcessingHelper.execute(this.context.getServiceInfo(), request,
                    new ServiceResponseHandler() {

                        @Override
                        public void handleResponse(Message response) {
                            processResponse(request, sendResultBack, responseHandler, response, opStatistic, startTime);
                        }

                        @Override
                        public void ack() {
                            responseHandler.ack();
                        }
                    }, this.context.getBusAccess());
        }
    }

    /**
     * Sender access and zone are added before the responding event is posted, so both subscribers
     * and the caller see them.
     */
    private void processResponse(Message request, boolean sendResultBack, ServiceResponseHandler responseHandler, Message response, OperationStatisticsEvent opStatistic, long startTime) {
        MessageProcessingHelper.addSenderAccessToContext(response.context(), this.accessObject);
        MessageProcessingHelper.addZoneToClient(response.context(), this.registryClient);

        // Taken before the events are posted, so subscriber time is not counted; e.g. start 1000
        // and stop 1250 give a time of 250 ms.
        long stopTime = System.currentTimeMillis();
        // Only turns the flag on; an error-free reply leaves the initial value.
        if (response.errors().hasErrors()) {
            opStatistic.setError(true);
        }

        this.context.postEvent(new ServiceRespondingMessageEvent(this.context, response));

        opStatistic.setTime(stopTime - startTime);
        opStatistic.setOperation(request.getOperation());
        this.context.postEvent(opStatistic);

        // With sendResultBack false, the reply is still built and all events are posted, but the
        // caller's handler never receives it.
        if (sendResultBack) {
            responseHandler.handleResponse(response);
        }
    }

    @Nonnull
    @Override
    public Message handleProcessingError(@Nullable Message request, BusError error) {
        // Request may be null; the error reply is built from the service info and the bus error.
        return MessageProcessingHelper.createErrorMessageResponse(this.context.getServiceInfo(), request, error);
    }
}

/*
 * Reports a service's health as a reply to one incoming message. Each report call builds a
 * response from the stored source message, instance id, given status and info, tagged with the
 * CUSTOM verifier, and passes it to the responder. Every call sends a new reply.
 */
package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.HealthCheckReporter;
import com.dratetro.acs.bus.Responder;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.service.health.HealthStatus;
import com.dratetro.acs.services.base.HealthVerifier;
import com.dratetro.acs.services.base.ServiceHealthHelper;

public class HealthCheckReporterImpl<T> implements HealthCheckReporter<T> {

    private final String instanceId;

    private final Message sourceMessage;

    private final Responder<Object> responder;

    public HealthCheckReporterImpl(String instanceId, Message sourceMessage, Responder<Object> responder) {
        this.instanceId = instanceId;
        this.sourceMessage = sourceMessage;
        this.responder = responder;
    }

    public void report(HealthStatus healthStatus, T healthInfo) {
        Message msg = ServiceHealthHelper.createServiceResponseMessage(sourceMessage, healthStatus, HealthVerifier.CUSTOM,
                instanceId, healthInfo);
        responder.respond(msg);
    }
}

package com.dratetro.acs.services.base;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.access.AccessObject;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.constants.CoreServices;
import com.dratetro.acs.bus.interfaces.BusAccessImpl;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageContext;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.message.serializer.JsonSerializer;
import com.dratetro.acs.bus.message.serializer.SerializerException;
import com.dratetro.acs.bus.service.adapter.MessageProcessingHelper;
import com.dratetro.acs.bus.service.adapter.ServiceResponseHandler;
import com.dratetro.acs.bus.service.health.HealthStatus;
import com.dratetro.acs.ipc.handler.ServicePlainResponseHandler;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common logic used for service processing "serviceHealth" operation call.
 */
public class ServiceHealthHelper {

    /**
     * Logger for the class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ServiceHealthHelper.class);

    /**
     * Method converts the incoming health request message to response message.
     *
     * @param in Health request message.
     * @param healthStatus Health status classifier.
     * @param healthVerifier Health verifier classifier.
     * @param instanceId serviceInstanceId of service
     * @return Return the health response message.
     */
    public static Message createServiceResponseMessage(Message in, HealthStatus healthStatus,
            HealthVerifier healthVerifier, String instanceId) {
        // Reports no custom health info.
        return createServiceResponseMessage(in, healthStatus, healthVerifier, instanceId, null);
    }

    /**
     * Method converts the incoming health request message to response message.
     *
     * @param in Health request message.
     * @param healthStatus Health status classifier.
     * @param healthVerifier Health verifier classifier.
     * @param instanceId serviceInstanceId of service
     * @param <T> The type of the custom health info
     * @param healthInfo the custom health information object
     * @return Return the health response message.
     */
    public static <T> Message createServiceResponseMessage(Message in, HealthStatus healthStatus,
            HealthVerifier healthVerifier, String instanceId, T healthInfo) {
        // The reply keeps the request's service type, realm, version and operation.
        MutableMessage out = new MutableMessage(in.getServiceType(), in.getServiceRealm(), in.getServiceVersion(),
                in.getOperation());
        // A conversion failure does not abort the reply. It adds error I0002 and still fills in
        // the status fields.
        if (healthInfo != null) {
            try {
                Data<Object> data = MessageProcessingHelper.convertObjectToData(healthInfo);
                out.results().put("customHealthInfo", data);
            } catch (BusAccessException e) {
                out.errors().add("I0002", Collections.emptyMap(),
                        "Failed to parse custom health info");
            }
        }
        // An instanceId sent in the request overrides the one passed in. The passed value is used
        // only when the request has none.
        String fieldName = "instanceId";
        populateFieldIfProvided(in.parameters(), out.results(), fieldName, instanceId, false);
        // requestId and callerInstanceId are copied only when present. Without callerInstanceId,
        // createChannelResponseMessage later rejects this response.
        fieldName = "requestId";
        populateFieldIfProvided(in.parameters(), out.results(), fieldName, null, false);
        fieldName = "callerInstanceId";
        populateFieldIfProvided(in.parameters(), out.results(), fieldName, null, false);
        out.results().put("healthStatus", healthStatus.getStatus());
        out.results().put("healthVerifier", healthVerifier.getName());
        return out;
    }

    /**
     * Precedence is request value, then default, then an optional IllegalArgumentException. The
     * request value is stored as text.
     */
    private static void populateFieldIfProvided(DataSet parameters, DataSet out, String fieldName, String def, boolean throwIfMissing) {
        if (parameters.get(fieldName) != null) {
            out.put(fieldName, parameters.get(fieldName).asText());
        } else if (def != null) {
            out.put(fieldName, def);
        } else if (throwIfMissing) {
            throw new IllegalArgumentException(
                    String.format("Field [%s] is not provided", fieldName));
        }
    }

    /**
     * Throws IllegalArgumentException when parameters lack callerInstanceId. The other fields are
     * copied only if present.
     */
    private static ChannelMessage createChannelResponseMessage(DataSet parameters, HealthStatus healthStatus,
            HealthVerifier healthVerifier) {
        ChannelMessage out = createEmptyChannelResponseMessage(parameters);

        String fieldName = "instanceId";
        populateFieldIfProvided(parameters, out.data(), fieldName, null, false);
        fieldName = "requestId";
        populateFieldIfProvided(parameters, out.data(), fieldName, null, false);
        fieldName = "callerInstanceId";
        populateFieldIfProvided(parameters, out.data(), fieldName, null, false);
        fieldName = "customHealthInfo";
        // customHealthInfo is copied as text, not as structured data.
        populateFieldIfProvided(parameters, out.data(), fieldName, null, false);

        out.data().put("healthStatus", healthStatus.getStatus());
        out.data().put("healthVerifier", healthVerifier.getName());
        return out;
    }

    /**
     * Method converts the health request message from external format to service bus message.
     *
     * @param serviceType type of a service to send message to.
     * @param serviceRealm service realm to send message to.
     * @param serviceVersion service version to send message to.
     * @param parameters parameters map
     * @return Return this ACS bus formatted message.
     */
    public static Message createServiceHealthMessage(String serviceType, String serviceRealm,
            Integer serviceVersion, DataSet parameters) {
        // All three ids are mandatory. The first missing one throws IllegalArgumentException
        // naming that field.
        Message message = new MutableMessage(serviceType, serviceRealm, serviceVersion,
                CommonOperations.OPERATION_NAME_SERVICE_HEALTH);

        populateFieldIfProvided(parameters, message.parameters(), "instanceId", null, true);
        populateFieldIfProvided(parameters, message.parameters(), "requestId", null, true);
        populateFieldIfProvided(parameters, message.parameters(), "callerInstanceId", null, true);

        return message;
    }

    /**
     * Creates a transport specific response handler for processing health check requests
     *
     * @param access the bus access object performing the processing
     * @param parameters the parameters of the originating request message
     * @param requestContext the message context of the originating request
     * @param expiration expiration timeout
     * @return the instance of the response handler
     */
    public static ServicePlainResponseHandler getPlainResponseHandler(BusAccess access, DataSet parameters,
            MessageContext requestContext, long expiration) {

        return new ServicePlainResponseHandler() {

            @Override
            public void sendResponse(String instanceId, String requestId, String message, String error) {
                try {
                    // A reply that cannot be parsed is answered with an UNKNOWN health status
                    // built from the original request parameters. The error argument is not used.
                    Message msg = JsonSerializer.getInstance().from(message);
                    // A fresh transport-agnostic handler is created for each response.
                    getResponseHandler(access, requestContext).handleResponse(msg);
                } catch (SerializerException ex) {
                    LOG.trace(ex.getMessage(), ex);
                    LOG.warn("Failed to serialize service health message");
                    ServiceHealthHelper.sendHealthCheckFailureMessage(access, parameters, HealthStatus.UNKNOWN);
                }
            }

            @Override
            public void ack(String instanceId, String requestId) {
                LOG.trace("Nothing to do with the ack on instance health check");
            }

            @Override
            public long getTimeout() {
                return expiration;
            }
        };
    }

    /**
     * Creates a transport agnostic response handler for processing health check requests
     *
     * @param access the bus access object performing the processing
     * @param requestContext the message context of the originating request
     * @return the instance of the response handler
     */
    public static ServiceResponseHandler getResponseHandler(BusAccess access, MessageContext requestContext) {

        return new ServiceResponseHandler() {

            @Override
            public void handleResponse(Message response) {
                // Service and gateway routing are written into the response context before the
                // channel message is built from that response.
                MessageProcessingHelper.addServiceRoutingToHealthOperation(response.getOperation(),
                        response.getServiceType(), requestContext, response.context(),
                        ((BusAccessImpl) access).getAccessObject());

                MessageProcessingHelper.addGatewayRoutingToHealthOperation(response.getOperation(),
                        CoreServices.GATEWAY.type, requestContext, response.context(),
                        ((BusAccessImpl) access).getAccessObject());

                ChannelMessage channelResponseMessage = ServiceHealthHelper.createChannelResponseMessage(response,
                        ((BusAccessImpl) access).getAccessObject());
                ServiceHealthHelper.sendHealthCheckResponseMessage(access, channelResponseMessage);
            }

            @Override
            public void ack() {
                LOG.trace("Nothing to do with the ack on instance health check");
            }
        };
    }

    /**
     * Method generates and sends default failure response channel message when processing of a service health messages
     * fails
     *
     * @param access the bus access object performing the processing
     * @param parameters the parameters of the originating request message
     * @param healthStatus the reported health status
     */
    public static void sendHealthCheckFailureMessage(BusAccess access, DataSet parameters, HealthStatus healthStatus) {

        // Only IllegalArgumentException, raised when callerInstanceId is missing, is caught. In
        // that case it is logged and nothing is sent.
        try {
            HealthVerifier healthVerifier = HealthVerifier.DEFAULT;
            ChannelMessage channelResponseMessage = createChannelResponseMessage(parameters, healthStatus, healthVerifier);
            sendHealthCheckResponseMessage(access, channelResponseMessage);
        } catch (IllegalArgumentException ex) {
            LOG.trace(ex.getMessage(), ex);
            LOG.warn(ex.getMessage());
        }
    }

    private static ChannelMessage createChannelResponseMessage(Message serviceHealthResponse,
            AccessObject accessObject) {

        // The callerInstanceId is taken from the response results, so it is present only if the
        // request carried it.
        ChannelMessage out = createEmptyChannelResponseMessage(serviceHealthResponse.results());

        MessageProcessingHelper.updateServiceHealthChannelMessage(serviceHealthResponse, out, accessObject);

        return out;
    }

    private static void sendHealthCheckResponseMessage(BusAccess access, ChannelMessage channelResponseMessage) {

        // Posting is fire-and-forget. Failures, synchronous or via callback, are only logged, and
        // the caller is never told.
        try {
            access.postToChannel(channelResponseMessage, new AsyncCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    LOG.trace("Successfully posted health check response message");
                }

                @Override
                public void onError(CallbackError error) {
                    LOG.warn("Failed to post health check response message");
                }
            });
        } catch (BusAccessException ex) {
            LOG.warn("Failed to post health check response message");
        }
    }

    /**
     * Throws IllegalArgumentException when callerInstanceId is absent, because the reply address
     * depends on it.
     */
    private static ChannelMessage createEmptyChannelResponseMessage(DataSet parameters) {
        if (parameters.get("callerInstanceId") == null) {
            throw new IllegalArgumentException("Caller instance ID is not provided in original message");
        }

        // Addressed with "bus.service.manage" and "result.health." followed by the caller instance
        // id. For example, caller "abc" gives "result.health.abc".
        return new MutableChannelMessage("bus.service.manage",
                "result.health." + parameters.get("callerInstanceId").asText());
    }

}

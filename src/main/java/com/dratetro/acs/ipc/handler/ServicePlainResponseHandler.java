package com.dratetro.acs.ipc.handler;

/**
 * Handles messages from service instances when those messages are received by the remote clients, which called
 * those messages.
 */
public interface ServicePlainResponseHandler {

    /**
     * Ack received for message sent to the service.
     *
     * @param instanceId the id of the service instance the ack is from.
     * @param requestId the id of the acknowledged request.
     */
    void ack(String instanceId, String requestId);

    /**
     * Handle response. Methods parameters are NOT objects but are raw JSONs.
     *
     * @param instanceId the id of the service instance the response is from.
     * @param requestId the id of the request the response belongs to.
     * @param message a response message to handle.
     * @param error the error of the response.
     */
    void sendResponse(String instanceId, String requestId, String message, String error);

    /**
     * Timeout for the awaited response. The health check handler returns the expiration it was
     * created with, and this interface does not fix the unit.
     */
    long getTimeout();

}

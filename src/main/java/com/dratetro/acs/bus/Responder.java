package com.dratetro.acs.bus;

import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.message.MessageContext;

import java.util.Set;

/**
 * Implemented by objects which can response to given message calls
 *
 * @param <T> - type of reply to a request message
 */
@Deprecated
public interface Responder<T> {

    /**
     * Call to send a response. of the given T
     * @param reply
     */
    public void respond(T reply);

    /**
     * Call to send a response. of the given T with customer message context headers
     * Custom headers take precedence over response headers
     * @param reply
     * @param context - to pass additional message headers
     */
    public void respond(T reply, MessageContext context);

    /**
     * Acknowledge the message. No response is send back to the caller.
     * This is for performance optimization. This will make sure the message will not be re-delivered
     */
    public void ack();

    /**
     * Send an error response
     * @param error
     */
    public void error(BusError error);

    /**
     * Send multiple errors as part of the response
     * @param errors
     */
    public void error(Set<BusError> errors);

}

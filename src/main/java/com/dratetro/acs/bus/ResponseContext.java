/*
 * Response context for an asynchronous request whose OperationContext methods all log a warning
 * and then throw BusClientRuntimeException instead of acting. Subclasses take part only through
 * the three abstract hooks: handleResponse receives the typed reply with its raw message,
 * handleErrors receives the error set with the request, and handleTimeout receives the timeout
 * value with the request. The respond, ack and error methods are final, so no subclass can turn
 * them back on. getBusAccess and getMessage are not final, so a subclass may override them.
 */
package com.dratetro.acs.bus;

import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageContext;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide a context for a response of an asynchronous request message
 * @param <T> - type of reply to a request message
 */
public abstract class ResponseContext<T> implements OperationContext<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ResponseContext.class);

    @Override
    public BusAccess getBusAccess() {
        // The warning is logged before the throw so that misuse shows in the log even if a caller
        // swallows the exception.
        LOG.warn("getBusAccess method can not be used for ResponseContext");
        throw new BusClientRuntimeException("getBusAccess can must not be used for ResponseContext");
    }

    @Override
    public Message getMessage() {
        LOG.warn("getMessage method can not be used for ResponseContext");
        throw new BusClientRuntimeException("getMessage can must not be used for ResponseContext");
    }

    @Override
    final public void respond(T reply) {
        LOG.warn("respond method can not be used for ResponseContext");
        throw new BusClientRuntimeException("respond can must not be used for ResponseContext");
    }

    @Override
    final public void respond(T reply, MessageContext context) {
        LOG.warn("respond method can not be used for ResponseContext");
        throw new BusClientRuntimeException("respond method can not be used for ResponseContext");
    }

    @Override
    final public void ack() {
        LOG.warn("ack method can not be used for ResponseContext");
        throw new BusClientRuntimeException("ack method can not be used for ResponseContext");
    }

    @Override
    final public void error(BusError error) {
        LOG.warn("error method can not be used for ResponseContext");
        throw new BusClientRuntimeException("error method can not be used for ResponseContext");

    }

    @Override
    final public void error(Set<BusError> errors) {
        LOG.warn("errors method can not be used for ResponseContext");
        throw new BusClientRuntimeException("error method can not be used for ResponseContext");
    }

    /**
     * raw carries the full reply message next to the typed reply.
     */
    public abstract void handleResponse(T reply, Message raw);
    
    public abstract void handleErrors(Set<BusError> errors, Message request);

    /**
     * timeout is passed with the request so the handler can report which call expired and after
     * how long.
     */
    public abstract void handleTimeout(long timeout, Message request);
}

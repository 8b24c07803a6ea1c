package com.dratetro.acs.bus;

import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.message.Message;

import java.util.Set;

/**
 * Receives the outcome of an asynchronous call made through a typed proxy client.
 * @param <T> - type of reply to a request message
 */
public interface ClientResponder<T> {

    void handleResponse(T reply, Message raw);

    void handleErrors(Set<BusError> errors, Message request);

    void handleTimeout(long timeout, Message request);
}

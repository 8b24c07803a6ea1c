package com.dratetro.acs.bus;

import com.dratetro.acs.bus.message.Message;

import javax.annotation.Nonnull;

/**
 * Interface definition for asynchronous methods
 */
public interface ResponseHandler {

    /**
     * called when a message answer is received from the called service
     *
     * @param message - of answer.
     */
    void onResponse(final @Nonnull Message message);

    /**
     * called when message processing (sending or receiving one of them) fails
     *
     * @param errorMessage - of processing errors
     */
    void onMessageProcessingError(final @Nonnull String errorMessage);

    /**
     * called when no answer is received in a given time from the called service
     **/
    void onTimeout();

}

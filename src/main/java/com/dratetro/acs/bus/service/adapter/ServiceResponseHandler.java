/*
 * Callback that receives a request's reply message or its acknowledgement.
 */
package com.dratetro.acs.bus.service.adapter;

import com.dratetro.acs.bus.message.Message;

public interface ServiceResponseHandler {
    void handleResponse(Message response);

    void ack();
}

/*
 * Service event carrying one Message fixed at construction; the receiving and responding message
 * events extend it without adding state.
 */
package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.service.context.ServiceContext;

public class ServiceMessageEvent extends ServiceEvent {
    private final Message message;

    public ServiceMessageEvent(ServiceContext serviceContext, Message message) {
        super(serviceContext);

        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}

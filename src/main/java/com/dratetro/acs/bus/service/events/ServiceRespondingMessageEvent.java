/*
 * Message event subclass with no added fields; only its type separates it from its siblings.
 */
package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.service.context.ServiceContext;

public class ServiceRespondingMessageEvent extends ServiceMessageEvent {
    public ServiceRespondingMessageEvent(ServiceContext serviceContext, Message message) {
        super(serviceContext, message);
    }
}

/*
 * Message event subclass with no added state; it differs from its parent only by type.
 */
package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.service.context.ServiceContext;

public class ServiceReceivingMessageEvent extends ServiceMessageEvent {
    public ServiceReceivingMessageEvent(ServiceContext serviceContext, Message message) {
        super(serviceContext, message);
    }
}

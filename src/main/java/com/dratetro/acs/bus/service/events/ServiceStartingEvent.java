/*
 * Service event holding just the inherited context, with no fields of its own.
 */
package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.service.context.ServiceContext;

public class ServiceStartingEvent extends ServiceEvent {
    public ServiceStartingEvent(ServiceContext serviceContext) {
        super(serviceContext);
    }
}

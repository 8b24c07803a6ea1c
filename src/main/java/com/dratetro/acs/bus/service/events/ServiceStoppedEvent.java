/*
 * Service event that adds one immutable flag, set at construction and read through isForced,
 * alongside the inherited context.
 */
package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.service.context.ServiceContext;

public class ServiceStoppedEvent extends ServiceEvent {
    private final boolean isForced;
    
    public ServiceStoppedEvent(ServiceContext serviceContext, boolean isForced) {
        super(serviceContext);
        this.isForced = isForced;
    }
    
    public boolean isForced() {
        return isForced;
    }
}

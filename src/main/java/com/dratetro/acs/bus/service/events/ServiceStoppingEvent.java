/*
 * Carries the inherited service context plus a final boolean forced flag chosen by whoever builds
 * the event.
 */
package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.service.context.ServiceContext;

public class ServiceStoppingEvent extends ServiceEvent {
    private final boolean isForced;

    public ServiceStoppingEvent(ServiceContext serviceContext, boolean isForced) {
        super(serviceContext);
        this.isForced = isForced;
    }
    
    public boolean isForced() {
        return isForced;
    }

}

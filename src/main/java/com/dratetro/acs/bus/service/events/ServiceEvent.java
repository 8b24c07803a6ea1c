package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.service.context.ServiceContext;

import javax.annotation.Nonnull;

/**
 *  By extending this class you have access to the service context.
 *  
 *  <pre>
 *  {@code
 *  public class MyServiceEvent extends ServiceEvent {
 *      
 *      public MyServiceEvent(ServiceContext serviceContext) {
 *          super(serviceContext);
 *      }
 *      
 *  }
 *  }
 *  </pre>
 */
public abstract class ServiceEvent {
    protected final ServiceContext serviceContext;

    protected ServiceEvent(@Nonnull ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    public ServiceContext getServiceContext() {
        return serviceContext;
    }
}

/*
 * Callback handed a ServiceContext to initialize a service; registerService takes one.
 */
package com.dratetro.acs.bus.interfaces;

import com.dratetro.acs.bus.service.context.ServiceContext;

public interface ServiceInitializationHandler
{
   public void initializeService(ServiceContext serviceContext);
}

/*
 * Widens the host contract with two operations: registering a service, given its info, options and
 * an initialization callback, into a ServiceContext, and disconnecting.
 */
package com.dratetro.acs.bus.interfaces;

import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessHost;
import com.dratetro.acs.bus.service.ServiceOptions;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.info.ServiceInfo;

public interface BusAccessHostImpl extends BusAccessHost
{
   public ServiceContext registerService(ServiceInfo service, ServiceOptions options, ServiceInitializationHandler handle) throws BusAccessException;

   public void disconnect();   
}

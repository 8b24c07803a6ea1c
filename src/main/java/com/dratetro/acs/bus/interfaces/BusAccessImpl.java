/*
 * Joins the bus access and event bus contracts with accessors used on the implementation side. It
 * hands out two host views, local-zone and multi-zone, both declared non-null and each a
 * BusAccessHostImpl that can register services. The other members read or set shared access,
 * registry and settings state.
 */
package com.dratetro.acs.bus.interfaces;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessSettings;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.access.AccessObject;
import com.dratetro.acs.bus.events.eventbus.EventBus;
import com.dratetro.acs.bus.impl.client.RegistryClient;

import javax.annotation.Nonnull;

public interface BusAccessImpl extends BusAccess, EventBus
{
   @Nonnull public BusAccessHostImpl localZone();
   
   @Nonnull public BusAccessHostImpl multiZone();
   
   public AccessObject getAccessObject();
   
   public void setServiceAccessInfo(AccessInfo accessInfo);
   
   public void setClientAccessInfo(AccessInfo accessInfo);
   
   public void setGatewayAccessInfo(AccessInfo accessInfo);
   
   public RegistryClient getRegistryClient();

   public BusAccessSettings getSettings();
}

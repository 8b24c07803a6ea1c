/*
 * Gives a service its bus access, service info, consumer count and status, and lets it subscribe
 * to and post events.
 */
package com.dratetro.acs.bus.service.context;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.status.ServiceStatus;

import javax.annotation.Nonnull;

public interface ServiceContext {
    @Nonnull BusAccess getBusAccess();
    @Nonnull ServiceInfo getServiceInfo();
    int getConsumersPerQueue();

    void subscribeToEvents(@Nonnull Object eventSubscriber);
    void postEvent(@Nonnull Object event);

    @Nonnull ServiceStatus getServiceStatus();
    /**
     * Reports completion through a Void callback; the overload below takes no callback and is
     * deprecated.
     */
    void setServiceStatus(@Nonnull ServiceStatus serviceStatus, AsyncCallback<Void> callback);

    @Deprecated
    void setServiceStatus(@Nonnull ServiceStatus serviceStatus);
}

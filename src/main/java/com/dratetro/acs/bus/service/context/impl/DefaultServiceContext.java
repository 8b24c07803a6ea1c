/*
 * Holds a service's bus access, info, consumers-per-queue setting and current status, and owns a
 * private event bus that delivers posted events to subscribers. Subscribers from the constructor
 * list are registered before the object is returned. A status change replaces the status and then
 * posts a StatusChangedEvent carrying the optional callback.
 */
package com.dratetro.acs.bus.service.context.impl;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.events.StatusChangedEvent;
import com.dratetro.acs.bus.events.eventbus.DefaultEventBus;
import com.dratetro.acs.bus.events.eventbus.EventBus;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.status.ServiceStatus;
import com.dratetro.acs.bus.service.status.StatusCode;

import java.util.List;

import javax.annotation.Nonnull;

public class DefaultServiceContext implements ServiceContext {

    private final BusAccess bus;
    private final ServiceInfo info;
    private final int consumersPerQueue;
    private final EventBus eventBus;

    /**
     * The only mutable field; replaced through setServiceStatus.
     */
    private ServiceStatus serviceStatus;

    public DefaultServiceContext(@Nonnull BusAccess bus, @Nonnull ServiceInfo info, int consumersPerQueue,
                                 List<Object> eventSubscribers) {
        this.bus = bus;
        this.info = info;
        this.consumersPerQueue = consumersPerQueue;
        // Each context creates its own event bus, so events never reach subscribers of another
        // context.
        this.eventBus = new DefaultEventBus();
        // A new context reports OK until a status is set.
        this.serviceStatus = new ServiceStatus(StatusCode.OK, "Service is OK. Default status.");

        // A null list means no initial subscribers.
        if (eventSubscribers != null) {
            for (Object object : eventSubscribers) {
                subscribeToEvents(object);
            }
        }
    }

    @Override
    @Nonnull
    public BusAccess getBusAccess() {
        return bus;
    }

    @Override
    @Nonnull
    public ServiceInfo getServiceInfo() {
        return info;
    }

    public int getConsumersPerQueue() {
        return consumersPerQueue;
    }

    @Override
    public void subscribeToEvents(@Nonnull Object subscriber) {
        eventBus.subscribe(subscriber);
    }

    @Override
    public void postEvent(@Nonnull Object event) {
        eventBus.post(event);
    }

    @Nonnull
    @Override
    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    /**
     * The status is stored before the event is posted, so subscribers reading getServiceStatus see
     * the new value.
     */
    public void setServiceStatus(@Nonnull ServiceStatus serviceStatus, AsyncCallback<Void> asyncCallback) {
        this.serviceStatus = serviceStatus;
        postEvent(new StatusChangedEvent(this, asyncCallback));
    }

    @Deprecated
    public void setServiceStatus(@Nonnull ServiceStatus serviceStatus) {
        // Posts the change event with a null callback.
        setServiceStatus(serviceStatus, null);
    }

    @Override
    public String toString() {
        // Built from service info fields only; status and bus access are left out.
        return "DefaultServiceContext{" +
                "id=" + getServiceInfo().getId() +
                ", serviceType=" + getServiceInfo().getServiceType() +
                ", serviceRealm=" + getServiceInfo().getServiceRealm() +
                ", serviceVersion=" + getServiceInfo().getServiceVersion() +
                '}';
    }
}

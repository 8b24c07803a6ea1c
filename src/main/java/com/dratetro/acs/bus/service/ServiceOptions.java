package com.dratetro.acs.bus.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Per-service options; only eventSubscribers is not deprecated.
 */
public class ServiceOptions {
    @Deprecated private Map<String, Object> selector;
    /**
     * One consumer per queue unless set otherwise.
     */
    @Deprecated private int consumersPerQueue = 1;
    private List<Object> eventSubscribers;
    
    public ServiceOptions() {
    }

    /**
     * New containers are made for selector and subscribers, but their elements are shared; null
     * fields stay null.
     */
    public ServiceOptions(ServiceOptions other) {
        if (other.selector != null) {
            this.selector = new HashMap<String, Object>(other.selector);
        }
        this.consumersPerQueue = other.consumersPerQueue;
        if (other.eventSubscribers != null) {
            this.eventSubscribers = new ArrayList<Object>(other.eventSubscribers);
        }
    }
    
    /**
     * @return a key-value string map used to send
     * only selected messages from broker to
     * this service instance
     * NOTE: Deprecated. Don't use it.
     */
    public @Deprecated
    @Nullable
    Map<String, Object> getSelector() {
        return selector;
    }

    /**
     * @param selector a key-value string map used to send
     * only selected messages from broker
     * to  this service instance. Set null
     * to ignore selector (this is the default).
     * NOTE: Deprecated. Don't use it.
     */
    public @Deprecated
    void setSelector(@Nullable Map<String, Object> selector) {
        this.selector = selector;
    }

    @Deprecated
    public int getConsumersPerQueue() {
        return consumersPerQueue;
    }

    @Deprecated
    public void setConsumersPerQueue(int consumersPerQueue) {
        this.consumersPerQueue = consumersPerQueue;
    }
    
    /**
     * @return the listener of ICS service events
     */
    public @Nullable
    List<Object> getEventSubscribers() {
        // Returns the stored list itself, not a copy.
        return eventSubscribers;
    }

    /**
     * @param eventSubscribers the event subscribers, which will receive service events
     */
    public void setEventSubscribers(@Nullable List<Object> eventSubscribers) {
        // Stored without copying; later changes by the caller are seen here.
        this.eventSubscribers = eventSubscribers;
    }

}

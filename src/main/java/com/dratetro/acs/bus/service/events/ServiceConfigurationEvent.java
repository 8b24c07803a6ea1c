/*
 * Service event that also carries a configuration DataSet, set at construction and returned
 * unchanged by its getter.
 */
package com.dratetro.acs.bus.service.events;

import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.service.context.ServiceContext;

public class ServiceConfigurationEvent extends ServiceEvent {
    private final DataSet configuration;

    public ServiceConfigurationEvent(ServiceContext serviceContext, DataSet configuration) {
        super(serviceContext);

        this.configuration = configuration;
    }

    public DataSet getConfiguration() {
        return configuration;
    }
}

/*
 * Wraps a RegistriesHolder as response data; the constructor stores it and getRegistry returns
 * that same reference.
 */
package com.dratetro.acs.ipc.api.response;

import com.dratetro.acs.bus.registry.RegistriesHolder;

/**
 * Contains the environment information.
 */
public class EnvironmentInfo implements ResponseData {

    private RegistriesHolder registryHolder;

    public EnvironmentInfo(RegistriesHolder registryHolder) {
        this.registryHolder = registryHolder;
    }

    public RegistriesHolder getRegistry() {
        return this.registryHolder;
    }
}

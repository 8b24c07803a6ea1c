/*
 * Holds one local Registry and a synchronized map of remote registries keyed by zone id. The local
 * registry can be swapped, and remote entries added or replaced, at any time.
 */
package com.dratetro.acs.bus.registry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RegistriesHolder {

    private Registry localRegistry;
    private Map<String, Registry> remoteRegistries;

    public RegistriesHolder(@Nonnull Registry registry, @Nullable Map<String, Registry> remoteRegistryMap) {
        localRegistry = registry;
        if (remoteRegistryMap == null) {
            // A null map gets a fresh empty one, so getRemoteRegistries never returns null.
            remoteRegistries = Collections.synchronizedMap(new HashMap<String, Registry>());
        } else {
            // The caller's map is wrapped, not copied, so puts made here also show in it.
            remoteRegistries = Collections.synchronizedMap(remoteRegistryMap);
        }
    }

    public @Nonnull Registry getLocalRegistry() {
        return localRegistry;
    }

    public @Nonnull Map<String, Registry> getRemoteRegistries() {
        // Callers iterating this map must synchronize on it themselves, since the synchronized
        // wrapper guards only single calls.
        return remoteRegistries;
    }

    public void setRemoteRegistry(String zoneId, @Nonnull Registry registry) {
        remoteRegistries.put(zoneId, registry);
    }

    public void setLocalRegistry(@Nonnull Registry registry) {
        localRegistry = registry;

    }

}

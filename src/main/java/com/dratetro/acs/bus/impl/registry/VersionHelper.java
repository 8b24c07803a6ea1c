package com.dratetro.acs.bus.impl.registry;

import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.queue.RealmHelper;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;

/**
 * Helper methods for service versioning
 */
public class VersionHelper {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private VersionHelper() {

    }

    /**
     * Returns the default version of a service for the given parameters. This method interrogates the {@link
     * RegistriesHolder} object in order to retrieve the content. If the {@code serviceRealm} contains
     * wildcards, an {@link IllegalArgumentException} is thrown. If there is no matching version information, null is
     * returned.
     *
     * @param zoneId          the zone identifier.
     * @param serviceType     the service type.
     * @param serviceRealm    the exact service realm (not containing wildcards).
     * @param registriesHolder the registries info.
     * @return the default version of the service or null if no match.
     */
    public static Integer getDefaultVersion(String zoneId, String serviceType, String serviceRealm,
                                            RegistriesHolder registriesHolder) {

        // A missing holder or a missing zone id gives null without touching any registry.
        if (registriesHolder != null && zoneId != null) {
            return getDefaultVersion(serviceType, serviceRealm,
                    getRegistry(zoneId, registriesHolder));
        } else {
            return null;
        }
    }

    /**
     * Uses the local registry when the zone id is a local-zone id or equals the local registry's
     * own zone id. Any other id is looked up among the remote registries; an unknown id gives
     * null, which the callers turn into a null result.
     */
    private static Registry getRegistry(String zoneId, RegistriesHolder registriesHolder) {
        if (!Zone.isLocalZone(zoneId) && !zoneId.equals(registriesHolder.getLocalRegistry().getZone().getId())) {
            return registriesHolder.getRemoteRegistries().get(zoneId);
        } else {
            return registriesHolder.getLocalRegistry();
        }
    }

    /**
     * A missing registry, or one with no service map, gives null.
     */
    private static Integer getDefaultVersion(String serviceType, String serviceRealm, Registry registry) {
        if (registry == null) {
            return null;
        }

        if (registry.getServices() == null) {
            return null;
        }

        return getDefaultVersion(registry.getServices().get(serviceType), serviceRealm);
    }

    private static Integer getDefaultVersion(Registry.RegistryInfoService serviceInfo, String serviceRealm) {
        if (serviceInfo == null) {
            return null;
        }
        if (serviceInfo.getDefaultVersions() == null) {
            return null;
        }

        // The wildcard check runs only after a service and its default-version map are found, so a
        // wildcard realm for an unknown service returns null instead of throwing.
        if (RealmHelper.realmHasWildcards(serviceRealm)) {
            throw new IllegalArgumentException("Service realm cannot contain wildcard characters");
        }

        // A realm with no entry in the map gives null.
        if (serviceInfo.getDefaultVersions().get(serviceRealm) == null) {
            return null;
        }

        return serviceInfo.getDefaultVersions().get(serviceRealm);
    }

    /**
     * Returns the earliest version of a service for the given parameters.
     *
     * @param zoneId          the zone identifier.
     * @param serviceType     the service type.
     * @param serviceRealm    the exact service realm (not containing wildcards).
     * @param registriesHolder the registries.
     * @return the earliest version of the service or null if no match.
     */
    public static Integer getEarliestVersion(String zoneId, String serviceType, String serviceRealm,
                                             RegistriesHolder registriesHolder) {
        // Only the holder is checked here; zoneId goes straight to getRegistry.
        if (registriesHolder == null) {
            return null;
        }

        return getEarliestVersion(serviceType, serviceRealm, getRegistry(zoneId, registriesHolder));
    }

    private static Integer getEarliestVersion(String serviceType, String serviceRealm, Registry registry) {
        if (registry == null) {
            return null;
        }

        if (registry.getServices() == null) {
            return null;
        }

        return getEarliestVersion(registry.getServices().get(serviceType), serviceRealm);
    }

    private static Integer getEarliestVersion(Registry.RegistryInfoService serviceInfo, String serviceRealm) {
        if (serviceInfo == null) {
            return null;
        }
        if (serviceInfo.getEarliestVersions() == null) {
            return null;
        }

        // As for default versions, a wildcard realm throws only when the service and its
        // earliest-version map exist.
        if (RealmHelper.realmHasWildcards(serviceRealm)) {
            throw new IllegalArgumentException("Service realm cannot contain wildcard characters");
        }

        if (serviceInfo.getEarliestVersions().get(serviceRealm) == null) {
            return null;
        }

        return serviceInfo.getEarliestVersions().get(serviceRealm);
    }

    /**
     * Returns the latest version of a service for the given parameters.
     *
     * @param zoneId          the zone identifier.
     * @param serviceType     the service type.
     * @param serviceRealm    the exact service realm (not containing wildcards).
     * @param registriesHolder the registries.
     * @return the latest version of the service or null if no match.
     */
    public static Integer getLatestVersion(String zoneId, String serviceType, String serviceRealm,
                                           RegistriesHolder registriesHolder) {
        // Only the holder is checked here; zoneId goes straight to getRegistry.
        if (registriesHolder == null) {
            return null;
        }

        return getLatestVersion(serviceType, serviceRealm, getRegistry(zoneId, registriesHolder));
    }

    private static Integer getLatestVersion(String serviceType, String serviceRealm, Registry registry) {
        if (registry == null) {
            return null;
        }

        if (registry.getServices() == null) {
            return null;
        }

        return getLatestVersion(registry.getServices().get(serviceType), serviceRealm);
    }

    private static Integer getLatestVersion(Registry.RegistryInfoService serviceInfo, String serviceRealm) {
        if (serviceInfo == null) {
            return null;
        }
        if (serviceInfo.getLatestVersions() == null) {
            return null;
        }

        // As for default versions, a wildcard realm throws only when the service and its
        // latest-version map exist.
        if (RealmHelper.realmHasWildcards(serviceRealm)) {
            throw new IllegalArgumentException("Service realm cannot contain wildcard characters");
        }

        if (serviceInfo.getLatestVersions().get(serviceRealm) == null) {
            return null;
        }

        return serviceInfo.getLatestVersions().get(serviceRealm);
    }

}

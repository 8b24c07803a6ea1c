/*
 * Answers whether a service, identified by type, realm and version, is usable in a given zone,
 * using the registries a RegistryClient holds. The client-based entry point fetches the registries
 * and passes them to the holder-based overload, which dispatches on the zone id: the local zone,
 * any zone, or one named zone. Each of these paths ends in the per-registry check, which counts a
 * service as available only when its status is OK or WARNING.
 */
package com.dratetro.acs.bus.impl.registry;

import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.RegistryNotAvailableException;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.bus.service.info.ServiceSignature;

import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceAvailableHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceAvailableHelper.class);

    private ServiceAvailableHelper() {

    }

    /**
     * A null client, or a client that returns no registries, is an error here and raises
     * RegistryNotAvailableException after a warning, whereas the holder-based overload just
     * answers false for a null holder.
     */
    public static boolean isServiceAvailable(@Nonnull ServiceSignature signature, RegistryClient registryClient, final String zoneId) throws BusAccessException {
        if (registryClient == null) {
            LOG.warn(String.format("Unable to determine availability of service: %s, realm: %s, version: %d", signature.type, signature.realm, signature.version));
            throw new RegistryNotAvailableException();
        }

        RegistriesHolder registriesHolder = registryClient.getRegistry(false);
        if (registriesHolder == null) {
            LOG.warn(String.format("Unable to determine availability of service: %s, realm: %s, version: %d", signature.type, signature.realm, signature.version));
            throw new RegistryNotAvailableException();
        }
        return isServiceAvailable(zoneId, signature, registriesHolder);
    }

    public static boolean isServiceAvailable(@Nonnull String zoneId, @Nonnull ServiceSignature signature, RegistriesHolder registriesHolder) {
        if (registriesHolder == null) {
            return false;
        }
        boolean result;
        // Switching on a String calls zoneId.hashCode(), so a null zone id throws
        // NullPointerException.
        switch (zoneId) {
            // local zone
            case Zone.LOCAL:
                result = isServiceAvailable(registriesHolder.getLocalRegistry(), signature);
                break;
            // any zone: local first, then the remote ones
            case Zone.MULTIZONE:
                result = isMultizoneServiceAvailable(signature, registriesHolder);
                break;
            default:
                result = isZoneServiceAvailable(zoneId, signature, registriesHolder);
                break;
        }
        return result;
    }

    /**
     * An id equal to the local registry's own zone id is answered locally even though it is not
     * Zone.LOCAL; any other id must be a key of the remote map, and an unknown one is logged and
     * reported as unavailable.
     */
    private static boolean isZoneServiceAvailable(@Nonnull String zoneId, @Nonnull ServiceSignature signature, @Nonnull RegistriesHolder registriesHolder) {
        boolean result = false;
        if (registriesHolder.getLocalRegistry().getZone().getId().equals(zoneId)) {
            result = isServiceAvailable(registriesHolder.getLocalRegistry(), signature);
        } else {
            Registry remoteRegistry = registriesHolder.getRemoteRegistries().get(zoneId);
            if (remoteRegistry == null) {
                LOG.warn("Target zone does not exists: " + zoneId);
            } else {
                result = isServiceAvailable(remoteRegistry, signature);
            }
        }
        return result;
    }

    /**
     * The local registry is checked first, then remote registries in the map's iteration order,
     * stopping at the first that reports the service.
     */
    private static boolean isMultizoneServiceAvailable(@Nonnull ServiceSignature signature, @Nonnull RegistriesHolder registriesHolder) {
        boolean result = isServiceAvailable(registriesHolder.getLocalRegistry(), signature);
        if(!result) {
            Map<String, Registry> remoteRegistries = registriesHolder.getRemoteRegistries();
            for (Map.Entry<String, Registry> entry : remoteRegistries.entrySet()) {
                result = isServiceAvailable(entry.getValue(), signature);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A null status counts as unavailable, as does any status other than OK and WARNING.
     */
    private static boolean isServiceAvailable(@Nonnull Registry registry, @Nonnull ServiceSignature signature) {
        Registry.RegistryInfoServiceStatus status = registry.getServiceStatus(signature.type, signature.realm, signature.version);
        if (status == null) {
            return false;
        }
        
        return status == Registry.RegistryInfoServiceStatus.OK || status == Registry.RegistryInfoServiceStatus.WARNING;
    }
}

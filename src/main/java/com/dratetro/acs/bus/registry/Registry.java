/*
 * Read-only view of one zone's registry data. Services map to numbered versions, versions map to
 * realms by name, and realms map to instances by id, with each level carrying its own status.
 * Access entries are listed separately, and serialize turns the registry into a string.
 */
package com.dratetro.acs.bus.registry;

import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.bus.zone.ServiceScope;

import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface Registry {

    /**
     * Each status carries a lowercase string form, and fromString maps that string back to the
     * status.
     */
    public static enum RegistryInfoServiceStatus {
        OK("ok"),
        WARNING("warning"),
        ERROR("error"),
        OFFLINE("offline");

        private String status;

        private RegistryInfoServiceStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return this.status;
        }

        /**
         * Matches exactly and case-sensitively against each status string, so "ok" gives OK, while
         * "OK", an unknown value or null input gives null.
         */
        public static RegistryInfoServiceStatus fromString(String status) {
            if (status == null) {
                return null;
            }

            for (RegistryInfoServiceStatus serviceStatus : values()) {
                if (status.equals(serviceStatus.getStatus())) {
                    return serviceStatus;
                }
            }

            return null;
        }
    }

    public interface RegistryInfoServiceInstances {
        @Nonnull
        String getId();

        public @Nonnull
        ServiceScope getScope();

        public @Nonnull
        RegistryInfoServiceStatus getStatus();

        public @Nonnull
        String getAccess();
    }

    public interface RegistryInfoServiceRealm {
        public @Nonnull
        String getRealmName();

        /**
         * Unlike an instance's scope, a realm's scope may be null.
         */
        public @Nullable
        ServiceScope getScope();

        public @Nonnull
        RegistryInfoServiceStatus getStatus();

        public @Nonnull
        Map<String, RegistryInfoServiceInstances> getInstances();
    }

    public interface RegistryInfoServiceVersion {
        public @Nonnull
        Integer getVersion();

        public @Nonnull
        String getDescription();

        /**
         * May be null, so callers must check it before walking the realms.
         */
        public @Nullable
        Map<String, RegistryInfoServiceRealm> getRealms();
    }

    /**
     * Value type of getServices; its version map and its default, earliest and latest maps may
     * each be null.
     */
    public interface RegistryInfoService {
        public @Nonnull
        String getServiceName();

        /**
         * Keyed by version number, which is the same Integer type used as the values of the
         * default, earliest and latest maps below.
         */
        public @Nullable
        Map<Integer, RegistryInfoServiceVersion> getServiceVersions();

        public @Nullable
        Map<String, Integer> getDefaultVersions();

        public @Nullable
        Map<String, Integer> getEarliestVersions();

        public @Nullable
        Map<String, Integer> getLatestVersions();

    }

    public interface RegistryInfoAccess {
        public @Nonnull
        String getId();

        public @Nonnull
        String getBal();

        public @Nonnull
        String getHost();

        public @Nonnull
        Integer getPid();
    }

    /**
     * @return the lastUpdates
     */
    public Date getLastUpdated();

    /**
     * @return the services
     */
    public @Nullable
    Map<String, RegistryInfoService> getServices();

    /**
     * @return the zone
     */
    public @Nonnull
    IcsZone getZone();

    /**
     * @return the status of the service
     */
    public @Nullable
    RegistryInfoServiceStatus getServiceStatus(String serviceClass, String serviceRealm, Integer serviceVersion);

    /**
     * @return the accesses info of the registry
     */
    public @Nullable
    Map<String, RegistryInfoAccess> getAccesses();

    public String serialize();

}

/*
 * Holds one zone's registry: services keyed by type, each with numbered versions, per-realm
 * statuses, scopes and instances, plus access records and a last-update time. Protected setters
 * fill it and the Registry interface methods read it. getServiceStatus turns a type, an optional
 * version and a realm pattern into one status by collecting the statuses of matching realms into a
 * map, then picking the first present in the order OK, WARNING, ERROR, OFFLINE. serialize writes
 * zone, lastUpdated and services as a JSON string. One static date formatter, set to UTC, is
 * shared by all instances and locked around each use.
 */
package com.dratetro.acs.bus.impl.registry;

import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.queue.RealmHelper;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.bus.zone.ServiceScope;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A carrier holding registry data.
 */
public class SimpleRegistry implements Registry {
    /**
     * Shared by all instances; its time zone is set in the constructor. SimpleDateFormat is not
     * thread-safe, so every use locks on it.
     */
    private static final SimpleDateFormat DATE_FORMAT
            = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * UTC is applied to DATE_FORMAT so that the literal 'Z' the pattern appends matches the real
     * offset of the formatted time.
     */
    private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("UTC");

    /**
     * Defaults to the local zone, so getZone, declared non-null, returns a value even before
     * setZone is called.
     */
    private IcsZone icsZone = new IcsZone(Zone.LOCAL, null);
    /**
     * Null until setLastUpdated runs; serialize formats it without a null check, so it must be set
     * before serializing.
     */
    private Date lastUpdated;
    /**
     * Keyed by service type. Null until setServices runs; getServiceStatus calls get on it without
     * a check, so it must be set before status queries.
     */
    private Map<String, RegistryInfoService> services;
    private Map<String, RegistryInfoAccess> accesses;

    /**
     * Construct empty instance.
     */
    public SimpleRegistry() {
        // The formatter is static and not thread-safe, so even this write is locked. Every
        // construction sets the same UTC zone again, which changes nothing after the first.
        synchronized (DATE_FORMAT) {
            DATE_FORMAT.setTimeZone(TIME_ZONE);
        }
    }

    protected void setZone(@Nonnull IcsZone icsZone) {
        this.icsZone = icsZone;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show through this
     * registry.
     */
    protected void setServices(@Nonnull Map<String, RegistryInfoService> services) {
        this.services = services;
    }

    protected void setAccesses(Map<String, RegistryInfoAccess> accesses) {
        this.accesses = accesses;
    }

    protected void setLastUpdated(@Nonnull Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * @return returns last time this instance was modified.
     */
    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return services configuration.
     */
    @Override
    public Map<String, RegistryInfoService> getServices() {
        return services;
    }

    /**
     * @return returns the zone.
     * @see IcsZone
     */
    @Override
    @Nonnull
    public IcsZone getZone() {
        return this.icsZone;
    }

    /**
     * Try to establish if service is up or down.  If the realm contains no wildcards then echoes back the service
     * status directly.  If the realm does contain wildcards then returns the healthiest status for all matching
     * service realms.  If no status maps then responds with status = null.
     *
     * @param serviceType    of service.
     * @param serviceRealm   of service modeled by a String.
     * @param serviceVersion of service.
     * @return status of service.
     */
    @Override
    public RegistryInfoServiceStatus getServiceStatus(String serviceType, String serviceRealm, Integer serviceVersion) {
        // An unknown type, or a type with no version map, gives null rather than an empty result.
        RegistryInfoService service = services.get(serviceType);
        if (service == null || service.getServiceVersions() == null) {
            return null;
        }
        // A requested version that is absent returns null at once. When serviceVersion is null and
        // no entry is found, the code takes the all-versions path below.
        RegistryInfoServiceVersion version = service.getServiceVersions().get(serviceVersion);
        if (serviceVersion != null && version == null) {
            return null;
        }

        // Keys are the statuses seen in matching realms; values are only markers. Example: pattern
        // matching realms with WARNING and OFFLINE gives keys {WARNING, OFFLINE}, and the chain
        // below returns WARNING.
        Map<RegistryInfoServiceStatus, RegistryInfoService> statuses;
        if (version == null) {
            statuses = getServiceStatuses(serviceRealm, service);
        } else {
            // Passing null makes collectRealmStatuses start a fresh map, so only this one
            // version's realms count.
            statuses = collectRealmStatuses(null, serviceRealm, service, version);
        }
        // Checked from healthiest to least healthy, so any single OK realm wins over any number of
        // failing ones.
        if (statuses.get(RegistryInfoServiceStatus.OK) != null) {
            return RegistryInfoServiceStatus.OK;
        } else if (statuses.get(RegistryInfoServiceStatus.WARNING) != null) {
            return RegistryInfoServiceStatus.WARNING;
        } else if (statuses.get(RegistryInfoServiceStatus.ERROR) != null) {
            return RegistryInfoServiceStatus.ERROR;
        } else if (statuses.get(RegistryInfoServiceStatus.OFFLINE) != null) {
            return RegistryInfoServiceStatus.OFFLINE;
        }
        // No realm matched, or the matches held a status outside these four, so the map gave
        // nothing usable.
        return null;
    }

    /**
     * Folds the realm statuses of every version of the service into one map. The null check
     * repeats the caller's guard so the method also works on its own.
     */
    private Map<RegistryInfoServiceStatus, RegistryInfoService> getServiceStatuses(String serviceRealm,
                                                                                   RegistryInfoService service) {
        if (service.getServiceVersions() == null) {
            return new HashMap<>();
        }
        Map<RegistryInfoServiceStatus, RegistryInfoService> statuses = new HashMap<>();
        // The same map goes in and comes back each pass, so statuses accumulate across versions
        // instead of being replaced.
        for (RegistryInfoServiceVersion v : service.getServiceVersions().values()) {
            statuses = collectRealmStatuses(statuses, serviceRealm, service, v);
        }
        return statuses;
    }

    /**
     * Adds status-to-service entries for realms of version v that match serviceRealm, creating the
     * map when none is given. Every value stored is the same service argument, so for
     * getServiceStatus only the keys matter.
     */
    private Map<RegistryInfoServiceStatus, RegistryInfoService> collectRealmStatuses(
            @Nullable Map<RegistryInfoServiceStatus, RegistryInfoService> statuses,
            @Nonnull String serviceRealm,
            @Nonnull RegistryInfoService service,
            @Nonnull RegistryInfoServiceVersion v) {

        Map<RegistryInfoServiceStatus, RegistryInfoService> result = statuses;
        if (statuses == null) {
            result = new HashMap<>();
        }
        if (v.getRealms() != null) {
            // With a wildcard pattern each realm's name is tested against it through RealmHelper;
            // without one only the exact lookup below applies.
            if (RealmHelper.realmHasWildcards(serviceRealm)) {
                for (RegistryInfoServiceRealm realm : v.getRealms().values()) {
                    if (RealmHelper.realmIsMatch(realm.getRealmName(), serviceRealm)) {
                        // Put-if-absent keeps the first service stored for a status; since all
                        // values are equal here, repeats change nothing.
                        if (result.get(realm.getStatus()) == null) {
                            result.put(realm.getStatus(), service);
                        }
                    }
                }
            }
            // Runs for wildcard patterns too, so a realm keyed by the literal pattern text is also
            // counted. Realm map keys are used here, while the wildcard branch uses getRealmName,
            // so keys and names should agree.
            RegistryInfoServiceRealm realm = v.getRealms().get(serviceRealm);
            if (realm != null) {
                if (result.get(realm.getStatus()) == null) {
                    result.put(realm.getStatus(), service);
                }
            }
        }
        return result;
    }

    public Map<String, RegistryInfoAccess> getAccesses() {
        return this.accesses;
    }

    /**
     * Builds one JSON object with keys zone, lastUpdated and services, added in that order;
     * Jackson object nodes keep insertion order in their output.
     */
    public String serialize() {
        JsonNodeFactory nc = new JsonNodeFactory(true);
        ObjectNode node = new ObjectNode(nc);
        serializeZone(node);
        serializeLastUpdated(node);
        serializeServices(node, nc);
        return node.toString();
    }

    private void serializeServices(ObjectNode node, JsonNodeFactory nc) {
        // With no services map the "services" key is left out, not written as empty.
        if (this.getServices() == null) return;
        ObjectNode servicesNode = node.putObject("services");
        for (Map.Entry<String, RegistryInfoService> service : this.getServices().entrySet()) {
            servicesNode.set(service.getKey(), serializeService(service, nc));
        }
    }

    /**
     * When the service and its version map exist, returns a node holding "versions" plus three
     * version sections. Otherwise it returns the empty "versions" child itself, so that service's
     * key maps to {}.
     */
    private ObjectNode serializeService(Map.Entry<String, RegistryInfoService> service, JsonNodeFactory nc) {
        ObjectNode serviceNode = new ObjectNode(nc);
        ObjectNode versions = serviceNode.putObject("versions");
        if (service.getValue() != null && service.getValue().getServiceVersions() != null) {
            for (Map.Entry<Integer, RegistryInfoServiceVersion> version
                    : service.getValue().getServiceVersions().entrySet()) {
                // JSON object keys are strings, so version 2 is written under the key "2".
                versions.set(version.getKey().toString(), serializeVersion(version, nc));
            }

            String sectionName = "defaultVersions";
            Map<String, Integer> versionsMap = service.getValue().getDefaultVersions();
            serializeVersionsMap(serviceNode, sectionName, versionsMap);

            sectionName = "earliestVersions";
            versionsMap = service.getValue().getEarliestVersions();
            serializeVersionsMap(serviceNode, sectionName, versionsMap);

            sectionName = "latestVersions";
            versionsMap = service.getValue().getLatestVersions();
            serializeVersionsMap(serviceNode, sectionName, versionsMap);

            return serviceNode;
        } else {
            return versions;
        }
    }

    /**
     * The section and its "realms" object are created before the null check, so a null map still
     * writes e.g. "latestVersions":{"realms":{}}. A filled map writes realm name to version
     * number, e.g. {"realms":{"eu":3}}.
     */
    private void serializeVersionsMap(ObjectNode serviceNode, String sectionName, Map<String, Integer> versionsMap) {
        ObjectNode sectionNode = serviceNode.putObject(sectionName);
        ObjectNode realms = sectionNode.putObject("realms");
        if (versionsMap == null) return;
        for (Map.Entry<String, Integer> realmVersion : versionsMap.entrySet()) {
            realms.put(realmVersion.getKey(), realmVersion.getValue());
        }
    }

    /**
     * Follows the same shape rule as serializeService: a full version node when realms exist, else
     * the empty "realms" node alone.
     */
    private ObjectNode serializeVersion(Map.Entry<Integer, RegistryInfoServiceVersion> version, JsonNodeFactory nc) {
        ObjectNode versionNode = new ObjectNode(nc);
        versionNode.put("description", version.getValue().getDescription());
        ObjectNode realms = versionNode.putObject("realms");
        if (version.getValue() != null && version.getValue().getRealms() != null) {
            for (Map.Entry<String, RegistryInfoServiceRealm> realm : version.getValue().getRealms().entrySet()) {
                ObjectNode realmNode = realms.putObject(realm.getKey());
                // Status is written through its own getStatus string. Scope is added only when
                // present, while instances are always written, possibly as an empty object.
                realmNode.put("status", realm.getValue().getStatus().getStatus());
                if (realm.getValue().getScope() != null) {
                    realmNode.put("scope", realm.getValue().getScope().getScope());
                }
                ObjectNode instances = serializeInstances(realm, nc);
                realmNode.set("instances", instances);
            }
            return versionNode;
        } else {
            return realms;
        }
    }

    private ObjectNode serializeInstances(Map.Entry<String, RegistryInfoServiceRealm> realm, JsonNodeFactory nc) {
        ObjectNode instancesNode = new ObjectNode(nc);
        // A null instance map gives an empty node. Every instance needs a non-null status and
        // scope, since each is dereferenced.
        if (realm.getValue().getInstances() == null) return instancesNode;
        for (Map.Entry<String, RegistryInfoServiceInstances> instance
                : realm.getValue().getInstances().entrySet()) {
            // The instance map key becomes the JSON key. Status, scope and access are copied as
            // they are.
            ObjectNode instanceNode = instancesNode.putObject(instance.getKey());
            instanceNode.put("status", instance.getValue().getStatus().getStatus());
            instanceNode.put("scope", instance.getValue().getScope().getScope());
            instanceNode.put("access", instance.getValue().getAccess());
        }
        return instancesNode;
    }

    private void serializeLastUpdated(ObjectNode node) {
        // Locked because DATE_FORMAT is shared across instances and threads. Gives millisecond
        // precision in UTC.
        synchronized (DATE_FORMAT) {
            node.put("lastUpdated", DATE_FORMAT.format(this.getLastUpdated()));
        }
    }

    /**
     * The zone id is always written. A "ums" object with only its host is added when the zone has
     * a ums value.
     */
    private void serializeZone(ObjectNode node) {
        ObjectNode zone = node.putObject("zone");
        zone.put("id", this.getZone().getId());
        if (this.getZone().getUms() != null) {
            ObjectNode ums = zone.putObject("ums");
            ums.put("host", this.getZone().getUms().getHost());
        }
    }

    /**
     * Domain model holding service details.
     */
    protected static class SimpleRegistryInfoService implements RegistryInfoService {
        private String serviceName;
        /**
         * Keyed by version number; getServiceStatus looks versions up here by the caller's
         * Integer.
         */
        private Map<Integer, RegistryInfoServiceVersion> serviceVersions;
        /**
         * Maps an exact realm name to a version number; VersionHelper reads these three maps by
         * exact realm and rejects wildcard realms.
         */
        private Map<String, Integer> defaultVersions;
        private Map<String, Integer> earliestVersions;
        private Map<String, Integer> latestVersions;

        /**
         * Keeps the given maps without copying. Every map may be null, and the readers in this
         * file treat a null map as having no entries.
         */
        protected SimpleRegistryInfoService(
                @Nonnull String serviceName,
                @Nullable Map<String, Integer> defaultVersions,
                @Nullable Map<String, Integer> earliestVersions,
                @Nullable Map<String, Integer> latestVersions,
                @Nullable Map<Integer, RegistryInfoServiceVersion> serviceVersions
        ) {
            this.serviceName = serviceName;
            this.serviceVersions = serviceVersions;
            this.defaultVersions = defaultVersions;
            this.earliestVersions = earliestVersions;
            this.latestVersions = latestVersions;
        }

        @Nonnull
        public String getServiceName() {
            return serviceName;
        }

        @Override
        @Nullable
        public Map<Integer, RegistryInfoServiceVersion> getServiceVersions() {
            return serviceVersions;
        }

        @Override
        @Nullable
        public Map<String, Integer> getDefaultVersions() {
            return defaultVersions;
        }

        @Override
        @Nullable
        public Map<String, Integer> getEarliestVersions() {
            return earliestVersions;
        }

        @Override
        @Nullable
        public Map<String, Integer> getLatestVersions() {
            return latestVersions;
        }
    }

    /**
     * Domain model service version's details.
     */
    protected static class SimpleRegistryInfoServiceVersion implements RegistryInfoServiceVersion {
        private Integer version;
        private String description;
        /**
         * Keyed by realm name and read both by key and, for wildcard patterns, through each
         * realm's getRealmName.
         */
        private Map<String, RegistryInfoServiceRealm> realms;

        protected SimpleRegistryInfoServiceVersion(@Nonnull Integer version,
                                                   @Nonnull String description,
                                                   @Nullable Map<String, RegistryInfoServiceRealm> realms) {
            this.version = version;
            this.description = description;
            this.realms = realms;
        }

        @Override
        @Nonnull
        public Integer getVersion() {
            return version;
        }

        @Override
        @Nonnull
        public String getDescription() {
            return description;
        }

        @Override
        @Nullable
        public Map<String, RegistryInfoServiceRealm> getRealms() {
            return realms;
        }
    }

    /**
     * Domain model service version's realm details.
     */
    protected static class SimpleRegistryInfoServiceRealm implements RegistryInfoServiceRealm {
        private String realm;
        /**
         * Must be non-null: serializeVersion dereferences it, and collectRealmStatuses uses it as
         * a map key.
         */
        private RegistryInfoServiceStatus status;
        private ServiceScope scope;
        /**
         * Null is accepted here; serializeInstances treats a null map as no instances.
         */
        private Map<String, RegistryInfoServiceInstances> instances;

        public SimpleRegistryInfoServiceRealm(
                @Nonnull String realm
                , @Nonnull RegistryInfoServiceStatus status
                , @Nullable ServiceScope scope
                , @Nullable Map<String, RegistryInfoServiceInstances> instances) {
            this.realm = realm;
            this.status = status;
            this.scope = scope;
            this.instances = instances;
        }

        @Override
        @Nonnull
        public String getRealmName() {
            return realm;
        }

        @Override
        @Nullable
        public ServiceScope getScope() {
            return scope;
        }

        @Override
        @Nonnull
        public RegistryInfoServiceStatus getStatus() {
            return status;
        }

        @Override
        @Nonnull
        public Map<String, RegistryInfoServiceInstances> getInstances() {
            return instances;
        }
    }

    /**
     * Domain model holding individual service instance data for inspection.
     */
    protected static class SimpleRegistryInfoServiceInstances implements RegistryInfoServiceInstances {
        private String id;
        private ServiceScope scope;
        private RegistryInfoServiceStatus status;
        private String access;

        /**
         * Status and scope must be non-null for serialization, which dereferences both without
         * checks.
         */
        public SimpleRegistryInfoServiceInstances(String id, ServiceScope scope, RegistryInfoServiceStatus status, String access) {
            this.id = id;
            this.scope = scope;
            this.status = status;
            this.access = access;
        }

        @Nonnull
        public String getId() {
            return id;
        }

        @Override
        @Nonnull
        public ServiceScope getScope() {
            return scope;
        }

        @Override
        @Nonnull
        public RegistryInfoServiceStatus getStatus() {
            return status;
        }

        @Override
        @Nonnull
        public String getAccess() {
            return access;
        }
    }

    /**
     * Domain model holding access data.
     */
    protected static class SimpleRegistryInfoAccess implements RegistryInfoAccess {

        private String id;
        private String bal;
        private String host;
        private Integer pid;

        /**
         * Stores the four values as given; none is checked or copied.
         */
        public SimpleRegistryInfoAccess(@Nonnull String id, @Nonnull String bal, @Nonnull String host, @Nonnull Integer pid) {
            super();
            this.id = id;
            this.bal = bal;
            this.host = host;
            this.pid = pid;
        }

        @Nonnull
        public String getId() {
            return this.id;
        }

        @Nonnull
        public String getBal() {
            return this.bal;
        }

        @Nonnull
        public String getHost() {
            return this.host;
        }

        @Nonnull
        public Integer getPid() {
            return this.pid;
        }
    }

}

/*
 * Builds an in-memory registry from a parsed JSON document by filling the zone, last-updated time,
 * services and accesses of the inherited SimpleRegistry. The constructor rejects a null node and
 * hands it to loadRegistry. loadRegistry reads the top-level sections and delegates to nested
 * readers: services go through versions, then realms, then instances, while each service's
 * default, earliest and latest sections are flattened into realm-to-version maps. Absent sections
 * read through path() give empty maps, empty strings or zero rather than errors, but an absent or
 * empty lastUpdated is rejected outright.
 */
package com.dratetro.acs.bus.impl.registry;

import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoAccess;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoService;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceInstances;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceRealm;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceStatus;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceVersion;
import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.bus.zone.IcsZone.Ums;
import com.dratetro.acs.bus.zone.ServiceScope;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonBackedRegistry extends SimpleRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(JsonBackedRegistry.class);

    public JsonBackedRegistry(final JsonNode registryNd) {
        super();

        if (registryNd == null) {
            throw new IllegalArgumentException("Registry cannot be null");
        }

        // With trace logging on, the whole document is dumped pretty-printed, falling back to the
        // compact toString form plus the exception if serialisation fails.
        if (LOG.isTraceEnabled()) {
            try {
                LOG.trace("registry: {}", new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(registryNd));
            } catch (IOException e) {
                LOG.trace("registry: {}", registryNd.toString());
                LOG.trace(e.getMessage(), e);
            }
        }

        loadRegistry(registryNd);
    }

    private void loadRegistry(final JsonNode registryNd) {
        JsonNode zone = registryNd.path("zone");
        // get() returns null for an absent field, so a zone without "id" keeps the Zone.LOCAL
        // default, and a zone without "ums" or without "ums.host" leaves ums null.
        String zoneId = Zone.LOCAL;
        Ums ums = null;
        if (zone != null) {
            JsonNode id = zone.get("id");
            if (id != null) {
                zoneId = id.asText();
            }

            JsonNode umsNode = zone.get("ums");
            if (umsNode != null) {
                JsonNode host = umsNode.get("host");
                if (host != null) {
                    ums = new Ums(host.asText());
                }
            }
        }
        setZone(new IcsZone(zoneId, ums));

        JsonNode lastUpdatedNode = registryNd.path("lastUpdated");
        // An absent lastUpdated is read through path() as a node whose text is empty, so both an
        // absent and an empty value end here with IllegalStateException.
        if (lastUpdatedNode == null || lastUpdatedNode.asText().isEmpty()) {
            throw new IllegalStateException("Registry last updated time cannot be null or empty");
        }
        // The text is parsed as an XML Schema dateTime, which throws IllegalArgumentException on
        // text it cannot parse; the resulting Calendar is reduced to a Date.
        setLastUpdated(DatatypeConverter.parseDateTime(lastUpdatedNode.asText()).getTime());
        setServices(getServices(registryNd));
        setAccesses(getAccesses(registryNd));
    }

    /**
     * Each field under "accesses" becomes one access keyed by its field name; a missing bal or
     * host becomes an empty string and a missing or non-numeric pid becomes 0.
     */
    private Map<String, RegistryInfoAccess> getAccesses(final JsonNode registry) {
        Map<String, RegistryInfoAccess> accesses = new HashMap<>();

        //add registry accesses from json node
        Iterator<Entry<String, JsonNode>> it = registry.path("accesses").fields();
        while (it.hasNext()) {
            Entry<String, JsonNode> accessNode = it.next();
            String bal = accessNode.getValue().path("bal").asText();
            String host = accessNode.getValue().path("host").asText();
            Integer pid = accessNode.getValue().path("pid").asInt();
            accesses.put(accessNode.getKey(), new SimpleRegistryInfoAccess(accessNode.getKey(), bal, host, pid));
        }

        return accesses;
    }

    /**
     * Keyed by service name; each service joins its numbered versions with three flattened
     * realm-to-version maps read from defaultVersions, earliestVersions and latestVersions.
     */
    private Map<String, RegistryInfoService> getServices(final JsonNode registry) {
        Map<String, RegistryInfoService> services = new HashMap<>();

        //add services from json node
        Iterator<Entry<String, JsonNode>> it = registry.path("services").fields();
        while (it.hasNext()) {
            Entry<String, JsonNode> serviceNode = it.next();

            Map<Integer, RegistryInfoServiceVersion> versions = getVersions(serviceNode);

            Map<String, Integer> defaultVersions = getVersions(serviceNode, "defaultVersions");
            Map<String, Integer> earliestVersions = getVersions(serviceNode, "earliestVersions");
            Map<String, Integer> latestVersions = getVersions(serviceNode, "latestVersions");

            services.put(serviceNode.getKey(), new SimpleRegistryInfoService(serviceNode.getKey(), defaultVersions, earliestVersions, latestVersions, versions));

        }

        return services;
    }

    /**
     * Only keys made entirely of digits count as versions, so "3" becomes version 3 while "v3" is
     * skipped; a digit string beyond int range still makes parseInt throw NumberFormatException,
     * and an absent description is stored as an empty string.
     */
    private Map<Integer, RegistryInfoServiceVersion> getVersions(final Entry<String, JsonNode> service) {
        Map<Integer, RegistryInfoServiceVersion> versions = new HashMap<>();
        Iterator<Entry<String, JsonNode>> versionIt = service.getValue().path("versions").fields();
        while (versionIt.hasNext()) {
            Entry<String, JsonNode> versionNode = versionIt.next();
            if (!versionNode.getKey().matches("[0-9]+")) {
                continue;
            }
            String description = versionNode.getValue().has("description") ? versionNode.getValue().path("description").asText() : "";
            int version = Integer.parseInt(versionNode.getKey());

            Map<String, RegistryInfoServiceRealm> realms = getRealms(versionNode);

            versions.put(version, new SimpleRegistryInfoServiceVersion(version, description, realms));

        }

        return versions;
    }

    /**
     * Each field under a version's "realms" becomes a realm keyed by its name, with status and
     * scope converted from their text forms and its instances read by getInstances.
     */
    private Map<String, RegistryInfoServiceRealm> getRealms(final Entry<String, JsonNode> version) {
        Map<String, RegistryInfoServiceRealm> realms = new HashMap<>();
        Iterator<Entry<String, JsonNode>> realmIt = version.getValue().path("realms").fields();
        while (realmIt.hasNext()) {
            Entry<String, JsonNode> realmEntry = realmIt.next();
            String realm = realmEntry.getKey();
            RegistryInfoServiceStatus status = RegistryInfoServiceStatus.fromString(realmEntry.getValue().path("status").asText());
            ServiceScope scope = ServiceScope.fromString(realmEntry.getValue().path("scope").asText());

            Map<String, RegistryInfoServiceInstances> instances = getInstances(realmEntry);

            // The realm constructor takes status before scope, whereas the instance constructor
            // takes scope before status.
            realms.put(realm, new SimpleRegistryInfoServiceRealm(realm, status, scope, instances));
        }
        return realms;
    }

    /**
     * Each child of the named section is an object of realm-to-version pairs, and all children are
     * merged into one map, so a realm named twice keeps the value read last;
     * {"a":{"prod":2},"b":{"prod":3}} gives prod=3.
     */
    private Map<String, Integer> getVersions(final Entry<String, JsonNode> service, final String sectionName) {
        Map<String, Integer> versions = new HashMap<>();
        Iterator<Entry<String, JsonNode>> it = service.getValue().path(sectionName).fields();
        while (it.hasNext()) {
            Entry<String, JsonNode> realmsNode = it.next();
            versions.putAll(getRealmVersions(realmsNode));
        }
        return versions;
    }

    private Map<String, Integer> getRealmVersions(final Entry<String, JsonNode> realms) {
        Map<String, Integer> versions = new HashMap<>();
        Iterator<Entry<String, JsonNode>> it = realms.getValue().fields();
        while (it.hasNext()) {
            Entry<String, JsonNode> realmEntry = it.next();
            String name = realmEntry.getKey();
            // asInt gives 0 for a value it cannot read as a number, so such a realm is recorded
            // with version 0.
            Integer version = realmEntry.getValue().asInt();
            versions.put(name, version);
        }
        return versions;
    }

    /**
     * Each field under a realm's "instances" becomes an instance keyed by its id; a missing access
     * becomes an empty string.
     */
    private Map<String, RegistryInfoServiceInstances> getInstances(final Entry<String, JsonNode> realm) {
        Map<String, RegistryInfoServiceInstances> instances = new HashMap<>();
        Iterator<Entry<String, JsonNode>> instanceIt = realm.getValue().path("instances").fields();
        while (instanceIt.hasNext()) {
            Entry<String, JsonNode> instanceNode = instanceIt.next();
            String instanceId = instanceNode.getKey();
            ServiceScope scope = ServiceScope.fromString(instanceNode.getValue().path("scope").asText());
            RegistryInfoServiceStatus status = RegistryInfoServiceStatus.fromString(instanceNode.getValue().path("status").asText());
            String access = instanceNode.getValue().path("access").asText();
            instances.put(instanceId, new SimpleRegistryInfoServiceInstances(instanceId, scope, status, access));
        }
        return instances;
    }
}

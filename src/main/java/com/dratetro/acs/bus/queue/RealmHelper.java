/*
 * Finds which realms of a service are available in the registries and matches realm names against
 * patterns containing '*' wildcards. getAvailableRealms picks registries by zone id: the local
 * registry, the local plus every remote registry, or one remote registry. Each chosen registry
 * feeds getServiceRealms, which adds to one shared map from service version to realm names. Only
 * realms with status OK whose names satisfy realmIsMatch against the requested realm are added,
 * each name at most once per version. In realmIsMatch a '*' spans any characters except '.'.
 */
package com.dratetro.acs.bus.queue;

import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoService;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceRealm;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceStatus;
import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for realm methods
 *
 */
public final class RealmHelper {

    private static final Logger LOG = LoggerFactory.getLogger(RealmHelper.class);

    private RealmHelper() {

    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // REALM related methods

    /**
     * Get all realms of given service for given service version and in given zone (or on local registry)
     * @param sendToZoneId
     * @param serviceType
     * @param serviceRealm
     * @param serviceVersion
     * @param registriesHolder
     * @return
     */
    public static Map<Integer, List<String>> getAvailableRealms(@Nonnull String sendToZoneId, @Nonnull String serviceType,
    		@Nonnull String serviceRealm, @Nullable Integer serviceVersion,
    		@Nullable RegistriesHolder registriesHolder) {
    	// A null holder gives null rather than an empty map, whereas the zone helpers below return
    	// the map they were given. Switching on a null zone id would throw NullPointerException.
    	if (registriesHolder == null) return null;
        Map<Integer, List<String>> result = new HashMap<>();
        switch (sendToZoneId) {
            case Zone.LOCAL:
                result = getLocalRealms(serviceType, serviceRealm, serviceVersion, registriesHolder, result);
                break;
            case Zone.MULTIZONE:
                result = getMultizoneRealms(serviceType, serviceRealm, serviceVersion, registriesHolder, result);
                break;
            default:
                // Any other value is taken as the id of a remote zone; an unknown id is logged and
                // yields an empty map.
                result = getZoneRealms(sendToZoneId, serviceType, serviceRealm, serviceVersion, registriesHolder, result);
                break;
        }
        return result;
    }
    
    /**
     * Walks serviceRealm one character at a time, with j as the position in the pattern. Examples:
     * "a.b" matches "a.*" but "a.b.c" does not; "a." matches "a.*" because a final '*' may match
     * nothing; an empty serviceRealm never matches because match stays false.
     */
    public static boolean realmIsMatch(String serviceRealm, String realmWithWildcards) {
    	if (serviceRealm == null || realmWithWildcards == null) return false;
    	
    	boolean wildcardFound = false;
    	boolean match = false;
    	boolean lastWildcard = false;
    	
    	int j = 0;
    	int len = realmWithWildcards.length();

    	
    	for (int i = 0; i < serviceRealm.length(); i++) {
    		
    		char c = serviceRealm.charAt(i);
    		char w = 0;
    		if (!lastWildcard && j < len) {
    			w = realmWithWildcards.charAt(j);
    		}
    		// After a wildcard, the first equal character ends the skip and there is no
    		// backtracking: "abxbc" against "*bc" fails at 'x'.
    		if (c == w) {
    			j++;
    			match = true;
    			wildcardFound = false;
    		} else if (w == '*') {
    				j++;
    				// Undoes the loop's increment, so the same realm character is compared again
    				// with the pattern character after the '*'.
    				i--;
    				if (j >= realmWithWildcards.length()) {
    					// Once the final '*' is consumed, w stays 0 and every remaining character
    					// is skipped unless it is a '.', which fails the match.
    					lastWildcard = true;
    				}
    				wildcardFound = true;
    				match = true;
    		} else if (wildcardFound) {
    			if (c == '.') {
    				return false;
    			}
    		} else {
    			return false;
    		}
    	}
    	boolean skipLast = false;
    	// A pattern whose only unconsumed character is a trailing '*' still matches.
    	if (j == len -1) {
    		skipLast = realmWithWildcards.charAt(j) == '*';
    	}
    	return (j == len || skipLast) && match;
    }
    
    public static boolean realmHasWildcards(String serviceRealm) {
    	return (serviceRealm != null && serviceRealm.contains("*"));
    }

    

    /**
     * Get realms in given zone or registry
     * @param sendToZoneId
     * @param serviceType
     * @param serviceRealm
     * @param serviceVersion
     * @param registriesHolder
     * @param realms
     * @return
     */
    private static Map<Integer, List<String>> getZoneRealms(@Nonnull String sendToZoneId, @Nonnull String serviceType,
    		@Nonnull String serviceRealm, @Nullable Integer serviceVersion,
    		@Nullable RegistriesHolder registriesHolder, Map<Integer, List<String>> realms) {
        Map<Integer, List<String>> result = realms;
    	if (registriesHolder == null) {
    		LOG.info("Registry is not available yet");
    		return result;
    	}
        Registry remoteRegistry = registriesHolder.getRemoteRegistries().get(sendToZoneId);
        if (remoteRegistry == null) {
            LOG.warn("Target zone does not exists: " + sendToZoneId);
        } else {
            result = getServiceRealms(remoteRegistry, serviceType, serviceRealm, serviceVersion, result);
        }
        return result;
    }

    /**
     * Get realms available in ALL ZONES
     * @param serviceType
     * @param serviceRealm
     * @param serviceVersion
     * @param registriesHolder
     * @param realms
     * @return
     */
    private static Map<Integer, List<String>> getMultizoneRealms(@Nonnull String serviceType, @Nonnull String serviceRealm,
    		@Nullable Integer serviceVersion, @Nullable RegistriesHolder registriesHolder, Map<Integer, List<String>> realms) {
        Map<Integer, List<String>> result = realms;
        if (registriesHolder == null) {
    		LOG.info("Registry is not available yet");
    		return result;
    	}
        // The local registry is read first, so for each version its realm names come before names
        // first seen in remote registries.
        result = getServiceRealms(registriesHolder.getLocalRegistry(), serviceType, serviceRealm, serviceVersion, result);
        Map<String, Registry> remoteRegistries = registriesHolder.getRemoteRegistries();

        for (Map.Entry<String, Registry> entry : remoteRegistries.entrySet()) {
            // Every remote registry writes into the same map; a name already listed for a version
            // is not added again.
            result = getServiceRealms(entry.getValue(), serviceType, serviceRealm, serviceVersion, result);
        }
        return result;
    }

    /**
     * Get realms available in LOCAL_ZONE
     * @param serviceType
     * @param serviceRealm
     * @param serviceVersion
     * @param registriesHolder
     * @param realms
     * @return
     */
    private static Map<Integer, List<String>> getLocalRealms(@Nonnull String serviceType, @Nonnull String serviceRealm, @Nullable Integer serviceVersion,
    		@Nullable RegistriesHolder registriesHolder, Map<Integer, List<String>> realms) {
    	if (registriesHolder == null) {
    		LOG.info("Registry is not available yet");
    		return realms;
    	}
        Registry localRegistry = registriesHolder.getLocalRegistry();
        return getServiceRealms(localRegistry, serviceType, serviceRealm, serviceVersion, realms);
    }

    /**
     * Get realms available on given registry
     * @param registry
     * @param serviceType
     * @param serviceRealm
     * @param serviceVersion
     * @param realms
     * @return
     */
    private static Map<Integer, List<String>> getServiceRealms(@Nonnull Registry registry, @Nonnull String serviceType,
    							@Nonnull String serviceRealm, @Nullable Integer serviceVersion, @Nullable Map<Integer, List<String>> realms) {
        // A null map is replaced by a new one, so this method never returns null.
        Map<Integer, List<String>> result = realms;
        if (result == null) result = new HashMap<>();

        if (registry.getServices() == null || registry.getServices().size() == 0) return result;

        RegistryInfoService service = registry.getServices().get(serviceType);
        if (service == null) return result;
        if (service.getServiceVersions() == null || service.getServiceVersions().size() == 0) return result;

        Collection<RegistryInfoServiceVersion> versions;
        if (serviceVersion != null) {
        	// With a version given, only that entry is read; if it is absent nothing is added.
        	RegistryInfoServiceVersion version = service.getServiceVersions().get(serviceVersion);
        	if (version == null) return result;
        	versions = Collections.singleton(version);
        } else {
        	versions = service.getServiceVersions().values();
        }

        for (RegistryInfoServiceVersion version: versions) {
            if (version.getRealms() == null) continue;
            for (RegistryInfoServiceRealm realm: version.getRealms().values()) {
            	// The registered realm name is matched against the requested realm, which may
            	// contain wildcards; realms whose status is not OK are left out.
            	if (realmIsMatch(realm.getRealmName(), serviceRealm) && realm.getStatus() == RegistryInfoServiceStatus.OK) {
                    // Lists are keyed by the version object's own number and created on first use.
                    List<String> list = result.get(version.getVersion());
                    if (list == null) {
                        list = new ArrayList<>();
                        result.put(version.getVersion(), list);
                    }
                    if (list.indexOf(realm.getRealmName()) == -1) {
                        list.add(realm.getRealmName());
                    }
                }
            }
        }
        return result;
    }

}

/*
 * Checks registry JSON both ways: JsonBackedRegistry reading a versions section that has several
 * named parts, SimpleRegistry writing a realm built without an instance map, and SimpleRegistry
 * writing lastUpdated correctly when many registries serialize at once on four threads.
 */
package com.dratetro.acs.bus.impl.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.registry.Registry.RegistryInfoServiceStatus;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class RegistrySerializationTest {

    @Test
    void everyEntryOfAVersionsSectionIsKept() throws Exception {
        // defaultVersions has two sections, realms and more; their entries must be merged into one
        // map, so neither is dropped.
        JsonBackedRegistry registry = new JsonBackedRegistry(new ObjectMapper().readTree(
                "{\"lastUpdated\":\"2025-01-01T00:00:00Z\",\"services\":{\"svc\":{"
                        + "\"defaultVersions\":{\"realms\":{\"a\":1},\"more\":{\"b\":2}}}}}"));

        assertEquals(Map.of("a", 1, "b", 2), registry.getServices().get("svc").getDefaultVersions());
    }

    @Test
    void aRealmWithoutAnInstanceMapSerializes() {
        SimpleRegistry registry = new SimpleRegistry();
        registry.setLastUpdated(new Date(0));
        // The realm gets null for its last two arguments; serialize must still write an empty
        // instances object for it, with the status in lower case.
        SimpleRegistry.SimpleRegistryInfoServiceRealm realm =
                new SimpleRegistry.SimpleRegistryInfoServiceRealm("r", RegistryInfoServiceStatus.OK, null, null);
        registry.setServices(Map.of("svc", new SimpleRegistry.SimpleRegistryInfoService("svc", null, null, null,
                Map.of(1, new SimpleRegistry.SimpleRegistryInfoServiceVersion(1, "", Map.of("r", realm))))));

        assertTrue(registry.serialize().contains("\"r\":{\"status\":\"ok\",\"instances\":{}}"));
    }

    @Test
    void registriesSerializedOnSeveralThreadsKeepTheirTimes() throws Exception {
        // Reference formatter in UTC with milliseconds and a literal Z; SimpleDateFormat is not
        // thread-safe, so each use below is synchronized on it.
        SimpleDateFormat expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        expected.setTimeZone(TimeZone.getTimeZone("UTC"));
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<Integer>> wrong = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Each task covers its own times: base steps by 400,000,000,000 ms and each of
                // 2000 dates adds 86,399,999 ms, just under a day, so task 1 spans 400,000,000,000
                // to about 572,799,998,000 and never overlaps task 2.
                long base = t * 400_000_000_000L;
                wrong.add(pool.submit(() -> {
                    int count = 0;
                    for (int i = 0; i < 2000; i++) {
                        Date date = new Date(base + i * 86_399_999L);
                        SimpleRegistry registry = new SimpleRegistry();
                        registry.setLastUpdated(date);
                        String text;
                        synchronized (expected) {
                            text = expected.format(date);
                        }
                        try {
                            // A text without the expected time, or a serialize that throws, counts
                            // as one wrong result; every task must return 0.
                            count += registry.serialize().contains("\"lastUpdated\":\"" + text + "\"") ? 0 : 1;
                        } catch (RuntimeException e) {
                            count++;
                        }
                    }
                    return count;
                }));
            }
            for (Future<Integer> f : wrong) {
                assertEquals(0, f.get());
            }
        } finally {
            pool.shutdown();
        }
    }
}

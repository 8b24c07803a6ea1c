/*
 * Checks what bus accesses learn from the gateway registry: default, earliest and latest versions
 * per type and realm, availability by signature with wildcard realms, the effect of service
 * status, zone lookup, and metrics reporting. The ask helper turns any call that takes a callback
 * into a waited result, so the asynchronous and blocking forms of each call are checked side by
 * side. The metrics test runs MetricsChild in a child JVM, which starts its own GatewayFixture,
 * prints what it saw before and after a gateway restart, and exits; the parent only reads that
 * output.
 */
package com.dratetro.acs.service;

import static com.dratetro.acs.service.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.DestinationNotFoundException;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.bus.service.status.ServiceStatus;
import com.dratetro.acs.bus.service.status.StatusCode;
import com.dratetro.acs.bus.zone.IcsZone;
import com.dratetro.acs.service.access.ProxyBusAccess;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RegistryTest {

    /**
     * The zone id the tests expect for the local zone of a gateway with a single zone.
     */
    private static final String LOCAL = "00000000-0000-0000-0000-000000000000";
    private static final String TYPE = "test.versioned";

    private final GatewayFixture fixture = new GatewayFixture();

    /**
     * With First and Third, one type is registered as versions 1 and 3 in global and as version 2
     * in eu.west, so the default and latest versions depend on the realm.
     */
    @BusService(type = TYPE, version = 1)
    public static class First {
    }

    @BusService(type = TYPE, version = 3)
    public static class Third {
    }

    @BusService(type = TYPE, realm = "eu.west", version = 2)
    public static class West {
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    /**
     * Hands a new callback to the given call and waits for it, returning the result and error as
     * the callback got them. Callers give T explicitly where the lambda alone does not let Java
     * infer it.
     */
    private static <T> FutureAsyncResult<T> ask(Consumer<AsyncCallback<T>> question) throws Exception {
        FutureAsyncCallback<T> answer = new FutureAsyncCallback<>();
        question.accept(answer);
        return await(answer);
    }

    /**
     * Fails the test on any error, then returns the boolean; only the realm and version vary, and
     * the type is always TYPE.
     */
    private static boolean available(BusAccessClient bus, String realm, int version) throws Exception {
        FutureAsyncResult<Boolean> answer = ask(callback -> bus.isServiceAvailable(new ServiceSignature(TYPE, realm, version), callback));
        assertNull(answer.error);
        return answer.result;
    }

    @Test
    void versionsAndAvailabilityFollowTheRegisteredServices() throws Exception {
        fixture.bus().registerService(new First());
        fixture.bus().registerService(new Third());
        fixture.bus().registerService(new West());
        BusAccess bus = fixture.bus();

        // In global the default and latest versions are both 3 and the earliest is 1, while
        // eu.west holds only version 2.
        assertEquals(3, RegistryTest.<Integer>ask(callback -> bus.getDefaultVersion(TYPE, "global", callback)).result);
        assertEquals(1, RegistryTest.<Integer>ask(callback -> bus.getEarliestVersion(TYPE, "global", callback)).result);
        assertEquals(3, RegistryTest.<Integer>ask(callback -> bus.getLatestVersion(TYPE, "global", callback)).result);
        assertEquals(2, RegistryTest.<Integer>ask(callback -> bus.getLatestVersion(TYPE, "eu.west", callback)).result);
        assertEquals(3, bus.getDefaultVersion(TYPE, "global"));
        assertEquals(1, bus.getEarliestVersion(TYPE, "global"));
        assertEquals(3, bus.getLatestVersion(TYPE, "global"));

        assertTrue(available(bus, "global", 1));
        // Version 2 exists only in eu.west, so global with 2 is false while eu.* with 2 matches.
        // eu.* with 3 is false because version 3 is registered only in global.
        assertFalse(available(bus, "global", 2));
        assertTrue(available(bus, "eu.*", 2));
        assertFalse(available(bus, "eu.*", 3));
        // The blocking form gives the same answers, here with the wildcard at the start of the
        // realm.
        assertTrue(bus.isServiceAvailable(new ServiceSignature(TYPE, "*.west", 2)));
        assertFalse(bus.isServiceAvailable(new ServiceSignature(TYPE, "global", 2)));
    }

    @Test
    void unknownTypeIsNotFoundAndNotAvailable() throws Exception {
        BusAccess bus = fixture.bus();

        // For a missing type, the async form reports an error with this message, the blocking form
        // throws DestinationNotFoundException, and availability is just false.
        FutureAsyncResult<Integer> version = ask(callback -> bus.getDefaultVersion("test.unknown", "global", callback));
        assertEquals("Destination not found", version.error.getMessage());
        assertThrows(DestinationNotFoundException.class, () -> bus.getLatestVersion("test.unknown", "global"));
        assertFalse(RegistryTest.<Boolean>ask(callback -> bus.isServiceAvailable(new ServiceSignature("test.unknown", "global", 1), callback)).result);
        assertFalse(bus.isServiceAvailable(new ServiceSignature("test.unknown", "global", 1)));
    }

    @Test
    void onlyAnOkOrWarningServiceIsAvailable() throws Exception {
        ServiceContext context = fixture.bus().registerService(new First());
        BusAccess bus = fixture.bus();

        // ERROR makes the registered service unavailable and WARNING makes it available again;
        // each status change is awaited before the check.
        assertNull(RegistryTest.<Void>ask(callback -> context.setServiceStatus(new ServiceStatus(StatusCode.ERROR, "down"), callback)).error);
        assertFalse(available(bus, "global", 1));
        assertNull(RegistryTest.<Void>ask(callback -> context.setServiceStatus(new ServiceStatus(StatusCode.WARNING, "slow"), callback)).error);
        assertTrue(available(bus, "global", 1));
    }

    @Test
    void zoneIsTheLocalZoneOfASingleZoneGateway() throws Exception {
        BusAccess bus = fixture.bus();
        String other = "11111111-1111-1111-1111-111111111111";

        assertEquals(LOCAL, RegistryTest.<IcsZone>ask(bus::getZone).result.getId());
        assertEquals(LOCAL, bus.getZone().getId());
        // With a single zone, zone(LOCAL) returns the very same object as localZone.
        assertFalse(bus.isMultizone());
        assertSame(bus.localZone(), bus.zone(LOCAL));
        // Another zone id gives a separate client, and repeated calls with that id return the same
        // object. Asking it about availability returns false without an error.
        BusAccessClient otherZone = bus.zone(other);
        assertNotSame(bus.localZone(), otherZone);
        assertSame(otherZone, bus.zone(other));
        assertFalse(available(otherZone, "global", 1));

        // After disconnect, getZone fails with this message, and zone(other) falls back to the
        // local client object.
        bus.disconnect();
        assertEquals("Failed to get IcsZone", RegistryTest.<IcsZone>ask(bus::getZone).error.getMessage());
        assertSame(bus.localZone(), bus.zone(other));
    }

    @Test
    void metricsReachTheMetricsChannelAndJmxBeforeAndAfterAReconnect() throws Exception {
        // The child gets the same java binary and class path. The metrics enable variable is
        // removed so it is not inherited, and the report and keepalive intervals are set through
        // the environment.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), MetricsChild.class.getName());
        builder.environment().remove("ACS_METRICS_ENABLED");
        builder.environment().put("ACS_METRICS_REPORT_INTERVAL", "1");
        builder.environment().put("ACS_WEBSOCKET_KEEPALIVE_INTERVAL", "500");
        builder.redirectErrorStream(true);
        Process child = builder.start();
        // Reads all output before waiting. readAllBytes returns only when the child closes its
        // output, so the pipe cannot fill up and block the child.
        String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        // The child's output is passed as the failure message, so its log is visible when a check
        // fails.
        assertTrue(output.contains("before reconnect: reported=true jmx=true\n"), output);
        assertTrue(output.contains("after reconnect: reported=true jmx=true\n"), output);
    }

    /**
     * Runs in a child JVM, where the report interval can be set: records a counter, then watches
     * the metrics channel and JMX across a gateway restart.
     */
    static final class MetricsChild {
        public static void main(String[] args) throws Exception {
            GatewayFixture fixture = new GatewayFixture();
            GatewayFixture.Events events = new GatewayFixture.Events();
            // Created unconnected so connect can attach the events listener. The counter is then
            // increased by 7 before the subscription, so every report should carry that count.
            BusAccess bus = fixture.bus(null, false);
            bus.connect(fixture.settings(), events);
            ((ProxyBusAccess) bus).getMetrics().counter("test.jobs.counter").inc(7);
            BlockingQueue<ChannelMessage> reports = new LinkedBlockingQueue<>();
            FutureAsyncCallback<Void> subscribed = new FutureAsyncCallback<>();
            // No bindings, so every report on the metrics channel goes into the queue.
            bus.subscribeToChannel("avid.system.metrics", null, context -> reports.add(context.getChannelMessage()), null, subscribed);
            await(subscribed);
            System.out.println("before reconnect: " + watch(reports));

            fixture.restartGateway();
            // Prints the three reconnect events; each one waits up to 60 seconds.
            System.out.println("reconnected: " + events.next() + " " + events.next() + " " + events.next());
            // Drops reports collected before the restart, so only reports sent after reconnecting
            // count.
            reports.clear();
            System.out.println("after reconnect: " + watch(reports));
            // After close has disconnected the access and stopped the gateway, System.exit ends
            // the JVM even if other threads remain.
            fixture.close();
            System.exit(0);
        }

        /**
         * Takes reports until one matches, or until ten seconds pass without any report. A match
         * needs subject putAll, the expected namespace, and the counter's count entry with value 7
         * in the data's JSON text.
         */
        private static String watch(BlockingQueue<ChannelMessage> reports) throws Exception {
            boolean reported = false;
            ChannelMessage report;
            while (!reported && (report = reports.poll(10, TimeUnit.SECONDS)) != null) {
                reported = "putAll".equals(report.getSubject()) && "avid.acs".equals(report.data().get("namespace").asText())
                        && report.data().toString().contains("\"name\":\"test.jobs.counter.count\",\"value\":7,");
            }
            // JMX is checked once, after the wait, for a bean named after the counter in the
            // metrics namespace's domain.
            boolean jmx = ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName("avid.acs", "name", "test.jobs.counter"));
            return "reported=" + reported + " jmx=" + jmx;
        }
    }
}

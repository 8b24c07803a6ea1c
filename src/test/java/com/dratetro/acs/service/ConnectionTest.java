/*
 * Checks how bus accesses from IpcBusAccessFactory connect to, leave and return to the gateway run
 * by GatewayFixture, which is built with one client credential and closed after each test.
 * Connections are made with explicit settings, with a listener, from system properties, from
 * environment variables in a child JVM, and through factory activation. The Clock service shows
 * whether a connection works: clockAvailable asks the registry and tick queries the service, and
 * both wait through GatewayFixture.await. Other tests cover disconnecting, a gateway restart,
 * refused credentials, an unreachable port and the metatype defaults of the settings.
 */
package com.dratetro.acs.service;

import static com.dratetro.acs.service.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.channel.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.security.ClientAuthentication;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.service.access.ProxyBusAccess;
import com.dratetro.acs.service.exception.BusAccessForbiddenByPoliciesException;
import com.dratetro.acs.service.osgi.IpcOsgiSettingsMetaTypeProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

class ConnectionTest {

    /**
     * Each settings key is appended to this prefix to form a system property name; the no-argument
     * connect reads those properties.
     */
    private static final String PROPERTY_PREFIX = "com.dratetro.acs.bus.BusAccessSettings.";

    private final GatewayFixture fixture = new GatewayFixture("svc:secret");

    /**
     * Has a single operation that answers "tock", so a matching reply proves the query reached a
     * registered Clock.
     */
    @BusService(type = "test.clock", version = 1)
    public static class Clock {
        @Operation
        public String tick() {
            return "tock";
        }
    }

    /** Connects with the settings of the environment, disconnects and returns from main. */
    static final class EnvironmentHost {
        public static void main(String[] args) throws Exception {
            // Created unconnected and connected with no settings, so the address can only come
            // from the ACS_ variables the parent sets. A failure to connect throws out of main,
            // which gives a non-zero exit code.
            BusAccess bus = new IpcBusAccessFactory().createBusAccess(null, false);
            bus.connect();
            bus.disconnect();
        }
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    /**
     * Asks about test.clock version 1 in realm global and returns the answer the callback
     * received.
     */
    private static boolean clockAvailable(BusAccess bus) throws Exception {
        FutureAsyncCallback<Boolean> available = new FutureAsyncCallback<>();
        bus.isServiceAvailable(new ServiceSignature("test.clock", "global", 1), available);
        return await(available).result;
    }

    /**
     * Passes null as the second query argument and reads the "data" field of the results, which
     * holds tick's return value.
     */
    private static String tick(BusAccess bus) throws Exception {
        FutureQueryAsyncCallback reply = new FutureQueryAsyncCallback();
        bus.query(new MutableMessage("test.clock", "global", 1, "tick"), null, reply);
        return await(reply).result.results().get("data").asText();
    }

    /**
     * Registers the clock with the accepted credentials, then connects three accesses without
     * authentication, each in a different way, and expects each one to reach the service.
     */
    @Test
    void everyConnectFormReachesTheGateway() throws Exception {
        fixture.bus(new ClientAuthentication("svc", "secret"), true).registerService(new Clock());
        BusAccess withSettings = fixture.bus(null, false);
        withSettings.connect(fixture.settings());
        GatewayFixture.Events events = new GatewayFixture.Events();
        BusAccess withListener = fixture.bus(null, false);
        withListener.connect(fixture.settings(), events);
        BusAccess fromProperties = fixture.bus(null, false);
        Map<String, String> properties = fixture.settingsMap();
        properties.put("query.timeout", "4321");
        // Publishes every settings key as a system property for the no-argument connect, adding
        // query.timeout so the test can tell these properties were used. The finally block clears
        // them so no later connect picks them up.
        properties.forEach((name, value) -> System.setProperty(PROPERTY_PREFIX + name, value));
        try {
            fromProperties.connect();
        } finally {
            properties.keySet().forEach(name -> System.clearProperty(PROPERTY_PREFIX + name));
        }

        // Only the access with the listener reports events, and it is expected to report one
        // connect.
        assertEquals("connect", events.next());
        for (BusAccess bus : List.of(withSettings, withListener, fromProperties)) {
            assertEquals("tock", tick(bus));
        }
        // settingsMap has no query.timeout, so 4321 can only have come from the system property.
        assertEquals(4321, ((ProxyBusAccess) fromProperties).getSettings().getQueryTimeout());
    }

    @Test
    void disconnectTakesTheInstanceOffTheGateway() throws Exception {
        BusAccess other = fixture.bus();
        GatewayFixture.Events events = new GatewayFixture.Events();
        BusAccess server = fixture.bus(null, false);
        server.connect(fixture.settings(), events);
        server.registerService(new Clock());
        assertTrue(clockAvailable(other));

        server.disconnect();

        // After disconnect, the other access sees the clock as unavailable, so disconnect took the
        // registered service off the gateway.
        assertFalse(clockAvailable(other));
        assertEquals(List.of("connect", "disconnect"), List.of(events.next(), events.next()));

        // The same bus access connects again.
        server.connect(fixture.settings());
        // Now other provides the clock, and server's successful tick shows that the reconnected
        // access can query again.
        other.registerService(new Clock());
        assertEquals("tock", tick(server));
    }

    @Test
    void reconnectRecoversTheServiceAndTheSubscriptions() throws Exception {
        GatewayFixture.Events serverEvents = new GatewayFixture.Events();
        BusAccess server = fixture.bus(null, false);
        server.connect(fixture.settings(), serverEvents);
        server.registerService(new Clock());
        BlockingQueue<String> subjects = new LinkedBlockingQueue<>();
        FutureAsyncCallback<Void> subscribed = new FutureAsyncCallback<>();
        // The subscription is acknowledged before the restart, so it exists to be recovered. Its
        // handler records only subjects.
        server.subscribeToChannel("test.ticks", List.of("tick.*"),
                (ChannelMessageHandler) context -> subjects.add(context.getChannelMessage().getSubject()), null, subscribed);
        assertNull(await(subscribed).error);
        GatewayFixture.Events clientEvents = new GatewayFixture.Events();
        BusAccess client = fixture.bus(null, false);
        client.connect(fixture.settings(), clientEvents);

        // Both accesses must report disconnect and then connect again before the checks below;
        // each call to next waits up to 60 seconds.
        fixture.restartGateway();

        for (GatewayFixture.Events events : List.of(serverEvents, clientEvents)) {
            assertEquals(List.of("connect", "disconnect", "connect"), List.of(events.next(), events.next(), events.next()));
        }
        assertEquals("tock", tick(client));
        // Posted with a null callback; the 15-second poll leaves time for delivery after the
        // reconnect.
        client.postToChannel(new MutableChannelMessage("test.ticks", "tick.one"), null);
        assertEquals("tick.one", subjects.poll(15, TimeUnit.SECONDS));
    }

    @Test
    void gatewayRefusalOfTheCredentialsEndsTheConnect() {
        // A wrong password makes createBusAccess with connect set to true throw this exception
        // instead of returning an access.
        assertThrows(BusAccessForbiddenByPoliciesException.class, () -> fixture.bus(new ClientAuthentication("svc", "guess"), true));
    }

    @Test
    void activatedSettingsReachTheSharedBusAccessAndDeactivateDisconnectsIt() throws Exception {
        Map<Object, Object> configuration = new HashMap<>(fixture.settingsMap());
        // Configuration admin hands over typed values.
        configuration.put("gateway.unsecure.port", fixture.port);
        IpcBusAccessFactory factory = new IpcBusAccessFactory();
        // activate takes the typed map. The shared access it provides is connected, as the
        // registration and the availability check from another access show.
        factory.activate(configuration);
        factory.getSharedBusAccess().registerService(new Clock());
        BusAccess other = fixture.bus();
        assertTrue(clockAvailable(other));

        // Deactivating disconnects the shared access, which takes the clock off the registry.
        factory.deactivate();

        assertFalse(clockAvailable(other));
    }

    @Test
    void absentGatewayEndsTheBoundedAttemptsInABusAccessException() throws IOException {
        Map<String, String> settings = fixture.settingsMap();
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            settings.put("gateway.unsecure.port", String.valueOf(socket.getLocalPort()));
        }
        // Limits the initial attempts to two, so createBusAccess gives up with an exception
        // instead of retrying.
        settings.put("initial.connection.attempts", "2");
        IpcBusAccessFactory factory = new IpcBusAccessFactory(new IpcEnvAwareBusAccessSettings(settings));

        // The preemptive timeout fails the test if the bounded attempts take longer than 40
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(40),
                () -> assertThrows(BusAccessException.class, () -> factory.createBusAccess(null, true)));
    }

    @Test
    void environmentVariablesPointAJvmAtTheGatewayAndItEndsAfterDisconnect() throws Exception {
        // Runs EnvironmentHost in a child JVM with the same java binary and class path. The child
        // inherits the parent's environment plus the ACS_ variables set below.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), EnvironmentHost.class.getName());
        builder.environment().put("ACS_GATEWAY_HOST", "127.0.0.1");
        builder.environment().put("ACS_GATEWAY_PROTOCOL_SEQUENCE", "ws");
        builder.environment().put("ACS_GATEWAY_UNSECURE_PORT", String.valueOf(fixture.port));
        builder.environment().put("ACS_INITIAL_CONNECTION_ATTEMPTS", "2");
        // Output is discarded, so nothing needs to read the child's output.
        Process host = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // waitFor returns false if the JVM is still running after 60 seconds. An exit value of
            // 0 means main returned without an exception.
            assertTrue(host.waitFor(60, TimeUnit.SECONDS), "the JVM still runs");
            assertEquals(0, host.exitValue());
        } finally {
            // Kills the child if it is still running after a failed assertion; this has no effect
            // once it has exited.
            host.destroyForcibly();
        }
    }

    @Test
    void metaTypeDefinesTheSettingsWithTheIpcDefaults() {
        IpcOsgiSettingsMetaTypeProvider provider = new IpcOsgiSettingsMetaTypeProvider();
        ObjectClassDefinition definition = provider.getObjectClassDefinition("com.dratetro.acs.service.IpcBusAccessFactory", null);

        Map<String, String> defaults = new HashMap<>();
        Map<String, Integer> types = new HashMap<>();
        for (AttributeDefinition attribute : definition.getAttributeDefinitions(ObjectClassDefinition.ALL)) {
            // Keeps only the first default value of each attribute.
            defaults.put(attribute.getID(), attribute.getDefaultValue()[0]);
            types.put(attribute.getID(), attribute.getType());
        }
        // Map equality also fails on any extra attribute id, so exactly these seven attributes
        // must be defined.
        assertEquals(Map.of("broker.url", "", "broker.user", "", "broker.password", "", "query.timeout", "10000",
                "initial.connection.attempts", "-1", "reconnection.attempts", "-1", "preferred.configuration.source", "environment"), defaults);
        assertEquals(AttributeDefinition.STRING, types.get("broker.user"));
        assertEquals(AttributeDefinition.PASSWORD, types.get("broker.password"));
        // An unknown class id yields no definition.
        assertNull(provider.getObjectClassDefinition("com.dratetro.acs.service.Other", null));
    }
}

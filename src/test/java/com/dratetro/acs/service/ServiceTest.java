/*
 * Tests service registration on the bus end to end. One BusAccess from the GatewayFixture
 * registers an annotated service object, and a second access queries it. The assertions check
 * replies, declared and unexpected errors, lifecycle events, health answers, status changes and
 * the effect of gateway commands. The nested Greeter, Rest and Monitored classes are the services
 * under test; they record what they receive in thread-safe lists or futures, because delivery
 * happens on bus threads while the test thread reads. The query and register helpers turn the
 * callback API into blocking calls through await, and the fixture is closed after each test.
 */
package com.dratetro.acs.service;

import static com.dratetro.acs.service.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.HealthCheckReporter;
import com.dratetro.acs.bus.Responder;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Error;
import com.dratetro.acs.bus.annotations.Errors;
import com.dratetro.acs.bus.annotations.HealthCheck;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Optional;
import com.dratetro.acs.bus.annotations.Param;
import com.dratetro.acs.bus.annotations.RestRequest;
import com.dratetro.acs.bus.annotations.Subscribe;
import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.error.ErrorSeverity;
import com.dratetro.acs.bus.events.OperationStatisticsEvent;
import com.dratetro.acs.bus.events.StatusChangedEvent;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.message.serializer.JsonSerializer;
import com.dratetro.acs.bus.message.structerr.ErrorMessageExpander;
import com.dratetro.acs.bus.message.structerr.MessageTemplateProcessor;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.service.ServiceException;
import com.dratetro.acs.bus.service.ServiceOptions;
import com.dratetro.acs.bus.service.adapter.ServiceResponseHandler;
import com.dratetro.acs.bus.service.adapter.impl.DefaultRequestHandler;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.events.ServiceConfigurationEvent;
import com.dratetro.acs.bus.service.events.ServiceEvent;
import com.dratetro.acs.bus.service.events.ServiceReceivingMessageEvent;
import com.dratetro.acs.bus.service.events.ServiceRegisteredEvent;
import com.dratetro.acs.bus.service.events.ServiceRegisteringEvent;
import com.dratetro.acs.bus.service.events.ServiceStartedEvent;
import com.dratetro.acs.bus.service.events.ServiceStartingEvent;
import com.dratetro.acs.bus.service.events.ServiceStoppedEvent;
import com.dratetro.acs.bus.service.events.ServiceStoppingEvent;
import com.dratetro.acs.bus.service.health.HealthStatus;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.info.ServiceInfoFactory;
import com.dratetro.acs.bus.service.info.ServiceSignature;
import com.dratetro.acs.bus.service.status.ServiceStatus;
import com.dratetro.acs.bus.service.status.StatusCode;
import com.dratetro.acs.ipc.protobuf.service.ServiceWebsocketEndpoint;
import com.dratetro.acs.metrics.Metrics;
import com.dratetro.acs.services.base.DefaultBaseService;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.service.access.ProxyBusAccess;
import com.dratetro.acs.service.exception.BusAccessForbiddenMultipleServicesRegistrationException;
import com.codahale.metrics.MetricRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceTest {

    /**
     * JUnit creates a new test class instance for each test method by default, so each test gets
     * its own fixture, which stop() closes afterwards.
     */
    private final GatewayFixture fixture = new GatewayFixture();

    /**
     * The declared NO_SUCH_PERSON error, with its status, severity and template, is expected to
     * appear in the serialized service info and to drive the message the caller expands.
     */
    @BusService(type = "test.greeter", version = 1)
    @Errors(@Error(code = "NO_SUCH_PERSON", status = 404, severity = ErrorSeverity.ERROR, messageTemplate = "Nobody called %{name}"))
    public static class Greeter {
        /**
         * Collects every ServiceEvent in arrival order: registering, starting, started,
         * registered, one receiving event per answered query, then stopping and stopped, as the
         * first test checks.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();
        /**
         * Only the first configuration event completes the future; completing an already completed
         * CompletableFuture has no effect, so later ones are dropped.
         */
        final CompletableFuture<ServiceConfigurationEvent> configured = new CompletableFuture<>();
        /**
         * Records the status code from each StatusChangedEvent in order, e.g. SUSPENDED then OK
         * after a suspend and a resume.
         */
        final List<StatusCode> statuses = new CopyOnWriteArrayList<>();

        @Operation
        public String greet(@Param("name") String name) throws ServiceException {
            // An empty name is refused with the declared error, carrying name as the param the
            // template fills in; a null name throws NullPointerException here instead.
            if (name.isEmpty()) {
                throw new ServiceException(new BusError("NO_SUCH_PERSON", Map.of("name", "''"), "empty name"));
            }
            return "hello " + name;
        }

        /**
         * When the caller leaves out formal, the primitive gets false, so a query with only name
         * "Cy" answers "hi Cy".
         */
        @Operation
        public String greetPolitely(@Param("name") String name, @Param("formal") @Optional boolean formal) {
            return (formal ? "good day " : "hi ") + name;
        }

        /**
         * The method returns at once and the answer is given later from another thread through the
         * responder; the caller still receives "later Bob".
         */
        @Operation
        public void greetLater(@Param("name") String name, Responder<String> responder) {
            new Thread(() -> responder.respond("later " + name)).start();
        }

        /**
         * An unchecked exception rather than a ServiceException, which the caller sees as an error
         * with code I0002.
         */
        @Operation
        public String crash() {
            throw new IllegalStateException("broken");
        }

        @Subscribe
        public void on(ServiceEvent event) {
            events.add(event);
        }

        @Subscribe
        public void configure(ServiceConfigurationEvent event) {
            configured.complete(event);
        }

        @Subscribe
        public void status(StatusChangedEvent event) {
            statuses.add(event.getServiceContext().getServiceStatus().getCode());
        }
    }

    /**
     * The hello operation is reached through the REST template hello/{name}, whose path segment
     * fills the name param.
     */
    @BusService(type = "test.rest", version = 1)
    public static class Rest {
        /**
         * One entry per handled request, including failed ones; the REST test expects a success
         * entry followed by an error entry.
         */
        final List<OperationStatisticsEvent> statistics = new CopyOnWriteArrayList<>();

        @Operation
        @RestRequest(path = "hello/{name}")
        public String hello(@Param("name") String name) {
            return "hello " + name;
        }

        @Subscribe
        public void on(OperationStatisticsEvent event) {
            statistics.add(event);
        }
    }

    /**
     * Uses the same service type as Greeter, so registering it on an access that already holds a
     * Greeter hits the one-service-per-access refusal; its health check replaces the default one.
     */
    @BusService(type = "test.greeter", version = 1)
    public static class Monitored {
        @HealthCheck
        public void health(HealthCheckReporter<Map<String, Object>> reporter) {
            // RECOVERING and the map come back in the serviceHealth reply as healthStatus
            // "recovering" and customHealthInfo.
            reporter.report(HealthStatus.RECOVERING, Map.of("queue", 7));
        }
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    /**
     * Sends a query to version 1 of test.greeter in the global realm and waits for the reply. A
     * reply whose callback carries an error, such as after the service is unregistered, gives
     * null. An error thrown by the operation instead comes back as a message with errors(), as the
     * error test shows.
     */
    private static Message query(BusAccess bus, String operation, String name) throws Exception {
        MutableMessage request = new MutableMessage("test.greeter", "global", 1, operation);
        // Callers pass null for operations without a name param, such as crash and serviceHealth.
        if (name != null) {
            request.parameters().put("name", name);
        }
        FutureQueryAsyncCallback reply = new FutureQueryAsyncCallback();
        bus.query(request, null, reply);
        FutureAsyncResult<Message> result = await(reply);
        return result.error == null ? result.result : null;
    }

    /**
     * Blocks until the registration callback fires and returns its result without checking the
     * error field.
     */
    private static ServiceContext register(BusAccess bus, Object service, ServiceOptions options) throws Exception {
        FutureAsyncCallback<ServiceContext> registered = new FutureAsyncCallback<>();
        bus.registerService(service, options, registered);
        return await(registered).result;
    }

    @Test
    void registeredServiceAnswersItsOperationsAndIsForgottenOnUnregister() throws Exception {
        Greeter greeter = new Greeter();
        Greeter optionsSubscriber = new Greeter();
        ServiceOptions options = new ServiceOptions();
        // A second Greeter passed as an event subscriber must see exactly the same events as the
        // registered service, as the loop below checks.
        options.setEventSubscribers(List.of(optionsSubscriber));
        BusAccess server = fixture.bus();
        ServiceContext context = register(server, greeter, options);
        BusAccess client = fixture.bus();

        // The three operations cover a plain return, a later answer through a Responder and an
        // optional param left out.
        assertEquals("hello Ann", query(client, "greet", "Ann").results().get("data").asText());
        assertEquals("later Bob", query(client, "greetLater", "Bob").results().get("data").asText());
        assertEquals("hi Cy", query(client, "greetPolitely", "Cy").results().get("data").asText());

        FutureAsyncCallback<Void> unregistered = new FutureAsyncCallback<>();
        server.unregisterService(context.getServiceInfo().getId(), unregistered);
        assertNull(await(unregistered).error);
        // Once unregistered, the service no longer answers, so the query callback fails and the
        // helper gives null.
        assertNull(query(client, "greet", "Ann"));
        for (Greeter subscriber : List.of(greeter, optionsSubscriber)) {
            // Nine events in total. Four cover registering and starting, and three
            // ServiceReceivingMessageEvents mark the answered queries. Stopping and stopped
            // complete the list; the failed query after unregistering adds none.
            assertEquals(List.of(ServiceRegisteringEvent.class, ServiceStartingEvent.class, ServiceStartedEvent.class,
                    ServiceRegisteredEvent.class, ServiceReceivingMessageEvent.class, ServiceReceivingMessageEvent.class,
                    ServiceReceivingMessageEvent.class, ServiceStoppingEvent.class, ServiceStoppedEvent.class),
                    subscriber.events.stream().map(Object::getClass).toList());
            // Index 7 is the ServiceStoppingEvent; a normal unregister is not forced.
            assertFalse(((ServiceStoppingEvent) subscriber.events.get(7)).isForced());
        }
    }

    @Test
    void secondRegistrationOnOneBusAccessIsRefusedAsForbiddenMultiple() throws Exception {
        BusAccess server = fixture.bus();
        // Registers a ServiceInfo built from an instance rather than the instance itself.
        ServiceInfo info = ServiceInfoFactory.createServiceInfo(new Greeter());
        // Copies the operation names before registering, so the comparison below checks the key
        // set as it was.
        Set<String> operations = Set.copyOf(info.getOperations().keySet());
        FutureAsyncCallback<ServiceContext> first = new FutureAsyncCallback<>();
        server.registerService(info, null, first);
        assertNotNull(await(first).result);
        // The registered copy gets the common operations; the caller's info is left as it was.
        assertEquals(operations, info.getOperations().keySet());

        FutureAsyncCallback<ServiceContext> second = new FutureAsyncCallback<>();
        // A second service on the same BusAccess is refused through the callback's error, not by
        // an exception.
        server.registerService(new Monitored(), null, second);

        assertEquals(CallbackErrorType.FORBIDDEN_MULTIPLE, await(second).error.getType());
    }

    @Test
    void gatewayRefusalOfARepeatedRegistrationKeepsItsType() throws Exception {
        MetricsFacade metrics = Metrics.createNullMetrics();
        ServiceWebsocketEndpoint endpoint = new ServiceWebsocketEndpoint(metrics);
        // The broker and proxy are built by hand so the test can call broker.start again after
        // registering.
        IpcMessageBrokerClient broker = new IpcMessageBrokerClient(null, endpoint, metrics);
        ProxyBusAccess bus = new ProxyBusAccess(broker, endpoint, metrics);
        bus.connect(fixture.settings());
        try {
            bus.registerService(new Greeter());

            // The registration is sent again, as a reconnect does; the gateway already holds it.
            assertThrows(BusAccessForbiddenMultipleServicesRegistrationException.class, broker::start);
        } finally {
            // Disconnects even when the assertion fails, so the connection does not outlive the
            // test.
            bus.disconnect();
        }
    }

    @Test
    void unregisterWhileDisconnectedReportsOnlyThatError() throws Exception {
        List<CallbackError> errors = new ArrayList<>();
        // An access made with false here is not connected. The error is expected on the calling
        // thread before unregisterService returns, which is why a plain ArrayList is read right
        // after with no await.
        fixture.bus(null, false).unregisterService("unknown-id", new AsyncCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                throw new AssertionError("unregistered while disconnected");
            }

            @Override
            public void onError(CallbackError error) {
                errors.add(error);
            }
        });

        // Exactly one call: onSuccess would fail the test, and onError must not fire twice.
        assertEquals(1, errors.size());
        assertEquals(CallbackErrorType.INTERNAL, errors.get(0).getType());
        assertEquals("BusAccess is not connected to the bus", errors.get(0).getMessage());
    }

    @Test
    void declaredAndUnexpectedErrorsReachTheCaller() throws Exception {
        ServiceContext context = register(fixture.bus(), new Greeter(), null);
        BusAccess client = fixture.bus();

        // The error declaration is carried both by the registered service info and by info built
        // straight from the class.
        assertTrue(JsonSerializer.serializeServiceInfo(context.getServiceInfo()).contains("\"NO_SUCH_PERSON\""));
        assertTrue(JsonSerializer.serializeServiceInfo(ServiceInfoFactory.createServiceInfo(Greeter.class)).contains("\"NO_SUCH_PERSON\""));
        // The empty name makes greet throw the declared ServiceException, which reaches the caller
        // as an error inside the reply message, not as a callback error.
        Message refused = query(client, "greet", "");
        BusError declared = refused.errors().iterator().next();
        assertEquals("NO_SUCH_PERSON", declared.getCode());
        assertEquals(Map.of("name", "''"), declared.getParams());
        // The anonymous subclass adds the template in its instance initializer. Expanding then
        // prefixes the code with the service type and fills %{name} from the params, giving
        // "test.greeter/NO_SUCH_PERSON" and "Nobody called ''".
        ErrorMessageExpander.expandErrorCodes(new MessageTemplateProcessor() {
            {
                addMessageTemplate("Nobody called %{name}");
            }
        }, refused, context.getServiceInfo());
        assertEquals("test.greeter/NO_SUCH_PERSON", refused.errors().iterator().next().getCode());
        assertEquals("Nobody called ''", refused.errors().iterator().next().getMessage());

        // The exception thrown by crash is not declared, so the caller gets the generic code I0002
        // rather than a service code.
        assertEquals("I0002", query(client, "crash", null).errors().iterator().next().getCode());
    }

    /**
     * Feeds one GET REST request for the given path straight to the handler, without going through
     * the bus, and waits up to 5 seconds for its response. A missing response ends in a
     * TimeoutException from get.
     */
    private static Message restRequest(DefaultRequestHandler handler, String path) throws Exception {
        MutableMessage request = new MutableMessage("test.rest", "global", 1, "restRequest");
        request.parameters().put("path", path);
        request.parameters().put("method", "get");
        CompletableFuture<Message> reply = new CompletableFuture<>();
        handler.handleRequest("request-1", request, true, new ServiceResponseHandler() {
            @Override
            public void handleResponse(Message response) {
                reply.complete(response);
            }

            // Only the response is checked, so the acknowledgement is ignored.
            @Override
            public void ack() {
            }
        }, 0);
        return reply.get(5, TimeUnit.SECONDS);
    }

    @Test
    void restRequestRunsTheMatchingTemplateOrAnswersItsErrorAndReportsStatistics() throws Exception {
        Rest rest = new Rest();
        // The base service and a request handler join the service as a broker's createRequestHandler would.
        DefaultBaseService base = new DefaultBaseService(null);
        ServiceOptions options = new ServiceOptions();
        // The base service, given as an event subscriber and merged into the registered info,
        // supplies the restRequest operation that Rest itself does not declare.
        options.setEventSubscribers(List.of(base));
        ServiceContext context = register(fixture.bus(), rest, options);
        ServiceInfoFactory.mergeIntoServiceInfo(context.getServiceInfo(), base);
        // Any registry lookup by the handler gets null from this client.
        DefaultRequestHandler handler = new DefaultRequestHandler(context, new RegistryClient(null) {
            @Override
            public RegistriesHolder getRegistry(boolean fullFormat) {
                return null;
            }
        }, null);

        // The operation's answer "hello Ann" is wrapped as data, and that reply is wrapped again
        // as data inside the body.
        assertEquals(Map.of("data", Map.of("data", "hello Ann")), restRequest(handler, "hello/Ann").results().get("body").asObject(Map.class));
        // A path that matches no template is answered with error I0001 under the restRequest
        // operation.
        Message missing = restRequest(handler, "nowhere");
        assertEquals("restRequest", missing.getOperation());
        assertEquals("I0001", missing.errors().iterator().next().getCode());
        // One statistics event per request: the match is not an error, the unmatched path is, and
        // neither timed out.
        assertEquals(List.of("restRequest false false", "restRequest true false"), rest.statistics.stream()
                .map(event -> event.getOperation() + " " + event.isError() + " " + event.isTimeout()).toList());
        assertTrue(rest.statistics.get(1).getTime() >= 0);
    }

    @Test
    void echoAndDefaultHealthAnswer() throws Exception {
        // Greeter declares neither echo nor serviceHealth; both are answered because registration
        // adds the common operations.
        register(fixture.bus(), new Greeter(), null);
        BusAccess client = fixture.bus();

        MutableMessage echo = new MutableMessage("test.greeter", "global", 1, "echo");
        echo.parameters().put("data", "ping 42");
        FutureQueryAsyncCallback reply = new FutureQueryAsyncCallback();
        client.query(echo, null, reply);
        // Echo returns the data param unchanged.
        assertEquals("ping 42", await(reply).result.results().get("data").asText());

        Message health = query(client, "serviceHealth", null);
        // Without a @HealthCheck method, the default verifier answers and reports ok.
        assertEquals("default", health.results().get("healthVerifier").asText());
        assertEquals("ok", health.results().get("healthStatus").asText());
    }

    @Test
    void customHealthCheckAnswersOnceEvenWhenRegisteredFromServiceInfo() throws Exception {
        ProxyBusAccess server = (ProxyBusAccess) fixture.bus();
        // Registered from a ServiceInfo built from the instance, which must still lead to the
        // instance's health check method.
        server.registerService(ServiceInfoFactory.createServiceInfo(new Monitored()));

        Message health = query(fixture.bus(), "serviceHealth", null);

        assertEquals("custom", health.results().get("healthVerifier").asText());
        assertEquals("recovering", health.results().get("healthStatus").asText());
        assertEquals(Map.of("queue", 7), health.results().get("customHealthInfo").asObject(Map.class));
        // Gives the server time to record the request timer after the reply reaches the caller.
        Thread.sleep(300);
        // A count of exactly one shows the health request ran once. The timer name joins the
        // service type, "v" plus the version, and the operation.
        assertEquals(1, ((MetricRegistry) server.getMetrics().getImpl()).timer("service.request.timer.test.greeter.v1.serviceHealth").getCount());
    }

    @Test
    void serviceStatusReachesTheGateway() throws Exception {
        ServiceContext context = register(fixture.bus(), new Greeter(), null);
        BusAccess client = fixture.bus();
        ServiceSignature signature = new ServiceSignature("test.greeter", "global", 1);

        FutureAsyncCallback<Void> failed = new FutureAsyncCallback<>();
        // Once the ERROR status is accepted, the client already sees the service as unavailable,
        // with no polling.
        context.setServiceStatus(new ServiceStatus(StatusCode.ERROR, null), failed);
        assertNull(await(failed).error);
        assertEquals(false, client.isServiceAvailable(signature));

        FutureAsyncCallback<Void> fine = new FutureAsyncCallback<>();
        // Setting OK, here with a message, makes it available again.
        context.setServiceStatus(new ServiceStatus(StatusCode.OK, "all fine"), fine);
        assertNull(await(fine).error);
        assertEquals(true, client.isServiceAvailable(signature));
    }

    /**
     * Polls at most 50 times, 100 ms apart (about 5 seconds), until availability equals expected,
     * then returns the current value. A slow change still passes, and a change that never comes
     * fails the caller's assertion.
     */
    private static boolean availability(BusAccess client, boolean expected) throws Exception {
        ServiceSignature signature = new ServiceSignature("test.greeter", "global", 1);
        for (int i = 0; i < 50 && client.isServiceAvailable(signature) != expected; i++) {
            Thread.sleep(100);
        }
        return client.isServiceAvailable(signature);
    }

    @Test
    void gatewaySuspendsResumesAndStartsTheService() throws Exception {
        Greeter greeter = new Greeter();
        register(fixture.bus(), greeter, null);
        BusAccess client = fixture.bus();

        // Gateway commands reach the service asynchronously, which is why availability polls
        // instead of asserting at once.
        fixture.gateway.command("suspend test.greeter");
        assertFalse(availability(client, false));
        fixture.gateway.command("resume test.greeter");
        assertTrue(availability(client, true));
        fixture.gateway.command("suspend test.greeter");
        assertFalse(availability(client, false));
        fixture.gateway.command("start test.greeter");
        assertTrue(availability(client, true));
        // Both resume and start bring the status back to OK, so the list alternates SUSPENDED and
        // OK.
        assertEquals(List.of(StatusCode.SUSPENDED, StatusCode.OK, StatusCode.SUSPENDED, StatusCode.OK), greeter.statuses);
    }

    @Test
    void gatewayConfiguresPingsAndStopsTheService() throws Exception {
        Greeter greeter = new Greeter();
        GatewayFixture.Events events = new GatewayFixture.Events();
        // Connects the access itself so the Events recorder sees its connect and disconnect.
        BusAccess server = fixture.bus(null, false);
        server.connect(fixture.settings(), events);
        register(server, greeter, null);

        // The configuration JSON reaches the subscriber as a ServiceConfigurationEvent and is read
        // back below as level 3.
        fixture.gateway.command("configure test.greeter {\"level\":3}");
        fixture.gateway.command("ping test.greeter");
        // The service still answers after the ping and configure commands.
        assertEquals("hello Ann", query(fixture.bus(), "greet", "Ann").results().get("data").asText());
        // Waits up to 10 seconds, since the configuration event arrives asynchronously.
        assertEquals(3, greeter.configured.get(10, TimeUnit.SECONDS).getConfiguration().get("level").asInt());

        // Stopping the service disconnects its access and raises the stopping and stopped events,
        // in that order.
        fixture.gateway.command("stop test.greeter");
        assertEquals(List.of("connect", "disconnect"), List.of(events.next(), events.next()));
        assertEquals(List.of(ServiceStoppingEvent.class, ServiceStoppedEvent.class), greeter.events.stream().map(Object::getClass)
                .filter(type -> type.getSimpleName().startsWith("ServiceStop")).toList());
    }
}

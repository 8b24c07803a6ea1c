package com.dratetro.acs.service;

import static com.dratetro.acs.service.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.HealthCheckReporter;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.HealthCheck;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Param;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.service.health.HealthStatus;
import com.dratetro.acs.bus.service.info.ServiceInfoFactory;
import com.dratetro.acs.metrics.Metrics;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.ipc.protobuf.service.ServiceWebsocketEndpoint;
import com.dratetro.acs.service.access.ProxyBusAccess;
import com.dratetro.acs.service.exception.BusAccessForbiddenMultipleServicesRegistrationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiceJobsTest {

    private final GatewayFixture fixture = new GatewayFixture();

    @BusService(type = "test.greeter", version = 1)
    public static class Greeter {
        @Operation
        public String greet(@Param("name") String name) {
            return "hello " + name;
        }

        @HealthCheck
        public void health(HealthCheckReporter<Map<String, Object>> reporter) {
            reporter.report(HealthStatus.RECOVERING, Map.of("queue", 7));
        }
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    private static Message query(BusAccess bus, String operation) throws Exception {
        FutureQueryAsyncCallback reply = new FutureQueryAsyncCallback();
        bus.query(new MutableMessage("test.greeter", "global", 1, operation), null, reply);
        return await(reply).result;
    }

    @Test
    void customHealthCheckSurvivesRegistrationFromServiceInfo() throws Exception {
        fixture.bus().registerService(ServiceInfoFactory.createServiceInfo(new Greeter()));

        Message health = query(fixture.bus(), "serviceHealth");

        assertEquals("custom", health.results().get("healthVerifier").asText());
        assertEquals("recovering", health.results().get("healthStatus").asText());
        assertEquals(Map.of("queue", 7), health.results().get("customHealthInfo").asObject(Map.class));
    }

    @Test
    void gatewayRefusalOfARepeatedRegistrationKeepsItsType() throws Exception {
        MetricsFacade metrics = Metrics.createNullMetrics();
        ServiceWebsocketEndpoint endpoint = new ServiceWebsocketEndpoint(metrics);
        IpcMessageBrokerClient broker = new IpcMessageBrokerClient(null, endpoint, metrics);
        ProxyBusAccess bus = new ProxyBusAccess(broker, endpoint, metrics);
        bus.connect(fixture.settings());
        try {
            bus.registerService(new Greeter());

            // The registration is sent again, as a reconnect does; the gateway already holds it.
            assertThrows(BusAccessForbiddenMultipleServicesRegistrationException.class, broker::start);
        } finally {
            bus.disconnect();
        }
    }

    @Test
    void unregisterWhileDisconnectedReportsOnlyThatError() throws Exception {
        List<CallbackError> errors = new ArrayList<>();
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

        assertEquals(1, errors.size());
        assertEquals(CallbackErrorType.INTERNAL, errors.get(0).getType());
        assertEquals("BusAccess is not connected to the bus", errors.get(0).getMessage());
    }
}

package com.dratetro.acs.service;

import static com.dratetro.acs.service.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.OperationContext;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Param;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MutableMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CallJobsTest {

    private final GatewayFixture fixture = new GatewayFixture();

    @BusService(type = "test.relay", version = 1)
    public static class Relay {
        @Operation
        public void versionOf(@Param("type") String type, OperationContext<String> context) {
            try {
                context.respond("version " + context.getBusAccess().getDefaultVersion(type, "global"));
            } catch (Exception e) {
                context.respond(e.getClass().getSimpleName());
            }
        }
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    private static Message query(BusAccess bus, Message request) throws Exception {
        FutureQueryAsyncCallback reply = new FutureQueryAsyncCallback();
        bus.query(request, null, reply);
        return await(reply).result;
    }

    @Test
    void busErrorOfACallFromInsideAnOperationReachesItAsItself() throws Exception {
        fixture.bus().registerService(new Relay());
        MutableMessage request = new MutableMessage("test.relay", "global", 1, "versionOf");
        request.parameters().put("type", "test.nowhere");

        assertEquals("DestinationNotFoundException", query(fixture.bus(), request).results().get("data").asText());
    }
}

/*
 * Runs end-to-end calls against a gateway started by GatewayFixture and the BusAccess it provides.
 * Calc and EuCalc serve test.calc in two realms and versions, Relay serves test.relay and calls
 * back into the bus while handling, and CalcClient is the typed proxy interface. The tests cover
 * each query form, timeouts and missing services, send versus broadcast, proxy results, errors and
 * steering, zones, and carrying the incoming transaction id into calls made by a handler. The
 * fixture is closed after each test.
 */
package com.dratetro.acs.service;

import static com.dratetro.acs.service.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusClient;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.ClientResponder;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.OperationContext;
import com.dratetro.acs.bus.TimeOutException;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.annotations.Operation;
import com.dratetro.acs.bus.annotations.Param;
import com.dratetro.acs.bus.annotations.Result;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.error.BusError;
import com.dratetro.acs.bus.impl.FutureResponseHandler;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.service.ServiceException;
import com.dratetro.acs.bus.service.adapter.MessageProcessingHelper;
import com.dratetro.acs.service.access.ProxyBusAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CallTest {

    /**
     * JUnit creates one test instance per test method by default, so each test gets its own
     * fixture, closed by stop().
     */
    private final GatewayFixture fixture = new GatewayFixture();

    /**
     * Serves test.calc version 2, the version the message helpers below address.
     */
    @BusService(type = "test.calc", version = 2)
    public static class Calc {
        final BlockingQueue<String> recorded = new LinkedBlockingQueue<>();

        @Operation
        @Result("sum")
        public int add(@Param("a") int a, @Param("b") int b) {
            return a + b;
        }

        /**
         * Sleeps for the requested milliseconds, so a caller forces a timeout by asking for more
         * than its limit.
         */
        @Operation
        public String slow(@Param("ms") long ms) throws InterruptedException {
            Thread.sleep(ms);
            return "done";
        }

        /**
         * Returns nothing; each delivered call adds its text to recorded, which the send and
         * broadcast test drains to count deliveries.
         */
        @Operation
        public void record(@Param("text") String text) {
            recorded.add(text);
        }

        /**
         * Takes the raw Message and returns the transaction id from its context, which Relay
         * compares with its own.
         */
        @Operation
        public String transaction(Message in) {
            return MessageProcessingHelper.getTransactionId(in.context());
        }

        /**
         * Always throws a ServiceException with BusError code NOPE, which the proxy test expects
         * to reach the responder.
         */
        @Operation
        public void fail() throws ServiceException {
            throw new ServiceException(new BusError("NOPE", Map.of(), "refused"));
        }
    }

    /**
     * Same type in realm eu at version 1, returning the negated sum so a reply from it is told
     * apart from Calc's.
     */
    @BusService(type = "test.calc", realm = "eu", version = 1)
    public static class EuCalc {
        @Operation
        @Result("sum")
        public int add(@Param("a") int a, @Param("b") int b) {
            return -(a + b);
        }
    }

    /**
     * Each operation has a blocking form that returns the result or throws BusAccessException, and
     * a form that hands the outcome to a ClientResponder.
     */
    @BusService(type = "test.calc", version = 2)
    public interface CalcClient {
        @Operation
        @Result("sum")
        int add(@Param("a") int a, @Param("b") int b) throws BusAccessException;

        @Operation
        @Result("sum")
        void add(@Param("a") int a, @Param("b") int b, ClientResponder<Integer> responder);

        @Operation
        String slow(@Param("ms") long ms) throws BusAccessException;

        @Operation
        void slow(@Param("ms") long ms, ClientResponder<String> responder);

        @Operation
        void fail(ClientResponder<String> responder);
    }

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

        @Operation
        public void relayTransaction(OperationContext<String> context) throws BusAccessException {
            context.respond(MessageProcessingHelper.getTransactionId(context.getMessage().context()) + " "
                    + queryTransaction(context.getBusAccess()));
        }
    }

    /** Records what the callback, future or handler of one call received. */
    private static final class Outcome<T> extends CompletableFuture<Object> implements ClientResponder<T> {
        /**
         * A CompletableFuture completes only once, so outcome() returns whichever of reply, error
         * code or timeout text arrived first.
         */
        @Override
        public void handleResponse(T reply, Message raw) {
            complete(reply);
        }

        @Override
        public void handleErrors(Set<BusError> errors, Message request) {
            // Only the first error of the set is kept, as its code.
            complete(errors.iterator().next().getCode());
        }

        @Override
        public void handleTimeout(long timeout, Message request) {
            // The timeout becomes text such as "timeout 300", which the steering test compares
            // against.
            complete("timeout " + timeout);
        }

        Object outcome() throws Exception {
            // Waits at most 15 s so a lost reply fails the test instead of hanging it.
            return get(15, TimeUnit.SECONDS);
        }
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    /**
     * Builds a global version 2 add request for Calc with a and b as parameters.
     */
    private static MutableMessage add(int a, int b) {
        MutableMessage request = new MutableMessage("test.calc", "global", 2, "add");
        request.parameters().put("a", a);
        request.parameters().put("b", b);
        return request;
    }

    private static MutableMessage slow(long ms) {
        MutableMessage request = new MutableMessage("test.calc", "global", 2, "slow");
        request.parameters().put("ms", ms);
        return request;
    }

    /**
     * Runs the callback form of query and waits on it through GatewayFixture.await; the result
     * carries result, error or timeout.
     */
    private static FutureAsyncResult<Message> query(BusAccessClient bus, Message request, MessageOptions options) throws Exception {
        FutureQueryAsyncCallback reply = new FutureQueryAsyncCallback();
        bus.query(request, options, reply);
        return await(reply);
    }

    private static String queryTransaction(BusAccess bus) throws BusAccessException {
        // A plain String return comes back under the result key data.
        return bus.query(new MutableMessage("test.calc", "global", 2, "transaction")).results().get("data").asText();
    }

    @Test
    void queryFormsGetTheAnswer() throws Exception {
        fixture.bus().registerService(new Calc());
        BusAccess client = fixture.bus();

        // Five query forms on one service: callback, blocking, blocking with options, querySync's
        // future and a FutureResponseHandler; each sum is checked.
        assertEquals(5, query(client, add(2, 3), null).result.results().get("sum").asInt());
        assertEquals(7, client.query(add(3, 4)).results().get("sum").asInt());
        assertEquals(9, client.query(add(4, 5), new MessageOptions(5000)).results().get("sum").asInt());
        assertEquals(11, client.querySync(add(5, 6)).get(15, TimeUnit.SECONDS).results().get("sum").asInt());
        FutureResponseHandler handler = new FutureResponseHandler(5000);
        client.query(add(6, 7), handler);
        assertEquals(13, handler.getResponse().get(15, TimeUnit.SECONDS).results().get("sum").asInt());
    }

    @Test
    void queriesReportTimeoutAndMissingService() throws Exception {
        fixture.bus().registerService(new Calc());
        BusAccess client = fixture.bus();

        // The 2000 ms call outlives the 300 ms option: the callback form flags a timeout and the
        // blocking form throws TimeOutException.
        assertTrue(query(client, slow(2000), new MessageOptions(300)).timeout);
        assertThrows(TimeOutException.class, () -> client.query(slow(2000), new MessageOptions(300)));

        // No service has type test.nowhere, so the callback gets an INTERNAL error with the text
        // "Destination not found".
        FutureAsyncResult<Message> missing = query(client, new MutableMessage("test.nowhere", "global", 1, "add"), null);
        assertEquals(CallbackErrorType.INTERNAL, missing.error.getType());
        assertEquals("Destination not found", missing.error.getMessage());
    }

    @Test
    void gatewayProxyConfigurationSetsTheNextQueriesTimeoutAndKeepsTheGateway() throws Exception {
        fixture.bus().registerService(new Calc());
        ProxyBusAccess relay = (ProxyBusAccess) fixture.bus();
        relay.registerService(new Relay());

        // The gateway pushes a configuration with query.timeout 1500 to test.relay; the loop polls
        // up to 5 s (50 times 100 ms) until the settings show it.
        fixture.gateway.command("proxy test.relay {\"query.timeout\":\"1500\"}");
        for (int i = 0; i < 50 && relay.getSettings().getQueryTimeout() != 1500; i++) {
            Thread.sleep(100);
        }

        long start = System.nanoTime();
        assertTrue(query(relay, slow(3000), null).timeout);
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // With no options the 3000 ms call must time out near the pushed 1500 ms: at least 1400 ms
        // and well before the 3000 ms reply.
        assertTrue(millis >= 1400 && millis < 2800, millis + " ms");
        // The push changes only the timeout: the gateway port stays the fixture's and calls still
        // get through.
        assertEquals(fixture.port, relay.getSettings().getGatewayUnsecurePort());
        assertEquals(5, query(relay, add(2, 3), null).result.results().get("sum").asInt());
    }

    @Test
    void sendReachesOneServiceAndBroadcastReachesAll() throws Exception {
        Calc first = new Calc();
        Calc second = new Calc();
        fixture.bus().registerService(first);
        fixture.bus().registerService(second);
        BusAccess client = fixture.bus();
        MutableMessage record = new MutableMessage("test.calc", "global", 2, "record");

        record.parameters().put("text", "sent");
        FutureAsyncCallback<Void> sent = new FutureAsyncCallback<>();
        // send must reach one of the two Calc instances and broadcast both, so three texts arrive
        // in all.
        client.send(record, null, sent);
        assertNull(await(sent).error);
        record.parameters().put("text", "broadcast");
        FutureAsyncCallback<Void> broadcast = new FutureAsyncCallback<>();
        client.broadcast(record, null, broadcast);
        assertNull(await(broadcast).error);

        List<String> received = new ArrayList<>();
        // Polls up to 5 s for three texts, then waits 200 ms and drains again so a fourth, extra
        // delivery would show.
        for (int i = 0; i < 100 && received.size() < 3; i++) {
            Thread.sleep(50);
            first.recorded.drainTo(received);
            second.recorded.drainTo(received);
        }
        Thread.sleep(200);
        first.recorded.drainTo(received);
        second.recorded.drainTo(received);
        // Delivery order across the two instances is not fixed, so the texts are sorted before
        // comparing.
        Collections.sort(received);
        assertEquals(List.of("broadcast", "broadcast", "sent"), received);
    }

    @Test
    void proxyClientMapsResultsErrorsAndTimeoutsAndIsSteeredForTheNextCall() throws Exception {
        fixture.bus().registerService(new Calc());
        fixture.bus().registerService(new EuCalc());
        BusAccess client = fixture.bus();
        CalcClient calc = client.getProxyClient(CalcClient.class);

        // The blocking add unwraps sum to an int; the responder forms deliver the sum, or the NOPE
        // code from fail.
        assertEquals(5, calc.add(2, 3));
        Outcome<Integer> sum = new Outcome<>();
        calc.add(3, 4, sum);
        assertEquals(7, sum.outcome());
        Outcome<String> failed = new Outcome<>();
        calc.fail(failed);
        assertEquals("NOPE", failed.outcome());

        // asBusClient steers this proxy: the 300 ms timeout applies to the slow call, reported as
        // "timeout 300".
        BusClient steering = client.asBusClient(calc);
        steering.setTimeout(300, TimeUnit.MILLISECONDS);
        Outcome<String> late = new Outcome<>();
        calc.slow(2000, late);
        assertEquals("timeout 300", late.outcome());
        // Realm eu and version 1 steer only the next call, which EuCalc answers with -5; the call
        // after it goes back to Calc and gives 5.
        steering.setServiceRealm("eu");
        steering.setServiceVersion(1);
        assertEquals(-5, calc.add(2, 3));
        assertEquals(5, calc.add(2, 3));
    }

    @Test
    void syncProxyCallReportsTheGatewayTimeout() throws Exception {
        fixture.bus().registerService(new Calc());
        // A separate client built here from the fixture's settings with query.timeout 300, so the
        // sync proxy call to slow(3000) must throw TimeOutException; it is disconnected in
        // finally.
        Map<String, String> settings = fixture.settingsMap();
        settings.put("query.timeout", "300");
        BusAccess client = new IpcBusAccessFactory(new IpcEnvAwareBusAccessSettings(settings)).createBusAccess(null, true);
        try {
            assertThrows(TimeOutException.class, () -> client.getProxyClient(CalcClient.class).slow(3000));
        } finally {
            client.disconnect();
        }
    }

    @Test
    void callsFromInsideHandlersCarryTheIncomingTransaction() throws Exception {
        fixture.bus().registerService(new Calc());
        fixture.bus().registerService(new Relay());
        BusAccess client = fixture.bus();

        // Relay answers with two ids; equal halves show the nested query carried the incoming
        // transaction.
        String[] transactions = client.query(new MutableMessage("test.relay", "global", 1, "relayTransaction"))
                .results().get("data").asText().split(" ");
        assertEquals(transactions[0], transactions[1]);

        CompletableFuture<String> fromChannel = new CompletableFuture<>();
        // The same check for a channel handler: its nested query must carry the posted message's
        // transaction id, and a failure completes the future with that exception.
        client.subscribeToChannel("test.jobs", List.of(), context -> {
            try {
                fromChannel.complete(MessageProcessingHelper.getTransactionId(context.getChannelMessage().context()) + " "
                        + queryTransaction(context.getBusAccess()));
            } catch (BusAccessException e) {
                fromChannel.completeExceptionally(e);
            }
        }, null, null);
        fixture.bus().postToChannel(new MutableChannelMessage("test.jobs", "job.created"), null);
        transactions = fromChannel.get(15, TimeUnit.SECONDS).split(" ");
        assertEquals(transactions[0], transactions[1]);
    }

    @Test
    void busErrorOfACallFromInsideAnOperationReachesItAsItself() throws Exception {
        fixture.bus().registerService(new Relay());
        MutableMessage request = new MutableMessage("test.relay", "global", 1, "versionOf");
        request.parameters().put("type", "test.nowhere");

        // versionOf asks for the default version of an unknown type; the nested call's exception
        // must reach the handler as DestinationNotFoundException, not wrapped in another class.
        assertEquals("DestinationNotFoundException", query(fixture.bus(), request, null).result.results().get("data").asText());
    }

    @Test
    void zonesRouteTheSameCalls() throws Exception {
        fixture.bus().registerService(new Calc());
        BusAccess client = fixture.bus();

        // A named zone, the local zone and multi-zone access must each route the add to the same
        // Calc.
        assertEquals(3, query(client.zone("11111111-2222-3333-4444-555555555555"), add(1, 2), null).result.results().get("sum").asInt());
        assertEquals(4, query(client.localZone(), add(2, 2), null).result.results().get("sum").asInt());
        assertEquals(5, query(client.multiZone(), add(2, 3), null).result.results().get("sum").asInt());
    }
}

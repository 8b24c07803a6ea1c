/*
 * Exercises channel messaging through bus accesses made by GatewayFixture, which is closed after
 * each test: subscribing with and without bindings or a shared group, posting with and without a
 * callback, unsubscribing from one channel or from all, keeping subscriptions across a gateway
 * restart, and sending alerts through AlertSender. Inbox turns either handler style into a
 * blocking queue, so take can wait for deliveries that arrive asynchronously. The subscribe and
 * post helpers wait on a FutureAsyncCallback, so each step is acknowledged before the next one
 * starts. Deliveries are compared as sets of subjects, so arrival order does not matter.
 */
package com.dratetro.acs.service;

import static com.dratetro.acs.service.GatewayFixture.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.FutureAsyncCallback;
import com.dratetro.acs.bus.annotations.BusService;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.channel.impl.MutableChannelContext;
import com.dratetro.acs.bus.impl.alert.AlertSender;
import com.dratetro.acs.bus.impl.alert.Level;
import com.dratetro.acs.bus.impl.alert.ServiceStatusAlert;
import com.dratetro.acs.bus.service.info.ServiceInfoFactory;
import com.dratetro.acs.bus.service.status.ServiceStatus;
import com.dratetro.acs.bus.service.status.StatusCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ChannelTest {

    /**
     * A new fixture for each test, because JUnit creates a test instance per test method by
     * default; stop closes it afterwards.
     */
    private final GatewayFixture fixture = new GatewayFixture();

    /**
     * Has no members; the tests expect its annotated type, test.alerting, to be named in the alert
     * text.
     */
    @BusService(type = "test.alerting", version = 1)
    public static class Alerting {
    }

    /** Collects the messages a handler, or its subscriber form, receives. */
    static final class Inbox implements ChannelMessageHandler {
        /**
         * An unbounded, thread-safe queue, so handlers can add from any thread while the test
         * polls it with a timeout.
         */
        final BlockingQueue<ChannelMessage> messages = new LinkedBlockingQueue<>();

        @Override
        public void onChannelMessage(ChannelContext context) {
            messages.add(context.getChannelMessage());
        }

        /**
         * Feeds the same queue through the ChannelSubscriber style, which gets the message
         * directly rather than through a context. End-of-channel notices are ignored, so the queue
         * only ever holds messages.
         */
        ChannelSubscriber asSubscriber() {
            return new ChannelSubscriber() {
                @Override
                public void onChannelMessage(ChannelMessage message) {
                    messages.add(message);
                }

                @Override
                public void onEndOfChannel(String channel) {
                }
            };
        }

        /** The next n messages by subject. */
        Map<String, ChannelMessage> take(int n) throws InterruptedException {
            // Keyed by subject, so two messages with the same subject collapse into one entry. The
            // tests post distinct subjects, so the key set shows exactly which ones arrived.
            Map<String, ChannelMessage> bySubject = new HashMap<>();
            for (int i = 0; i < n; i++) {
                // Waits up to ten seconds for each message. A null result means a timeout, and the
                // failure message lists what did arrive, for example only [weather] when sport.ski
                // never came.
                ChannelMessage message = messages.poll(10, TimeUnit.SECONDS);
                assertNotNull(message, "only " + bySubject.keySet() + " arrived");
                bySubject.put(message.getSubject(), message);
            }
            return bySubject;
        }
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    /**
     * Uses the callback form and blocks until the callback completes, for at most 15 seconds
     * through await. The test fails if that acknowledgement carries an error. Null bindings and
     * null options are passed on as they are.
     */
    private static void subscribe(BusAccess bus, String channel, List<String> bindings, ChannelMessageHandler handler, ChannelOptions options) throws Exception {
        FutureAsyncCallback<Void> done = new FutureAsyncCallback<>();
        bus.subscribeToChannel(channel, bindings, handler, options, done);
        assertNull(await(done).error);
    }

    /**
     * Posts a message that has only a channel and a subject, then waits for the post callback, so
     * later steps run only after the post was accepted.
     */
    private static void post(BusAccess bus, String channel, String subject) throws Exception {
        FutureAsyncCallback<Void> done = new FutureAsyncCallback<>();
        bus.postToChannel(new MutableChannelMessage(channel, subject), done);
        assertNull(await(done).error);
    }

    /**
     * Four subscriptions on one created channel: one without bindings, one bound to sport.*, and
     * two members of group "group" on two bus accesses. Expected: all gets both subjects with the
     * data intact, sport gets only sport.ski, and the group as a whole gets each subject once.
     */
    @Test
    void postReachesEverySubscriberWhoseBindingsMatchAndOneMemberOfASharedGroup() throws Exception {
        BusAccess bus = fixture.bus();
        BusAccess other = fixture.bus();
        // The name comes from the channel the bus access created, so the test does not pick one.
        String channel = ((MutableChannelContext) bus.createChannel()).getName();
        Inbox all = new Inbox();
        Inbox sport = new Inbox();
        Inbox shared = new Inbox();
        subscribe(bus, channel, null, all, null);
        subscribe(bus, channel, List.of("sport.*"), sport, null);
        // The same Inbox subscribes through both accesses under one group name, so its queue
        // collects what either member receives. If both members got a copy, the queue would hold
        // four messages and the poll below would not return null.
        subscribe(bus, channel, null, shared, new ChannelOptions("group"));
        subscribe(other, channel, null, shared, new ChannelOptions("group"));

        // Posted without a callback, unlike sport.ski, so both post forms are covered.
        MutableChannelMessage weather = new MutableChannelMessage(channel, "weather");
        weather.data().put("text", "rain");
        bus.postToChannel(weather);
        post(bus, channel, "sport.ski");
        bus.closeChannel(channel);

        Map<String, ChannelMessage> received = all.take(2);
        assertEquals(Set.of("weather", "sport.ski"), received.keySet());
        assertEquals("rain", received.get("weather").data().get("text").asText());
        assertEquals(Set.of("sport.ski"), sport.take(1).keySet());
        assertEquals(Set.of("weather", "sport.ski"), shared.take(2).keySet());
        // Half a second of quiet after the two takes shows there is no third copy, so each post
        // went to only one group member.
        assertNull(shared.messages.poll(500, TimeUnit.MILLISECONDS));
        // sport.take(1) already consumed the one match, so an empty queue means the sport.*
        // binding filtered out weather.
        assertTrue(sport.messages.isEmpty());
    }

    @Test
    void unsubscribeEndsOneChannelOrAllForHandlersAndSubscribers() throws Exception {
        BusAccess bus = fixture.bus();
        Inbox handler = new Inbox();
        Inbox old = new Inbox();
        Inbox witness = new Inbox();
        ChannelSubscriber subscriber = old.asSubscriber();
        // The subscriber form has no callback. On channel b it is bound to keep.#, so "drop" must
        // not reach it.
        bus.subscribeToChannel("a", subscriber);
        bus.subscribeToChannel("b", List.of("keep.#"), subscriber);
        // Acknowledged after the gateway took the subscriptions above, which have no callback.
        subscribe(bus, "a", null, handler, null);
        subscribe(bus, "b", null, handler, null);
        // witness stays subscribed to b for the whole test. Once it has received a later post, the
        // other inboxes can be checked as empty.
        subscribe(bus, "b", null, witness, null);

        post(bus, "a", "x");
        post(bus, "b", "keep.1");
        post(bus, "b", "drop");
        assertEquals(Set.of("x", "keep.1", "drop"), handler.take(3).keySet());
        assertEquals(Set.of("x", "keep.1"), old.take(2).keySet());
        // Drains the two b posts, so witness's queue only holds what is posted from here on.
        witness.take(2);

        // The subscriber's unsubscribe has no callback, while the handler's unsubscribe is
        // awaited. If y still arrived, the single takes below would return it instead of keep.2.
        bus.unsubscribeFromChannel("a", subscriber);
        FutureAsyncCallback<Void> done = new FutureAsyncCallback<>();
        bus.unsubscribeFromChannel("a", handler, done);
        assertNull(await(done).error);
        post(bus, "a", "y");
        post(bus, "b", "keep.2");
        assertEquals(Set.of("keep.2"), handler.take(1).keySet());
        assertEquals(Set.of("keep.2"), old.take(1).keySet());

        // Removes each inbox from every channel at once; afterwards keep.3 should reach only
        // witness.
        bus.unsubscribeFromChannels(subscriber);
        done = new FutureAsyncCallback<>();
        bus.unsubscribeFromChannels(handler, done);
        assertNull(await(done).error);
        post(bus, "b", "keep.3");
        // These two messages are keep.2 from the previous round and keep.3. Once keep.3 has
        // reached witness, empty queues for handler and old show that neither received it.
        witness.take(2);
        assertTrue(handler.messages.isEmpty());
        assertTrue(old.messages.isEmpty());
    }

    @Test
    void subscriptionStillReceivesWithItsBindingsAfterAReconnect() throws Exception {
        GatewayFixture.Events events = new GatewayFixture.Events();
        // Created unconnected, so connect can attach the events listener that records the
        // reconnect.
        BusAccess bus = fixture.bus(null, false);
        bus.connect(fixture.settings(), events);
        Inbox inbox = new Inbox();
        subscribe(bus, "news", List.of("kept"), inbox, null);

        fixture.restartGateway();
        // Waiting for the second connect ensures the access is back on the restarted gateway
        // before posting. "dropped" does not match the binding, so receiving only "kept" shows the
        // subscription kept its bindings.
        assertEquals(List.of("connect", "disconnect", "connect"), List.of(events.next(), events.next(), events.next()));
        post(bus, "news", "dropped");
        post(bus, "news", "kept");

        assertEquals(Set.of("kept"), inbox.take(1).keySet());
    }

    @Test
    void alertReachesTheAlertChannelWithTitleTextAndType() throws Exception {
        BusAccess bus = fixture.bus();
        Inbox alerts = new Inbox();
        // Subscribes before sending, so the alert cannot be missed.
        subscribe(bus, "avid.acs.alert.event", null, alerts, null);

        // The alert arrives with the level name as its subject, which is why take keys it under
        // "warning".
        AlertSender.create(bus).sendAlert(Level.warning,
                new ServiceStatusAlert(ServiceInfoFactory.createServiceInfo(new Alerting()), new ServiceStatus(StatusCode.WARNING, "disk low")));

        ChannelMessage alert = alerts.take(1).get("warning");
        assertEquals("Gateway: Service status changed", alert.data().get("title").asText());
        // Only the start is checked: the service type, the new status and the status message,
        // followed by a newline and further text.
        assertTrue(alert.data().get("text").asText().startsWith("Status for 'test.alerting' changed to 'warning' disk low\n"));
        assertEquals("serviceStatus", alert.data().get("type").asText());
    }

    /**
     * Once the bus is disconnected, the post fails with a BusAccessException, but sendAlert on the
     * same bus returns without throwing; the test passes if that call completes.
     */
    @Test
    void postAfterDisconnectThrowsButAnAlertIsOnlyLogged() throws Exception {
        BusAccess bus = fixture.bus();
        bus.disconnect();

        assertThrows(BusAccessException.class, () -> post(bus, "news", "late"));
        AlertSender.create(bus).sendAlert(Level.error,
                new ServiceStatusAlert(ServiceInfoFactory.createServiceInfo(new Alerting()), new ServiceStatus(StatusCode.ERROR, null)));
    }
}

/*
 * Checks that a subscriber which subscribes another object from inside its own handler does not
 * cut short delivery of the same post to the other subscribers; each Recruiter counts the String
 * events it gets.
 */
package com.dratetro.acs.bus.events.eventbus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.acs.bus.annotations.Subscribe;

import org.junit.jupiter.api.Test;

class DefaultEventBusTest {

    /** Subscribes one more object on its first event. */
    public static class Recruiter {
        private final EventBus bus;
        int received;

        Recruiter(EventBus bus) {
            this.bus = bus;
        }

        @Subscribe
        public void on(String event) {
            // The post-increment compares the old count, so only the first event (0 to 1)
            // subscribes a new object; later ones only count.
            if (received++ == 0) {
                bus.subscribe(new Object());
            }
        }
    }

    @Test
    void aHandlerThatSubscribesDoesNotStopTheDelivery() {
        DefaultEventBus bus = new DefaultEventBus();
        Recruiter first = new Recruiter(bus);
        Recruiter second = new Recruiter(bus);
        bus.subscribe(first);
        bus.subscribe(second);

        bus.post("event");
        bus.post("event");

        assertEquals(2, first.received);
        assertEquals(2, second.received);
    }
}

/*
 * Checks that a FutureResponseHandler completes its future with the first outcome it is told of
 * and ignores any that arrive later.
 */
package com.dratetro.acs.bus.impl;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dratetro.acs.bus.TimeOutException;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MutableMessage;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class FutureResponseHandlerTest {

    @Test
    void theFirstOutcomeWins() throws Exception {
        Message response = new MutableMessage("test.calc", "global", 1, "add");
        FutureResponseHandler answered = new FutureResponseHandler(1000);
        answered.onResponse(response);
        answered.onTimeout();
        answered.onMessageProcessingError("late");
        // The response came first, so the later timeout and error change nothing and get yields
        // that same message.
        assertSame(response, answered.getResponse().get(1, TimeUnit.SECONDS));

        FutureResponseHandler timedOut = new FutureResponseHandler(1000);
        timedOut.onTimeout();
        timedOut.onResponse(response);
        // Here the timeout came first: get throws ExecutionException with a TimeOutException
        // cause, and the later response is ignored.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> timedOut.getResponse().get(1, TimeUnit.SECONDS));
        assertInstanceOf(TimeOutException.class, failure.getCause());
    }
}

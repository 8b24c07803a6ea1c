/*
 * Turns callback-style delivery of a query outcome into a Future<Message>. Each of the three
 * ResponseHandler callbacks hands its outcome to one shared FutureImpl, which opens a one-shot
 * latch and wakes any thread blocked in get. get then returns the response message, or throws
 * ExecutionException wrapping a TimeOutException for a timeout or a BusAccessException for an
 * error. The first outcome wins, and cancelling is not supported.
 */
package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.TimeOutException;
import com.dratetro.acs.bus.message.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

public class FutureResponseHandler implements ResponseHandler {

    private final FutureImpl future;

    private enum Reason {
        MESSAGE, TIMEOUT, ERROR
    }
    
    public FutureResponseHandler(long timeout) {
        this.future = new FutureImpl(timeout);
    }
    
    public void onResponse(@Nonnull Message response) {
        future.setResult(Reason.MESSAGE, response, null);
    }
    
    public void onMessageProcessingError(@Nonnull String error) {
        future.setResult(Reason.ERROR, null, error);
    }
    
    public void onTimeout() {
        future.setResult(Reason.TIMEOUT, null, null);
    }

    public Future<Message> getResponse() {
        return future;
    }

    private static final class FutureImpl implements Future<Message> {
        
        /**
         * A count of one makes the latch a one-shot gate: it opens on the first setResult, and
         * isDone, get and setResult's guard all rely on it staying at zero afterwards.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private final String         timeoutMessage;

        /**
         * These are written before countDown, so a thread that returns from await sees them set.
         */
        private Reason  reason;
        private Message response;
        private String  error;

        public FutureImpl(long timeout) {
            // The timeout only shapes this text; for example, 5000 gives "Query timed out after
            // 5000 milliseconds.".
            timeoutMessage = String.format("Query timed out after %d milliseconds.", timeout);
        }

        /**
         * Only the first call sets the three fields and opens the latch; later calls are ignored,
         * so the first outcome stays.
         */
        public synchronized void setResult(Reason reason, Message response, String error) {
            if (latch.getCount() == 0) {
                return;
            }
            this.reason = reason;
            this.response = response;
            this.error = error;
            latch.countDown();
        }
        
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is refused and leaves the latch untouched, which keeps isCancelled false.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return latch.getCount() == 0;
        }

        @Override
        public Message get() throws InterruptedException, ExecutionException {
            latch.await();
            return resolve();
        }

        @Override
        public Message get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            if (latch.await(timeout, unit)) {
                return resolve();
            } else {
                // This is java.util.concurrent's TimeoutException, meaning no callback has arrived
                // yet; a bus-level query timeout is reported by get as an ExecutionException
                // instead.
                throw new TimeoutException("Cannot resolve result in specified time.");
            }
        }

        private Message resolve() throws ExecutionException {
            // resolve runs only after the latch has opened, so reason was already set by
            // setResult.
            switch (reason) {
                case MESSAGE:
                    return response;
                case TIMEOUT:
                    throw new ExecutionException(new TimeOutException(timeoutMessage));
                case ERROR:
                    throw new ExecutionException(new BusAccessException(error));
                default:
                    throw new IllegalStateException("Invalid handler return code.");
            }
        }
        
    }

}

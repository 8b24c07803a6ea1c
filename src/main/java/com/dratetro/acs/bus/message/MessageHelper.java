/*
 * Turns the pending result of a bus query into a Message or an exception. One method blocks on a
 * plain Future with no time limit. The other waits a given number of milliseconds on a query
 * callback and reads its result object. Both rethrow a BusAccessException found as the cause of an
 * execution failure. Both wrap interruptions and other failures in BusClientRuntimeException.
 */
package com.dratetro.acs.bus.message;

import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusClientRuntimeException;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.TimeOutException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class MessageHelper {


    private MessageHelper() {
        //no instances
    }

    public static Message getMessageFromFuture(Future<Message> futureTask) throws BusAccessException {
        try {
            return futureTask.get();
        }
        catch (InterruptedException e) {
            throw new BusClientRuntimeException(e);
        }
        catch (ExecutionException e) {
            // The cause is checked so that a BusAccessException raised by the task reaches the
            // caller unwrapped; any other cause is wrapped together with the ExecutionException.
            Throwable cause  = e.getCause();
            if(cause instanceof BusAccessException) {
                throw (BusAccessException)cause;
            }
            else {
                throw new BusClientRuntimeException(e);
            }
        }
    }

    public static Message getMessageFromFutureResult(FutureQueryAsyncCallback futureQueryAsyncCallback, long timeout) throws BusAccessException {
        try {
            FutureAsyncResult<Message> messageFutureAsyncResult = futureQueryAsyncCallback.get(timeout, TimeUnit.MILLISECONDS);
            // A result flagged as timed out carries no message, so it is reported like a wait that
            // expires.
            if(messageFutureAsyncResult.timeout) {
                throw new TimeoutException();
            }
            // Only the error's message text is carried into the new BusAccessException; its type
            // and stack trace are not.
            if(messageFutureAsyncResult.error != null) {
                throw new BusAccessException(messageFutureAsyncResult.error.getMessage());
            }
            return messageFutureAsyncResult.result;
        }
        catch (InterruptedException e) {
            throw new BusClientRuntimeException(e);
        }
        catch (ExecutionException e) {
            Throwable cause  = e.getCause();
            if(cause instanceof BusAccessException) {
                throw (BusAccessException)cause;
            }
            else {
                throw new BusClientRuntimeException(e);
            }
        }
        catch (TimeoutException e) {
            // Reached both when the wait expires and when the result is flagged as timed out; a
            // call with 5000 produces "Query timed out after 5000 milliseconds."
            throw new TimeOutException(String.format("Query timed out after %d milliseconds.", timeout));
        }
    }


}

/*
 * Turns an asynchronous gateway reply into a blocking call. execute registers this object under
 * the request id and runs the callable that sends the request. It then waits up to the timeout for
 * the one result that onSuccess or onError puts into a single-slot queue.
 */
package com.dratetro.acs.service;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.impl.DefaultCallbackError;
import com.dratetro.acs.service.access.ProxyBusAccessClient;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SyncRequestSender implements AsyncCallback<Map<String, String>> {
    private static final Logger LOG = LoggerFactory.getLogger(ProxyBusAccessClient.class);

    private final long timeout;
    /**
     * With capacity one, a second reply put before the first is taken blocks the thread that
     * delivers it.
     */
    private final BlockingQueue<AckResult> queue = new ArrayBlockingQueue<>(1);

    SyncRequestSender(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void onSuccess(Map<String, String> result) {
        try {
            queue.put(new AckResult(result, null));
        } catch (InterruptedException e) {
            // We are going to ignore the inner exception.
            LOG.debug(e.getMessage(), e);
        }
    }

    @Override
    public void onError(CallbackError error) {
        try {
            queue.put(new AckResult(null, error));
        } catch (InterruptedException e) {
            // We are going to ignore the inner exception.
            LOG.debug(e.getMessage(), e);
        }
    }

    AckResult  execute(Callable<Void> callable, String requestId, BusGatewayToService gatewayToService) throws Exception {
        gatewayToService.addAsyncCallback(requestId, this);
        callable.call();

        try {
            // The timeout is in milliseconds. If no reply arrives in time, poll returns null, so
            // the caller gets null rather than an error result.
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LOG.debug(e.getMessage(), e);
            // Restores the interrupt flag that catching InterruptedException cleared, and reports
            // the interrupted wait as an INTERNAL error.
            Thread.currentThread().interrupt();
            return new AckResult(null, new DefaultCallbackError(CallbackErrorType.INTERNAL, e.getMessage()));
        }
    }
}

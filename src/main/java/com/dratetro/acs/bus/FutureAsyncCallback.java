/*
 * Turns the bus's callback style into a blocking wait. onSuccess or onError stores its value and
 * releases a one-count latch; get waits on that latch, then packs the result, error and timeout
 * flag into a FutureAsyncResult.
 */
package com.dratetro.acs.bus;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An {@link AsyncCallback} that can be waited on. The first onSuccess or onError completes it; get
 * returns the result, the error and the timeout flag together.
 */
public class FutureAsyncCallback<T> implements AsyncCallback<T>, Future<FutureAsyncResult<T>> {

    /**
     * Count 1, so the first callback opens it and later ones leave it open.
     */
    protected final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Copied into each result that get returns.
     */
    protected volatile boolean timeout;
    private volatile T result;
    private volatile CallbackError error;

    @Override
    public void onSuccess(T result) {
        this.result = result;
        latch.countDown();
    }

    @Override
    public void onError(CallbackError error) {
        this.error = error;
        latch.countDown();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancelling is not supported: it always reports failure, and isCancelled stays false.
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
    public FutureAsyncResult<T> get() throws InterruptedException, ExecutionException {
        latch.await();
        return new FutureAsyncResult<>(result, error, timeout);
    }

    @Override
    public FutureAsyncResult<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!latch.await(timeout, unit)) {
            // Raised when neither callback arrived in time; the example's 20-second waits end
            // here.
            throw new TimeoutException();
        }
        return new FutureAsyncResult<>(result, error, this.timeout);
    }
}

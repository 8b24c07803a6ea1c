/*
 * Query callback that records a timeout and then releases the inherited latch.
 */
package com.dratetro.acs.bus;

import com.dratetro.acs.bus.message.Message;

public class FutureQueryAsyncCallback extends FutureAsyncCallback<Message> implements QueryAsyncCallback {

    @Override
    public void onTimeout() {
        // The flag is set before the count drops, so it is already in place when the latch is
        // released.
        this.timeout = true;
        latch.countDown();
    }

}

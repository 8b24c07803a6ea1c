package com.dratetro.acs.bus;

import com.dratetro.acs.bus.message.Message;

/**
 * Define callback methods to notify asynchronous processing of a query
 */
public interface QueryAsyncCallback extends AsyncCallback<Message> {

    /**
     * called when no answer is received in a given time from the called service
     **/
    void onTimeout();
}

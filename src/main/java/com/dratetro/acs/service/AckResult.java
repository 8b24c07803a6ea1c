/*
 * Holds a runtime key/value map and a callback error together as one pair of final references.
 */
package com.dratetro.acs.service;

import com.dratetro.acs.bus.CallbackError;

import java.util.Map;

class AckResult {
    final Map<String, String> runtime;
    final CallbackError callbackError;

    AckResult(Map<String, String> runtime, CallbackError callbackError) {
        this.runtime = runtime;
        this.callbackError = callbackError;
    }
}

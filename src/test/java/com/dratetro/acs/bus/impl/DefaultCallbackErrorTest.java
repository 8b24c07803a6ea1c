/*
 * Checks that DefaultCallbackError maps each ErrorType to the CallbackErrorType of the same name,
 * and that the constructor taking a string name refuses a name it does not know.
 */
package com.dratetro.acs.bus.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.ipc.error.ErrorType;

import org.junit.jupiter.api.Test;

class DefaultCallbackErrorTest {

    @Test
    void wireErrorNamesResolveAndUnknownOnesAreRefused() {
        assertEquals(CallbackErrorType.FORBIDDEN_MULTIPLE, new DefaultCallbackError(ErrorType.FORBIDDEN_MULTIPLE, "m").getType());
        assertEquals(CallbackErrorType.AUTHENTICATION, new DefaultCallbackError(ErrorType.AUTHENTICATION, "m").getType());

        // "teapot" matches no type, so construction itself must throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new DefaultCallbackError("teapot", "m"));
    }
}

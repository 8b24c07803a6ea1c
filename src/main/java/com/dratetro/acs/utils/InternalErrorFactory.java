package com.dratetro.acs.utils;

import com.dratetro.acs.bus.error.BusError;

import java.util.Collections;
import java.util.Map;

/**
 * Factory to create internal errors
 */
public final class InternalErrorFactory {
    // helper to create a null map with correct type.
    private static final Map<String, String> NULL_MAP =
                    null;

    /**
     * Private constructor
     */
    private InternalErrorFactory() {
        // hide constructor
    }

    /**
     * Create resource not found error
     *
     * @param resource resource locator
     * @return instance of BusError
     */
    public static BusError resourceNotFound(String resource) {
        // Delegates with a null message, so the error carries code I0001 and no message.
        return resourceNotFound(resource, null);
    }

    /**
     * Create resource not found error
     *
     * @param resource resource locator
     * @param msg message
     * @return instance of BusError
     */
    public static BusError resourceNotFound(String resource, String msg) {
        // Each factory pairs one fixed code with its kind, and the codes run from I0001 to I0011
        // with none shared. The single entry is keyed "resource", and singletonMap gives an
        // immutable one-entry map that also accepts a null value.
        return new BusError("I0001",
                        Collections.singletonMap("resource", resource), msg);
    }

    /**
     * Create internal service error
     *
     * @return instance of BusError
     */
    public static BusError internalServiceError() {
        // Delegates with a null message, so the error carries code I0002 and no message.
        return internalServiceError(null);
    }

    /**
     * Create internal service error
     *
     * @param msg message
     * @return instance of BusError
     */
    public static BusError internalServiceError(String msg) {
        // There is no parameter for this error. NULL_MAP is a Map-typed null, so this call
        // resolves to the same constructor overload as the singletonMap calls.
        return new BusError("I0002", NULL_MAP, msg);
    }

    /**
     * Create not permitted to execute operation error
     *
     * @param operation operation name
     * @return instance of BusError
     */
    public static BusError notPermittedToExecuteOperation(String operation) {
        // Delegates with a null message.
        return notPermittedToExecuteOperation(operation, null);
    }

    /**
     * Create not permitted to execute operation error
     *
     * @param operation operation name
     * @param msg message
     * @return instance of BusError
     */
    public static BusError
                    notPermittedToExecuteOperation(String operation,
                                    String msg) {
        // The operation name is stored under the key "operation", the same key that
        // operationIsNotImplemented uses.
        return new BusError("I0003",
                        Collections.singletonMap("operation", operation), msg);
    }

    /**
     * Create encoding is not supported error
     *
     * @param encoding encoding name
     * @return instance of BusError
     */
    public static BusError encodingIsNotSupported(String encoding) {
        // Delegates with a null message.
        return encodingIsNotSupported(encoding, null);
    }

    /**
     * Create encoding is not supported error
     *
     * @param encoding encoding name
     * @param msg message
     * @return instance of BusError
     */
    public static BusError encodingIsNotSupported(String encoding, String msg) {
        // The encoding name is stored under the key "encoding". A null name is still stored as
        // {"encoding": null}.
        return new BusError("I0004",
                        Collections.singletonMap("encoding", encoding), msg);
    }

    /**
     * Create request deserialization error
     *
     * @return instance of BusError
     */
    public static BusError requestDeserializationError() {
        // Delegates with a null message.
        return requestDeserializationError(null);
    }

    /**
     * Create request deserialization error
     *
     * @param msg message
     * @return instance of BusError
     */
    public static BusError requestDeserializationError(String msg) {
        // Request deserialization (I0005) and request serialization (I0006) are separate codes.
        // The same split holds for responses with I0007 and I0008.
        return new BusError("I0005", NULL_MAP, msg);
    }

    /**
     * Create request serialization error
     *
     * @return instance of BusError
     */
    public static BusError requestSerializationError() {
        return requestSerializationError(null);
    }

    /**
     * Create request serialization error
     *
     * @param msg message
     * @return instance of BusError
     */
    public static BusError requestSerializationError(String msg) {
        return new BusError("I0006", NULL_MAP, msg);
    }

    /**
     * Create response deserialization error
     *
     * @return instance of BusError
     */
    public static BusError responseDeserializationError() {
        // Delegates with a null message.
        return responseDeserializationError(null);
    }

    /**
     * Create response deserialization error
     *
     * @param msg message
     * @return instance of BusError
     */
    public static BusError responseDeserializationError(String msg) {
        return new BusError("I0007", NULL_MAP, msg);
    }

    /**
     * Create response serialization error
     *
     * @return instance of BusError
     */
    public static BusError responseSerializationError() {
        return responseSerializationError(null);
    }

    /**
     * Create response serialization error
     *
     * @param msg message
     * @return instance of BusError
     */
    public static BusError responseSerializationError(String msg) {
        return new BusError("I0008", NULL_MAP, msg);
    }

    /**
     * Create service is out of memory error
     *
     * @return instance of BusError
     */
    public static BusError serviceIsOutOfMemory() {
        return serviceIsOutOfMemory(null);
    }

    /**
     * Create service is out of memory error
     *
     * @param msg message
     * @return instance of BusError
     */
    public static BusError serviceIsOutOfMemory(String msg) {
        // This only builds the error object. Nothing here reacts to the memory condition itself.
        return new BusError("I0009", NULL_MAP, msg);
    }

    /**
     * Create operation is not implemented error
     *
     * @param operation operation name
     * @return instance of BusError
     */
    public static BusError operationIsNotImplemented(String operation) {
        return operationIsNotImplemented(operation, null);
    }

    /**
     * Create operation is not implemented error
     *
     * @param operation operation name
     * @param msg message
     * @return instance of BusError
     */
    public static BusError operationIsNotImplemented(String operation,
                    String msg) {
        // Uses the same "operation" key as I0003, so readers tell the two apart only by the code.
        return new BusError("I0010",
                        Collections.singletonMap("operation", operation), msg);
    }

    /**
     * Create service communication error
     *
     * @return instance of BusError
     */
    public static BusError serviceCommunicationError() {
        return serviceCommunicationError(null);
    }

    /**
     * Create service communication error
     *
     * @param msg message
     * @return instance of BusError
     */
    public static BusError serviceCommunicationError(String msg) {
        // This is the last code in the series, I0011, and it carries no parameters.
        return new BusError("I0011", NULL_MAP, msg);
    }
}

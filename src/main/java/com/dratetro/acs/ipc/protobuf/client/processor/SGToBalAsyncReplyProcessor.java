/*
 * Base for processors whose reply to an outgoing request arrives later as a separate incoming
 * message. request registers a handler under the packet's request id, then writes the packet
 * length-delimited and hands the bytes to the transport. Later, a subclass's handle decodes the
 * reply and calls handleResponse or handleError with the reply header, whose request id finds the
 * handler. The handler map is the state shared between the sending path and the reply path. Each
 * handler is removed on first use, so its callback fires at most once.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.CallbackErrorType;
import com.dratetro.acs.bus.impl.DefaultCallbackError;
import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.api.response.ResponseData;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.async.AsyncResponseHandler;
import com.dratetro.acs.ipc.protobuf.async.DefaultResponseContext;
import com.dratetro.acs.ipc.protobuf.async.ResponseContext;
import com.dratetro.acs.ipc.protobuf.async.ResponseHandler;
import com.dratetro.acs.ipc.transport.IpcTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class SGToBalAsyncReplyProcessor<T extends ResponseData> extends SGToBalProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(SGToBalAsyncReplyProcessor.class);
    /**
     * Keyed by request id and synchronized, because registration and lookup happen on different
     * call paths. A second request with the same id replaces the first handler, and the first
     * callback then never runs.
     */
    private Map<String, AsyncResponseHandler<T>> responseHandlerMap = Collections.synchronizedMap(new HashMap<>());

    SGToBalAsyncReplyProcessor(IpcGatewayToService ipcGatewayToService) {
        super(ipcGatewayToService);
    }

    public void request(SGPacket packet, IpcTransport ipcTransport, AsyncCallback<T> asyncCallback) {
        // Adapts the callback to the handler interface; a null callback is allowed, and the result
        // is then dropped.
        AsyncResponseHandler<T> responseHandler = new AsyncResponseHandler<T>(asyncCallback) {
            @Override
            public void handle(ResponseContext<T> response) {
                if (getAsyncCallback() != null) {
                    getAsyncCallback().onSuccess(response.getResponse());
                }
            }
        };
        // Registered before sending, so a reply that arrives before send returns still finds its
        // handler.
        addResponseHandler(packet.getHeader().getRequestId(), responseHandler);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // writeDelimitedTo prefixes the message with its varint-encoded length, which lets the
            // receiver split consecutive messages on one stream.
            packet.writeDelimitedTo(baos);
            ipcTransport.send(baos.toByteArray(), false, null);
        } catch (IOException | IpcException e) {
            // send failures are reported through the callback instead of being thrown, and no
            // reply is awaited any more
            responseHandlerMap.remove(packet.getHeader().getRequestId());
            LOG.warn("Failed to send request");
            LOG.trace(e.getMessage(), e);
            if (asyncCallback != null) {
                asyncCallback.onError(new DefaultCallbackError(CallbackErrorType.INTERNAL, e.getMessage()));
            }
        }
    }

    void handleResponse(T response, SGHeader header) {
        // Removing instead of getting makes a second reply with the same id a no-op; replies with
        // unknown ids are ignored.
        ResponseHandler<T> responseHandler = responseHandlerMap.remove(header.getRequestId());
        if (responseHandler != null) {
            DefaultResponseContext<T> responseContext = new DefaultResponseContext<>(false, false, null, response);
            responseHandler.handle(responseContext);
        }
    }

    void handleError(SGHeader header, CallbackError callbackError) {
        // Follows the same remove-once rule as handleResponse; errors for unknown ids, or for
        // handlers without a callback, are dropped.
        AsyncResponseHandler<T> responseHandler = responseHandlerMap.remove(header.getRequestId());
        if (responseHandler != null && responseHandler.getAsyncCallback() != null) {
            responseHandler.getAsyncCallback().onError(callbackError);
        }
    }

    private void addResponseHandler(String requestId, AsyncResponseHandler<T> responseHandler) {
        responseHandlerMap.put(requestId, responseHandler);
    }
    
}

/*
 * Sends a protobuf request packet over a transport and blocks the caller until the matching reply
 * arrives or the timeout passes. Both sides meet in a synchronized map keyed by the packet
 * header's request id. request registers a handler that feeds a one-slot queue, writes the packet,
 * then waits on the queue. handleResponse, called when a reply is decoded, removes the handler for
 * that id and hands it the data. Because the handler is removed on every exit path, each request
 * id is served at most once.
 */
package com.dratetro.acs.ipc.protobuf.client.processor;

import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.api.response.ResponseData;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;
import com.dratetro.acs.ipc.protobuf.async.DefaultResponseContext;
import com.dratetro.acs.ipc.protobuf.async.ResponseContext;
import com.dratetro.acs.ipc.protobuf.async.ResponseHandler;
import com.dratetro.acs.ipc.transport.IpcTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Generic processor class for requests from the Secure Gateway to the bus-abstraction-layer with a synchronous reply.
 */
abstract class SGToBalSyncReplyProcessor<T extends ResponseData> extends SGToBalProcessor {

    /**
     * Request id to waiting handler; synchronized because request and handleResponse both add and
     * remove entries, possibly from different threads.
     */
    private Map<String, ResponseHandler<T>> responseHandlerMap;
    /**
     * Milliseconds to wait for a reply, passed straight to poll.
     */
    private long requestTimeout;

    SGToBalSyncReplyProcessor(IpcGatewayToService serviceConnector, long requestTimeout) {
        super(serviceConnector);
        this.requestTimeout = requestTimeout;
        this.responseHandlerMap = Collections.synchronizedMap(new HashMap<String, ResponseHandler<T>>());
    }

    /**
     * Sends a websocket request and waits for the response.
     *
     * @param request
     *         The request packet.
     * @return The response.
     */
    public T request(final BusIpcProtobufGenerated.SGPacket request, IpcTransport transport) throws IpcException {
        // One slot is enough because handleResponse removes the handler before calling it, so at
        // most one reply is offered per request.
        final BlockingQueue<T> queue = new ArrayBlockingQueue<T>(1);
        ResponseHandler<T> handler = new ResponseHandler<T>() {
            @Override
            public void handle(ResponseContext<T> response) {
                queue.offer(response.getResponse());
            }
        };

        // Registered before sending so a reply that arrives before poll starts still finds its
        // handler.
        addResponseHandler(request.getHeader().getRequestId(), handler);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Writes a length prefix before the message, so the receiver can split packets on the
            // stream.
            request.writeDelimitedTo(baos);
            transport.send(baos.toByteArray(), false, null);
        } catch (IOException | IpcException e) {
            // A failed send leaves nothing waiting, so the entry is dropped before rethrowing.
            responseHandlerMap.remove(request.getHeader().getRequestId());
            throw new IpcException(e.getMessage(), e);
        }

        T response;
        try {
            // Returns null when the timeout elapses with no reply offered.
            response = queue.poll(requestTimeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new IpcException(e.getMessage());
        } finally {
            // Answered or not, the request is over, so a late reply finds no handler.
            responseHandlerMap.remove(request.getHeader().getRequestId());
        }

        if (response == null) {
            throw new IpcException("Failed to retrieve response");
        }

        return response;
    }

    /**
     * Calls the response handler after to a response to a request.
     */
    void handleResponse(T responseData, BusIpcProtobufGenerated.SGPacket.SGHeader sgHeader) {
        // remove rather than get, so a duplicate or late reply for the same id is ignored; an
        // unknown id is silently skipped.
        ResponseHandler<T> responseHandler = responseHandlerMap.remove(sgHeader.getRequestId());
        if (responseHandler != null) {
            DefaultResponseContext<T> responseContext = new DefaultResponseContext<>(false, false, null, responseData);
            responseHandler.handle(responseContext);
        }
    }

    /**
     * Add a response handler for a request.
     */
    private void addResponseHandler(String requestId, ResponseHandler<T> handler) {
        responseHandlerMap.put(requestId, handler);
    }

}

/*
 * Receives gateway commands over IPC and runs them on two thread pools. Requests and channel
 * messages go to the request pool, and responses and acknowledgements go to the response pool.
 * Pending callers are kept in two maps. Response handlers are keyed by delivery tag and async
 * callbacks by request id. Each must be registered before its reply arrives, and it is removed on
 * the first reply. Requests need a service context set through setServiceContext, and lifecycle
 * and configuration commands reach the service through the adapter held by the access info.
 */
package com.dratetro.acs.service;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.access.AccessInfo;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.impl.ChannelMessageHandler;
import com.dratetro.acs.bus.impl.DefaultCallbackError;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.message.serializer.JsonSerializer;
import com.dratetro.acs.bus.message.serializer.MessageSerializer;
import com.dratetro.acs.bus.message.serializer.SerializerException;
import com.dratetro.acs.bus.service.adapter.MessageProcessingHelper;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.bus.service.adapter.ServiceResponseHandler;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.events.ServiceConfigurationEvent;
import com.dratetro.acs.bus.service.events.ServiceReceivingMessageEvent;
import com.dratetro.acs.bus.service.info.ServiceInfo;
import com.dratetro.acs.bus.service.status.ServiceStatus;
import com.dratetro.acs.bus.service.status.StatusCode;
import com.dratetro.acs.ipc.api.GatewayConnectionMonitor;
import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.api.IpcServiceIpcEndpoint;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.handler.ServicePlainResponseHandler;
import com.dratetro.acs.metrics.Histogram;
import com.dratetro.acs.metrics.Metrics;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.MetricsName;
import com.dratetro.acs.metrics.Threads;
import com.dratetro.acs.metrics.Timer;
import com.dratetro.acs.service.access.ProxyBusAccess;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BusGatewayToService implements IpcGatewayToService {
    private static final Logger LOG = LoggerFactory.getLogger(BusGatewayToService.class);
    private static final MessageSerializer<String> JSON_SERIALIZER = JsonSerializer.getInstance();
    /**
     * Runs request and channel-message tasks, so slow service work does not hold up the response
     * pool.
     */
    private final ExecutorService busServiceMessageExecutor;
    /**
     * Runs response and acknowledgement tasks on a pool separate from request processing.
     */
    private final ExecutorService busSendResponseExecutor;
    private final ChannelMessageHandler channelMessageHandler;
    /**
     * Pending response handlers keyed by delivery tag, filled by addResponseHandler and drained by
     * sendResponse.
     */
    private ConcurrentHashMap<String, ResponseHandler> handlerMap = new ConcurrentHashMap<>();
    /**
     * Pending acknowledgement callbacks keyed by request id, filled by addAsyncCallback and
     * drained by sendAcknowledgement.
     */
    private ConcurrentHashMap<String, AsyncCallback<Map<String, String>>> asyncCallbacks = new ConcurrentHashMap<>();
    private final IpcServiceIpcEndpoint ipcEndpoint;
    private final MetricsFacade metrics;
    private final AccessInfo accessInfo;
    private final GatewayConnectionMonitor gatewayConnectionMonitor;
    /**
     * Volatile because it is set from one thread and read by the pool threads. It stays null until
     * setServiceContext is called.
     */
    private volatile ServiceContext serviceContext;

    /**
     * When mqExecutor is null, a 32-thread ForkJoinPool is created for requests. The response pool
     * is always a new 32-thread ForkJoinPool.
     */
    BusGatewayToService(@Nonnull IpcServiceIpcEndpoint ipcEndpoint, @Nullable ExecutorService mqExecutor,
                        @Nonnull ChannelMessageHandler channelMessageHandler,
                        @Nonnull MetricsFacade metrics,
                        @Nonnull GatewayConnectionMonitor gatewayConnectionMonitor,
                        @Nonnull AccessInfo accessInfo) {

        this.channelMessageHandler = channelMessageHandler;
        this.ipcEndpoint = ipcEndpoint;
        this.metrics = metrics;
        this.gatewayConnectionMonitor = gatewayConnectionMonitor;
        this.accessInfo = accessInfo;
        // Both pools are wrapped, so metrics record their use under the names given here.
        this.busSendResponseExecutor = Threads.instrumentedExecutorService(new ForkJoinPool(32), metrics, "internal.thread-pool.sendResponse");
        ExecutorService executor = mqExecutor == null ? new ForkJoinPool(32) : mqExecutor;
        this.busServiceMessageExecutor = Threads.instrumentedExecutorService(executor, metrics, "internal.thread-pool.sendRequest");
    }

    /**
     * Uses the default request pool and metrics that record nothing.
     */
    public BusGatewayToService(IpcServiceIpcEndpoint ipcEndpoint, ChannelMessageHandler channelMessageHandler,
                               GatewayConnectionMonitor gatewayConnectionMonitor, AccessInfo accessInfo) {
        this(ipcEndpoint, null, channelMessageHandler, Metrics.createNullMetrics(), gatewayConnectionMonitor, accessInfo);
    }

    /**
     * Only stops new tasks from being accepted. Tasks already submitted still run, and the call
     * does not wait for them.
     */
    void stop() {
        this.busSendResponseExecutor.shutdown();
        this.busServiceMessageExecutor.shutdown();
    }

    /**
     * Reads the volatile field once, so the null check and the use see the same context. Before a
     * context is set, metrics go under the "unknown_type" name with version 0.
     */
    private String metricBaseName() {
        ServiceContext ctx = serviceContext;
        if (ctx != null) {
            ServiceInfo info = ctx.getServiceInfo();
            return MetricsName.fromServiceInfo(info.getServiceType(), info.getServiceVersion());
        }
        return MetricsName.fromServiceInfo("unknown_type", 0);
    }

    /**
     * Returns as soon as the task is queued. Parsing, dispatch and any reply happen later on the
     * request pool.
     */
    @Override
    public void sendRequest(@Nonnull String instanceId, @Nonnull String message, @Nonnull String requestId,
                            boolean sendResultBack, ServicePlainResponseHandler responseHandler)
            throws IpcException {
        this.busServiceMessageExecutor.submit(getSendRequestTask(instanceId, message, requestId, sendResultBack));
    }


    /**
     * Resolves the handler registered under deliveryTag. The timeout flag is checked first, then a
     * non-null errorMessage. Only when both are clear is the message parsed and passed on as a
     * normal response.
     */
    @Override
    public void sendResponse(@Nonnull String instanceId, @Nonnull final String message, @Nonnull final String deliveryTag,
                             @Nullable String errorType, @Nullable String errorMessage, boolean timeout) throws IpcException {
        Runnable task = new Runnable() {
            public void run() {
                // Removing rather than reading means a tag is delivered at most once. A duplicate
                // or late reply finds no handler and is dropped without notice.
                ResponseHandler handler = handlerMap.remove(deliveryTag);
                if (handler != null) {
                    if (timeout) {
                        handler.onTimeout();
                    } else if (errorMessage != null) {
                        handler.onMessageProcessingError(errorMessage);
                    } else {
                        try {
                            Message msg = JSON_SERIALIZER.from(message);
                            handler.onResponse(msg);
                        } catch (SerializerException e) {
                            LOG.error("Failed to deserialize response message", e);
                            handler.onMessageProcessingError("Failed to deserialize response message");
                        }
                    }
                }

            }
        };
        this.busSendResponseExecutor.submit(task);
    }

    /**
     * Records the size, times the handling and passes the parsed message to the channel handler
     * with its subscriber id.
     */
    @Override
    public void channelMessage(@Nonnull String instanceId, @Nonnull final String message, @Nonnull final String subscriberId) throws IpcException {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    // The size is recorded before parsing, so messages that fail to parse are
                    // still counted.
                    markChannelMessageSize(message);
                    Timer.Context timer = timerChannelExecution();
                    ChannelMessage msg = JSON_SERIALIZER.fromChannel(message);

                    try {
                        channelMessageHandler.handleMessage(subscriberId, msg);
                    } finally {
                        timer.stop();
                    }
                } catch (SerializerException e) {
                    LOG.error("Failed to deserialize Channel message", e);
                }

            }
        };
        this.busServiceMessageExecutor.submit(task);
    }

    /**
     * Completes the callback registered for requestId. Whether the outcome is a success or an
     * error is decided by the runtime map's "errorType" key, not by the error parameter.
     */
    @Override
    public void sendAcknowledgement(@Nonnull String instanceId, @Nonnull final String requestId, String action,
                                    String error, final Map<String, String> runtime) throws IpcException {
        Runnable task = new Runnable() {
            public void run() {
                AsyncCallback<Map<String, String>> asyncCallback = asyncCallbacks.remove(requestId);
                if (asyncCallback == null) {
                    // No callback matches when none was registered or an earlier acknowledgement
                    // already removed it.
                    LOG.debug("Acknowledgement received. No matching callback to requestId=[{}]", requestId);
                } else {
                    // runtime must be non-null whenever a callback matches. For example,
                    // {"errorType":"X","errorMessage":"m"} calls onError with X and m, while a map
                    // without "errorType" is passed whole to onSuccess.
                    String errorType = runtime.get("errorType");
                    if (errorType == null) {
                        asyncCallback.onSuccess(runtime);
                    } else {
                        String errorMessage = runtime.get("errorMessage");
                        asyncCallback.onError(new DefaultCallbackError(errorType, errorMessage));
                    }

                }
            }
        };
        this.busSendResponseExecutor.submit(task);
    }

    /**
     * Starting and resuming both set status OK, and suspending sets SUSPENDED, all through
     * setServiceStatus.
     */
    @Override
    public void startService(@Nonnull String instanceId) throws IpcException {
        setServiceStatus(StatusCode.OK);
    }

    /**
     * Goes through the service's context, so its StatusChangedEvent subscribers and the gateway
     * hear of it. Without a registered service nothing happens.
     */
    private void setServiceStatus(StatusCode code) {
        ServiceAdapter serviceAdapter = accessInfo.getServiceAdapter();
        if (serviceAdapter != null) {
            serviceAdapter.getServiceContext().setServiceStatus(new ServiceStatus(code, null), null);
        }
    }

    /**
     * Returns at once. About 1000 ms later, a new timer thread disconnects the service's bus
     * access, then cancels the timer so that thread ends. With no registered service, only the
     * timer is cancelled.
     */
    @Override
    public void stopService(@Nonnull String instanceId) throws IpcException {
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ServiceAdapter serviceAdapter = accessInfo.getServiceAdapter();
                if (serviceAdapter != null) {
                    LOG.info("Disconnecting bus access over stopService method");
                    serviceAdapter.getServiceContext().getBusAccess().disconnect();
                }
                timer.cancel();
            }
        }, 1000);
    }

    @Override
    public void suspendService(@Nonnull String instanceId) throws IpcException {
        setServiceStatus(StatusCode.SUSPENDED);
    }

    @Override
    public void resumeService(@Nonnull String instanceId) throws IpcException {
        setServiceStatus(StatusCode.OK);
    }

    @Override
    public void ping(@Nonnull String instanceId) throws IpcException {
        // Passes each ping to the connection monitor, which tracks whether the gateway is still
        // reachable.
        this.gatewayConnectionMonitor.ping();
        LOG.trace("Ping is received");
    }

    @Override
    public void configureProxy(@Nonnull String instanceId, @Nonnull Map<String, String> configuration) throws IpcException {
        LOG.info("Received proxy configuration : {}", configuration);
        // The proxy is the bus access, reached through the registered service as in stopService.
        ServiceAdapter serviceAdapter = accessInfo.getServiceAdapter();
        // The cast requires the service's bus access to be a ProxyBusAccess. Any other type throws
        // ClassCastException here.
        if (serviceAdapter != null) {
            ((ProxyBusAccess) serviceAdapter.getServiceContext().getBusAccess()).configure(configuration);
        }
    }

    /**
     * Parses the JSON configuration and posts it as a ServiceConfigurationEvent on the service's
     * context. The config is dropped with only a log entry when there is no adapter, the instance
     * id does not match, or parsing fails.
     */
    @Override
    public void configureService(@Nonnull String instanceId, @Nonnull String configStr) throws IpcException {
        LOG.info("Received service configuration : {}", configStr);

        if (accessInfo == null) {
            return;
        }

        ServiceAdapter serviceAdapter = accessInfo.getServiceAdapter();
        // A command addressed to another instance id is treated the same as a missing adapter.
        if (serviceAdapter == null || !accessInfo.getId().equals(instanceId)) {
            LOG.error("Missing service adapter for '{}'.", instanceId);
            return;
        }

        DataSet config;
        try {
            config = JsonSerializer.getDataSet(configStr);
        } catch (IOException | SerializerException e) {
            LOG.error("Unable to parse service configuration.");
            LOG.error(e.getMessage());
            LOG.trace(e.getMessage(), e);
            return;
        }

        serviceAdapter.getServiceContext().postEvent(new ServiceConfigurationEvent(serviceAdapter.getServiceContext(), config));
    }

    /**
     * Returns an already started timer context. The caller must stop it to record the time.
     */
    private Timer.Context timerChannelExecution() {
        Timer timer = this.metrics.timer(MetricsName.name("service.channel.timer", this.metricBaseName()));
        return timer.time();
    }

    private void markChannelMessageSize(@Nonnull String plainMessage) {
        Histogram hist = this.metrics.histogram(MetricsName.name("service.channel.msgSize", this.metricBaseName()));

        try {
            // Records the size in UTF-8 bytes, not characters. For example, "é" counts as 2.
            hist.update(plainMessage.getBytes("utf-8").length);
        } catch (UnsupportedEncodingException e) {
            LOG.debug("Charset UTF-8 is not supported.");
        }

    }

    void addResponseHandler(String id, ResponseHandler handler) {
        this.handlerMap.put(id, handler);
    }

    /**
     * Takes a UUID and uses its string form as the key, so this only matches handlers added with
     * that same string.
     */
    void removeResponseHandler(UUID id) {
        this.handlerMap.remove(id.toString());
    }

    void addAsyncCallback(String requestId, AsyncCallback<Map<String, String>> asyncCallback) {
        this.asyncCallbacks.put(requestId, asyncCallback);
    }

    public void setServiceContext(ServiceContext serviceContext) {
        this.serviceContext = serviceContext;
    }

    private Runnable getSendRequestTask(@Nonnull String instanceId, @Nonnull String message,
                                        @Nonnull String requestId, boolean sendResultBack) {
        return new RequestTask(instanceId, message, requestId, sendResultBack);
    }

    /**
     * Handles one request from parsing through to the optional reply. If sendResultBack is false,
     * the service still processes the request but nothing is sent back.
     */
    private class RequestTask implements Runnable {
        private final String instanceId;
        private final String message;
        private final String requestId;
        private final boolean sendResultBack;

        RequestTask(String instanceId, String message, String requestId, boolean sendResultBack) {
            this.instanceId = instanceId;
            this.message = message;
            this.requestId = requestId;
            this.sendResultBack = sendResultBack;
        }

        public void run() {
            // Started before parsing and stopped only in the response callback, so the recorded
            // time covers the whole request. A request that fails to parse, or finds no service,
            // never records a time.
            Timer.ContextLazy timer = metrics.timerLazy();
            Message requestMessage;
            try {
                requestMessage = JSON_SERIALIZER.from(message);
            } catch (SerializerException e) {
                LOG.error("Invalid JSON message", e);
                return;
            }

            // Read once: with no service registered (not yet, or no longer), a caller waiting for
            // the result is told so instead of the request being lost.
            final ServiceContext context = serviceContext;
            if (context == null) {
                if (this.sendResultBack) {
                    try {
                        // An empty body with a non-empty error string tells the gateway the
                        // request failed.
                        ipcEndpoint.sendResponse(this.instanceId, this.requestId, "", "No service registered");
                    } catch (IpcException e) {
                        LOG.error("Failed to handle service response", e);
                    }
                }
                return;
            }

            // Computed once and reused, so every metric for this request has the same base name
            // even if the context changes meanwhile.
            final String baseName = metricBaseName();
            this.markRequestMessageSize(requestMessage, baseName);
            // Listeners on the context are told of the request before the service processes it.
            context.postEvent(new ServiceReceivingMessageEvent(context, requestMessage));
            final ServiceInfo info = context.getServiceInfo();
            // The handler may run later, on another thread. ack lets the service confirm receipt
            // separately from sending its result.
            MessageProcessingHelper.execute(info, requestMessage, new ServiceResponseHandler() {
                public void handleResponse(Message msg) {
                    try {
                        if (sendResultBack) {
                            String response;
                            try {
                                // Stamps the reply with the service's type, realm and version and
                                // with the request's operation, so the gateway can match it to the
                                // request.
                                msg.setServiceType(info.getServiceType());
                                msg.setServiceRealm(info.getServiceRealm());
                                msg.setServiceVersion(info.getServiceVersion());
                                msg.setOperation(requestMessage.getOperation());
                                response = JSON_SERIALIZER.to(msg);
                                markResponseMessageSize(msg, response, baseName);
                            } catch (SerializerException e) {
                                LOG.error("Failed to deserialize response", e);
                                markError();
                                return;
                            }

                            try {
                                // An empty error string marks the reply as a success, in contrast
                                // to the "No service registered" case.
                                ipcEndpoint.sendResponse(instanceId, requestId, response, "");
                            } catch (IpcException e) {
                                markError();
                                LOG.error("Failed to handle service response", e);
                            }
                        }
                    } finally {
                        stopTimer();

                        // A reply that carries errors counts as an error. If its serialization
                        // also failed, the error meter is marked twice.
                        if (!msg.errors().isEmpty()) {
                            markError();
                        }

                    }

                }

                private void stopTimer() {
                    // The timer is named per operation, so each operation gets its own latency
                    // metric.
                    timer.stop(MetricsName.name("service.request.timer", baseName, requestMessage.getOperation()));
                }

                private void markError() {
                    metrics.meter(MetricsName.name("service.request.error", baseName, requestMessage.getOperation())).mark();
                }

                public void ack() {
                    try {
                        ipcEndpoint.ack(instanceId, requestId);
                    } catch (IpcException e) {
                        LOG.error("Failed to send manual ack", e);
                    }

                }
            }, context.getBusAccess());
        }

        private void markResponseMessageSize(Message msg, String response, String baseName) {
            Histogram hist = metrics.histogram(MetricsName.name("service.response.msgSize", baseName, msg.getOperation()));

            try {
                hist.update(response.getBytes("utf-8").length);
            } catch (UnsupportedEncodingException e) {
                LOG.debug("Charset UTF-8 is not supported.");
            }

        }

        /**
         * Updates a histogram for this operation and an "_all_" histogram for every operation.
         * Both use the raw request string's UTF-8 length, not a re-serialized form.
         */
        private void markRequestMessageSize(Message msg, String baseName) {
            Histogram hist = metrics.histogram(MetricsName.name("service.request.msgSize", baseName, msg.getOperation()));
            Histogram histAll = metrics.histogram(MetricsName.name("service.request.msgSize", baseName, "_all_"));

            try {
                hist.update(this.message.getBytes("utf-8").length);
                histAll.update(this.message.getBytes("utf-8").length);
            } catch (UnsupportedEncodingException e) {
                LOG.debug("Charset UTF-8 is not supported.");
            }

        }
    }
}

/*
 * Connects a service to the gateway over a websocket and exchanges protobuf SGPacket messages with
 * it. Each outgoing call builds one packet with ProtobufPacketFactory and passes it to sendPacket
 * in the base class, which serializes it and writes it to the transport created in the
 * constructor. Incoming frames enter through handleMessage and are queued on a pool of ten
 * threads. There each frame is parsed into one or more packets, and their generic data is routed
 * by action to a processor from the factory. The environment query instead uses an asynchronous
 * processor whose callback is wrapped with a metrics timer. stop closes the websocket and the
 * pool, so it belongs at the end of the client's use.
 */
package com.dratetro.acs.ipc.protobuf.client;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.CallbackError;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.concurrency.NamedThreadFactory;
import com.dratetro.acs.ipc.api.IpcGatewayToService;
import com.dratetro.acs.ipc.api.IpcMessageOptions;
import com.dratetro.acs.ipc.api.IpcServiceStatus;
import com.dratetro.acs.ipc.api.IpcServiceToGateway;
import com.dratetro.acs.ipc.api.WebsocketRequestCallback;
import com.dratetro.acs.ipc.api.response.EnvironmentInfo;
import com.dratetro.acs.ipc.exception.IpcException;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated;
import com.dratetro.acs.ipc.protobuf.client.processor.SGToBalEnvironmentProcessorAsync;
import com.dratetro.acs.ipc.protobuf.client.processor.SGToBalProcessor;
import com.dratetro.acs.ipc.protobuf.client.processor.SGToBalProcessorFactory;
import com.dratetro.acs.ipc.protobuf.util.Packet;
import com.dratetro.acs.ipc.protobuf.util.PacketParser;
import com.dratetro.acs.ipc.protobuf.util.ProtobufPacketFactory;
import com.dratetro.acs.ipc.transport.IpcClient;
import com.dratetro.acs.ipc.transport.IpcTransport;
import com.dratetro.acs.ipc.transport.websocket.IpcWebSocketClient;
import com.dratetro.acs.metrics.MetricsFacade;
import com.dratetro.acs.metrics.Timer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway protobuf IPC client.
 */
public class GatewayClient extends GenericIpcClient implements IpcServiceToGateway, IpcClient.MessageHandler {
	private final static Logger LOG = LoggerFactory.getLogger(GatewayClient.class);

	/**
	 * Connection timeout in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 2000;

	/**
	 * Protobuf parser.
	 */
	private final PacketParser parser;

	/**
	 * Factory for protobuf message processors.
	 */
	private SGToBalProcessorFactory sgToBalProcessorFactory;

	/**
	 * Websocket client endpoint instance.
	 */
	private IpcClient clientEndPoint;

	/**
	 * IPC client transport endpoint.
	 */
	private IpcTransport ipcTransport;

	/**
	 * Metrics facade.
	 */
	private MetricsFacade metrics;

	/**
	 * Incoming messages executor.
	 */
	private final ExecutorService messageExecutor;

	/**
	 * Constructor
	 *
	 * @param host Gateway host.
	 * @param port Gateway port (secure)
	 * @param unsecurePort Gateway port (unsecure)
	 * @param protocolSequence Protocol sequence to connect to gateway (if port is taken as secure or unsecure)
	 * @param serviceConnector The connector implementing Bus API calls for this service.
	 * @param metrics Metrics facade
	 *
	 * @see IpcClient
	 */
	public GatewayClient(String host, int port, int unsecurePort, String protocolSequence, @Nonnull IpcGatewayToService serviceConnector, @Nonnull MetricsFacade metrics) throws IpcException {
		// The writer goes to the base class, which uses it to serialize every outgoing packet.
		super(Packet.createWriter(metrics,"client.protobuf.writer"));
		sgToBalProcessorFactory = new SGToBalProcessorFactory(serviceConnector);
		parser = Packet.createParser(metrics,"client.protobuf.parse");
		this.metrics = metrics;
		// Ten threads handle frames in parallel, so packets from different frames can be processed
		// in a different order from the one they arrived in.
		this.messageExecutor = Executors.newFixedThreadPool(10, new NamedThreadFactory("Client websocket msg handler", true));

		try {
			// Passing this as the message handler routes incoming frames to handleMessage. The
			// factory, parser and executor are all assigned before this line, so they already
			// exist when the endpoint is built.
			clientEndPoint = new IpcWebSocketClient(host, port, unsecurePort, protocolSequence, CONNECT_TIMEOUT, this);
			// The same object is used as the transport for sendPacket, ping and the environment
			// request.
			ipcTransport = clientEndPoint;
		} catch (IpcException ex) {
			// An IpcException is rethrown unchanged, and the details are logged only at trace
			// level.
			LOG.trace(String.format("Failed to connect gateway on host [%s], port [%s]", host, port), ex);

			throw ex;
		} catch (Exception ex) {
			LOG.trace(String.format("Failed to connect gateway on host [%s], port [%s]", host, port), ex);

			// Any other failure is wrapped, so callers of the constructor only have to handle
			// IpcException.
			throw new IpcException("Failed to connect", ex);
		}
	}

	public void stop() {
		// The null check lets stop run twice without closing the endpoint a second time.
		if (clientEndPoint != null) {
			clientEndPoint.close();
			clientEndPoint = null;
		}

		// shutdown lets frames already queued finish but refuses new tasks, so a frame handed to
		// handleMessage after this makes submit throw RejectedExecutionException.
		messageExecutor.shutdown();
	}

	@Override
	public void handleMessage(byte[] bytes) {
		// Returns at once, because parsing is handed to the executor and the websocket's
		// delivering thread is not held up.
		processMessage(bytes);
	}

	public Map<String, String> connectInstanceFrom(IpcTransport channel, @Nonnull final String instanceId, final String requestId, final int pid, @Nonnull String host, @Nonnull String ip, @Nonnull final Map<String, String> instanceConfiguration, @Nullable Map<String, String> auth) throws IpcException {
		// Not supported by this client
		return null;
	}

	public Map<String, String> connectInstance(@Nonnull final String instanceId, final String requestId, final int pid, @Nonnull String host, @Nonnull final Map<String, String> instanceConfiguration, @Nullable Map<String, String> auth) throws IpcException {
		// Sends the connect packet without waiting for any reply and returns null.
		sendPacket(ProtobufPacketFactory.balToSgConnect(instanceId, requestId, pid, host, instanceConfiguration, auth));

		return null;
	}

	public void disconnectInstance(String instanceId, String requestId, WebsocketRequestCallback callback) throws IpcException {
		// Unlike the other sends, this one passes the caller's callback on to the transport.
		sendPacket(ProtobufPacketFactory.balToSgDisconnect(instanceId, requestId), callback);
	}

	public void registerService(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull String serviceInfo, boolean multizone) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgRegister(instanceId, requestId, serviceInfo, multizone));
	}

	public void unregisterService(@Nonnull String instanceId, String requestId) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgUnregister(instanceId, requestId));
	}

	public void unregisterClient(@Nonnull String instanceId, String requestId) throws IpcException {
		// Not supported by this client
	}

	public void setStatus(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull IpcServiceStatus status, @Nullable String statusInfo) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgStatus(instanceId, requestId, status, statusInfo));
	}

	public void query(@Nonnull String instanceId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String zone, @Nonnull String queryId) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgRequestQuery(instanceId, message, options, zone, queryId));
	}

	public void send(@Nonnull String instanceId, @Nonnull String requestId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String zone) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgRequestSend(instanceId, requestId, message, options, zone));
	}

	public void broadcast(@Nonnull String instanceId, String requestId, @Nonnull String message, @Nullable IpcMessageOptions options, @Nonnull String zone) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgRequestBroadcast(instanceId, requestId, message, options, zone));
	}

	public String subscribeToChannel(@Nonnull String instanceId, String requestId, @Nonnull String channelName, @Nonnull List<String> channels, boolean multizone, @Nullable String subId, ChannelOptions options) throws IpcException {
		// Returns the subscription id exactly as it was given, which may be null.
		sendPacket(ProtobufPacketFactory.balToSgSubscribe(instanceId, requestId, channelName, channels, multizone, subId, options));

		return subId;
	}

	public void postToChannel(@Nonnull String instanceId, String requestId, @Nonnull String message, @Nonnull String zone) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgPost(instanceId, requestId, message, zone));
	}

	public void unsubscribeFromChannel(@Nonnull String instanceId, String requestId, @Nonnull String channelName, @Nonnull String subId, boolean multizone) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgUnsubscribe(instanceId, requestId, channelName, subId, multizone));
	}

	public void unsubscribeFromChannels(@Nonnull String instanceId, String requestId, @Nonnull String subId, boolean multizone) throws IpcException {
		// Builds the same packet as unsubscribeFromChannel but with a null channel name.
		sendPacket(ProtobufPacketFactory.balToSgUnsubscribe(instanceId, requestId, null, subId, multizone));
	}

	public void getEnvironmentInfo(String instanceId, final AsyncCallback<EnvironmentInfo> asyncCallback) {
		BusIpcProtobufGenerated.SGPacket packet = ProtobufPacketFactory.balToSgEnvironment(instanceId);
		SGToBalEnvironmentProcessorAsync processor = sgToBalProcessorFactory.getAsyncEnvironmentProcessor();
		// The timer starts when timedCallback is called, so the measured time runs from this
		// request until the processor invokes the callback.
		processor.request(packet, ipcTransport, timedCallback("client.getEnvironmentInfo", asyncCallback));
	}

	public boolean isMultizoneEnv(@Nonnull String instanceId) throws IpcException {
		LOG.warn("isMultizoneEnv() not implemented");
		return false; // TODO: implement
	}

	public void sendResponse(String instanceId, String requestId, String message, String error) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgResponse(instanceId, requestId, message, error));
	}

	public void ack(String instanceId, String requestId) throws IpcException {
		sendPacket(ProtobufPacketFactory.balToSgAck(instanceId, requestId));
	}

	@Override
	protected IpcTransport getIpcTransport() {
		// Supplies the transport that the base class's sendPacket and ping write to.
		return ipcTransport;
	}

	private void processMessage(byte[] bytes) {
		// The exception handler inside the task is needed because an exception thrown there would
		// otherwise stay inside the unread Future and never be logged.
		messageExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					parseAndProcessMessages(bytes);
				} catch (Exception e) {
					LOG.error("Failed to process websocket client message", e);
				}
			}
		});
	}

	private void parseAndProcessMessages(byte[] bytes) throws IpcException {
		// One websocket frame may hold several packets back to back, so packets are parsed in a
		// loop over a single stream.
		try (InputStream input = new BufferedInputStream(new ByteArrayInputStream(bytes))) {
			do {
				BusIpcProtobufGenerated.SGPacket packet = parser.parse(input);
				// A null from the parser ends the loop even if bytes remain, and the check after
				// the loop then reports them.
				if (packet == null) {
					break;
				}

				if (LOG.isTraceEnabled()) {
					LOG.trace(Packet.asString(packet));
				}

				// A missing header is only warned about, and processing continues with whatever
				// getHeader returns.
				if (!packet.hasHeader()) {
					LOG.warn("Missing header");
				}

				// Dispatches on the number of the set oneof case, and only generic data is
				// handled. For example, a packet with no data set has case number 0 and goes to
				// the default branch.
				switch (packet.getPacketDataOneofCase().getNumber()) {
					case BusIpcProtobufGenerated.SGPacket.GENERIC_DATA_FIELD_NUMBER:
						processMessage(packet.getHeader(), packet.getGenericData());
						break;
					default:
						LOG.warn("Unknown packet data type: {}", packet.getPacketDataOneofCase().getNumber());
						break;
				}
			} while (input.available() > 0);

			// This can only be true when the loop ended through the break, because the while
			// condition already exits when nothing is available.
			if (input.available() > 0) {
				LOG.warn("Unexpected message ({} bytes) remains in the input stream", input.available());
			}
		} catch (IOException ex) {
			// Read failures from the stream surface as IpcException and are caught and logged by
			// the task in processMessage.
			throw new IpcException("Failed to parse websocket client IPC message", ex);
		}
	}

	private void processMessage(BusIpcProtobufGenerated.SGPacket.SGHeader header, BusIpcProtobufGenerated.SGPacket.SGGenericData genericData) throws IpcException {
		if (genericData == null) {
			LOG.warn("Missing generic data");
			return;
		}

		// The processor is chosen by the action string. An unknown action is logged and the packet
		// is dropped, without any reply.
		SGToBalProcessor processor = sgToBalProcessorFactory.getProcessor(genericData.getAction());
		if (processor != null) {
			processor.handle(header, genericData);
		} else {
			LOG.warn("Unknown command '{}'", genericData.getAction());
		}
	}

	private <T> AsyncCallback<T> timedCallback(String name, AsyncCallback<T> callback) {
		// Starts a timer under the given metric name and returns a wrapper that stops it when the
		// call completes.
		return new AsyncCallbackTimer<>(callback, metrics.timer(name).time());
	}

	/**
	 * Wraps a callback so that the success path and the error path each stop the timer before
	 * delegating, which keeps the caller's own handling out of the measured time.
	 */
	private static class AsyncCallbackTimer<T> implements AsyncCallback<T> {
		private final AsyncCallback<T> callback;
		private final Timer.Context watch;

		public AsyncCallbackTimer(AsyncCallback<T> callback, Timer.Context watch) {
			this.callback = callback;
			this.watch = watch;
		}

		@Override
		public void onSuccess(T result) {
			watch.stop();
			callback.onSuccess(result);
		}

		@Override
		public void onError(CallbackError error) {
			watch.stop();
			callback.onError(error);
		}
	}
}

package com.dratetro.acs.ipc.protobuf;

/**
 * Constants for runtime service configuration parameters.
 */
public final class RuntimeConfigConstants {

	/**
	 * Optional instance run configuration parameter. If set to Y the connector or provided can/should send periodic websocket ping messages to keep the connection alive. If not set to Y then client
	 * identifier needs to be setup and ping message contains client identifier (part of the ping payload).
	 */
	static final public String WEBSOCKET_PING_SUPPORTED = "websocketPingSupported";

	/**
	 * Optional instance run configuration parameter. If set to N, the connector server won't use api health checks.
	 */
	static final public String CONNECTOR_API_HEALTH_CHECK_SUPPORTED = "connectorApiHealthCheckSupported";
}

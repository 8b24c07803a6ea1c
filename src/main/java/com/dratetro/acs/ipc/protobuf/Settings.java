package com.dratetro.acs.ipc.protobuf;

import java.util.Map;

/**
 * Module internal settings.
 */
public final class Settings {
	/**
	 * Service property
	 */
	static final public String GATEWAY_HOST = "gateway.host";
	/**
	 * The secure port and the unsecure port are separate settings; GATEWAY_PROTOCOL_SEQUENCE
	 * decides which of the two a connection uses.
	 */
	static final public String GATEWAY_UNSECURE_PORT = "gateway.unsecure.port";
	static final public String GATEWAY_PROTOCOL_SEQUENCE = "gateway.protocol.sequence";
	static final public String GATEWAY_PORT = "gateway.port";

	/**
	 * Maximum wait time for gateway client to receive response in milliseconds.
	 */
	static final public long GATEWAY_CLIENT_RESPONSE_WAIT = 20000;


	/**
	 * Websocket client disconnect wait time in milliseconds while closing IpcClient
	 */
	static final public long GATEWAY_CLIENT_DISCONNECT_WAIT = 2000;

	/**
	 * Closed construction: pure static class
	 */
	private Settings() {
	}


	/**
	 * Tries to get the setting from its string value and return its integer value. If there is no vaule under the setting name the default value is returned.
	 *
	 * @param configuration connection configuration parameters
	 * @param configName configuration parameter name
	 * @param defaultValue configuration parameter default value if not set
	 * @return The value as integer or the current default if not set
	 * @throws NumberFormatException are situations as the setting value is null, empty, it does not represents a numeric value or represents a numeric value but is outside the range of values of the
	 * 		   integer type.
	 */
	public static int getIntFromConfig(Map<String, String> configuration, String configName, int defaultValue) {
		// This checks for the key, not the value. A key mapped to null counts as present, so
		// parseInt(null) throws NumberFormatException instead of returning the default.
		if (!configuration.containsKey(configName)) {
			return defaultValue;
		}
		// Whitespace is not trimmed, so " 8080" throws. A value of "08" parses to 8.
		return Integer.parseInt(configuration.get(configName));
	}

	/**
	 * Tries to get the setting from its string value and return its integer value. -1 is taken as the default value.
	 *
	 * @param configuration connection configuration parameters
	 * @param configName configuration parameter name
	 * @return The value as integer or -1 if not set
	 * @throws NumberFormatException are situations as the setting value is null, empty, it does not represents a numeric value or represents a numeric value but is outside the range of values of the
	 * 		   integer type.
	 * @see #getIntFromConfig(Map, String, int)
	 */
	public static int getIntFromConfig(Map<String, String> configuration, String configName) {
		// A configured value of "-1" cannot be told apart from a missing key.
		return getIntFromConfig(configuration, configName, -1);
	}
}

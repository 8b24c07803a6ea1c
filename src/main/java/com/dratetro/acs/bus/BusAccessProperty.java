package com.dratetro.acs.bus;

/**
 * The bus access settings. Each one is read from the environment variable {@link #getEnvVarName()},
 * from the system property "com.dratetro.acs.bus.BusAccessSettings." + {@link #getOsgiPropName()},
 * or from the OSGi property {@link #getOsgiPropName()}.
 */
public enum BusAccessProperty {
    BROKER_USER_PROP("broker.user"),
    BROKER_PASSWORD_PROP("broker.password"),
    BROKER_HOST_PROP("broker.host"),
    BROKER_PORT_PROP("broker.port"),
    BROKER_URL_PROP("broker.url"),
    BROKER_API_URL("broker.api.url"),
    BROKER_DISCOVERY_AZ_MATCH("broker.discovery.az.match"),
    BROKER_HEARTBEAT_PROP("broker.heartbeat"),
    TIMEOUT_PROP("query.timeout"),
    INITIAL_CONNECTION_ATTEMPTS_PROP("initial.connection.attempts"),
    RECONNECTION_ATTEMPTS_PROP("reconnection.attempts"),
    BUS_RECONNECTION_DELAY_PROP("bus.reconnection.delay"),
    GATEWAY_PORT("gateway.port"),
    GATEWAY_UNSECURE_PORT("gateway.unsecure.port"),
    GATEWAY_PROTOCOL_SEQUENCE("gateway.protocol.sequence"),
    GATEWAY_HOST("gateway.host"),
    NUMBER_OF_CONSUMERS("number.of.consumers"),
    BUS_SERVICE_PREFETCH_COUNT("bus.service.prefetch.count"),
    BUS_SERVICE_AUTO_ACK("bus.service.auto.ack"),
    BUS_SERVICE_QUEUE_AUTO_ACK("bus.service.queue.auto.ack"),
    BUS_SERVICE_SIMULTANEOUS_REQUESTS_COUNT("bus.service.simultaneous.requests.count"),
    BUS_CHANNEL_QUEUE_AUTO_ACK("bus.channel.queue.auto.ack"),
    SEND_TO_ANY_COMPATIBLE("send.to.any.compatible"),
    PREFERRED_CONFIGURATION_SOURCE("preferred.configuration.source"),
    PLATFORM_IDENTIFIER("platform.identifier"),
    SERVICE_BUILD_NUMBER("service.build.number"),
    ENVIRONMENT_IDENTIFIER("environment.identifier");

    private final String osgiPropName;

    BusAccessProperty(String osgiPropName) {
        this.osgiPropName = osgiPropName;
    }

    /**
     * @return "ACS_" and the OSGi name in capitals with '_' for '.', for example ACS_GATEWAY_PORT
     */
    public String getEnvVarName() {
        return "ACS_" + osgiPropName.toUpperCase().replace('.', '_');
    }

    public String getOsgiPropName() {
        return osgiPropName;
    }
}

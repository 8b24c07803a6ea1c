package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.BusAccessProperty;
import com.dratetro.acs.bus.BusAccessSettings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation that reads the bus access variables
 * from the environment if available.
 * If the variables are not set from the environment or if
 * the property {@link BusAccessProperty#PREFERRED_CONFIGURATION_SOURCE} is equal
 * to 'osgi', then this class tries to read the same properties from the OSGi
 * properties instead.
 *
 */
public abstract class EnvAwareBusAccessSettings implements BusAccessSettings {

    private static final Logger LOG = LoggerFactory.getLogger(EnvAwareBusAccessSettings.class);

    private URL brokerApiUrl;
    private String brokerDiscoveryAzMatch;
    private URI brokerUri;
    private long queryTimeout;
    private int initialConnectionAttempts;
    private int reconnectionAttempts;
    private int busReconnectionDelay;
    private int brokerHeartbeat;
    private int gatewayPort;
    private Integer gatewayUnsecurePort;
    private String gatewayProtocolSequence;
    private String gatewayHost;
    private int numberOfConsumers;
    private int servicePrefetchCount;
    private boolean serviceAutoAck;
    private boolean serviceQueueAutoAck;
    private int maximumSimultaneousRequests;
    private boolean channelQueueAutoAck;
    private boolean sendToAnyCompatible;

    /**
     * With an empty osgi map, only environment variables, system properties and the subclass
     * defaults can supply values.
     */
    public EnvAwareBusAccessSettings() {
        this(Collections.<String, String>emptyMap());
    }
    /**
     * An entry in the {@code osgi} map is used when the related environment variable
     * and system property are not set or empty. If the osgi property
     * {@link BusAccessProperty#PREFERRED_CONFIGURATION_SOURCE} is set to <b>osgi</b>,
     * a non-empty osgi entry takes precedence over the environment variables.
     *
     * @param osgi osgi properties, must not be null
     */
    public EnvAwareBusAccessSettings(@Nonnull Map<String, String> osgi) {
        // This runs on every construction, so each settings instance logs the Java runtime details
        // again.
        LOG.info("Java Version: " + System.getProperty("java.version"));
        LOG.info("Java Vendor: " + System.getProperty("java.vendor"));
        LOG.info("Java VM Name: " + System.getProperty("java.vm.name"));

        // Scheme and path come only from the subclass defaults. A URL property can still replace
        // them later through setBrokerUrl.
        String scheme = getDefaultBrokerScheme();
        String user = getEnvVarOrDefault(BusAccessProperty.BROKER_USER_PROP, osgi, getDefaultBrokerUser());
        String pass = getEnvVarOrDefault(BusAccessProperty.BROKER_PASSWORD_PROP, osgi, getDefaultBrokerPassword());
        String host = getEnvVarOrDefault(BusAccessProperty.BROKER_HOST_PROP, osgi, getDefaultBrokerHost());
        // The port stays a string here and is parsed below; a non-numeric value throws
        // NumberFormatException out of the constructor.
        String port = getEnvVarOrDefault(BusAccessProperty.BROKER_PORT_PROP, osgi, String.valueOf(getDefaultBrokerPort()));
        String path = getDefaultBrokerPath();
        // The URI is built from the separate parts before the URL property is read, because
        // setBrokerUrl fills any part the URL lacks from this URI.
        try {
            brokerUri = new URI(scheme, user + ":" + pass, host, Integer.valueOf(port), path, null, null);
        } catch (URISyntaxException e) {
            LOG.warn("Invalid broker URI syntax", e);
        }

        // the url has the precedence over all of the other properties set before
        setBrokerUrl(getEnvVarOrDefault(BusAccessProperty.BROKER_URL_PROP, osgi, null));
        // A missing or malformed value leaves brokerApiUrl null, so hasBrokerApiUrl reports false.
        setBrokerApiUrl(getEnvVarOrDefault(BusAccessProperty.BROKER_API_URL, osgi, null));
        brokerDiscoveryAzMatch = getEnvVarOrDefault(BusAccessProperty.BROKER_DISCOVERY_AZ_MATCH, osgi, getDefaultDiscoveryAz());
        // Each numeric property is parsed after lookup; a value that is not a valid number throws
        // NumberFormatException and aborts construction.
        brokerHeartbeat = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.BROKER_HEARTBEAT_PROP, osgi, String.valueOf(getDefaultBrokerHeartbeat())));
        queryTimeout = Long.valueOf(getEnvVarOrDefault(BusAccessProperty.TIMEOUT_PROP, osgi, String.valueOf(getDefaultQueryTimeout())));
        initialConnectionAttempts = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.INITIAL_CONNECTION_ATTEMPTS_PROP, osgi, String.valueOf(getDefaultInitialConnectionAttempts())));
        reconnectionAttempts = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.RECONNECTION_ATTEMPTS_PROP, osgi, String.valueOf(getDefaultReconnectionAttempts())));
        busReconnectionDelay = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.BUS_RECONNECTION_DELAY_PROP, osgi, String.valueOf(getDefaultBusReconnectionDelay())));
        gatewayPort = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.GATEWAY_PORT, osgi, String.valueOf(getDefaultGatewayPort())));
        // The default goes through String.valueOf(int), so this field is non-null once
        // construction succeeds.
        gatewayUnsecurePort = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.GATEWAY_UNSECURE_PORT, osgi, String.valueOf(getDefaultGatewayUnsecurePort())));
        gatewayProtocolSequence = getEnvVarOrDefault(BusAccessProperty.GATEWAY_PROTOCOL_SEQUENCE, osgi, String.valueOf(getDefaultGatewayProtocolSequence()));
        gatewayHost = getEnvVarOrDefault(BusAccessProperty.GATEWAY_HOST, osgi, String.valueOf(getDefaultGatewayHost()));
        numberOfConsumers = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.NUMBER_OF_CONSUMERS, osgi, String.valueOf(getDefaultNumberOfConsumers())));
        servicePrefetchCount = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.BUS_SERVICE_PREFETCH_COUNT, osgi, String.valueOf(getDefaultServicePrefetchCount())));
        // Boolean.valueOf is true only for "true" in any letter case; values such as "yes" or "1"
        // give false.
        serviceAutoAck = Boolean.valueOf(getEnvVarOrDefault(BusAccessProperty.BUS_SERVICE_AUTO_ACK, osgi, String.valueOf(getDefaultServiceAutoAck())));
        serviceQueueAutoAck = Boolean.valueOf(getEnvVarOrDefault(BusAccessProperty.BUS_SERVICE_QUEUE_AUTO_ACK, osgi, String.valueOf(getDefaultServiceQueueAutoAck())));
        maximumSimultaneousRequests = Integer.valueOf(getEnvVarOrDefault(BusAccessProperty.BUS_SERVICE_SIMULTANEOUS_REQUESTS_COUNT, osgi, String.valueOf(getDefaultServiceSimultaneousRequestsCount())));
        channelQueueAutoAck = Boolean.valueOf(getEnvVarOrDefault(BusAccessProperty.BUS_CHANNEL_QUEUE_AUTO_ACK, osgi, String.valueOf(getDefaultChannelQueueAutoAck())));
        sendToAnyCompatible = Boolean.valueOf(getEnvVarOrDefault(BusAccessProperty.SEND_TO_ANY_COMPATIBLE, osgi, String.valueOf(getDefaultSendToAnyCompatible())));
    }

    /**
     * The URL is merged on top of the environment-derived URI; a null or empty URL leaves that URI
     * unchanged.
     */
    public EnvAwareBusAccessSettings(@Nonnull String brokerUrl) {
        this();
        setBrokerUrl(brokerUrl);
    }

    /**
     * Looks the property up in the environment first, then in the system properties.
     * If neither is set, or if the osgi property
     * {@link BusAccessProperty#PREFERRED_CONFIGURATION_SOURCE} is set to <b>osgi</b>,
     * a non-empty value from the osgi map is used instead.
     * When all of them are null or empty, the specified default value is returned.
     * @param prop The bus access property
     * @param osgi osgi properties, must not be null
     * @param defaultVal default value, may be null
     * @return The value of the requested property or null
     */
    @Nullable
    private String getEnvVarOrDefault(@Nonnull BusAccessProperty prop, @Nonnull Map<String, String> osgi, @Nullable String defaultVal) {
        // Lookup order: environment variable, then the system property "<BusAccessSettings class
        // name>.<osgi name>", then the osgi map, then the default. An empty string counts as unset
        // at every step.
        String val = System.getenv(prop.getEnvVarName());
        if (val == null || val.isEmpty()) {
            // Fall back to using system properties
            val = System.getProperty(BusAccessSettings.class.getName() + "." + prop.getOsgiPropName());
        }
        // When the preferred source is "osgi", a non-empty osgi entry replaces even a set
        // environment value. An empty or absent osgi entry keeps that environment value.
        if (val == null || val.isEmpty() || "osgi".equals(osgi.get(BusAccessProperty.PREFERRED_CONFIGURATION_SOURCE.getOsgiPropName()))) {
            String osgiValue = osgi.get(prop.getOsgiPropName());
            if (osgiValue != null && !osgiValue.isEmpty()) {
                val = osgiValue;
            }
        }
        // The result is null only when every source is unset and defaultVal is null.
        if (val == null || val.isEmpty()) {
            val = defaultVal;
        }
        return val;
    }

    /**
     * The abstract defaults are called from this class's constructor, before subclass field
     * initialisers run. Implementations therefore cannot depend on subclass instance fields.
     */
    @Nonnull
    protected abstract String getDefaultBrokerScheme();

    @Nonnull
    protected abstract String getDefaultBrokerUser();

    @Nonnull
    protected abstract String getDefaultBrokerPassword();

    @Nonnull
    protected abstract String getDefaultBrokerHost();

    protected abstract int getDefaultBrokerPort();

    /**
     * An empty path gives a broker URI with no path component.
     */
    protected String getDefaultBrokerPath() {
        return "";
    }

    public URL getBrokerApiUrl() {
        return brokerApiUrl;
    }

    public boolean hasBrokerApiUrl() {
        return brokerApiUrl != null;
    }

    /**
     * False for both null and empty, so an empty configured value counts as absent.
     */
    public boolean hasDiscoveryAz() {
        return brokerDiscoveryAzMatch != null && !brokerDiscoveryAzMatch.isEmpty();
    }

    @Nonnull
    public String getDiscoveryAz() {
        return brokerDiscoveryAzMatch;
    }

    @Nonnull
    public String getBrokerUrl() {
        return brokerUri.toString();
    }

    @Nonnull
    public String getBrokerHost() {
        return brokerUri.getHost();
    }

    /**
     * URI.getPort returns -1 when the URI has no port.
     */
    public int getBrokerPort() {
        return brokerUri.getPort();
    }

    @Nonnull
    public String getBrokerAuthBase64() {
        // Encodes "user:password" with the platform default charset; for example "u:p" becomes
        // "dTpw".
        return DatatypeConverter.printBase64Binary(brokerUri.getUserInfo().getBytes());
    }

    /**
     * A null argument returns without touching the field. A malformed URL keeps the previous
     * value, logs the value at error level and the stack trace at debug level.
     */
    private void setBrokerApiUrl(String brokerApiUrl) {
        if (brokerApiUrl == null) {
            return;
        }

        try {
            this.brokerApiUrl = new URL(brokerApiUrl);
        } catch (MalformedURLException e) {
            LOG.error("Malformed discovery url: '{}'.", brokerApiUrl);
            LOG.debug(e.getMessage(), e);
        }
    }

    /**
     * Merges the given URL into the current broker URI; parts missing
     * from the given URL are kept from the current broker URI
     * @param brokerUrl URL to set
     */
    public void setBrokerUrl(String brokerUrl) {
        // Null or empty input keeps the current URI.
        if (brokerUrl == null || brokerUrl.isEmpty()) {
            return;
        }

        try {
            // brokerUri could be replaced in case the one provided to this method is incomplete
            URI newBrokerUriInfo = new URI(brokerUrl);

            String scheme = newBrokerUriInfo.getScheme() == null ? brokerUri.getScheme() : newBrokerUriInfo.getScheme();
            String userInfo = newBrokerUriInfo.getUserInfo() == null ? brokerUri.getUserInfo() : newBrokerUriInfo.getUserInfo();
            String host = newBrokerUriInfo.getHost() == null ? brokerUri.getHost() : newBrokerUriInfo.getHost();
            int port = newBrokerUriInfo.getPort() == -1 ? brokerUri.getPort() : newBrokerUriInfo.getPort();
            String path = newBrokerUriInfo.getPath() == null || newBrokerUriInfo.getPath().isEmpty() ? brokerUri.getPath() : newBrokerUriInfo.getPath();
            // Query and fragment are never carried into the rebuilt URI. On a syntax error the
            // previous URI is kept.
            brokerUri = new URI(scheme, userInfo, host, port, path, null, null);
        } catch (URISyntaxException e) {
            LOG.warn("Invalid URI: {}", e.getMessage());
            LOG.debug(e.getMessage(), e);
        }
    }

    @Nonnull
    public String getBrokerUser() {
        // The user is the text before the first colon of the user info, which the constructor
        // builds as "user:password". A URI without a host keeps no user info, as with the IPC
        // defaults, and then the user is empty.
        return brokerUri.getUserInfo() == null ? "" : brokerUri.getUserInfo().split(":", 2)[0];
    }

    public void setBrokerUser(@Nonnull String brokerUser) {
        // The current password is kept, and scheme, host, port and path are copied unchanged.
        String userInfo = brokerUser + ":" + getBrokerPassword();
        try {
            brokerUri = new URI(brokerUri.getScheme(), userInfo, brokerUri.getHost(), brokerUri.getPort(), brokerUri.getPath(), null, null);
        } catch (Exception e) {
            LOG.warn("Invalid URI: {}", e.getMessage());
            LOG.debug(e.getMessage(), e);
        }
    }

    @Nonnull
    public String getBrokerPassword() {
        // The password is everything after the first colon, so it may hold colons itself; user
        // info without a colon has no password.
        return brokerUri.getUserInfo() == null || brokerUri.getUserInfo().indexOf(':') < 0 ? "" : brokerUri.getUserInfo().split(":", 2)[1];
    }

    public void setBrokerPassword(String brokerPassword) {
        // The current user is kept, and scheme, host, port and path are copied unchanged.
        String userInfo = getBrokerUser() + ":" + brokerPassword;
        try {
            brokerUri = new URI(brokerUri.getScheme(), userInfo, brokerUri.getHost(), brokerUri.getPort(), brokerUri.getPath(), null, null);
        } catch (URISyntaxException e) {
            LOG.warn("Invalid URI: {}", e.getMessage());
            LOG.debug(e.getMessage(), e);
        }
    }

    public int getBrokerHeartbeat() {
        return brokerHeartbeat;
    }

    protected abstract int getDefaultBrokerHeartbeat();

    @Nonnull
    protected abstract String getDefaultDiscoveryAz();

    @Override
    public long getQueryTimeout() {
        return queryTimeout;
    }

    /**
     * This changes only the stored timeout; nothing else is derived from it.
     */
    public void setQueryTimeout(long queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    protected abstract long getDefaultQueryTimeout();

    public int getInitialConnectionAttempts() {
        return initialConnectionAttempts;
    }

    public void setInitialConnectionAttempts(int initialConnectionAttempts) {
        this.initialConnectionAttempts = initialConnectionAttempts;
    }

    protected abstract int getDefaultInitialConnectionAttempts();

    public int getReconnectionAttempts() {
        return reconnectionAttempts;
    }

    public int getBusReconnectionDelay() {
        return busReconnectionDelay;
    }

    protected abstract int getDefaultReconnectionAttempts();

    protected abstract int getDefaultBusReconnectionDelay();


    public void setReconnectionAttempts(int reconnectionAttempts) {
        this.reconnectionAttempts = reconnectionAttempts;
    }

    public int getNumberOfConsumers() {
        return this.numberOfConsumers;
    }

    public void setNumberOfConsumers(int newNumberOfConsumers) {
        this.numberOfConsumers = newNumberOfConsumers;
    }

    public int getServicePrefetchCount() {
        return servicePrefetchCount;
    }

    public boolean getServiceAutoAck() {
        return serviceAutoAck;
    }

    public boolean getServiceQueueAutoAck() {
        return serviceQueueAutoAck;
    }

    public int getServiceSimultaneousRequestsCount() {
        return maximumSimultaneousRequests;
    }

    public boolean getChannelQueueAutoAck() {
        return channelQueueAutoAck;
    }

    /**
     * Get the default Gateway Port
     * @return int
     */
    protected abstract int getDefaultGatewayPort();

    /**
     * Get the default UnSecure Gateway Port
     * @return int
     */
    protected abstract int getDefaultGatewayUnsecurePort();

    /**
     * Get the default Gateway Protocol Sequence
     * @return String
     */
    protected abstract String getDefaultGatewayProtocolSequence();

    /**
     * Get the default Host
     * @return String
     */
    protected abstract String getDefaultGatewayHost();

    /**
     * Get the default numberOfConsumers
     * @return int
     */
    protected abstract int getDefaultNumberOfConsumers();

    /**
     * Get the default servicePrefetchCount
     * @return int
     */
    protected abstract int getDefaultServicePrefetchCount();

    /**
     * Get default serviceAutoAck
     * @return boolean
     */
    protected abstract boolean getDefaultServiceAutoAck();

    /**
     * Get default serviceQueueAutoAck
     * @return boolean
     */
    protected abstract boolean getDefaultServiceQueueAutoAck();

    /**
     * Get default maximumSimultaneousRequests
     * @return int
     */
    protected abstract int getDefaultServiceSimultaneousRequestsCount();

    /**
     * Get default channelQueueAutoAck
     * @return boolean
     */
    protected abstract boolean getDefaultChannelQueueAutoAck();

    /**
     * Get the default flag that enables sending a service query to any
     * compatible destination
     * @return boolean
     */
    protected abstract boolean getDefaultSendToAnyCompatible();

    public int getGatewayPort() {
        return gatewayPort;
    }

    public String getGatewayHost() {
        return gatewayHost;
    }

    public Integer getGatewayUnsecurePort() {
        return gatewayUnsecurePort;
    }

    public String getGatewayProtocolSequence() {
        return gatewayProtocolSequence;
    }

    @Override
    public boolean getSendToAnyCompatible() {
        return sendToAnyCompatible;
    }
}

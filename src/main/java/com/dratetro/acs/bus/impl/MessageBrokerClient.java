package com.dratetro.acs.bus.impl;

import com.dratetro.acs.bus.AsyncCallback;
import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.BusAccessSettings;
import com.dratetro.acs.bus.DestinationNotFoundException;
import com.dratetro.acs.bus.ResponseHandler;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.ChannelOptions;
import com.dratetro.acs.bus.channel.ChannelSubscriber;
import com.dratetro.acs.bus.channel.impl.ChannelControlCommand;
import com.dratetro.acs.bus.channel.impl.ChannelMessageHandler;
import com.dratetro.acs.bus.channel.impl.ChannelRecoveryListener;
import com.dratetro.acs.bus.channel.impl.ChannelSubscriberAdapter;
import com.dratetro.acs.bus.connection.ConnectionListener;
import com.dratetro.acs.bus.impl.client.RegistryClient;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.service.adapter.ServiceAdapter;
import com.dratetro.acs.bus.service.adapter.ServiceRequestHandler;
import com.dratetro.acs.bus.service.context.ServiceContext;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * @param <T> connection target
 */
public interface MessageBrokerClient<T> {

    /**
     * Establishes a <b>blocking</b> connection to a message broker.<br>
     * 
     * The connection remains <b>open</b> until the method {@link #disconnect()}
     * is invoked. Calling this on an already <b>connected</b> client causes no
     * effect.<br>
     * 
     * All the other communication methods of this interface (eg
     * {@link #send(Message, com.dratetro.acs.bus.message.MessageOptions, String, com.dratetro.acs.bus.AsyncCallback)})
     * will fail and throw an appropriate exception when the client is not
     * <b>connected</b> when they are invoked. Connect and disconnect methods
     * will always succeed.
     * 
     * @param target connection target
     * @param serviceExecutor executor to dispatch service requests to
     * 
     * @return broker connection settings possibly updated with discovery
     *         information
     * 
     * @throws BusAccessException
     *             when failed to establish a connection to the broker. The
     *             client remains in <b>disconnected</b> state.
     */
    public BusAccessSettings connect(@Nonnull T target, @Nullable ExecutorService serviceExecutor)
            throws BusAccessException;

    /**
     * Establishes a <b>blocking</b> connection to a message broker using settings provided from
     * {@link BusAccessSettings}.<br>
     * Same as #connect(Object) + setting the connection listener
     */
    public BusAccessSettings connect(@Nonnull T target, @Nullable ExecutorService serviceExecutor,
                                     ConnectionListener connectionListener) throws BusAccessException;

    /**
     * Establishes a <b>blocking</b> connection to {@code brokerUrl} overriding the url set in the connection settings.
     * Same as #connect(Object) but with the url overridden
     */
    public BusAccessSettings connect(String brokerUrl, @Nonnull T target, @Nullable ExecutorService serviceExecutor)
            throws BusAccessException;

    /**
     * Establishes an <b>asynchronous</b> connection to a message broker.
     * This method does not block and only starts the connection process.
     * Establishing the connection may take some time and therefore {@link #isConnected(boolean)}
     * or the connection listener should be used to ensure that
     * this client is operational.
     *
     * @param settings connection settings
     * @param target connection target
     * @param serviceExecutor executor to dispatch service requests to
     * @param connectionListener connection listener called when the connected or disconnected
     *                           event is triggered
     *
     * @throws BusAccessException when the connection process cannot be started
     */
    public void connect(BusAccessSettings settings, @Nonnull T target, ExecutorService serviceExecutor, ConnectionListener connectionListener)
            throws BusAccessException;

    /**
     * Same as {@link #connect(BusAccessSettings, Object, java.util.concurrent.ExecutorService, com.dratetro.acs.bus.connection.ConnectionListener)}
     * without a connection listener
     */
    public void connect(BusAccessSettings settings, @Nonnull T target, ExecutorService serviceExecutor)
            throws BusAccessException;

    /**
     * @param checkAlive check if the underlying connection is also alive or not
     * @return true when this client is <b>connected</b>
     */
    public boolean isConnected(boolean checkAlive);

    /**
     * @return true when this client is <b>connected</b>
     */
    public boolean isConnected();

    /**
     * Closes the client connection to the message broker.
     * Calling this on an already <b>disconnected</b> client causes no effect.
     * After disconnecting the client goes into <b>disconnected</b> state.
     */
    public void disconnect();

    /**
     * Sends a message to the specified destination and awaits reply.
     * 
     * @param message  query to send.
     * @param responseHandler handler to receive the response from the remote end.
     * @param options  message options
     * @param destination destination of the query
     * 
     * @throws DestinationNotFoundException when there is no channel to communicate with the destination.
     * @throws BusAccessException when there are problems with handling the request.
     */
    public void query(@Nonnull Message message,
                      @Nonnull ResponseHandler responseHandler,
                      MessageOptions options,
                      String destination) throws BusAccessException;

    /**
     * Sends a message to the specified destination and does not wait for reply.
     *
     * @param message      message to send.
     * @param options      message options
     * @param destination  destination of the message.
     * @param asyncCallback - callback
     *
     * @throws DestinationNotFoundException when there is no channel to communicate with the destination.
     * @throws BusAccessException when there are problems with handling the request.
     */
    public void send(@Nonnull Message message,
                     MessageOptions options,
                     @Nonnull String destination,
                     AsyncCallback<Void> asyncCallback) throws BusAccessException;
    
    /**
     * Broadcasts a message to all users/nodes on the given interface.
     * 
     * @param message      message to send
     * @param options      message options
     * @param zoneId       id of the zone to broadcast in
     * @param asyncCallback async callback
     * @throws BusAccessException when there are problems with handling the request.
     */
    public void broadcast(@Nonnull Message message, 
                          MessageOptions options,
                          @Nonnull String zoneId,
                          AsyncCallback<Void> asyncCallback) throws BusAccessException;

    /**
     * Sends a control message to the channel to join/remove
     * consumer to/from the appropriate queue
     *
     * @param channel channel name
     * @param command one of the values of the enum ChannelControlCommand
     * @param targetZoneId id of the target zone, may be null
     */
    @Deprecated
    public void sendChannelControlMessage(@Nonnull String channel,
                                          @Nonnull ChannelControlCommand command,
                                          @Nullable String targetZoneId) throws BusAccessException;

    /**
     * Posts a message to the channel.
     *
     * @param channelMessage the message
     * @param targetZoneId id of the target zone, may be null
     * @param asyncCallback async callback
     */
    public void postToChannel(@Nonnull ChannelMessage channelMessage,
                              @Nullable String targetZoneId,
                              AsyncCallback<Void> asyncCallback) throws BusAccessException;

    /**
     * Creates a Subscriber to use to post / receive from a channel.
     */
    @Deprecated
    public ChannelSubscriberAdapter getChannelSubscriberAdapter(ChannelSubscriber subscriber,
                                                                ChannelOptions options,
                                                                boolean isMultiZone,
                                                                ChannelRecoveryListener recoveryListener,
                                                                ChannelMessageHandler channelMessageHandler,
                                                                BusAccess busAccess);

    /**
     * This overload takes the ChannelMessageHandler from com.dratetro.acs.bus.channel as its main
     * handler. The additional handler is the com.dratetro.acs.bus.channel.impl type, as in the
     * deprecated overload.
     */
    public ChannelSubscriberAdapter getChannelSubscriberAdapter(com.dratetro.acs.bus.channel.ChannelMessageHandler channelMessageHandler,
                                                                ChannelOptions options,
                                                                boolean isMultiZone,
                                                                ChannelRecoveryListener recoveryListener,
                                                                ChannelMessageHandler additionalMessageHandler,
                                                                BusAccess busAccess);

    /**
     * Unlike createRequestHandler, this declares the checked BusAccessException, so callers must
     * handle it.
     */
    public ServiceAdapter getServiceAdapter(ServiceContext serviceContext) throws BusAccessException;

    public ServiceRequestHandler createRequestHandler(ServiceContext serviceContext);

    /**
     * Sets the RegistryClient used to access the registry.
     * @param registryClient registry client
     */
    public void setRegistryClient(RegistryClient registryClient);

    /**
     * Takes a fresh settings object; failures are reported as BusAccessException.
     */
    public void reconnect(BusAccessSettings settings) throws BusAccessException;
}

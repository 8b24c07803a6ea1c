/*
 * Declares the calling side of the bus: request-reply queries, one-way sends, broadcasts and
 * channel posts, plus typed proxies and registry questions about service versions and
 * availability. Each callback-based method has a deprecated blocking or handler-based form that
 * returns or throws instead. BusAccessHost extends this interface, so every host can also act as a
 * client.
 */
package com.dratetro.acs.bus;

import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.service.info.ServiceSignature;

import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * Calls other services and posts to channels.
 */
public interface BusAccessClient {

    /**
     * The reply arrives through QueryAsyncCallback, whereas send and broadcast report only
     * completion through AsyncCallback<Void>.
     */
    void query(@Nonnull Message msg, MessageOptions options, QueryAsyncCallback asyncCallback) throws BusAccessException;

    void send(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    void broadcast(@Nonnull Message msg, MessageOptions options, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    void postToChannel(@Nonnull ChannelMessage msg, AsyncCallback<Void> asyncCallback) throws BusAccessException;

    /**
     * Blocking forms of query; the Future forms below hand back the reply to wait on instead.
     */
    @Deprecated
    Message query(@Nonnull Message msg) throws BusAccessException;

    @Deprecated
    Message query(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException;

    @Deprecated
    Future<Message> querySync(@Nonnull Message msg) throws BusAccessException;

    @Deprecated
    Future<Message> querySync(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException;

    /**
     * Handler-based forms of query that deliver the reply to a ResponseHandler.
     */
    @Deprecated
    void query(@Nonnull Message msg, @Nonnull ResponseHandler handler) throws BusAccessException;

    @Deprecated
    void query(@Nonnull Message msg, @Nonnull ResponseHandler handler, @Nonnull MessageOptions options) throws BusAccessException;

    @Deprecated
    void send(@Nonnull Message msg) throws BusAccessException;

    @Deprecated
    void send(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException;

    @Deprecated
    void broadcast(@Nonnull Message msg) throws BusAccessException;

    @Deprecated
    void broadcast(@Nonnull Message msg, @Nonnull MessageOptions options) throws BusAccessException;

    @Deprecated
    void postToChannel(@Nonnull ChannelMessage msg) throws BusAccessException;

    /**
     * Channel creation and closing have no callback-based form in this interface.
     */
    @Deprecated
    ChannelContext createChannel() throws BusAccessException;

    @Deprecated
    ChannelContext createChannel(@Nonnull String name) throws BusAccessException;

    @Deprecated
    void closeChannel(@Nonnull String name) throws BusAccessException;

    <T> T getProxyClient(@Nonnull Class<T> service);

    <T> BusClient asBusClient(@Nonnull T proxy);

    /**
     * The three version questions take a service type and realm and answer with an Integer through
     * the callback; the example reads the latest version this way.
     */
    void getDefaultVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback);

    void getEarliestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback);

    void getLatestVersion(String serviceType, String serviceRealm, AsyncCallback<Integer> asyncCallback);

    /**
     * Answers through the callback whether a service with the signature's type, realm and version
     * is available.
     */
    void isServiceAvailable(@Nonnull ServiceSignature signature, AsyncCallback<Boolean> asyncCallback);

    /**
     * Blocking forms of the registry questions, returning the answer or throwing
     * BusAccessException.
     */
    @Deprecated
    int getDefaultVersion(String serviceType, String serviceRealm) throws BusAccessException;

    @Deprecated
    int getEarliestVersion(String serviceType, String serviceRealm) throws BusAccessException;

    @Deprecated
    int getLatestVersion(String serviceType, String serviceRealm) throws BusAccessException;

    @Deprecated
    boolean isServiceAvailable(@Nonnull ServiceSignature signature) throws BusAccessException;
}

/*
 * Wraps a BusAccess in dynamic proxies so that messages sent through them take on the transaction
 * of a source Message or ChannelMessage context. Calls named localZone, multiZone and zone return
 * further proxies that carry the same source, so the whole call chain stays contextualized. Calls
 * named query, send and broadcast copy the transaction into the first argument's context before
 * delegating, and postToChannel does the same for a ChannelMessage. Other calls pass straight
 * through to the wrapped object.
 */
package com.dratetro.acs.bus.service.adapter;

import com.dratetro.acs.bus.BusAccess;
import com.dratetro.acs.bus.BusAccessClient;
import com.dratetro.acs.bus.BusAccessHost;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory to provide an access to message bus. Working with a BusAccess proxy copies
 * the transaction of the source message context into the context of outgoing messages.
 */
public class ContextualizedBusAccess {

    /**
     * Used only to warn when an intercepted send-style call has a first argument of the wrong
     * type.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ContextualizedBusAccess.class);

    /**
     * Never instantiated; the class only offers static factory methods.
     */
    private ContextualizedBusAccess() {
    }

    /**
     * The proxy implements only BusAccess, and the message's context is the transaction source.
     */
    public static BusAccess getBusAccess(BusAccess busAccess, Message message) {
        return (BusAccess) Proxy.newProxyInstance(
                BusAccess.class.getClassLoader(),
                new Class[] {BusAccess.class},
                new BusAccessProxy(busAccess, message));
    }

    /**
     * The proxy also implements BusAccessHost and BusAccessClient, so callers may cast it to
     * either, but every call is still forwarded reflectively to the given busAccess.
     */
    public static BusAccess getBusAccess(BusAccess busAccess, ChannelMessage channelMessage) {
        return (BusAccess) Proxy.newProxyInstance(
                BusAccess.class.getClassLoader(),
                new Class[] {BusAccess.class, BusAccessHost.class, BusAccessClient.class},
                new BusAccessProxy(busAccess, channelMessage));
    }

    /**
     * Holds the delegation target and the source of the transaction; when both source fields are
     * set, message wins over channelMessage.
     */
    private static class BusAccessProxy implements InvocationHandler {

        // target of the delegated calls: a BusAccess or a BusAccessClient
        private final Object busAccess;
        private final Message message;
        private final ChannelMessage channelMessage;

        /**
         * Source is a plain Message; channelMessage stays null.
         */
        private BusAccessProxy(BusAccess busAccess, Message message) {
            this.busAccess = busAccess;
            this.message = message;
            this.channelMessage = null;
        }

        /**
         * Source is a ChannelMessage; message stays null.
         */
        private BusAccessProxy(BusAccess busAccess, ChannelMessage channelMessage) {
            this.busAccess = busAccess;
            this.message = null;
            this.channelMessage = channelMessage;
        }

        /**
         * Used for nested zone proxies: both source fields are passed on unchanged, so the nested
         * proxy picks the same source context.
         */
        private BusAccessProxy(BusAccessClient busAccessClient, Message message, ChannelMessage channelMessage) {
            this.busAccess = busAccessClient;
            this.message = message;
            this.channelMessage = channelMessage;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            // Message takes priority over channelMessage; with neither set the source context is
            // null.
            MessageContext messageContext =
                    message != null ? message.context() : channelMessage != null ? channelMessage.context() : null;

            // The returned host is wrapped again so that calls made on it also copy the
            // transaction.
            if (method.getName().equals("localZone") || method.getName().equals("multiZone")) {

                BusAccessHost busAccessHost = (BusAccessHost) invokeTarget(method, args);
                return Proxy.newProxyInstance(
                        BusAccessHost.class.getClassLoader(),
                        new Class[]{BusAccessHost.class},
                        new BusAccessProxy(busAccessHost, this.message, this.channelMessage));
            }

            // Same wrapping for a single zone's client.
            if (method.getName().equals("zone")) {

                BusAccessClient busAccessClient = (BusAccessClient) invokeTarget(method, args);
                return Proxy.newProxyInstance(
                        BusAccessClient.class.getClassLoader(),
                        new Class[]{BusAccessClient.class},
                        new BusAccessProxy(busAccessClient, this.message, this.channelMessage));
            }

            // Matched by name only, so every overload with these names is intercepted; the first
            // argument is taken as the outgoing message.
            if (method.getName().equals("query") || method.getName().equals("send")
                    || method.getName().equals("broadcast")) {

                if (args[0] instanceof Message) {
                    Message msg = (Message) args[0];
                    // The copy happens before delegation because the target sends the message
                    // during the call; copying afterwards would not reach the outgoing message.
                    MessageProcessingHelper.copySourceTransactionToTargetContext(messageContext, msg.context());
                } else {
                    // A first argument of another type is still delegated, just without the copied
                    // transaction.
                    LOG.warn("First parameter is not a Message type");
                }
            }

            // Channel posts get the same treatment, with a ChannelMessage as the first argument.
            if (method.getName().equals("postToChannel")) {

                if (args[0] instanceof ChannelMessage) {
                    ChannelMessage msg = (ChannelMessage) args[0];
                    MessageProcessingHelper.copySourceTransactionToTargetContext(messageContext, msg.context());
                } else {
                    LOG.warn("First parameter is not a Message type");
                }
            }

            // Every call, including the intercepted send-style ones, ends up here.
            return invokeTarget(method, args);
        }

        /**
         * Calls the target, so that an exception it throws reaches the caller as itself.
         */
        private Object invokeTarget(Method method, Object[] args) throws Throwable {
            // Reflection wraps the target's exception in InvocationTargetException; unwrapping it
            // lets the caller catch the exception it actually threw.
            try {
                return method.invoke(busAccess, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }
}

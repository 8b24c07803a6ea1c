/*
 * Keeps a client-side copy of the local and remote registries, fetched from the registry service
 * over the bus and then updated from registry channel messages. getRegistry loads the copy with a
 * blocking query through receiveRegistry. On its first call it also subscribes a handler to the
 * local zone's updates channel. That handler replaces the local registry or one remote registry in
 * the shared holder, then posts a RegistryUpdateEvent on the bus. stop removes the subscription
 * and resets the client, so the next getRegistry call loads and subscribes again.
 */
package com.dratetro.acs.bus.impl.client;

import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.FutureAsyncResult;
import com.dratetro.acs.bus.FutureQueryAsyncCallback;
import com.dratetro.acs.bus.TimeOutException;
import com.dratetro.acs.bus.channel.ChannelContext;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.ChannelMessageHandler;
import com.dratetro.acs.bus.constants.CoreServices;
import com.dratetro.acs.bus.events.RegistryUpdateEvent;
import com.dratetro.acs.bus.impl.registry.JsonBackedRegistry;
import com.dratetro.acs.bus.interfaces.BusAccessImpl;
import com.dratetro.acs.bus.message.Message;
import com.dratetro.acs.bus.message.MessageOptions;
import com.dratetro.acs.bus.message.MutableMessage;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.JsonData;
import com.dratetro.acs.bus.registry.RegistriesHolder;
import com.dratetro.acs.bus.registry.Registry;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryClient {

    private static final Logger LOG = LoggerFactory.getLogger(RegistryClient.class);

    public static final String LOCAL_REGISTRY = "registry";
    public static final String REMOTE_REGISTRIES = "remoteRegistries";
    private static final String BAL_UPDATES_CHANNEL = "bus.updates";

    public static final int REGISTRY_REQUEST_TIMEOUT = 1000;


    private final BusAccessImpl bus;

    /**
     * Format of the last request; getRegistry compares against it to decide whether to load again.
     */
    private boolean fullFormat;

    private boolean firstRequest = true;

    private boolean receivingUpdates;

    private RegistriesHolder registryHolder;

    private RegistryBalUpdatesSubscriber balUpdatesSubscriber;

    /**
     * Set only while receiveRegistry runs inside getRegistry, so a getRegistry call made meanwhile
     * returns the current holder instead of starting a second query.
     */
    private boolean receivingRegistry;


    public RegistryClient(BusAccessImpl bus) {
        this.bus = bus;
    }

    /**
     * Requests first registry and subscribes to the updates channel with registry updates
     */
    @Nullable
    public RegistriesHolder getRegistry(boolean fullFormat) throws BusAccessException {
        // The field starts false, so a first call with false sees no change and loads only because
        // firstRequest is set; a later switch between false and true reloads in the new format.
        Boolean formatChanged = (fullFormat != this.fullFormat);
        this.fullFormat = fullFormat;

        if (receivingRegistry) {
            return registryHolder;
        }

        if (firstRequest || formatChanged) {
            try {
                receivingRegistry = true;
                // On failure the previous holder is kept, which is null if nothing was loaded yet,
                // and the exception is only logged.
                registryHolder = receiveRegistry(fullFormat);
            }
            catch (BusAccessException e) {
                LOG.warn("Cannot load registry from Registry service");
                LOG.trace(e.getMessage(), e);
            }
            finally {
                receivingRegistry = false;
            }

            // The subscription is made even when the load failed, so later local updates can still
            // build a holder; the pattern "registry.#" takes every subject under registry.
            if (firstRequest) {
                balUpdatesSubscriber = new RegistryBalUpdatesSubscriber();
                bus.localZone().subscribeToChannel(BAL_UPDATES_CHANNEL, Collections.singletonList("registry.#"), balUpdatesSubscriber, null, null);
                firstRequest = false;
                receivingUpdates = true;
            }
        }
        return registryHolder;
    }

    public void stop() throws BusAccessException {
        if (receivingUpdates) {
            bus.localZone().unsubscribeFromChannel(BAL_UPDATES_CHANNEL, balUpdatesSubscriber, null);
            balUpdatesSubscriber = null;
            receivingUpdates = false;
            // Resetting firstRequest makes the next getRegistry call load and subscribe again; the
            // holder itself is kept.
            firstRequest = true;
        }
    }

    public boolean isReceivingUpdates() {
        return receivingUpdates;
    }

    /**
     * Sends getRegistry to the registry service, adding format=full when asked, and waits up to
     * REGISTRY_REQUEST_TIMEOUT ms for the reply, the same limit given to the message options.
     */
    protected RegistriesHolder receiveRegistry(boolean fullFormat) throws BusAccessException {
        MutableMessage msg = new MutableMessage(CoreServices.REGISTRY, "getRegistry");
        if (fullFormat) {
            msg.parameters().put("format", "full");
        }
        MessageOptions options = new MessageOptions(REGISTRY_REQUEST_TIMEOUT);
        FutureQueryAsyncCallback callback = new FutureQueryAsyncCallback();
        bus.query(msg, options, callback);

        FutureAsyncResult<Message> futureResponse = null;
        // If the wait is interrupted, fails or runs out, the cause is rethrown as a
        // BusAccessException carrying only its message.
        try {
            futureResponse = callback.get(REGISTRY_REQUEST_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException | ExecutionException | java.util.concurrent.TimeoutException e) {
            throw new BusAccessException(e.getMessage());
        }

        // A timeout reported in the result itself is a separate case from the wait above running
        // out.
        if (futureResponse.timeout) {
            throw new TimeOutException();
        }

        if (futureResponse.error != null) {
            LOG.warn("Error on registry receiving: error type: [{}]; error message: [{}]", futureResponse.error.getType(), futureResponse.error.getMessage());
            throw new BusAccessException(futureResponse.error.getMessage());
        }

        Message response = futureResponse.result;

        // The local registry is required; a reply without the "registry" result fails the whole
        // load.
        Data<?> registryData = response.results().get(RegistryClient.LOCAL_REGISTRY);
        if (registryData == null) {
            throw new BusAccessException("Registry is missing in the response");
        }
        JsonBackedRegistry localRegistry = new JsonBackedRegistry(registryData.asObject(JsonNode.class));

        registryData = response.results().get(RegistryClient.REMOTE_REGISTRIES);
        // Remote registries are optional; without them the holder gets an empty map. Each field of
        // the object becomes one entry keyed by its name, so {"zoneA": {...}} gives key "zoneA"
        // with a registry built from the inner object.
        Map<String, Registry> remoteRegistries = Collections.synchronizedMap(new HashMap<String, Registry>());

        if (registryData != null) {
            JsonNode remoteRegistriesNode = registryData.asObject(JsonNode.class);
            Iterator<Map.Entry<String, JsonNode>> it = remoteRegistriesNode.fields();

            while (it.hasNext()) {
                Map.Entry<String, JsonNode> registryNode = it.next();
                Registry remoteRegistry = new JsonBackedRegistry(registryNode.getValue());
                remoteRegistries.put(registryNode.getKey(), remoteRegistry);
            }
        }

        return new RegistriesHolder(localRegistry, remoteRegistries);
    }

    /**
     * Routes by subject prefix: subjects starting with "registry.local" replace the local
     * registry, those starting with "registry.remote." replace one remote registry, and other
     * subjects are ignored.
     */
    private class RegistryBalUpdatesSubscriber implements ChannelMessageHandler {

        @Override
        public void onChannelMessage(@Nonnull ChannelContext channelContext) {
            ChannelMessage channelMessage = channelContext.getChannelMessage();
            LOG.trace("Channel message received over bal.updates. Subject=" + channelMessage.getSubject() + ". Data=" + channelMessage.data().asJson().toString());

            if (channelMessage.getSubject().startsWith("registry.local")) {
                updateLocalRegistry(channelMessage.data().asJson());
            }
            else if (channelMessage.getSubject().startsWith("registry.remote.")) {
                updateRemoteRegistry(channelMessage.data().asJson(), channelMessage.getSubject());
            }
        }
    }

    private void updateRemoteRegistry(@Nullable JsonData data, @Nonnull String subject) {
        if (data == null) {
            return;
        }

        // The zone id is the subject with "registry.remote." removed, so "registry.remote.zone2"
        // gives "zone2".
        String updatedZoneId = subject.replace("registry.remote.", "");

        LOG.trace("Updating remote registry. ZoneId=" + updatedZoneId + ". Data=" + data.toString());

        // Nothing changes before a holder exists, and an update naming the local registry's own
        // zone is ignored.
        if (registryHolder != null && !registryHolder.getLocalRegistry().getZone().getId().equals(updatedZoneId)) {
            registryHolder.setRemoteRegistry(updatedZoneId, new JsonBackedRegistry(data.get()));
            postRegistryUpdateEvent(registryHolder, false);
        }
    }

    private void updateLocalRegistry(@Nullable JsonData data) {
        if (data == null) {
            return;
        }

        LOG.trace("Updating local registry. Data=" + data.toString());

        JsonBackedRegistry localRegistry = new JsonBackedRegistry(data.get());

        // Without a loaded holder, a local update creates one with no remote map.
        if (registryHolder == null) {
            registryHolder = new RegistriesHolder(localRegistry, null);
        }
        else {
            registryHolder.setLocalRegistry(localRegistry);
        }
        postRegistryUpdateEvent(registryHolder, true);
    }

    /**
     * Called after each applied update with the changed holder; localUpdate tells listeners which
     * part changed.
     */
    protected void postRegistryUpdateEvent(RegistriesHolder holder, boolean localUpdate) {
        bus.post(new RegistryUpdateEvent(holder, localUpdate));
    }
}

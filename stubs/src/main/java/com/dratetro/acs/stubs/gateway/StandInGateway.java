/*
 * Stand-in for the service gateway. The real gateway is a separate server program that cannot be
 * had here; this small websocket server on 127.0.0.1 speaks the library's side of the protocol and
 * really routes between the connected bus accesses. It is not part of the library.
 */
package com.dratetro.acs.stubs.gateway;

import com.dratetro.acs.bus.queue.RealmHelper;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGGenericData;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGPacket.SGHeader;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantList;
import com.dratetro.acs.ipc.protobuf.BusIpcProtobufGenerated.SGVariantMap;
import com.dratetro.acs.ipc.protobuf.util.Packet;
import com.dratetro.acs.ipc.protobuf.util.PacketParser;
import com.dratetro.acs.ipc.protobuf.util.PacketWriter;
import com.dratetro.acs.ipc.protobuf.util.ProtobufPacketFactory;
import com.dratetro.acs.ipc.protobuf.util.Utility;
import com.dratetro.acs.metrics.Metrics;
import com.dratetro.acs.utils.UUIDProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the service gateway: {@code StandInGateway [port] [clientId:clientSecret ...]}.
 * The default port is the library's unsecure gateway port 9966; the websocket path is /ws. Given
 * client credentials, a "serviceIdentityToken" connect must name one of them; "ip" connects are
 * always taken. Each line on standard input sends a gateway call to the instances whose service has
 * the named type: {@code stop|start|suspend|resume|ping <serviceType>} or
 * {@code configure <serviceType> <configuration JSON>} or {@code proxy <serviceType> <JSON object of
 * settings>}.
 */
public class StandInGateway {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<>() { };
    private static final long DEFAULT_QUERY_TIMEOUT = 10000;

    /** A connected bus access, its registered service and its subscriptions by subscriber id. */
    private static final class Instance {
        final String id;
        WebSocketChannel channel;
        Map<String, String> runtime;
        JsonNode service;
        String status = "ok";
        final Map<String, Subscriber> subscribers = new HashMap<>();

        Instance(String id) {
            this.id = id;
        }
    }

    /** The channels of one subscriber id: channel name to bindings, and shared names by channel. */
    private static final class Subscriber {
        final Map<String, List<String>> bindings = new HashMap<>();
        final Map<String, String> sharedNames = new HashMap<>();
    }

    /** A query delivered to a target and not yet answered. */
    private static final class PendingQuery {
        final String callerId;
        final String queryId;
        final String targetId;
        ScheduledFuture<?> timer;

        PendingQuery(String callerId, String queryId, String targetId) {
            this.callerId = callerId;
            this.queryId = queryId;
            this.targetId = targetId;
        }
    }

    private final int port;
    private final Set<String> clients;
    // Every packet, close, timer and operator command runs on this one thread, so the state below
    // needs no locks.
    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Instance> instances = new LinkedHashMap<>();
    private final Map<String, PendingQuery> pending = new HashMap<>();
    private final PacketParser parser = Packet.createParser(Metrics.createNullMetrics(), "gateway.parse");
    private final PacketWriter writer = Packet.createWriter(Metrics.createNullMetrics(), "gateway.write");
    private int roundRobin;
    private Undertow server;

    public StandInGateway(int port, Set<String> clients) {
        this.port = port;
        this.clients = clients;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9966;
        StandInGateway gateway = new StandInGateway(port, Set.of(Arrays.copyOfRange(args, Math.min(1, args.length), args.length)));
        System.out.println("Stand-in gateway listening on ws://127.0.0.1:" + gateway.start() + "/ws");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(gateway.command(line));
        }
    }

    /**
     * @return the port it listens on, the chosen one when the port given was 0
     */
    public int start() {
        server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(Handlers.path().addPrefixPath("/ws", Handlers.websocket((exchange, channel) -> {
                    channel.getReceiveSetter().set(new AbstractReceiveListener() {
                        @Override
                        protected void onFullBinaryMessage(WebSocketChannel channel, BufferedBinaryMessage message) {
                            byte[] bytes;
                            try {
                                ByteBuffer buffer = WebSockets.mergeBuffers(message.getData().getResource());
                                bytes = new byte[buffer.remaining()];
                                buffer.get(bytes);
                            } finally {
                                message.getData().free();
                            }
                            loop.execute(() -> receive(channel, bytes));
                        }
                    });
                    channel.addCloseTask(closed -> loop.execute(() -> closed(closed)));
                    channel.resumeReceives();
                })))
                .build();
        server.start();
        return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    public void stop() {
        server.stop();
        loop.shutdownNow();
    }

    /**
     * Runs one operator line and returns what it did.
     */
    public String command(String line) {
        try {
            return loop.submit(() -> operator(line.trim())).get();
        } catch (Exception e) {
            return "failed: " + e;
        }
    }

    private String operator(String line) throws IOException {
        String[] words = line.split("\\s+", 3);
        if (words.length < 2 || !Set.of("stop", "start", "suspend", "resume", "ping", "configure", "proxy").contains(words[0])
                || (words.length < 3 && Set.of("configure", "proxy").contains(words[0]))) {
            return "usage: stop|start|suspend|resume|ping <serviceType> | configure|proxy <serviceType> <JSON>";
        }
        List<Instance> targets = new ArrayList<>();
        for (Instance instance : instances.values()) {
            if (instance.service != null && words[1].equals(instance.service.path("serviceType").asText())) {
                targets.add(instance);
            }
        }
        for (Instance target : targets) {
            switch (words[0]) {
                case "ping":
                    send(target, ProtobufPacketFactory.sgToBalPing(target.id));
                    break;
                case "configure":
                    send(target, ProtobufPacketFactory.sgToBalConfigureService(target.id, words[2]));
                    break;
                case "proxy":
                    send(target, ProtobufPacketFactory.sgToBalConfigureProxy(target.id, JSON.readValue(words[2], STRING_MAP)));
                    break;
                default:
                    send(target, ProtobufPacketFactory.sgToBalControl(target.id, words[0]));
            }
        }
        return words[0] + " sent to " + targets.size() + " instance(s) of " + words[1];
    }

    private void receive(WebSocketChannel channel, byte[] frame) {
        ByteArrayInputStream in = new ByteArrayInputStream(frame);
        try {
            SGPacket packet;
            while ((packet = parser.parse(in)) != null) {
                handle(channel, packet.getHeader(), packet.getGenericData());
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("dropped a frame: " + e);
        }
    }

    private void handle(WebSocketChannel channel, SGHeader header, SGGenericData data) throws IOException {
        String action = data.getAction();
        SGVariantMap metadata = data.getMetadata();
        if ("bal_to_sg_connect".equals(action)) {
            connect(channel, header, data);
            return;
        }
        Instance instance = instances.get(header.getInstanceId());
        if (instance == null) {
            System.out.println(action + " from unknown instance " + header.getInstanceId());
            return;
        }
        String refusal = null;
        switch (action) {
            case "bal_to_sg_register":
                if (instance.service != null) {
                    refusal = "forbiddenMultiple";
                } else {
                    instance.service = JSON.readTree(data.getBody().toStringUtf8());
                    System.out.println(instance.id + " registered " + instance.service.path("serviceType").asText());
                }
                break;
            case "bal_to_sg_unregister":
                instance.service = null;
                failQueriesTo(instance.id);
                break;
            case "bal_to_sg_status":
                instance.status = Utility.tryGetKeyValueOrDefault("status", metadata, "ok");
                break;
            case "bal_to_sg_subscribe":
                subscribe(instance, metadata);
                break;
            case "bal_to_sg_unsubscribe":
                unsubscribe(instance, metadata);
                break;
            case "bal_to_sg_post":
                post(data.getBody().toStringUtf8());
                break;
            case "bal_to_sg_request":
                refusal = request(instance, header.getRequestId(), metadata, data.getBody().toStringUtf8());
                if ("query".equals(Utility.tryGetKeyValueOrDefault("requestType", metadata, ""))) {
                    return;
                }
                break;
            case "bal_to_sg_response":
                respond(header.getRequestId(), Utility.tryGetKeyValueOrDefault("error", metadata, ""), data.getBody().toStringUtf8());
                return;
            case "bal_to_sg_environment":
                send(instance, Packet.createResponsePacket(header, "sg_to_bal_environment", null, environment()));
                return;
            case "bal_to_sg_disconnect":
                forget(instance);
                break;
            case "bal_to_sg_ack":
                return;
            default:
                System.out.println("unknown action " + action);
                return;
        }
        Map<String, String> runtime = refusal == null ? Map.of() : Utility.createRuntimeMap(refusal, action + " refused: " + refusal);
        send(instance, ProtobufPacketFactory.sgToBalAcknowledged(header, data, null, runtime));
    }

    private void connect(WebSocketChannel channel, SGHeader header, SGGenericData data) throws IOException {
        Map<String, String> auth = Utility.variantStringMapToMap(Utility.tryGetKeyValueOrDefault("auth", data.getMetadata(), (SGVariantMap) null));
        boolean known = clients.isEmpty() || !"serviceIdentityToken".equals(auth.get("authType"))
                || clients.contains(auth.get("clientId") + ":" + auth.get("clientSecret"));
        Map<String, String> runtime = Map.of();
        if (known) {
            // The library reconnects under the same instance id, which replaces the old socket.
            Instance instance = instances.computeIfAbsent(header.getInstanceId(), Instance::new);
            instance.channel = channel;
            instance.runtime = Utility.variantStringMapToMap(Utility.tryGetKeyValueOrDefault("runtime", data.getMetadata(), (SGVariantMap) null));
            System.out.println(instance.id + " connected");
        } else {
            runtime = Utility.createRuntimeMap("authentication", "Unknown client " + auth.get("clientId"));
        }
        write(channel, ProtobufPacketFactory.sgToBalAcknowledged(header, data, null, runtime));
    }

    private void closed(WebSocketChannel channel) {
        for (Instance instance : new ArrayList<>(instances.values())) {
            if (instance.channel == channel) {
                forget(instance);
            }
        }
    }

    private void forget(Instance instance) {
        instances.remove(instance.id);
        failQueriesTo(instance.id);
        for (PendingQuery query : new ArrayList<>(pending.values())) {
            if (query.callerId.equals(instance.id)) {
                query.timer.cancel(false);
                pending.values().remove(query);
            }
        }
        System.out.println(instance.id + " gone");
    }

    private void subscribe(Instance instance, SGVariantMap metadata) {
        String channelName = Utility.tryGetKeyValueOrDefault("channelName", metadata, "");
        Subscriber subscriber = instance.subscribers.computeIfAbsent(Utility.tryGetKeyValueOrDefault("subscriberId", metadata, ""), id -> new Subscriber());
        subscriber.bindings.put(channelName, Utility.toStringList(Utility.tryGetKeyValueOrDefault("bindings", metadata, SGVariantList.getDefaultInstance())));
        String sharedName = Utility.tryGetKeyValueOrDefault("sharedName", metadata, (String) null);
        if (sharedName != null) {
            subscriber.sharedNames.put(channelName, sharedName);
        }
    }

    private void unsubscribe(Instance instance, SGVariantMap metadata) {
        String subscriberId = Utility.tryGetKeyValueOrDefault("subscriberId", metadata, "");
        String channelName = Utility.tryGetKeyValueOrDefault("channelName", metadata, (String) null);
        Subscriber subscriber = instance.subscribers.get(subscriberId);
        if (channelName == null || subscriber == null) {
            instance.subscribers.remove(subscriberId);
        } else {
            subscriber.bindings.remove(channelName);
            subscriber.sharedNames.remove(channelName);
        }
    }

    /**
     * Delivers to every subscription of the channel whose bindings match the subject, and to one
     * member of each shared group.
     */
    private void post(String body) throws IOException {
        JsonNode message = JSON.readTree(body);
        String channelName = message.path("channel").asText();
        String subject = message.path("subject").asText();
        Map<String, List<String[]>> groups = new LinkedHashMap<>();
        for (Instance instance : instances.values()) {
            for (Map.Entry<String, Subscriber> entry : instance.subscribers.entrySet()) {
                List<String> bindings = entry.getValue().bindings.get(channelName);
                if (bindings != null && (bindings.isEmpty() || bindings.stream().anyMatch(binding -> bindingMatches(binding, subject)))) {
                    String group = entry.getValue().sharedNames.getOrDefault(channelName, instance.id + "/" + entry.getKey());
                    groups.computeIfAbsent(group, name -> new ArrayList<>()).add(new String[] {instance.id, entry.getKey()});
                }
            }
        }
        for (List<String[]> members : groups.values()) {
            String[] member = members.get(roundRobin++ % members.size());
            send(instances.get(member[0]), ProtobufPacketFactory.sgToBalPost(member[0], body, member[1]));
        }
    }

    /**
     * A binding is a subject pattern of dot-separated words: '*' stands for one word, '#' for any
     * number of words.
     */
    static boolean bindingMatches(String binding, String subject) {
        return wordsMatch(binding.split("\\."), 0, subject.split("\\."), 0);
    }

    private static boolean wordsMatch(String[] pattern, int p, String[] words, int w) {
        if (p == pattern.length) {
            return w == words.length;
        }
        if ("#".equals(pattern[p])) {
            for (int rest = w; rest <= words.length; rest++) {
                if (wordsMatch(pattern, p + 1, words, rest)) {
                    return true;
                }
            }
            return false;
        }
        return w < words.length && ("*".equals(pattern[p]) || pattern[p].equals(words[w])) && wordsMatch(pattern, p + 1, words, w + 1);
    }

    /**
     * Routes a query to one matching service, a send to one, a broadcast to all.
     *
     * @return the error type to acknowledge a send with, or null
     */
    private String request(Instance caller, String requestId, SGVariantMap metadata, String body) throws IOException {
        JsonNode message = JSON.readTree(body);
        List<Instance> matches = new ArrayList<>();
        for (Instance instance : instances.values()) {
            if (serves(instance.service, message, Utility.tryGetKeyValueOrDefault("anyCompatibleVersion", metadata, false))) {
                matches.add(instance);
            }
        }
        String requestType = Utility.tryGetKeyValueOrDefault("requestType", metadata, "");
        if (matches.isEmpty()) {
            if ("query".equals(requestType)) {
                send(caller, ProtobufPacketFactory.sgToBalResponse(caller.id, "", requestId, "internal", "Destination not found", false));
            }
            return "broadcast".equals(requestType) ? null : "internal";
        }
        if ("broadcast".equals(requestType)) {
            for (Instance target : matches) {
                send(target, ProtobufPacketFactory.sgToBalRequest(target.id, body, UUIDProvider.uuidAsString(), false));
            }
            return null;
        }
        Instance target = matches.get(roundRobin++ % matches.size());
        String deliveryTag = UUIDProvider.uuidAsString();
        boolean query = "query".equals(requestType);
        if (query) {
            PendingQuery pendingQuery = new PendingQuery(caller.id, requestId, target.id);
            long timeout = Utility.tryGetKeyValueOrDefault("timeout", metadata, DEFAULT_QUERY_TIMEOUT);
            pendingQuery.timer = loop.schedule(() -> answer(pending.remove(deliveryTag), "", null, true), timeout, TimeUnit.MILLISECONDS);
            pending.put(deliveryTag, pendingQuery);
        }
        send(target, ProtobufPacketFactory.sgToBalRequest(target.id, body, deliveryTag, query));
        return null;
    }

    private static boolean serves(JsonNode service, JsonNode message, boolean anyCompatibleVersion) {
        if (service == null || !service.path("serviceType").asText().equals(message.path("serviceType").asText())) {
            return false;
        }
        String realm = service.path("serviceRealm").asText();
        String wanted = message.path("serviceRealm").asText();
        if (!realm.equals(wanted) && !(wanted.contains("*") && RealmHelper.realmIsMatch(realm, wanted))) {
            return false;
        }
        int version = message.path("serviceVersion").asInt();
        if (service.path("serviceVersion").asInt() == version) {
            return true;
        }
        if (anyCompatibleVersion) {
            for (JsonNode compatible : service.path("compatibleVersions")) {
                if (compatible.asInt() == version) {
                    return true;
                }
            }
        }
        return false;
    }

    private void respond(String deliveryTag, String error, String body) {
        PendingQuery query = pending.remove(deliveryTag);
        if (query != null) {
            query.timer.cancel(false);
            answer(query, body, error, false);
        }
    }

    private void answer(PendingQuery query, String body, String error, boolean timeout) {
        Instance caller = query == null ? null : instances.get(query.callerId);
        if (caller != null) {
            send(caller, ProtobufPacketFactory.sgToBalResponse(caller.id, body, query.queryId, error == null || error.isEmpty() ? "" : "internal", error, timeout));
        }
    }

    private void failQueriesTo(String targetId) {
        for (String deliveryTag : new ArrayList<>(pending.keySet())) {
            if (pending.get(deliveryTag).targetId.equals(targetId)) {
                PendingQuery query = pending.remove(deliveryTag);
                query.timer.cancel(false);
                answer(query, "", "Service instance gone", false);
            }
        }
    }

    /**
     * The registry of what is registered now, in the form the library's registry reader takes.
     */
    private String environment() {
        ObjectNode local = JSON.createObjectNode();
        local.putObject("zone").put("id", "00000000-0000-0000-0000-000000000000");
        local.put("lastUpdated", Instant.now().toString());
        ObjectNode services = local.putObject("services");
        ObjectNode accesses = local.putObject("accesses");
        for (Instance instance : instances.values()) {
            JsonNode access = readAccess(instance);
            accesses.putObject(instance.id).put("bal", access.path("bal").asText()).put("host", access.path("host").asText()).put("pid", access.path("pid").asInt());
            if (instance.service == null) {
                continue;
            }
            String realm = instance.service.path("serviceRealm").asText();
            int version = instance.service.path("serviceVersion").asInt();
            String scope = instance.service.path("scope").asText("zone");
            String status = "suspended".equals(instance.status) ? "offline" : instance.status;
            ObjectNode service = services.withObjectProperty(instance.service.path("serviceType").asText());
            ObjectNode realmNode = service.withObjectProperty("versions").withObjectProperty(String.valueOf(version)).put("description", instance.service.path("description").asText())
                    .withObjectProperty("realms").withObjectProperty(realm);
            if (!"ok".equals(realmNode.path("status").asText())) {
                realmNode.put("status", status);
            }
            realmNode.put("scope", scope);
            realmNode.withObjectProperty("instances").putObject(instance.id).put("scope", scope).put("status", status).put("access", instance.id);
            ObjectNode earliest = service.withObjectProperty("earliestVersions").withObjectProperty("realms");
            ObjectNode latest = service.withObjectProperty("latestVersions").withObjectProperty("realms");
            earliest.put(realm, Math.min(version, earliest.path(realm).asInt(version)));
            latest.put(realm, Math.max(version, latest.path(realm).asInt(version)));
            // The stand-in has no configured defaults: the default version is the latest one.
            service.withObjectProperty("defaultVersions").set("realms", latest);
        }
        ObjectNode environment = JSON.createObjectNode();
        ObjectNode registry = environment.putObject("registry");
        registry.set("local", local);
        registry.putObject("remote");
        return environment.toString();
    }

    private static JsonNode readAccess(Instance instance) {
        try {
            return JSON.readTree(instance.runtime.getOrDefault("service.access.object", "{}"));
        } catch (IOException e) {
            return JSON.createObjectNode();
        }
    }

    private void send(Instance instance, SGPacket packet) {
        write(instance.channel, packet);
    }

    private void write(WebSocketChannel channel, SGPacket packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writer.write(packet, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        WebSockets.sendBinary(ByteBuffer.wrap(out.toByteArray()), channel, null);
    }
}

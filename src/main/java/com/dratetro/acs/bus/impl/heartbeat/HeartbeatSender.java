/*
 * Posts heartbeat messages for one service to the "heartbeats" channel of the local zone, on a
 * single scheduler thread. start fixes the service context and builds one message per status code.
 * It then schedules a task that reads the service's status at once and again after each delay.
 * stop queues a task on the same thread that cancels the periodic run, may send a last OFFLINE
 * heartbeat, and shuts the scheduler down.
 */
package com.dratetro.acs.bus.impl.heartbeat;

import com.dratetro.acs.bus.BusAccessConnectionException;
import com.dratetro.acs.bus.BusAccessException;
import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.channel.MutableChannelMessage;
import com.dratetro.acs.bus.core.Zone;
import com.dratetro.acs.bus.impl.MessageBrokerClient;
import com.dratetro.acs.bus.message.data.Data;
import com.dratetro.acs.bus.message.data.DataSet;
import com.dratetro.acs.bus.message.data.LinkedHashMapDataSet;
import com.dratetro.acs.bus.service.Service;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.status.StatusCode;
import com.dratetro.acs.concurrency.NamedThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatSender {
    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatSender.class);

    /**
     * Default delay in milliseconds, 30 seconds, between the end of one heartbeat run and the
     * start of the next.
     */
    private static final int HEARTBEAT_INTERVAL = 30000;

    private final MessageBrokerClient broker;
    private ServiceContext serviceContext;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> scheduledFuture;
    private StatusCode lastStatus;
    /**
     * Rebuilt by each start, since every message carries the subject and service data of the
     * current context.
     */
    private Map<StatusCode, ChannelMessage> heartbeatMessages = new HashMap<StatusCode, ChannelMessage>();

    public HeartbeatSender(@Nonnull MessageBrokerClient broker) {
        this.broker = broker;
    }

    private void initializeHeartbeatMessages() {
        heartbeatMessages.clear();

        for (StatusCode statusCode : StatusCode.values()) {
            addHeartbeatMessage(statusCode);
        }
    }

    private void addHeartbeatMessage(StatusCode statusCode) {
        heartbeatMessages.put(statusCode, new HeartbeatMessage(statusCode));
    }

    public void start(@Nonnull ServiceContext serviceContext) {
        start(serviceContext, HEARTBEAT_INTERVAL);
    }

    /**
     * Any scheduler still running gets a stop queued before a new one replaces it.
     */
    public void start(@Nonnull ServiceContext serviceContext, int heartbeatInterval) {
        // Switching to another context first schedules a stop of the running sender, with
        // unregistering; a sender still running for the same context is stopped without.
        if ((this.serviceContext != null) && (this.serviceContext != serviceContext)) {
            stop(true);
        } else {
            stop(false);
        }
        this.serviceContext = serviceContext;
        // Must follow the assignment above, because each HeartbeatMessage reads serviceContext in
        // its constructor.
        initializeHeartbeatMessages();

        HeartbeatSenderTask task = new HeartbeatSenderTask();
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Heartbeat Sender. Service - " + serviceContext.getServiceInfo().getServiceType(), true));

            // Initial delay 0 sends the first heartbeat right away; with a fixed delay, a slow
            // send pushes later runs back instead of letting them pile up.
            scheduledFuture = scheduler.scheduleWithFixedDelay(task, 0, heartbeatInterval, TimeUnit.MILLISECONDS);
    }

    /**
     * The stop runs as a task on the same single thread, so it never overlaps a heartbeat, and
     * shuts down that thread's scheduler only; a start after it gets a new one. Returns that
     * task's future, or null if the sender is not running.
     */
    @Nullable
    public ScheduledFuture<?> stop(boolean unregister) {
        if (scheduler != null) {
            HeartbeatStopTask stopTask = new HeartbeatStopTask(scheduler, scheduledFuture, unregister);
            // The periodic future is handed to the stop task before this field is replaced with
            // the stop task's own future.
            scheduledFuture = scheduler.schedule(stopTask, 0, TimeUnit.MILLISECONDS);
            scheduler = null;
            return scheduledFuture;
        }
        return null;
    }

    /**
     * Errors are logged, never thrown, so a failed send does not end the periodic schedule;
     * connection loss is a warning, other bus errors are errors.
     */
    public void sendHeartbeat(StatusCode code) {
        ChannelMessage msg = heartbeatMessages.get(code);
        try {
            broker.postToChannel(msg, Zone.LOCAL, null);
        }
        catch (BusAccessConnectionException e) {
            LOG.warn(String.format("Can't send heartbeat code [%s]. Not connected to the bus.",code.getStatus()));
            LOG.debug(e.getMessage(), e);
        }
        catch (BusAccessException e) {
            LOG.error(String.format("Failed to send heartbeat code [%s]",code.getStatus()),e);
            LOG.debug(e.getMessage(), e);
        }
    }

    /**
     * Heartbeats go out on every run for any status other than OFFLINE; OFFLINE is sent only when
     * it is new. Runs seeing OFFLINE, OFFLINE, then another code send the first and third and skip
     * the second.
     */
    private class HeartbeatSenderTask implements Runnable {
        @Override
        public void run() {
            StatusCode status = serviceContext.getServiceStatus().getCode();
            boolean statusChanged = false;

            // lastStatus is null before the first run, which counts as a change.
            if (lastStatus == null || !lastStatus.equals(status)) {
                statusChanged = true;
            }

            lastStatus = status;

            if (!status.equals(StatusCode.OFFLINE) || statusChanged) {
                sendHeartbeat(status);
            }
        }
    }

    private class HeartbeatStopTask implements Runnable {
        private final ScheduledExecutorService executor;
        private final ScheduledFuture<?> scheduledFuture;
        private final boolean unregister;

        public HeartbeatStopTask(ScheduledExecutorService executor, ScheduledFuture<?> scheduledFuture, boolean unregister) {
            this.executor = executor;
            this.scheduledFuture = scheduledFuture;
            this.unregister = unregister;
        }

        @Override
        public void run() {
            // Cancelling without interrupting is enough, since this task shares the heartbeat
            // thread and no heartbeat can be in progress.
            scheduledFuture.cancel(false);

            if (unregister) {
                sendHeartbeat(StatusCode.OFFLINE);
            }
            // Shutdown comes after the optional OFFLINE send, which runs on this thread before it
            // returns.
            executor.shutdown();
        }
    }

    /**
     * The subject is the service id and the status text joined by a dot, e.g. "svc1.online" for id
     * "svc1" and status "online"; the sender data carries the service built from the context's
     * info.
     */
    private class HeartbeatMessage extends MutableChannelMessage {
        private static final String STATUS_KEY = "status";
        private static final String SERVICE_KEY = "service";

        private final StatusCode status;

        public HeartbeatMessage(StatusCode status) {
            super("heartbeats", serviceContext.getServiceInfo().getId() + "." + status.getStatus());
            this.status = status;

            context().senderData().put(SERVICE_KEY, new Service(serviceContext.getServiceInfo()));
        }

        @Override
        @Nonnull
        public DataSet data() {
            DataSet dataSet = new LinkedHashMapDataSet();
            dataSet.put(STATUS_KEY, status.getStatus());
            return dataSet;
        }

        @Nullable
        public Data getOriginalMessage() {
            return null;
        }
    }
}

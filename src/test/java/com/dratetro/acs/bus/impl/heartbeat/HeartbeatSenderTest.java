/*
 * Checks that restarting a HeartbeatSender with a second service context stops the first context's
 * scheduler even while its thread is blocked inside a send, and keeps the second one sending. A
 * dynamic proxy implements MessageBrokerClient, recording each ChannelMessage subject and blocking
 * sends for the first service until release opens. Polling loops give the threads time instead of
 * fixed sleeps where possible.
 */
package com.dratetro.acs.bus.impl.heartbeat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.acs.bus.channel.ChannelMessage;
import com.dratetro.acs.bus.impl.MessageBrokerClient;
import com.dratetro.acs.bus.service.context.ServiceContext;
import com.dratetro.acs.bus.service.context.impl.DefaultServiceContext;
import com.dratetro.acs.bus.service.info.ServiceInfo;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HeartbeatSenderTest {

    /**
     * Subjects start with the service id here, so a prefix count is the number of messages sent
     * for that service.
     */
    private static long count(List<String> subjects, String prefix) {
        return subjects.stream().filter(subject -> subject.startsWith(prefix)).count();
    }

    /**
     * Looks for a live thread by name prefix; the name checked below is the one the sender gives
     * the first service's thread.
     */
    private static boolean threadAlive(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith(name));
    }

    @Test
    void switchingContextsStopsTheOldSchedulerAndKeepsTheNewOne() throws Exception {
        ServiceContext first = new DefaultServiceContext(null, new ServiceInfo("test.first", "global", 1), 1, null);
        ServiceContext second = new DefaultServiceContext(null, new ServiceInfo("test.second", "global", 1), 1, null);
        List<String> subjects = new CopyOnWriteArrayList<>();
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        MessageBrokerClient<?> broker = (MessageBrokerClient<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MessageBrokerClient.class}, (proxy, method, args) -> {
                    String subject = ((ChannelMessage) args[0]).getSubject();
                    subjects.add(subject);
                    // Only the first service's messages block, keeping its scheduler thread stuck
                    // in send until release is counted down.
                    if (subject.startsWith(first.getServiceInfo().getId())) {
                        // The first sender's thread is busy while the second one starts.
                        sending.countDown();
                        release.await();
                    }
                    return null;
                });
        HeartbeatSender sender = new HeartbeatSender(broker);

        sender.start(first, 60000);
        assertTrue(sending.await(5, TimeUnit.SECONDS));
        // The restart happens while the first thread is still stuck, with a much shorter period
        // than the first start.
        sender.start(second, 20);
        release.countDown();
        // Waits up to about 2 s for a subject ending in .offline before counting the second
        // service's messages.
        for (int i = 0; i < 100 && subjects.stream().noneMatch(subject -> subject.endsWith(".offline")); i++) {
            Thread.sleep(20);
        }
        long sent = count(subjects, second.getServiceInfo().getId());
        // After 300 ms at least three more messages for the second service must appear, so its
        // scheduler was not stopped along with the first.
        Thread.sleep(300);
        assertTrue(count(subjects, second.getServiceInfo().getId()) >= sent + 3, "the second sender still sends");
        // Polls up to about 2 s for the first service's thread to end once it has been released.
        for (int i = 0; i < 100 && threadAlive("Heartbeat Sender. Service - test.first"); i++) {
            Thread.sleep(20);
        }
        assertFalse(threadAlive("Heartbeat Sender. Service - test.first"), "the first sender's thread ends");
        sender.stop(false);
    }
}

/*
 * Hands out random UUIDs from a pool that one background thread keeps near 10,000 entries, and
 * makes a fresh one on the caller's thread when the pool is not ready or is empty. The single
 * static instance is built when the class loads, which starts the filler thread. Takers decrement
 * size before polling and count down a latch. After 1000 takes, the filler wakes and tops the pool
 * back up.
 */
package com.dratetro.acs.utils;

import com.dratetro.acs.concurrency.NamedThreadFactory;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to get UUIDs in fast way. Will internally create an exuberant number of UUIDs but
 * only as needed. Tries to create UUIDs in the background
 */
public class UUIDProvider {

    private static final Logger LOG = LoggerFactory.getLogger(UUIDProvider.class);

    private static UUIDProvider instance = new UUIDProvider();

    private static final long MAX_GENERATED_COUNT = 10000L;
    private static final int UUID_REGENERATION_THRESHOLD = 1000;

    private UUIDProvider() {

        ExecutorService uuidGenerator = Executors
                .newSingleThreadExecutor(new NamedThreadFactory("UUID generator", true));

        uuidGenerator.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        // Generates only the shortfall: after 1000 takes size is 9000, so 1000 new
                        // entries are made.
                        long generatingCount = MAX_GENERATED_COUNT - size.get();

                        for (int i = 0; i < generatingCount; i++) {
                            UUID uuid = UUID.randomUUID();
                            UUIDHolder uuidHolder = new UUIDHolder(uuid, uuid.toString());
                            generatedUuid.add(uuidHolder);
                            size.incrementAndGet();
                        }
                        // Set after the first fill, so until 10,000 entries are queued the getters
                        // fall back to UUID.randomUUID().
                        initialized = true;
                        // Blocks until 1000 entries have been taken, then a fresh latch covers the
                        // next 1000.
                        countDownLatch.await();
                        countDownLatch = new CountDownLatch(UUID_REGENERATION_THRESHOLD);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the filler for good, and getters use the fallback once the
                    // pool runs dry.
                    LOG.error("UUIDProvider terminated", e);
                }
            }
        });
    }

    public static UUID uuid() {
        return getInstance().getNext();
    }

    public static String uuidAsString() {
        return getInstance().getNextAsString();
    }

    public static UUIDHolder uuidHolder() {
        return getInstance().getNextAsHolder();
    }

    private static UUIDProvider getInstance() {
        return instance;
    }

    /**
     * The filler queues an entry before incrementing this, and takers decrement it before polling,
     * so a positive value means an entry is waiting.
     */
    private final AtomicLong size = new AtomicLong(0);
    private final Queue<UUIDHolder> generatedUuid = new ConcurrentLinkedQueue<>();

    /**
     * Volatile because the filler replaces the latch while callers count it down.
     */
    private volatile CountDownLatch countDownLatch = new CountDownLatch(UUID_REGENERATION_THRESHOLD);

    private volatile boolean initialized;

    public UUID getNext() {
        // The size is taken down only while above 0, so each caller that passes has a queued UUID.
        if (initialized && (size.getAndUpdate(n -> n > 0 ? n - 1 : n) > 0)) {
            countDownLatch.countDown();
            UUIDHolder holder = generatedUuid.poll();
            return holder.uuid;
        } else {
            return UUID.randomUUID();
        }
    }

    public String getNextAsString() {
        if (initialized && (size.getAndUpdate(n -> n > 0 ? n - 1 : n) > 0)) {
            countDownLatch.countDown();
            UUIDHolder holder = generatedUuid.poll();
            return holder.uuidAsString;
        } else {
            return UUID.randomUUID().toString();
        }
    }

    public UUIDHolder getNextAsHolder() {
        if (initialized && (size.getAndUpdate(n -> n > 0 ? n - 1 : n) > 0)) {
            countDownLatch.countDown();

            // Returns the pooled holder itself; each holder is polled only once.
            return generatedUuid.poll();
        } else {
            UUID uuid = UUID.randomUUID();
            return new UUIDHolder(uuid, uuid.toString());
        }
    }

    /**
     * Pairs a UUID with its string form, built once, so callers needing text avoid calling
     * toString again.
     */
    public static class UUIDHolder {
        public final UUID uuid;
        public final String uuidAsString;

        public UUIDHolder(UUID uuid, String uuidAsString) {
            this.uuid = uuid;
            this.uuidAsString = uuidAsString;
        }
    }

}

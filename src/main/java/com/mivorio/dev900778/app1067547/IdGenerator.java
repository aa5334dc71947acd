/*
 * Counts up from 1 in an atomic static counter, so calls from any thread get distinct values until
 * the process ends.
 */
package com.mivorio.dev900778.app1067547;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, new each time, so that intents differing only in extras
 * don't replace each other.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}

package com.mivorio.dev710560.app899058;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, distinct so that no two replace each other. */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Counts from 1 and is thread-safe. The counter is not stored, so it starts over with each
        // process.
        return LAST.incrementAndGet();
    }
}

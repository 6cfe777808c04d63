package com.garladex.elawadi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so PendingIntents that differ only in extras stay apart.
 */
final class RequestIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private RequestIds() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}

/*
 * Hands out unique PendingIntent request codes, counting up from 1001 and safe to call from any
 * thread.
 */
package com.ixlerel.dev904880.app1151197;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, each new, so that intents differing only in extras stay apart.
 */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // The first call returns 1001, because the counter starts at 1000 and the increment
        // happens before the value is read.
        return LAST.incrementAndGet();
    }
}

package com.dorrizo.newsongs;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out PendingIntent request codes, a fresh one each call. */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return lastCode.incrementAndGet();
    }
}

package com.mivorio.dev786971.haithamzam.app916758;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new int on each call, such as a request code for a PendingIntent.
 */
public final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}

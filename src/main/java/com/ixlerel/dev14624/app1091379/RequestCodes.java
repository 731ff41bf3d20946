/*
 * Gives out increasing request codes shared across the process, starting at 1; the AtomicInteger
 * keeps two threads from getting the same code.
 */
package com.ixlerel.dev14624.app1091379;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh PendingIntent request codes, so intents differing only in extras are not matched. */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}

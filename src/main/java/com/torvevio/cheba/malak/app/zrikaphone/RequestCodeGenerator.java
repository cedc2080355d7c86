package com.torvevio.cheba.malak.app.zrikaphone;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so two PendingIntents for
 * similar intents never replace each other.
 */
public final class RequestCodeGenerator {
    private static int lastCode = 0;

    private RequestCodeGenerator() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}

package com.torvevio.cheba.malak.app.zrikaphone;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

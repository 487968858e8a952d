package com.dorrizo.newsongs;

/** Null-safe object helpers. */
final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True if both are null or a equals b. */
    static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

/*
 * Null-aware equality: two nulls are equal; a single null is not.
 */
package com.garladex.elawadi;

final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

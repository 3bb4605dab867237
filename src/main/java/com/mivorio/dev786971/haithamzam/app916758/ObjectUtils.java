/*
 * Compares two references that may be null: two nulls are equal.
 */
package com.mivorio.dev786971.haithamzam.app916758;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}

/*
 * Compares two references by equals, treating null as equal only to null.
 */
package com.Talrivia.jennie.solo.offline;

/**
 * Null-safe equality: two nulls are equal, a null and a value are not.
 */
final class Equality {
    private Equality() {
    }

    static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

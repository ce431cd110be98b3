/*
 * Helper for equals implementations that compare fields which may be null.
 */
package com.mivorio.dev137436.app443465;

/**
 * Null-safe equality for field-by-field comparisons.
 */
public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * Two nulls are equal; a null and a non-null are not; otherwise {@link Object#equals} decides.
     */
    public static boolean equal(Object a, Object b) {
        // The identity test also makes equal(x, x) true without calling equals.
        return a == b || (a != null && a.equals(b));
    }
}

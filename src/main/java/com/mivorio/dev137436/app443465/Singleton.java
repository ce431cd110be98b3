/*
 * Holds one instance, created when Holder is first loaded; the constructor is private.
 */
package com.mivorio.dev137436.app443465;

public final class Singleton {
    static final class Holder {
        public static final Singleton INSTANCE = new Singleton();
    }

    private Singleton() {
    }
}

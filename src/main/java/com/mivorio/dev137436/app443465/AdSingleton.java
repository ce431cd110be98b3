/*
 * Non-instantiable class whose single instance is created lazily, when the nested Holder class is
 * first accessed.
 */
package com.mivorio.dev137436.app443465;

public final class AdSingleton
{
    private AdSingleton() {}

    static final class Holder {
        public static final AdSingleton INSTANCE = new AdSingleton();
    }
}

/*
 * Decides whether audio caching may run by checking the external storage state.
 */
package com.mivorio.dev137436.app443465;

import android.os.Environment;

/**
 * The cache lives on external storage, so caching is possible only while it is mounted writable.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCachingAllowed() {
        // Only a read-write mount passes; MEDIA_MOUNTED_READ_ONLY and every other state yield
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}

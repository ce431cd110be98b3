/*
 * Gate for starting queued downloads. It defers entirely to CacheSettings, so both rules change
 * together.
 */
package com.mivorio.dev137436.app443465;

/**
 * Whether queued downloads may start now. A download needs the cache folder, so the rule is the
 * cache's: writable external storage.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    public static boolean canDownloadNow() {
        return CacheSettings.isCachingAllowed();
    }
}

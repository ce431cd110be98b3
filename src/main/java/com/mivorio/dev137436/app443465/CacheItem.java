/*
 * Mutable record for one cached audio URI: the file path, an on-disk flag, the saved play position
 * and a CacheItemType state. copy hands out a detached snapshot.
 */
package com.mivorio.dev137436.app443465;

/**
 * One entry of the audio cache: where the file for a URI lives, whether it is on disk, its
 * download or playback state and the stored play position.
 */
public class CacheItem {

    public enum CacheItemType {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    String path = "";
    boolean cached;
    int position;
    CacheItemType state = CacheItemType.NONE;

    /**
     * A fresh item each time, so a caller changing it never changes another's.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy. Every field is a String, a primitive or an enum constant, so the copy
     * shares no mutable state with this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.cached = cached;
        item.position = position;
        item.state = state;
        return item;
    }
}

package com.mivorio.dev137436.app443465;

/**
 * Entries are addressed by string key, and each has a CacheItemType state that can be read or set
 * apart from its path, cached flag and play position.
 */
public interface CacheStore {
    String getPath(String key);

    boolean isCached(String key);

    void setPath(String key, String path);

    void setPlayPosition(String key, int position);

    void putItem(String key, int position, CacheItem.CacheItemType state);

    void setCached(String key, boolean cached);

    CacheItem.CacheItemType getState(String key);

    void setState(String key, CacheItem.CacheItemType state);

    CacheItem getItem(String key);

    String getDownloadPath(String key);

    boolean contains(String key);

    boolean removeItem(String key);

    String getFilePath(String key);

    String getCacheDirectory();

    void setCallback(CacheCallback cacheCallback);

    /**
     * Called with the key and state of an entry that changed.
     */
    public interface CacheCallback {
        void onItemChanged(String key, CacheItem.CacheItemType state);
    }
}

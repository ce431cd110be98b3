package com.mivorio.dev137436.app443465;

/**
 * Entries are addressed by string key, and each has a CacheItemType that can be read or set apart
 * from its value.
 */
public interface CacheStore {
    String getString(String str);

    boolean getBoolean(String str);

    void setString(String str, String value);

    void setInt(String str, int value);

    void putItem(String str, int value, CacheItem.CacheItemType itemType);

    void setBoolean(String str, boolean value);

    CacheItem.CacheItemType getType(String str);

    void setType(String str, CacheItem.CacheItemType itemType);

    CacheItem getItem(String str);

    String getRawString(String str);

    boolean contains(String str);

    boolean removeItem(String str);

    String getFilePath(String str);

    String getCacheDirectory();

    void setCallback(CacheCallback cacheCallback);

    /**
     * Called with the key and type of an entry that changed.
     */
    public interface CacheCallback {
        void onItemChanged(String str, CacheItem.CacheItemType itemType);
    }
}

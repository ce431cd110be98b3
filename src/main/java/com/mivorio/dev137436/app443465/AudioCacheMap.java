/*
 * Stores per-URI cache entries (path, cached flag, play position and state) in a HashMap, with
 * every access locked on that map. getItem returns item.copy() for a stored key. The setters
 * create an entry on first use, change it under the lock and call the callback after leaving it.
 * The entries travel two ways: writeTo and readFrom give the versioned file that AudioCacheSaver
 * and AudioCacheLoader use, and the Parcelable form carries them in intent extras between those
 * services and the cache service.
 */
package com.mivorio.dev137436.app443465;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries keyed by URI. All methods may be called from any thread; the callback runs on
 * the calling thread after the change, and only when a value really changed.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Never written to: AudioCacheService swaps it for a fresh map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first in the file. readFrom rejects any other number, so a change to the record
     * layout needs a new value here.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Also serves as the lock object for every access; it is final, so all threads lock the same
     * monitor.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Not guarded by the lock. changed reads it once into a local, so a concurrent
     * setCallback(null) cannot clear it between the check and the call.
     */
    private CacheCallback callback;

    public AudioCacheMap() {
    }

    @Override
    public CacheItem getItem(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            // An unknown key gets CacheItem.empty() and is not stored, unlike in the setters.
            return item != null ? item.copy() : CacheItem.empty();
        }
    }

    @Override
    public boolean contains(String key) {
        synchronized (items) {
            return items.containsKey(key);
        }
    }

    @Override
    public boolean removeItem(String key) {
        boolean found;
        synchronized (items) {
            // The callback gets state NONE to report the removal; a key that was absent reports
            // nothing.
            found = items.remove(key) != null;
        }
        if (found) {
            changed(key, CacheItem.CacheItemType.NONE);
        }
        return found;
    }

    @Override
    public String getPath(String key) {
        // getPath, isCached and getState each take their own copy, so two of them in a row may see
        // the entry at different moments.
        return getItem(key).path;
    }

    @Override
    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    @Override
    public CacheItem.CacheItemType getState(String key) {
        return getItem(key).state;
    }

    @Override
    public void setPath(String key, String value) {
        // type stays null unless a value changed, and changed ignores null, so a set that changes
        // nothing sends no callback.
        CacheItem.CacheItemType type = null;
        synchronized (items) {
            // obtain stores a new entry for an unknown key, even when the value then turns out to
            // be unchanged and no callback follows.
            CacheItem item = obtain(key);
            // null is stored as an empty string; getFilePath and writeUTF both need a non-null
            // path.
            String path = value != null ? value : "";
            if (!path.equals(item.path)) {
                item.path = path;
                // Reports the entry's unchanged state, since only the path moved.
                type = item.state;
            }
        }
        changed(key, type);
    }

    @Override
    public void setPlayPosition(String key, int value) {
        CacheItem.CacheItemType type = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            if (item.position != value) {
                item.position = value;
                type = item.state;
            }
        }
        changed(key, type);
    }

    @Override
    public void putItem(String key, int value, CacheItem.CacheItemType itemType) {
        CacheItem.CacheItemType type = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            // Either difference counts. Example: position 0 to 0 with state QUEUED to DOWNLOADING
            // still reports DOWNLOADING.
            if (item.position != value || item.state != itemType) {
                item.position = value;
                item.state = itemType;
                type = itemType;
            }
        }
        changed(key, type);
    }

    @Override
    public void setCached(String key, boolean value) {
        CacheItem.CacheItemType type = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            if (item.cached != value) {
                item.cached = value;
                type = item.state;
            }
        }
        changed(key, type);
    }

    @Override
    public void setState(String key, CacheItem.CacheItemType itemType) {
        CacheItem.CacheItemType type = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            if (item.state != itemType) {
                item.state = itemType;
                type = itemType;
            }
        }
        changed(key, type);
    }

    /**
     * The path a download of this URI goes to: the cache directory and the URI's file name, led by
     * the URI's hash so that equal names from different URIs do not collide.
     */
    @Override
    public String getDownloadPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // The prefix is key.hashCode() in hex, so the same URI always maps to the same file; key
        // must not be null.
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getAbsolutePath();
    }

    /**
     * The stored path, or the path a download would use when none is stored.
     */
    @Override
    public String getFilePath(String key) {
        String path = getPath(key);
        // An empty stored path falls back to the download path, so callers get a location before
        // any download exists.
        return path.length() > 0 ? path : getDownloadPath(key);
    }

    /**
     * The app's folder on external storage, which needs no permission and goes with the app.
     */
    @Override
    public String getCacheDirectory() {
        // Built by hand under the external storage root from the package of this class, not from a
        // Context.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return dir.getAbsolutePath();
    }

    @Override
    public void setCallback(CacheCallback cacheCallback) {
        // A plain field write without the lock; see changed for how it is read.
        callback = cacheCallback;
    }

    /**
     * Callers must hold the items lock. The new entry is inserted before the caller changes it.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.CacheItemType type) {
        // Read once, so the null check and the call use the same callback.
        CacheCallback cb = callback;
        if (type != null && cb != null) {
            cb.onItemChanged(key, type);
        }
    }

    /**
     * Writes the entries for AudioCacheLoader's readFrom.
     */
    void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Holding the lock for the whole loop keeps the count and the records consistent with each
        // other.
        synchronized (items) {
            out.writeInt(FILE_VERSION);
            // The count comes before the records so readFrom knows how many to read; the field
            // order here must match readFrom.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeInt(item.position);
                // The state is saved by its name, so renaming or removing an enum constant makes
                // older files fail to load.
                out.writeUTF(item.state.name());
            }
        }
        // Flushes the wrapper but leaves the caller's stream open; AudioCacheSaver syncs and
        // closes it.
        out.flush();
    }

    /**
     * A download that was running when the map was saved did not finish, so it comes back QUEUED
     * and the radio screen's sync starts it again.
     */
    static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Any other number ends the load with IOException, and so does a file too short to read,
        // through EOFException.
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap();
        // A negative count reads nothing and gives an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = CacheItem.empty();
            String key = in.readUTF();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.position = in.readInt();
            try {
                item.state = CacheItem.CacheItemType.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // Turned into an IOException so that AudioCacheLoader treats an unknown state like
                // any other unreadable file.
                throw new IOException("Unknown cache item state", e);
            }
            if (item.state == CacheItem.CacheItemType.DOWNLOADING) {
                item.state = CacheItem.CacheItemType.QUEUED;
            }
            // Filled directly without the lock or callbacks, since the new map is not shared yet;
            // a repeated key keeps its last record.
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (items) {
            // Uses the same field order as createFromParcel below. This format is separate from
            // writeTo's and has no version.
            dest.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                dest.writeString(entry.getKey());
                dest.writeString(item.path);
                // Booleans go as the ints 0 or 1, and createFromParcel reads any non-zero value as
                // true.
                dest.writeInt(item.cached ? 1 : 0);
                dest.writeInt(item.position);
                dest.writeString(item.state.name());
            }
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String key = source.readString();
                item.path = source.readString();
                item.cached = source.readInt() != 0;
                item.position = source.readInt();
                // An unknown name throws IllegalArgumentException here, without the conversion
                // readFrom does. A parcelled DOWNLOADING state stays DOWNLOADING.
                item.state = CacheItem.CacheItemType.valueOf(source.readString());
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

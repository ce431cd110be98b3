/*
 * Models a playlist track as a mutable object with public fields. isSame compares tracks by their
 * normalized uris, while equals and hashCode compare every field. The item moves between
 * components as JSON (toJson and fromJson) and as a Parcel. Both forms keep the type by its enum
 * name and allow nulls in every field.
 */
package com.mivorio.dev137436.app443465;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it plays from (uri and type) and what is shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track. The names are the values of R.array.Radio87191_track_types.
     */
    public enum AudioItemType {
        /** A live stream (internet radio); it has no length and cannot be downloaded. */
        STREAM(true),
        /** A file bundled under assets/, its uri relative to {@link Playlist#folder}. */
        ASSET(false),
        /** A remote file that can be streamed or downloaded to the cache. */
        FILE(false);

        /**
         * True only for STREAM.
         */
        private final boolean liveStream;

        AudioItemType(boolean liveStream) {
            this.liveStream = liveStream;
        }

        public boolean isLiveStream() {
            return liveStream;
        }
    }

    /**
     * Collects the fields of a new item.
     */
    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public AudioItemType type;

        /**
         * Fields left unset pass null. artist, album and year are not part of the builder and stay
         * null.
         */
        public AudioItem build() {
            return new AudioItem(uri, title, description, type);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public AudioItemType type;

    public AudioItem(String uri, String title, String description, AudioItemType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri, which matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /**
     * True when the uri is a web address (http or https) that can be shared.
     */
    public boolean isLink() {
        String u = uri != null ? uri.trim().toLowerCase() : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    /**
     * True for a remote file (not a stream, not an asset) that can be saved to the cache.
     */
    public boolean isDownloadable() {
        // Both conditions must hold: a FILE with a local path is not downloadable, and neither is
        // a STREAM with an http address.
        return type == AudioItemType.FILE && isLink();
    }

    /**
     * True when both items name the same track, i.e. their normalized uris match ignoring case.
     * A null item or uri is never the same as anything.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        // a == b is reached only when both uris are non-null, so an item with a null uri is not
        // the same even as itself. The comparison ignores case over the whole uri, path included.
        return a == b || normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Gives a comparable form of a uri: never null, trimmed, percent-escapes decoded and trailing
     * slashes removed. Example: " http://host/a%20b.mp3/ " gives "http://host/a b.mp3".
     */
    public static String normalizeUri(String uri) {
        // Trimming happens before decoding only, so an escaped space survives: "%20a" gives " a".
        String u = uri != null ? Uri.decode(uri.trim()) : "";
        // Every trailing slash is removed, so a string of only slashes becomes empty.
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null fields are absent from the
        // output.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("year", year)
                .put("type", type != null ? type.name() : null);
    }

    /**
     * Reads an item written by {@link #toJson()}; an unknown type name throws IllegalArgumentException.
     */
    static AudioItem fromJson(JSONObject o) {
        // string() maps both absent keys and JSON null to null, which matches toJson leaving null
        // fields out.
        String type = string(o, "type");
        AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                type != null ? AudioItemType.valueOf(type) : null);
        item.artist = string(o, "artist");
        item.album = string(o, "album");
        item.year = string(o, "year");
        return item;
    }

    static String string(JSONObject o, String key) {
        // optString would turn a missing key into an empty string, so the isNull check lets nulls
        // survive a round trip; non-string values come back as their text.
        return o.isNull(key) ? null : o.optString(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSame, this compares every field exactly, so two items for the same track with
        // different titles are not equal.
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(album, other.album) && EqualityUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items get equal hashes; nulls are
        // allowed.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel, which reads the three constructor strings
        // first.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the three reads give uri, title and
            // description in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // An unknown type name throws IllegalArgumentException, as in fromJson.
            item.type = type != null ? AudioItemType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

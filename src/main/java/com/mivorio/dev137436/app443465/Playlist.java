/*
 * Holds a playlist's descriptive fields, its tracks and a cursor, and moves that cursor under the
 * shuffle and repeat modes. A PlaylistBuilder gathers fields and tracks, possibly while another
 * thread cancels it, and build copies them into a Playlist. A PlaylistFetcher writes a Playlist as
 * UTF-8 JSON through toJson, or reads a saved file back into a builder through fromJson, from
 * which the Playlist(PlaylistFetcher, Context) constructor then builds. Shuffle orders all come
 * from one static Random made lazily by ensureInitialized.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a cursor (the current track) that moves under the
 * shuffle and repeat modes. Built by {@link PlaylistBuilder}; saved and loaded as JSON by
 * {@link PlaylistFetcher}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where the list came from. AUTOMATIC: the app builds it from its track resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor advances: the user asked (next button) or the current track completed. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /* Shared source of shuffle orders, made by ensureInitialized. */
    private static Random random;

    public String playlistId;
    public String stationName;
    public String description;
    public String imageUrl;
    public String websiteUrl;
    public String genre;
    /** Identity of the list, e.g. "Radio87191/radio_playlist_…"; also its playlistId unless one is given. */
    public String path;
    /** Asset folder that ASSET uris are relative to: the part of path before its last '/', else null. */
    public String folder;
    public PlaylistSource source;
    public String ownerClassName;
    public long createdTime;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** Shuffled play order (item indexes) used under SHUFFLE; made on first use. */
    public List<Integer> order;
    /** Current item index, -1 for none. */
    public int position;
    public List<AudioItem> items;
    /** Player state of this list's current track, as last reported by the audio service. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private Playlist(PlaylistBuilder b) {
        // A missing id falls back to path, so id and path are equal unless an id was given
        // explicitly.
        playlistId = b.playlistId != null ? b.playlistId : b.path;
        stationName = b.stationName;
        description = b.description;
        imageUrl = b.imageUrl;
        websiteUrl = b.websiteUrl;
        genre = b.genre;
        path = b.path;
        // folder is the text before the last slash, but only when that slash is not the first
        // character: "Radio87191/list" gives "Radio87191", while "/list" and "list" give null.
        int slash = path != null ? path.lastIndexOf('/') : -1;
        folder = slash > 0 ? path.substring(0, slash) : null;
        source = b.source;
        ownerClassName = b.className;
        // A builder timestamp of 0 means none was set, so the creation time becomes now.
        createdTime = b.timestamp != 0 ? b.timestamp : System.currentTimeMillis();
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        // The item list is copied, so later changes to the builder's list do not reach the
        // playlist.
        items = b.items != null ? new ArrayList<AudioItem>(b.items) : new ArrayList<AudioItem>();
        // A saved cursor is kept only if it indexes an item; otherwise the cursor goes to the
        // first item, or to -1 for an empty list. For example, currentIndex 5 with 3 items gives
        // 0.
        position = isValidIndex(b.currentIndex) ? b.currentIndex : (items.isEmpty() ? -1 : 0);
    }

    /**
     * Makes the playlist that a successful {@link PlaylistFetcher#load} read.
     */
    public Playlist(PlaylistFetcher fetcher, Context context) {
        // Precondition: load must have finished successfully, since load is what sets the builder
        // read here; the context is not used.
        this(fetcher.loaded);
    }

    /**
     * Prepares the state shared by all playlists (the shuffle random source).
     */
    public static synchronized void ensureInitialized() {
        // Synchronized so that two threads cannot each create a Random; move calls this before the
        // first shuffle.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the app's list goes through the playlist manager (R.bool.playlist_expandable).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int getItemCount() {
        // A null item list counts as empty, so isValidIndex then rejects every index.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < getItemCount();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return position;
    }

    /**
     * Moves the cursor to index; an invalid index leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        position = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is excluded explicitly, so a list with no current track never reports index -1 as
        // current.
        return index != -1 && index == position;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    /**
     * True when other is the same list (same path, source and owner), whatever its items or cursor.
     */
    public boolean isSameAs(Playlist other) {
        // Compares only identity fields, so a reloaded copy of the same list with a different
        // cursor or track set still matches.
        return other != null && EqualityUtils.equal(path, other.path) && EqualityUtils.equal(source, other.source)
                && EqualityUtils.equal(ownerClassName, other.ownerClassName);
    }

    /**
     * Advances the cursor. ONE_TRACK keeps the track when it completed (AUTOMATIC); at the end of
     * the order OFF stops, the other modes wrap to the start. With no current track the first of
     * the order is taken.
     *
     * @return true if the cursor is now on a track to play
     */
    public boolean next(AdvanceReason reason) {
        // Only an automatic advance off a valid track repeats it, with the cursor unchanged; a
        // manual next under ONE_TRACK moves on like the other modes.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
            return true;
        }
        return move(1);
    }

    /**
     * Moves the cursor back; at the start OFF stays, the other modes wrap to the end.
     *
     * @return true if the cursor moved to a track
     */
    public boolean previous() {
        return move(-1);
    }

    /**
     * Shared stepping for next (+1) and previous (-1). It finds the cursor's slot k in the play
     * order (the item index itself when sequential, its place in order when shuffled), steps k,
     * stops or wraps at the ends, and maps k back to an item index.
     */
    private boolean move(int step) {
        int count = getItemCount();
        // An empty list has nothing to move to, whatever the modes.
        if (count == 0) {
            return false;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A new shuffle order is made when none exists or when the item count has changed since it
        // was made, so adding or removing tracks reshuffles.
        if (shuffled && (order == null || order.size() != count)) {
            ensureInitialized();
            order = new ArrayList<Integer>(count);
            for (int i = 0; i < count; i++) {
                order.add(i);
            }
            Collections.shuffle(order, random);
            // The current track heads the new order, so every other track follows it once.
            if (isValidIndex(position)) {
                // Integer.valueOf makes remove take the element rather than the index: with order
                // [2,0,3,1] and position 3, the order becomes [3,2,0,1].
                order.remove(Integer.valueOf(position));
                order.add(0, position);
            }
        }
        // With no current track, k is -1 and the first slot of the order is taken without
        // stepping.
        int k = !isValidIndex(position) ? -1 : shuffled ? order.indexOf(position) : position;
        if (k == -1) {
            k = 0;
        } else {
            k += step;
            // Past either end, OFF (or a null mode) returns false with the cursor unchanged, and
            // the other modes wrap. With count 4, k 3 and step +1 gives (4+4)%4 = 0; k 0 and step
            // -1 gives (-1+4)%4 = 3.
            if (k < 0 || k >= count) {
                if (repeatMode == null || repeatMode == RepeatMode.OFF) {
                    return false;
                }
                k = (k + count) % count;
            }
        }
        // Under shuffle, k is a slot in order and is mapped back to an item index.
        position = shuffled ? order.get(k) : k;
        return true;
    }

    /**
     * Writes every field plus currentIndex and timestamp, which fromJson reads back; enums are
     * stored by name. JSONObject.put with a null value leaves the key out, so null fields are
     * absent from the text.
     */
    JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            list.put(item.toJson());
        }
        return new JSONObject().put("playlistId", playlistId).put("stationName", stationName)
                .put("description", description).put("imageUrl", imageUrl).put("websiteUrl", websiteUrl)
                .put("genre", genre).put("path", path).put("source", source != null ? source.name() : null)
                .put("ownerClassName", ownerClassName)
                .put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null)
                .put("repeatMode", repeatMode != null ? repeatMode.name() : null)
                .put("currentIndex", position).put("timestamp", createdTime).put("items", list);
    }

    static PlaylistBuilder fromJson(JSONObject o) throws JSONException {
        // Starts from the id constructor, so path and source first hold the id and AUTOMATIC; the
        // saved values read below then replace them.
        PlaylistBuilder b = new PlaylistBuilder(AudioItem.string(o, "playlistId"), AudioItem.string(o, "stationName"));
        b.description = AudioItem.string(o, "description");
        b.imageUrl = AudioItem.string(o, "imageUrl");
        b.websiteUrl = AudioItem.string(o, "websiteUrl");
        b.genre = AudioItem.string(o, "genre");
        b.path = AudioItem.string(o, "path");
        b.source = enumValue(PlaylistSource.class, AudioItem.string(o, "source"));
        b.className = AudioItem.string(o, "ownerClassName");
        b.shuffleMode = enumValue(ShuffleMode.class, AudioItem.string(o, "shuffleMode"));
        b.repeatMode = enumValue(RepeatMode.class, AudioItem.string(o, "repeatMode"));
        // A missing currentIndex gives -1, which the Playlist constructor turns into the first
        // item or none.
        b.currentIndex = o.optInt("currentIndex", -1);
        // timestamp and items are required: getLong and getJSONArray throw JSONException when they
        // are absent, and load reports that as not a saved playlist.
        b.timestamp = o.getLong("timestamp");
        JSONArray list = o.getJSONArray("items");
        b.items = new ArrayList<AudioItem>(list.length());
        for (int i = 0; i < list.length(); i++) {
            b.items.add(AudioItem.fromJson(list.getJSONObject(i)));
        }
        // Marked DONE because a loaded builder has nothing left to add.
        b.buildStatus = PlaylistBuilder.BuildStatus.DONE;
        return b;
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        // An unknown name makes Enum.valueOf throw IllegalArgumentException, which load also turns
        // into an IOException.
        return name != null ? Enum.valueOf(type, name) : null;
    }

    /**
     * Collects a playlist's fields and tracks; {@link #cancel()} may be called from another thread
     * while {@link #addTracks} runs.
     */
    public static class PlaylistBuilder {

        public enum BuildStatus { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by the addTracks loop at its next
         * check.
         */
        public volatile BuildStatus buildStatus = BuildStatus.PENDING;
        public String playlistId;
        public String stationName;
        public String description;
        public String imageUrl;
        public String websiteUrl;
        public String genre;
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String className;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * -1 means no saved cursor; only fromJson sets it.
         */
        int currentIndex = -1;

        /**
         * A builder for a list owned by context (className defaults to its class).
         */
        public PlaylistBuilder(Context context) {
            // Only the owner is set here; id, path and source stay null until they are assigned.
            className = context.getClass().getName();
        }

        /**
         * A builder for the list with this id (also its path), expanded from the app's arrays.
         */
        public PlaylistBuilder(String playlistId, String stationName) {
            this.playlistId = playlistId;
            this.stationName = stationName;
            this.path = playlistId;
            this.source = PlaylistSource.AUTOMATIC;
        }

        /**
         * Appends one track per entry of the four parallel arrays; each type is an
         * {@link AudioItem.AudioItemType} name. Arrays of different lengths add nothing.
         * Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING is set even when the arrays are rejected, and DONE at the end in every case;
            // an earlier cancel overrides both through setStatus.
            setStatus(BuildStatus.RUNNING);
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                // Repeated calls append to the same list, so several sets of arrays can be
                // combined.
                if (items == null) {
                    items = new ArrayList<AudioItem>(files.length);
                }
                // Cancellation is checked before each track, so a cancelled build keeps the tracks
                // that were already added.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // valueOf needs the exact constant name; any other string throws
                    // IllegalArgumentException out of addTracks.
                    item.type = AudioItem.AudioItemType.valueOf(trackTypes[i]);
                    items.add(item.build());
                }
            }
            // Records when tracks were last added, cancelled or not; build uses it as the
            // playlist's creation time.
            timestamp = System.currentTimeMillis();
            setStatus(BuildStatus.DONE);
            return this;
        }

        /* A cancelled build stays cancelled. */
        private synchronized void setStatus(BuildStatus status) {
            if (buildStatus != BuildStatus.CANCELLED) {
                buildStatus = status;
            }
        }

        public synchronized void cancel() {
            // Not routed through setStatus, so cancel always wins, even over DONE.
            buildStatus = BuildStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return buildStatus == BuildStatus.CANCELLED;
        }

        public Playlist build() {
            // Works whatever the status; a cancelled builder still yields a playlist of the tracks
            // added so far.
            return new Playlist(this);
        }
    }

    /**
     * Saves a playlist as JSON text, or loads one back; the manager sets {@link #fetchState}
     * to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistFetcher {

        public enum FetchState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * volatile so that the manager's cancel from another thread is seen between reads.
         */
        public volatile FetchState fetchState = FetchState.PENDING;
        /** When the saved or loaded playlist was made (ms since the epoch). */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The builder that load read; it is set only once parsing succeeds.
         */
        private PlaylistBuilder loaded;

        /**
         * A fetcher for {@link #load}.
         */
        public PlaylistFetcher() {
            this(null);
        }

        /**
         * A fetcher that {@link #write}s playlist.
         */
        public PlaylistFetcher(Playlist playlist) {
            this.playlist = playlist;
            // A write fetcher reports its playlist's creation time; a load fetcher starts at 0
            // until a load succeeds.
            timestamp = playlist != null ? playlist.createdTime : 0;
        }

        public boolean isCancelled() {
            return fetchState == FetchState.CANCELLED;
        }

        /**
         * Reads the app-private file filename. It returns early when cancelled.
         *
         * @throws java.io.FileNotFoundException when the file does not exist
         * @throws IOException when it cannot be read or is not a saved playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A fetch cancelled before it starts does nothing and throws nothing.
            if (isCancelled()) {
                return;
            }
            setState(FetchState.RUNNING);
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Reads the whole file into memory in 8 KiB chunks and checks for cancellation
                // between chunks; a cancelled read returns with loaded unset, and the finally
                // block closes the stream.
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8 to match write.
                loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = loaded.timestamp;
                setState(FetchState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(FetchState.ERROR);
                throw new IOException("Not a saved playlist: " + filename, e);
            } catch (IOException e) {
                // A missing file (FileNotFoundException from openFileInput) and read errors are
                // rethrown unchanged.
                setState(FetchState.ERROR);
                throw e;
            } finally {
                // openFileInput may have failed before in was assigned, hence the null check.
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist as UTF-8 JSON text.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                // JSON failures from toJson are wrapped so that callers handle only IOException;
                // write never changes fetchState.
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /* A cancelled fetch stays cancelled. */
        private synchronized void setState(FetchState state) {
            if (fetchState != FetchState.CANCELLED) {
                fetchState = state;
            }
        }
    }
}

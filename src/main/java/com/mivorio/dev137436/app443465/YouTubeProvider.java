/*
 * A content provider over one SQLite database with two tables. Every call maps its uri through
 * MATCHER to a table. For row uris it adds an id condition through where and whereArgs, which must
 * get the same selection so placeholders and arguments line up. Inserts first look up the natural
 * key (link, or channel_id plus video_id) and reuse any row found.
 */
package com.mivorio.dev137436.app443465;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.mivorio.dev137436.app443465.YouTubeContract.ChannelTable;
import com.mivorio.dev137436.app443465.YouTubeContract.VideoTable;

/**
 * Keeps the YouTube channels and their videos. Inserting a channel whose link exists, or a video
 * its channel already has, returns the existing row's Uri; an existing video takes the new values.
 */
public class YouTubeProvider extends SQLiteContentProvider {

    /**
     * Video codes are numbered above channel codes, and isVideo depends on that order.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ROW = 2;
    private static final int VIDEOS = 3;
    private static final int VIDEO_ROW = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(YouTubeContract.AUTHORITY, ChannelTable.TABLE_NAME, CHANNELS);
        // "#" matches only a numeric segment, so a row uri such as channels/5 gives CHANNEL_ROW.
        MATCHER.addURI(YouTubeContract.AUTHORITY, ChannelTable.TABLE_NAME + "/#", CHANNEL_ROW);
        MATCHER.addURI(YouTubeContract.AUTHORITY, VideoTable.TABLE_NAME, VIDEOS);
        MATCHER.addURI(YouTubeContract.AUTHORITY, VideoTable.TABLE_NAME + "/#", VIDEO_ROW);
    }

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Raising the version number makes onUpgrade drop and rebuild both tables.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + ChannelTable.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT, link TEXT NOT NULL UNIQUE, last_update TEXT)");
            db.execSQL("CREATE TABLE " + VideoTable.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "channel_id INTEGER NOT NULL, video_id TEXT NOT NULL, title TEXT, description TEXT, "
                    + "pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The tables only cache the feeds, so they are rebuilt.
            db.execSQL("DROP TABLE IF EXISTS " + VideoTable.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + ChannelTable.TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper(Context context) {
        return new DatabaseHelper(context);
    }

    /**
     * Throws for any uri outside the four patterns, so every public method rejects an unknown uri
     * before it touches the database.
     */
    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return match;
    }

    private static boolean isVideo(Uri uri) {
        return match(uri) >= VIDEOS;
    }

    private static String table(Uri uri) {
        return isVideo(uri) ? VideoTable.TABLE_NAME : ChannelTable.TABLE_NAME;
    }

    /**
     * A row Uri adds its id to the selection, as the first parameter.
     */
    private static String where(Uri uri, String selection) {
        int match = match(uri);
        if (match != CHANNEL_ROW && match != VIDEO_ROW) {
            return selection;
        }
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the id condition.
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match != CHANNEL_ROW && match != VIDEO_ROW) {
            return selectionArgs;
        }
        // Caller arguments are kept only when there is a selection to use them. Example: videos/5
        // with selection "title = ?" and args {"x"} gives "_id = ? AND (title = ?)" with {"5",
        // "x"}.
        int count = TextUtils.isEmpty(selection) || selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        // Example: a videos row uri gives
        // "vnd.android.cursor.item/vnd.com.mivorio.dev137436.app443465.youtube.videos".
        String kind = match == CHANNELS || match == VIDEOS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return kind + "vnd." + YouTubeContract.AUTHORITY + "." + table(uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selection, selectionArgs), null, null, sortOrder);
        // Registers the uri with the resolver, so change notifications on that uri reach the
        // cursor's observers.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDatabase();
        boolean video = isVideo(uri);
        String table = table(uri);
        // The lookup key mirrors the table's UNIQUE constraint, so at most one row can match.
        String key = video ? "channel_id = ? AND video_id = ?" : "link = ?";
        String[] keyArgs = video
                ? new String[] {values.getAsString(VideoTable.CHANNEL_ID), values.getAsString(VideoTable.VIDEO_ID)}
                : new String[] {values.getAsString(ChannelTable.LINK)};

        long id = -1;
        Cursor cursor = db.query(table, new String[] {"_id"}, key, keyArgs, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        if (id == -1) {
            // When no row matches, insertOrThrow raises on a constraint failure, such as a missing
            // link, instead of returning -1.
            id = db.insertOrThrow(table, null, values);
        } else if (video) {
            db.update(table, values, "_id = ?", new String[] {Long.toString(id)});
        }
        // The returned uri is always built on the table's base uri, even when the insert came in
        // on a row uri.
        return ContentUris.withAppendedId(video ? VideoTable.CONTENT_URI : ChannelTable.CONTENT_URI, id);
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selection, selectionArgs));
    }

    @Override
    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        return getDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selection, selectionArgs));
    }
}

/*
 * Holds the content authority, table names, column names and content URIs shared by the YouTube
 * provider and its callers, so both sides use the same strings.
 */
package com.mivorio.dev137436.app443465;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tables of YouTubeProvider: the feed channels and their videos.
 */
public final class YouTubeContract {

    public static final String AUTHORITY = "com.mivorio.dev137436.app443465.youtube";

    private YouTubeContract() {
    }

    /**
     * One row per feed; the link (the feed URL) is unique.
     */
    public static final class ChannelTable implements BaseColumns {
        public static final String TABLE_NAME = "channels";
        /**
         * The path segment is the table name, which YouTubeProvider's uri matcher relies on to
         * pick the table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String LAST_UPDATE = "last_update";
    }

    /**
     * One row per video of a channel; last_update is the time stamp of the refresh that last saw it.
     */
    public static final class VideoTable implements BaseColumns {
        public static final String TABLE_NAME = "videos";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final String TITLE = "title";
        /**
         * Unique only together with channel_id, so the same video can appear under several
         * channels.
         */
        public static final String VIDEO_ID = "video_id";
        public static final String DESCRIPTION = "description";
        public static final String PUBDATE = "pubdate";
        public static final String THUMB = "thumb";
        /**
         * Holds the _id of a ChannelTable row.
         */
        public static final String CHANNEL_ID = "channel_id";
        public static final String LAST_UPDATE = "last_update";
    }
}

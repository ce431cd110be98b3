/*
 * Handles each refresh request on the IntentService worker thread, one intent at a time.
 * onHandleIntent announces the start, refresh downloads the feed, and parseFeed turns each entry
 * into ContentValues. One batch through YouTubeProvider then upserts the videos and can drop the
 * ones no longer listed. A single stamp, written into the rows and into REFRESH_DATES, ties
 * together the videos of one refresh.
 */
package com.mivorio.dev137436.app443465;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.mivorio.dev137436.app443465.YouTubeContract.VideoTable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches a YouTube channel's Atom feed and stores its videos, stamped with the refresh time.
 * Extras: "URL" (the feed), "CHANNEL_ID" (the channel row) and "REMOVE_ITEMS_NOT_IN_FEED".
 * Broadcasts FEED_STARTING ("STARTING" true) before and FEED_PROCESSED ("STARTING" false) after,
 * also when the fetch fails, each with the "URL".
 */
public class YouTubeService extends IntentService {

    public static final String ACTION_FEED_STARTING = "com.mivorio.dev137436.app443465.intent.action.FEED_STARTING";
    public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev137436.app443465.intent.action.FEED_PROCESSED";
    /**
     * Per channel id, the stamp of its last stored refresh; YouTubeActivityBase lists the videos
     * stamped since then.
     */
    public static final String REFRESH_DATES = "com.mivorio.dev137436.app443465.YouTubeRefreshDates";

    private static final String TAG = "YouTubeService";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URL");
        // -1 stands for a missing id. When the id is missing or there is no URL, nothing is
        // fetched, but both broadcasts still go out.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean removeOld = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        broadcast(ACTION_FEED_STARTING, url, true);
        try {
            if (url != null && channelId != -1) {
                refresh(url, channelId, removeOld);
            }
        } catch (IOException | XmlPullParserException | RemoteException | OperationApplicationException
                | RuntimeException e) {
            Log.w(TAG, "Feed refresh failed: " + url, e);
        } finally {
            // Sent from finally, so listeners always get the end broadcast after the start one,
            // whether refresh succeeded, failed or was skipped.
            broadcast(ACTION_FEED_PROCESSED, url, false);
        }
    }

    private void broadcast(String action, String url, boolean starting) {
        Intent intent = new Intent(action);
        intent.putExtra("URL", url);
        intent.putExtra("STARTING", starting);
        sendBroadcast(intent);
    }

    private void refresh(String url, long channelId, boolean removeOld)
            throws IOException, XmlPullParserException, RemoteException, OperationApplicationException {
        ArrayList<ContentValues> videos;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A non-OK reply becomes an IOException, which onHandleIntent catches and logs.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                videos = parseFeed(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }

        // Taken once, after the download, so every video of this refresh carries the same stamp
        // that the delete below compares against.
        String stamp = TimeUtils.getCurrentTimestamp();
        String channel = Long.toString(channelId);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (ContentValues video : videos) {
            // Each insert goes through YouTubeProvider, which updates an existing (channel_id,
            // video_id) row instead of adding a duplicate.
            video.put(VideoTable.CHANNEL_ID, channelId);
            video.put(VideoTable.LAST_UPDATE, stamp);
            operations.add(ContentProviderOperation.newInsert(VideoTable.CONTENT_URI).withValues(video).build());
        }
        if (removeOld) {
            // Placed after the inserts in the same batch, so it sees the new stamps. It deletes
            // only this channel's rows that the feed no longer lists, plus any rows with no stamp.
            operations.add(ContentProviderOperation.newDelete(VideoTable.CONTENT_URI)
                    .withSelection("channel_id = ? AND (last_update IS NULL OR last_update <> ?)",
                            new String[] {channel, stamp})
                    .build());
        }
        // If the batch fails, the exception skips the preference write below, so the stamp of the
        // previous refresh stays.
        getContentResolver().applyBatch(YouTubeContract.AUTHORITY, operations);

        // apply writes asynchronously. The stamp stored under the channel id is what readers of
        // REFRESH_DATES compare videos against.
        getSharedPreferences(REFRESH_DATES, MODE_PRIVATE).edit().putString(channel, stamp).apply();
    }

    /**
     * Reads the entries of a YouTube channel feed: yt:videoId, title, published,
     * media:group/media:description and the media:thumbnail url. Entries without a video id are skipped.
     */
    static ArrayList<ContentValues> parseFeed(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // The feed's prefixes (yt:, media:) are matched as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        ArrayList<ContentValues> videos = new ArrayList<ContentValues>();
        ContentValues video = null;
        // Text and other events are passed over; getName is read for every event but used only for
        // tags.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                // A new entry discards any unfinished one. Tags before the first entry, such as
                // the feed's own title, are ignored because video is still null.
                if (name.equals("entry")) {
                    video = new ContentValues();
                } else if (video == null) {
                    continue;
                } else if (name.equals("yt:videoId")) {
                    // nextText consumes up to the element's end tag, so this loop never sees that
                    // end tag.
                    video.put(VideoTable.VIDEO_ID, parser.nextText().trim());
                } else if (name.equals("title")) {
                    video.put(VideoTable.TITLE, parser.nextText());
                } else if (name.equals("published")) {
                    video.put(VideoTable.PUBDATE, parser.nextText());
                } else if (name.equals("media:description")) {
                    video.put(VideoTable.DESCRIPTION, parser.nextText());
                } else if (name.equals("media:thumbnail")) {
                    // Null when the thumbnail has no url attribute.
                    video.put(VideoTable.THUMB, parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && name.equals("entry") && video != null) {
                // An entry without a usable id could not fill the NOT NULL video_id column, so it
                // is dropped here.
                if (!TextUtils.isEmpty(video.getAsString(VideoTable.VIDEO_ID))) {
                    videos.add(video);
                }
                video = null;
            }
        }
        return videos;
    }
}

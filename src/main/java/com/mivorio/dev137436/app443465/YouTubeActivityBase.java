/*
 * Base screen for a channel's video list: it shows videos from the YouTube content provider in a
 * RecyclerView through a CursorLoader, and keeps the channel current by starting YouTubeService.
 * refreshFeed looks up or creates the channel row and decides whether a refresh is due. If one is,
 * it registers YouTubeResponseReceiver and starts the service, and that receiver later hides the
 * progress indicator and stamps last_update. Both receivers compare broadcast URLs against the
 * static feedUrl, set from getFeedUrl in onCreate. Receivers are registered in onCreate and
 * onResume and dropped in onPause, which also stops the service.
 */
package com.mivorio.dev137436.app443465;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static, so it is shared by every instance of every subclass, and each onCreate overwrites
     * it.
     */
    private static String feedUrl;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    private MenuItem refreshItem;
    /**
     * Remembers a show request that arrived before the options menu existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;
    /**
     * Stays -1 until refreshFeed finds the channel row; the loader's selection and the last_update
     * writes use it.
     */
    private long channelId = -1;
    private int retryCount = 0;
    private int errorCount = 0;
    private int loadCount = 0;
    private int pageCount = 0;

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected FeedAdapter adapter;
    /**
     * -1 means not yet chosen; a subclass that sets it before onCreate keeps its own value.
     */
    int contentLayoutMode = -1;

    private void registerStartReceiver() {
        // The null check keeps onCreate followed by onResume from registering a second receiver.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443465.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            if (intent.getAction().equals("com.mivorio.dev137436.app443465.intent.action.FEED_STARTING")) {
                showRefreshIndicator();
            } else if (url != null && url.equals(feedUrl)) {
                // STARTING true means the service has begun this feed. Otherwise processing is
                // over, so the indicator is hidden, the receiver is removed and the current time
                // is written to the channel's last_update.
                if (starting) {
                    showRefreshIndicator();
                } else {
                    hideRefreshIndicator();
                    unregisterResponseReceiver();

                    // Save last refresh date
                    String lastUpdate = TimeUtils.getCurrentTimestamp();
                    ContentResolver cr = getContentResolver();
                    ContentValues values = new ContentValues();

                    values.put("last_update", lastUpdate);
                    cr.update(YouTubeContract.ChannelTable.CONTENT_URI, values, "_id=?", new String[] {channelId + ""});
                }
            }
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            if (url != null && url.equals(feedUrl)) {
                showRefreshIndicator();
            }
        }
    }

    public final void refreshFeed(boolean forceUpdate) {
        // One refresh at a time: while responseReceiver is registered a call does nothing, and a
        // null or empty URL never refreshes.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            // The channel row is inserted with feedUrl as both title and link, and the returned
            // URI is queried to read its last_update.
            final Uri channelUri = cr.insert(YouTubeContract.ChannelTable.CONTENT_URI, values);
            String lastUpdate = TimeUtils.getCurrentTimestamp();
            Date updateDateTime = null;
            boolean refresh = false;
            // Check if it's time to refresh
            Cursor cursor = cr.query(channelUri, null, null, null, null);
            // channelId is taken from the URI's trailing id only when the query returns a row; a
            // null cursor or an empty result leaves refresh false.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    channelId = ContentUris.parseId(channelUri);
                    if (forceUpdate) {
                        refresh = true;
                    } else {

                        String storedUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));

                        if (storedUpdate == null || storedUpdate.equals("")) {
                            refresh = true;
                        } else {
                            // Calculate when next refresh should happen
                            updateDateTime = TimeUtils.parseTimestamp(storedUpdate);
                            if (updateDateTime != null) {
                                // A refresh is due once five minutes have passed since the stored
                                // time. A stored 10:00 gives 10:05, so at 10:04 compareTo is
                                // positive and nothing happens, while at 10:06 it is negative and
                                // a refresh starts. If either time fails to parse, result stays -1
                                // and a refresh starts.
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(updateDateTime);
                                cal.add(Calendar.MINUTE, 5);
                                Date refreshDateTime = cal.getTime();
                                Date nowDateTime = TimeUtils.parseTimestamp(lastUpdate);
                                int result = -1;
                                if (refreshDateTime != null && nowDateTime != null) {
                                    result =
                                            refreshDateTime.compareTo(nowDateTime);
                                }
                                if (result < 0) {
                                    refresh = true;
                                }
                            } else {
                                refresh = true;
                            }
                        }
                    }
                }
                cursor.close();
            }

            if (refresh) {
                // prepareRefresh runs only for automatic refreshes, not for those forced from the
                // menu.
                if (!forceUpdate) {
                    prepareRefresh();
                }

                // Hookup callback
                IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443465.intent.action.FEED_PROCESSED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                responseReceiver = new YouTubeResponseReceiver();
                registerReceiver(responseReceiver, filter);

                // Reset last update time
                values = new ContentValues();
                // Because last_update is cleared before the request, a refresh whose completion is
                // never received leaves an empty value, and the next check refreshes again.
                values.put("last_update", "");
                cr.update(YouTubeContract.ChannelTable.CONTENT_URI, values, "_id=?", new String[] {channelId + ""});

                // Request the feed
                final Intent intent = new Intent(this, YouTubeService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                startService(intent);
            }
            else {
                unregisterResponseReceiver();
            }
        }
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshIndicator() {
        // With no menu item yet, only refreshPending is set.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }
    
    protected abstract void onRefreshStopped();
    protected abstract void prepareRefresh();
    protected abstract FeedAdapter createAdapter();
    protected abstract String getFeedUrl();

    protected final void hideRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // onRefreshStopped runs even when there is no menu item to reset.
        onRefreshStopped();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedUrl = getFeedUrl();

        if (contentLayoutMode == -1) contentLayoutMode = ConfigUtils.getContentLayoutMode(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();

        if (adapter != null) recyclerView.setAdapter(adapter);

        registerStartReceiver();

        // refreshFeed has to run before initLoader so that channelId is set and the loader selects
        // this channel rather than -1.
        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        InterstitialAdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] from;
        String select;

        from =
                new String[]{
                        "_id", "title", "video_id", "description", "pubdate", "thumb"
                };
        select = "channel_id = ?";

        String[] selArgs = new String[]{
                Long.toString(channelId)
        };

        // If there was a recent refresh, only get items since the last update
        String key = channelId + "";
        // Dates are read from a private preference file, keyed by the channel id as text; when one
        // is present, only videos whose last_update is at or after it are loaded.
        String lastUpdate = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app443465.YouTubeRefreshDates", MODE_PRIVATE);

        if (settings != null) {
            lastUpdate = settings.getString(key, null);
        }

        if (lastUpdate != null) {
            select = select + " AND last_update >= ?";

            selArgs = new String[]{
                    Long.toString(channelId), lastUpdate
            };
        }
        // Newest videos come first, sorted by pubdate.
        return new android.support.v4.content.CursorLoader(this, YouTubeContract.VideoTable.CONTENT_URI, from, select, selArgs, "pubdate DESC");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loader id 1 is the one started in onCreate; its cursor replaces the adapter's.
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clearing the cursor stops the adapter from holding a cursor the loader is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The menu refresh forces a refresh regardless of the five-minute window.
                refreshFeed(true);
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing removes both receivers and stops the service. A refresh cut off this way leaves
        // last_update empty, so the refreshFeed call in onResume starts it again.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        hideRefreshIndicator();

        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/*
 * Runs a feed screen built from YouTubeActivityBase against a local FeedServer that serves a stub
 * feed file. It checks the listed rows, the channel's last_update stamp in the content provider,
 * and the refresh item's spinner action view. Each test starts a server and points FeedScreen.url
 * at it before the activity is built. The server can switch files mid-test to shorten the feed or
 * make the fetch fail. Waits go through the host until the adapter count or refreshStops reaches
 * the expected value.
 */
package com.mivorio.dev137436.app443465;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class YouTubeFeedTest {

    /** The README's example screen: a feed screen naming its feed URL. */
    public static class FeedScreen extends YouTubeActivityBase {
        /**
         * Static, because Robolectric builds the activity itself; setUp sets it before any screen
         * opens.
         */
        static String url;
        /**
         * Counts onRefreshStopped calls, so a test can wait for a refresh to end whether it
         * succeeded or failed.
         */
        int refreshStops;

        @Override protected void setContentView() { setContentView(R.layout.youtube_feed); }
        @Override protected String getFeedUrl() { return url; }
        @Override protected FeedAdapter createAdapter() { return new FeedAdapter(); }
        @Override protected void prepareRefresh() {}
        @Override protected void onRefreshStopped() { refreshStops++; }
    }

    private static final File FEED = new File("stubs/youtube-feed.xml");

    private final Host host = new Host();
    private FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = new FeedServer(FEED, 0).start();
        FeedScreen.url = server.getUrl();
        // The test activity is registered with the shadow package manager so that it can be
        // launched.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new ComponentName(host.app, FeedScreen.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityController<FeedScreen> open() {
        return Robolectric.buildActivity(FeedScreen.class).setup();
    }

    /** The rows the screen shows: title - description. */
    private static List<String> rows(FeedScreen screen) {
        // Rows exist only after layout, so the list is measured and laid out at 480x800 first.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    private static Menu menu(FeedScreen screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private String lastUpdate() {
        // Reads the channel row whose link is the feed URL; with no such row, moveToFirst fails
        // and getString throws.
        try (Cursor c = host.app.getContentResolver().query(YouTubeContract.ChannelTable.CONTENT_URI, null,
                "link = ?", new String[] {FeedScreen.url}, null)) {
            c.moveToFirst();
            return c.getString(c.getColumnIndexOrThrow("last_update"));
        }
    }

    @Test
    public void firstOpenListsTheFeedAndAReopenWithinFiveMinutesDoesNotRefetch() {
        ActivityController<FeedScreen> first = open();
        // Waiting for a refresh stop as well as two items ensures the fetch has ended before the
        // stamp is read.
        host.until(() -> first.get().adapter.getItemCount() == 2 && first.get().refreshStops > 0, 10000);
        assertEquals("[First sample video - The newest video of the sample channel., "
                + "Second sample video - An older video of the sample channel.]", rows(first.get()).toString());
        // A null action view on the refresh item means the spinner is gone.
        assertNull(menu(first.get()).findItem(R.id.refresh).getActionView());
        String stamp = lastUpdate();
        assertNotNull(TimeUtils.parseTimestamp(stamp));
        first.pause().stop().destroy();

        ActivityController<FeedScreen> reopened = open();
        // Reopening starts no service, and the stamp below stays the same, so the feed was not
        // fetched again.
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.until(() -> reopened.get().adapter.getItemCount() == 2, 10000);
        assertEquals(stamp, lastUpdate());
    }

    @Test
    public void refreshItemRefetchesAndDropsVideosGoneFromTheFeed() throws Exception {
        FeedScreen screen = open().get();
        host.until(() -> screen.adapter.getItemCount() == 2, 10000);
        String feed = new String(Files.readAllBytes(FEED.toPath()), StandardCharsets.UTF_8);
        File shorter = new File(host.app.getCacheDir(), "feed.xml");
        // The DOTALL regex removes the entry for sample00002, lazily up to its first </entry>,
        // which leaves a one-entry feed.
        Files.write(shorter.toPath(), feed.replaceFirst("(?s)<entry>\\s*<id>yt:video:sample00002.*?</entry>", "")
                .getBytes(StandardCharsets.UTF_8));
        server.setFeedFile(shorter);
        host.settle();

        // The refresh item fetches again, and the video missing from the feed is dropped from the
        // list.
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        host.until(() -> screen.adapter.getItemCount() == 1, 10000);
        assertEquals("[First sample video - The newest video of the sample channel.]", rows(screen).toString());
    }

    @Test
    public void feedErrorEndsTheSpinner() {
        FeedScreen screen = open().get();
        host.until(() -> screen.adapter.getItemCount() == 2 && screen.refreshStops > 0, 10000);
        List<View> spinnerAtStart = new ArrayList<>();
        host.app.registerReceiver(new BroadcastReceiver() { // runs after the screen's own start receiver
            @Override
            public void onReceive(Context context, Intent intent) {
                spinnerAtStart.add(menu(screen).findItem(R.id.refresh).getActionView());
            }
        }, new IntentFilter(YouTubeService.ACTION_FEED_STARTING));
        server.setFeedFile(new File("missing.xml")); // the fetch fails (404)

        // refreshStops is taken before the tap so the wait below needs a new stop.
        int stops = screen.refreshStops;
        menu(screen).performIdentifierAction(R.id.refresh, 0);
        host.until(() -> screen.refreshStops > stops, 10000);
        // The spinner was up when the fetch started.
        assertNotNull(spinnerAtStart.get(0));
        assertNull(menu(screen).findItem(R.id.refresh).getActionView());
        // A failed fetch keeps the listed videos and leaves the stored stamp in place.
        assertEquals(2, screen.adapter.getItemCount());
        assertFalse(lastUpdate().isEmpty());
    }
}

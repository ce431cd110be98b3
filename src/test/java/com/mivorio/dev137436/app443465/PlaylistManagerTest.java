/*
 * Exercises Radio87191_PlaylistManager in two ways: through the Radio87191 screen, and by sending
 * it LOAD, SAVE, EXPAND and CANCEL command intents directly. Results are read from the broadcasts
 * the host records into a list, the status readStatus reports, the static current playlist and the
 * saved file. Each test first clears that static playlist and starts recording. The helpers then
 * clear the list, send a command and poll up to ten seconds for the broadcast they expect. Files
 * are written with PlaylistFetcher's own writer, so the manager reads them exactly as it reads its
 * own saves.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import static com.mivorio.dev137436.app443465.Radio87191_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The radio screen's list through Radio87191_PlaylistManager, and the manager's own rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Radio87191_playlist.json";
    /**
     * The rows the screen shows once the resource arrays are expanded, in order; playlist() copies
     * this and swaps the first title, so a list read from a file can be told apart from a rebuilt
     * one.
     */
    private static final String[] TITLES = {"Station One", "Station Two", "Jingle", "Jingle Download"};
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, used both as a max age and to age
     * the files written here.
     */
    private static final long DAY = 86400000L;

    private final Host host = new Host();
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        Radio87191_PlaylistManager.setCurrentPlaylist(null); // static: other tests' screens leave theirs
        // All five actions are recorded so that success and error alike land in the list, and
        // run() can check which one came first.
        broadcasts = host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
    }

    @Test
    public void firstStartExpandsTheArraysIntoTheListAndSavesThem() throws Exception {
        Radio87191 radio = start().get();
        // With no file yet, the load reports NOT_FOUND first; the four titles that follow show the
        // list was then expanded from the arrays.
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertArrayEquals(TITLES, titles(radio));
        // The expanded list is saved straight away: the status reads SAVED and the file holds all
        // four rows, with row 2 keeping its ASSET type.
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        Playlist saved = readFile(FILE);
        assertEquals(4, saved.getItemCount());
        assertEquals(AudioItem.AudioItemType.ASSET, saved.getItem(2).type);
        assertEquals("http://localhost:8002/stream", saved.getItemUri(1));
    }

    @Test
    public void startShowsAFreshSavedListButRebuildsAStaleOne() throws Exception {
        // A minute short of a day old, so the screen shows the saved list; the second file below,
        // a minute past a day, is dropped and rebuilt, so the screen's cut-off lies between the
        // two.
        writeFile(FILE, "Saved Station", System.currentTimeMillis() - DAY + 60000);
        ActivityController<Radio87191> first = start();
        assertEquals("Saved Station", titles(first.get())[0]);
        broadcasts.clear();
        first.pause().stop().destroy(); // leaving the screen saves the list once more
        // Waiting for that save matters: if it landed after the next writeFile, it would overwrite
        // the stale file the second start must see.
        await(BROADCAST_PLAYLIST_SAVED);

        writeFile(FILE, "Old Station", System.currentTimeMillis() - DAY - 60000);
        assertArrayEquals(TITLES, titles(start().get()));
        assertEquals("Station One", readFile(FILE).getItem(0).title);
    }

    @Test
    public void refreshSpinsUntilTheListIsExpandedAgain() throws Exception {
        Radio87191 radio = start().get();
        Toolbar toolbar = radio.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        broadcasts.clear();
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // While the refresh runs, the menu item carries an action view; polling until the view is
        // gone waits for the end of the work.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.until(() -> MenuItemCompat.getActionView(refresh) == null, 10000);
        // A refresh goes straight to expansion: the first broadcast after it is EXPANDED, not a
        // load result.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertArrayEquals(TITLES, titles(radio));
    }

    @Test
    public void cancelDropsARunningLoad() throws Exception {
        File pipe = host.app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens the
        // other end, which holds the load at a known point; exit code 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Intent load = command(ACTION_LOAD).putExtra(EXTRA_FILENAME, "pipe.json");
        host.app.startService(load);
        // The load blocks opening the pipe until it is written to, so the cancel arrives mid-load.
        host.until(() -> readStatus(host.app) == PlaylistStatus.LOADING, 10000);
        // The cancel is sent while the load is still blocked on the pipe; only afterwards does the
        // writer thread unblock it.
        host.app.startService(command(ACTION_CANCEL));
        host.deliver();
        // A complete, fresh list, so the load would otherwise succeed; only the cancel makes it
        // fail.
        byte[] json = bytes(playlist("Saved Station", System.currentTimeMillis()));
        Thread writer = new Thread(() -> {
            try (OutputStream out = new FileOutputStream(pipe)) {
                out.write(json);
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a writer left blocked on opening the pipe cannot keep the JVM
        // running after the test.
        writer.setDaemon(true);
        writer.start();
        // Once the pipe is written, the load reports CANCELLED_LOADING on the error broadcast
        // rather than LOADED, and the list read is dropped.
        Intent error = await(BROADCAST_ERROR);
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(host.app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void loadAndSaveRules() throws Exception {
        // SAVE keeps items, modes, cursor and station data; LOAD reads them back.
        Playlist list = playlist("Saved Station", System.currentTimeMillis() - 3 * DAY);
        // Non-default modes, cursor and genre, so a round trip that lost any of them would fail
        // below.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.genre = "Talk";
        setCurrentPlaylist(list);
        assertEquals(FILE, run(command(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE), BROADCAST_PLAYLIST_SAVED)
                .getStringExtra(EXTRA_FILENAME));
        // Cleared so the playlist found after LOAD can only have come from the file.
        setCurrentPlaylist(null);
        run(command(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, 0L),
                BROADCAST_PLAYLIST_LOADED); // max age 0: never stale
        Playlist loaded = getCurrentPlaylist();
        // FRESH even though the file is three days old, because of the zero max age.
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        assertEquals("Saved Station", loaded.getItem(0).title);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Talk", loaded.genre);
        assertTrue(loaded.isSameAs(list));
        assertEquals(list.createdTime, loaded.createdTime);

        // A file three days old against a two-day max age is STALE.
        assertEquals("STALE", load(FILE, 2 * DAY));
        // A timestamp one day in the future is also reported STALE under a one-day max age.
        writeFile(FILE, "Future", System.currentTimeMillis() + DAY);
        assertEquals("STALE", load(FILE, DAY));
        assertEquals("NOT_FOUND", load("missing.json", DAY));
        // A file cut off mid-object cannot be parsed, and that is reported as ERROR_LOADING on the
        // NOT_LOADED broadcast.
        try (OutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\":".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", load("broken.json", DAY));

        // SAVE with no current playlist, and EXPAND with nothing to expand, report errors.
        setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", run(command(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE), BROADCAST_ERROR)
                .getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_EXPANDING", run(command(ACTION_EXPAND), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cursorRules() {
        Playlist list = playlist("Saved Station", 1);
        // Sequential, repeat off: stops at both ends.
        assertEquals(0, list.getCurrentIndex());
        // At the first row, previous() returns false and leaves the cursor at 0; an automatic
        // next() at the last row does the same.
        assertTrue(!list.previous() && list.getCurrentIndex() == 0);
        list.setCurrentIndex(3);
        assertTrue(!list.next(Playlist.AdvanceReason.AUTOMATIC) && list.getCurrentIndex() == 3);
        // Repeat all wraps both ways.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL) && list.getCurrentIndex() == 0);
        assertTrue(list.previous() && list.getCurrentIndex() == 3);
        // Repeat one keeps a completed track; the user still moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Only AUTOMATIC stays on row 3; MANUAL moves on and, under ONE_TRACK, still wraps from 3
        // to 0.
        assertTrue(list.next(Playlist.AdvanceReason.AUTOMATIC) && list.getCurrentIndex() == 3);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL) && list.getCurrentIndex() == 0);
        // No current track: next takes the first.
        list.setCurrentIndex(7);
        // An index past the end (7, with four rows) is stored as -1.
        assertEquals(-1, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL) && list.getCurrentIndex() == 0);
        // Shuffle, repeat off: every other track once, then stop; previous walks back to the start.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        // seen marks the visited rows, starting with row 2; each of three shuffled steps must land
        // on an unvisited row, so all four rows are played once.
        boolean[] seen = new boolean[4];
        seen[2] = true;
        for (int i = 0; i < 3; i++) {
            assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
            assertTrue(!seen[list.getCurrentIndex()]);
            seen[list.getCurrentIndex()] = true;
        }
        assertTrue(!list.next(Playlist.AdvanceReason.MANUAL));
        for (int i = 0; i < 3; i++) {
            assertTrue(list.previous());
        }
        // Three previous() steps retrace the shuffle back to row 2, and a fourth fails, so
        // previous() follows the shuffled order, not row numbers.
        assertTrue(list.getCurrentIndex() == 2 && !list.previous());
        // Shuffle, repeat all: wraps round to the start of the order.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under repeat all, previous() from the start of the order wraps to its end, some row
        // other than 2, and next() wraps back to 2.
        assertTrue(list.previous() && list.getCurrentIndex() != 2);
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL) && list.getCurrentIndex() == 2);
        // Identity is path, source and owner, not items or cursor.
        Playlist other = playlist("Other", 2);
        // A different first title and timestamp still count as the same list; changing the path
        // alone makes them differ.
        assertTrue(list.isSameAs(other) && !list.isSameAs(null));
        other.path = "Radio87191/other";
        assertTrue(!list.isSameAs(other));
        // getItemUri(4) asks for one past the last of four rows and gets null.
        assertTrue(list.isCurrentIndex(2) && !list.isCurrentIndex(-1) && list.getItemUri(4) == null);
    }

    /** Launches the radio screen and waits until its list is shown and saved. */
    private ActivityController<Radio87191> start() {
        // Cleared so await() cannot match a SAVED broadcast left by an earlier step.
        broadcasts.clear();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() takes the screen through create, start, resume and visible; the list is saved
        // only after that, so SAVED is awaited.
        ActivityController<Radio87191> controller = Robolectric.buildActivity(Radio87191.class, launch).setup();
        await(BROADCAST_PLAYLIST_SAVED);
        host.settle();
        return controller;
    }

    private static String[] titles(Radio87191 radio) {
        View root = radio.getWindow().getDecorView();
        // An exact 480 by 800 layout pass makes the RecyclerView create its row views; only rows
        // that fit are read, and all four fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = radio.findViewById(R.id.recycler);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
        }
        return titles;
    }

    private Intent command(String action) {
        return new Intent(action, null, host.app, Radio87191_PlaylistManager.class);
    }

    private Intent await(String action) {
        // Returns the earliest matching broadcast, so any match recorded before the call counts;
        // callers clear the list first when that matters.
        host.until(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())), 10000);
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    private Intent run(Intent command, String action) {
        broadcasts.clear();
        host.app.startService(command);
        // Waits for any broadcast, then checks that the first is the expected one, so an error
        // answer fails the assert instead of running out the timeout.
        host.until(() -> !broadcasts.isEmpty(), 10000);
        assertEquals(action, broadcasts.get(0).getAction());
        return broadcasts.get(0);
    }

    /** The status a LOAD reports in its NOT_LOADED or ERROR broadcast. */
    private String load(String filename, long maxAge) {
        broadcasts.clear();
        host.app.startService(command(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge));
        // Only NOT_LOADED is awaited; STALE, NOT_FOUND and ERROR_LOADING are all read from it
        // here.
        return await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS);
    }

    /** The arrays' list as the manager expands it, with the first title and the time changed. */
    private Playlist playlist(String firstTitle, long timestamp) {
        String[] titles = TITLES.clone();
        titles[0] = firstTitle;
        android.content.res.Resources res = host.app.getResources();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Radio87191/radio_playlist_443465_137436_87191", null)
                .addTracks(res.getStringArray(R.array.Radio87191_track_files), titles,
                        res.getStringArray(R.array.Radio87191_track_descriptions),
                        res.getStringArray(R.array.Radio87191_track_types));
        // Overrides the builder's time, which the manager compares with the max age when it loads.
        builder.timestamp = timestamp;
        return builder.build();
    }

    private static byte[] bytes(Playlist playlist) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Playlist.PlaylistFetcher(playlist).write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private void writeFile(String filename, String firstTitle, long timestamp) throws IOException {
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes(playlist(firstTitle, timestamp)));
        }
    }

    private Playlist readFile(String filename) throws IOException {
        Playlist.PlaylistFetcher fetcher = new Playlist.PlaylistFetcher();
        // Reads the named file from the app's private files, then builds a Playlist from what the
        // fetcher read.
        fetcher.load(host.app, filename);
        return new Playlist(fetcher, host.app);
    }
}

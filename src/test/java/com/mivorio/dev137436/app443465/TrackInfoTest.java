/*
 * Drives the radio screen's "Track info" flow end to end. Each case long-presses a row, picks the
 * menu's first item, sees a progress dialog and then waits for the support AlertDialog that shows
 * the track's sections. Real local servers stand in for station pages: a StationServer on port
 * 8000 for a live station, and a raw socket on 8002 that holds its answer until a latch is
 * released. Media tags come from ShadowMediaMetadataRetriever. Shared helpers lay out the window,
 * open the menu, wait for the info dialog and assert each section's text or that it is hidden.
 * tearDown releases the ports between cases.
 */
package com.mivorio.dev137436.app443465;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import station.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info: the row's context menu "Track info", progress dialog 3, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Adapter positions of rows in the radio list, passed to findViewHolderForAdapterPosition.
     */
    private static final int STATION_ONE = 0, STATION_TWO = 1, JINGLE = 2, JINGLE_DOWNLOAD = 3;

    private final Host host = new Host();
    /**
     * Open stream connections kept so the station counts them as listeners; they are only closed
     * in tearDown.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();
    private StationServer station;
    private ServerSocket other;

    @After
    public void tearDown() throws IOException {
        for (HttpURLConnection listener : listeners) {
            listener.disconnect();
        }
        if (station != null) {
            station.stop();
        }
        if (other != null) {
            other.close();
        }
    }

    @Test
    public void liveStreamShowsTheStationServersStats() throws Exception {
        // The third argument is the listener limit, shown below as "Max listeners: 50".
        station = new StationServer(new File("src/main/assets/Radio87191/jingle.mp3"), "Hits, Live & Loud", 50);
        bind(() -> station.start(8000));
        for (int i = 0; i < 2; i++) {
            // Both connections come from the same host, which gives "Listeners: 2 (1 unique)" in
            // the stats.
            HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8000/stream").openConnection();
            assertEquals(200, listener.getResponseCode());
            listeners.add(listener);
        }
        // The screen must not launch until the server counts both listeners; otherwise the lookup
        // could read an earlier count.
        host.until(() -> station.statsLine().startsWith("2,"), 5000);

        Radio87191 radio = launch().get();
        openTrackInfo(radio, STATION_ONE);
        Dialog info = awaitInfoDialog();

        // For a live station the title section joins the row's name and the station's title with a
        // blank line.
        assertEquals("Station One\n\nHits, Live & Loud", text(info, R.id.title_text));
        assertEquals("Station is online\nListeners: 2 (1 unique)\nPeak listeners: 2\nMax listeners: 50\nBitrate: "
                + station.getBitrate() + " kbps", text(info, R.id.shoutcast_text));
        assertEquals("Live music around the clock", text(info, R.id.description_text));
        // A live stream has no media tags, so the tag sections are hidden.
        assertHidden(info, R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.year_text);
    }

    @Test
    public void assetShowsItsTagsThenAFileShowsOnlyTitleAndDescription() throws Exception {
        addJingleTags();
        Radio87191 radio = launch().get();
        Dialog info = awaitInfoDialog(radio, JINGLE);
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("Idents", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("The station jingle, bundled with the app", text(info, R.id.description_text));
        // A bundled asset has no station server, so the stats section stays hidden.
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_text);
        info.dismiss();

        // A remote file has no tags and no station: the earlier track's sections do not remain.
        info = awaitInfoDialog(radio, JINGLE_DOWNLOAD);
        assertEquals("Jingle Download", text(info, R.id.title_text));
        assertEquals("The station jingle as a file to download", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text);
    }

    @Test
    public void cancelStopsTheTaskAndAServerWithoutStatsStillGivesTheDialog() throws Exception {
        // Station Two's server holds each request until the cancel, then answers a page that holds no stats.
        CountDownLatch cancelled = new CountDownLatch(1);
        // Station Two's page is served from this loopback socket on 8002.
        other = new ServerSocket();
        bind(() -> other.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8002)));
        // Serves one client at a time, and each reply waits for the latch; once it is released,
        // later requests are answered at once. The loop ends when close() in tearDown makes accept
        // throw.
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket client = other.accept()) {
                        cancelled.await();
                        client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>No stats</body></html>".getBytes());
                    }
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }).start();

        Radio87191 radio = launch().get();
        Dialog progress = openTrackInfo(radio, STATION_TWO);
        // The task is read before the cancel so that its state can still be checked once the
        // screen has let go of the lookup.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) radio.infoTask;
        progress.cancel(); // the back key
        // Running the main looper lets the dialog's cancel handling reach the task.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // The server is released only after the cancel, so the request was still in flight when it
        // was cancelled; the task can now finish in the background.
        cancelled.countDown();
        host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED, 15000);
        host.settle();
        assertSame(progress, ShadowDialog.getLatestDialog()); // no info dialog came after it
        assertFalse(progress.isShowing());
        // After a cancel no item waits for its dialog, so a late result cannot open one.
        assertNull(radio.pendingInfoItem);

        // The latch is already at zero, so this time the page with no stats comes back at once;
        // the dialog must still appear, with only the stats section hidden.
        Dialog info = awaitInfoDialog(radio, STATION_TWO);
        assertEquals("Station Two", text(info, R.id.title_text));
        assertEquals("Talk and news", text(info, R.id.description_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.artist_text);
    }

    @Test
    public void dialogStateSurvivesRecreation() throws IOException {
        addJingleTags();
        ActivityController<Radio87191> controller = launch();
        Dialog info = awaitInfoDialog(controller.get(), JINGLE);
        // Recreation destroys the activity and builds a new one, so the dialog showing afterwards
        // must be a new instance rebuilt from saved state.
        controller.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != info && restored.isShowing());
        assertEquals("Jingle", text(restored, R.id.title_text));
        assertEquals("The Band", text(restored, R.id.artist_text));
        assertEquals("2019", text(restored, R.id.year_text));
        assertEquals("The station jingle, bundled with the app", text(restored, R.id.description_text));
        assertHidden(restored, R.id.shoutcast_heading);
        restored.dismiss();

        // Recreated while the progress dialog is up: the lookup runs again and the info dialog follows.
        openTrackInfo(controller.get(), JINGLE);
        controller.recreate();
        info = awaitInfoDialog();
        assertEquals("Jingle", text(info, R.id.title_text));
        assertEquals("Idents", text(info, R.id.album_text));
    }

    /** The host's media: tags for the bundled jingle, known by its place inside the packed assets. */
    private void addJingleTags() throws IOException {
        // The shadow retriever matches media by a DataSource key. The transform turns any file
        // descriptor into "assets@" plus its start offset, so the key built here from the asset's
        // own offset matches what the app opens. The artist is stored with a trailing space, yet
        // the dialog is expected to show "The Band" without it.
        long offset;
        try (AssetFileDescriptor asset = host.app.getAssets().openFd("Radio87191/jingle.mp3")) {
            offset = asset.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, start) -> "assets@" + start);
        DataSource jingle = DataSource.toDataSource("assets@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band ");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Idents");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jingle");
    }

    interface Binding {
        void bind() throws IOException;
    }

    /** Another test may hold the port for a few seconds: retries. */
    private static void bind(Binding binding) throws Exception {
        // Up to 31 attempts with 30 pauses of 500 ms, about 15 s in all; the last BindException is
        // rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                binding.bind();
                return;
            } catch (BindException e) {
                if (attempt == 30) throw e;
                Thread.sleep(500);
            }
        }
    }

    private ActivityController<Radio87191> launch() {
        // Settling after launch lets the list fill before a row is pressed.
        ActivityController<Radio87191> controller = host.launch();
        host.settle();
        return controller;
    }

    /** Long-presses the row and taps "Track info" in its context menu; returns the progress dialog. */
    private static Dialog openTrackInfo(Radio87191 radio, int row) {
        // The list has no view holders until it is laid out; without this
        // findViewHolderForAdapterPosition returns null.
        View root = radio.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView list = radio.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The long press opens the context menu as the newest dialog, and its first item must be
        // "Track info".
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A new showing dialog after the tap means the progress dialog is up.
        assertTrue(progress != menu && progress.isShowing());
        return progress;
    }

    private Dialog awaitInfoDialog(Radio87191 radio, int row) {
        openTrackInfo(radio, row);
        return awaitInfoDialog();
    }

    /** Waits for dialog 2 and checks that it is the only dialog left showing. */
    private Dialog awaitInfoDialog() {
        // Only the info dialog is a support AlertDialog, so this waits past the progress dialog,
        // for up to 15 s.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        Dialog info = ShadowDialog.getLatestDialog();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog == info || !dialog.isShowing()); // the progress dialog (or its restored copy) is gone
        }
        return info;
    }

    private static String text(Dialog dialog, int id) {
        // Every section read must be visible, so reading a section that should be hidden fails the
        // test.
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids) {
        for (int id : ids) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}

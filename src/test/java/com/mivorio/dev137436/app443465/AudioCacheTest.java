/*
 * Drives the audio cache through the radio screen's context-menu handlers and direct service
 * intents, against real local HTTP servers on port 8000, and checks the cache state, the files on
 * disk and the recorded broadcasts. setUp marks external storage as mounted, builds a Host and
 * collects the downloader's and cache service's broadcasts into one ordered list, which last()
 * searches. Tests call launch() before select(), because select uses the screen kept in the radio
 * field, and launch waits until the screen has loaded its own cache file. Every server started by
 * startStation or serve is added to servers and closed after the test, so port 8000 is free again.
 */
package com.mivorio.dev137436.app443465;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import station.StationServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache services and the radio screen's cache handlers (groups 11, 12, 13, 18, 19), from the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * The URI that the row-3 handlers act on; both kinds of test server listen on its port, 8000.
     */
    private static final String FILE = "http://localhost:8000/files/jingle.mp3";
    /**
     * The bytes the station serves, which a finished download must equal byte for byte.
     */
    private static final File ASSET = new File("src/main/assets/Radio87191/jingle.mp3");

    private List<Intent> broadcasts;
    private final List<AutoCloseable> servers = new ArrayList<>();
    /**
     * Written by the serve() thread while the test thread reads it, so it needs a list that allows
     * concurrent access.
     */
    private final List<String> requestHeaders = new CopyOnWriteArrayList<>();
    private Host host;
    private AudioCacheService cache;
    private Radio87191 radio;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Registered before any service work, so no broadcast is missed; entries keep their
        // arrival order, which last() relies on.
        broadcasts = host.record(FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_STATUS_CHANGE);
    }

    @After
    public void tearDown() throws Exception {
        // Each entry is either a ServerSocket or a station's stop method, wrapped as an
        // AutoCloseable.
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    @Test
    public void downloadsPlaysFindsAndDeletesTheFileRow() throws Exception {
        // The station must already answer on port 8000 when the handler asks for the download.
        startStation();
        launch();
        select(11, 3); // download and play
        // Waits on the cache state rather than on a broadcast, with ten seconds for the real
        // transfer.
        host.until(() -> cache.getState(FILE) == CacheItem.CacheItemType.DOWNLOADED, 10000);
        File file = new File(cache.getFilePath(FILE));
        assertTrue(cache.isCached(FILE));
        assertArrayEquals(Files.readAllBytes(ASSET.toPath()), Files.readAllBytes(file.toPath()));
        Intent progress = last(FileDownloader.BROADCAST_PROGRESS);
        // The default of -1 makes a missing extra fail; both values equal to the asset length show
        // that the last progress report covers the whole file.
        assertEquals(ASSET.length(), progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1));
        assertEquals(ASSET.length(), progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1));
        Intent status = last(AudioCacheService.BROADCAST_STATUS_CHANGE);
        // Joining the two extras into one string puts both of them in the failure message.
        assertEquals(FILE + " DOWNLOADED", status.getStringExtra(AudioCacheService.EXTRA_FILE) + " "
                + status.getStringExtra(AudioCacheService.EXTRA_STATUS));
        AudioService audio = host.service(AudioService.class);
        host.until(() -> audio.isPlaying() && FILE.equals(audio.getCurrentItem().uri), 5000);

        select(12, 3); // download again: the file is there
        host.until(() -> last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null, 5000);
        // The test expects a file that is already cached to leave the state at READY.
        assertEquals(CacheItem.CacheItemType.READY, cache.getState(FILE));

        select(19, 3); // delete
        host.until(() -> last(AudioCacheService.BROADCAST_DELETED) != null, 5000);
        assertFalse(file.exists());
        assertFalse(cache.isCached(FILE));
        // After deletion the entry still reports READY rather than disappearing.
        assertEquals(CacheItem.CacheItemType.READY, cache.getState(FILE));
    }

    @Test
    public void refusesHtmlAndCancelsARunningDownload() throws Exception {
        launch();
        // The HTML response must be refused on its content type, before any file is kept.
        serve("text/html; charset=utf-8");
        select(12, 3);
        host.until(() -> cache.getState(FILE) == CacheItem.CacheItemType.ERROR, 10000);
        assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("content-type"));
        // The downloader's request must ask for audio.
        assertTrue(requestHeaders.contains("Accept: audio/*"));
        File file = new File(cache.getFilePath(FILE));
        assertFalse(file.exists());
        // Only this one server was started, so index 0 is it; closing it frees port 8000 for the
        // second serve().
        servers.remove(0).close();

        // A cancel for a download that is not running is dropped, not queued as a request.
        broadcasts.clear();
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:8000/files/other.mp3"));
        // There is no event to wait for, so settle runs until deliveries and the looper go quiet,
        // and only then does the missing error mean something.
        host.settle();
        assertEquals(null, last(FileDownloader.BROADCAST_ERROR));

        // The partial download sits beside the final path with a ".part" suffix; it exists while
        // the download runs and must go away on cancel.
        File part = new File(file.getPath() + ".part");
        // The body is 1000 chunks of 1000 bytes, 20 ms apart, which is about twenty seconds, far
        // longer than the wait below.
        serve("audio/mpeg"); // a slow body: the download is still running when it is cancelled
        select(12, 3);
        host.until(() -> part.exists() && cache.getState(FILE) == CacheItem.CacheItemType.DOWNLOADING, 10000);
        select(13, 3);
        // Hands the cancel intent to the downloader now, before its state is inspected.
        host.deliver();
        FileDownloader downloader = host.service(FileDownloader.class);
        // Robolectric only records stopSelf, so the test calls onDestroy itself.
        if (shadowOf(downloader).isStoppedBySelf()) {
            downloader.onDestroy(); // the system's part: a service that stopped itself is destroyed
        }
        host.until(() -> !part.exists(), 10000);
        host.settle();
        assertEquals(CacheItem.CacheItemType.CANCELLED, cache.getState(FILE));
        assertFalse(file.exists());
    }

    @Test
    public void loadsTheScreensSavedCacheAfterSavingTheLoadedOne() throws Exception {
        // Seeds the screen's entry with position 1234 and an unfinished download, which must
        // survive the save and reload.
        cache.putItem(FILE, 1234, CacheItem.CacheItemType.DOWNLOADING);
        start(AudioCacheService.ACTION_SAVE_CACHE, "Radio87191_cache.dat");
        host.until(() -> last(AudioCacheService.BROADCAST_SAVED) != null, 5000);
        // Waiting on loadedFile shows that the load finished even though the map comes back empty.
        start(AudioCacheService.ACTION_LOAD_CACHE, "other.dat"); // no such file yet: an empty map
        host.until(() -> "other.dat".equals(cache.loadedFile), 5000);
        assertFalse(cache.contains(FILE));
        // This position belongs to other.dat's map and must not leak into the screen's cache after
        // launch.
        cache.setPlayPosition("http://localhost/other.mp3", 5);

        startStation();
        launch(); // saves other.dat, then loads its own file, whose unfinished download the sync restarts
        host.until(() -> cache.getState(FILE) == CacheItem.CacheItemType.DOWNLOADED, 10000);
        // 1234 shows that the position was carried through the save, the reload and the restarted
        // download.
        assertEquals(1234, cache.getItem(FILE).position);
        assertFalse(cache.contains("http://localhost/other.mp3"));
        // The launch must have written the map that was loaded at that point to other.dat.
        assertTrue(host.app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void rewindResetsThePlayingRowAndZeroesAStoredPosition() {
        launch();
        RecyclerView list = radio.findViewById(R.id.recycler);
        // RecyclerView creates no view holders before measure and layout, so
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick(); // Station One
        AudioService audio = host.service(AudioService.class);
        // A position of zero or more means the player has started on row 0.
        host.until(() -> audio.getCurrentPosition() >= 0, 5000);
        // Advances the main looper's clock by five seconds; with Host's one-minute media the
        // position passes 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(audio.getCurrentPosition() >= 4000);
        // Group 18 on the row that is playing rewinds the player itself.
        select(18, 0);
        host.until(() -> audio.getCurrentPosition() >= 0, 5000);
        assertTrue(audio.getCurrentPosition() < 1000);

        cache.setPlayPosition(FILE, 7000);
        select(18, 3);
        // Checked straight after the call, with no waiting, so on a row that is not playing the
        // stored position is zeroed synchronously.
        assertEquals(0, cache.getItem(FILE).position);
    }

    private void launch() {
        radio = host.launch().get();
        // Later handlers must act on the screen's own cache map, not on one loaded earlier by a
        // test.
        host.until(() -> "Radio87191_cache.dat".equals(cache.loadedFile), 10000);
    }

    /** A context item of the group on the row; groups 11-19 are not added to the menu, so the handler is called. */
    private void select(int group, int row) {
        // The row index goes in as the item's id and the group as its group id, and the handler
        // reads both.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // A false result would mean the handler did not take the item.
        assertTrue(radio.onContextItemSelected(item));
    }

    private void start(String action, String filename) {
        host.app.startService(new Intent(action, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Scans the whole list and keeps the latest match, or null when no broadcast with that
            // action arrived.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    private void startStation() throws Exception {
        StationServer station = new StationServer(ASSET, "Jingle", 32);
        // Retries while an earlier server still holds the port.
        bind(() -> station.start(8000));
        // The method reference turns stop into an AutoCloseable, so tearDown closes it like a
        // socket.
        servers.add(station::stop);
    }

    /** A server on the file row's port that answers with the content type and a slow body. */
    private void serve(String contentType) throws Exception {
        ServerSocket server = bind(() -> {
            ServerSocket socket = new ServerSocket();
            // Must be set before bind, so a port whose previous socket was just closed can be
            // taken again.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("localhost", 8000));
            return socket;
        });
        servers.add(server);
        Thread thread = new Thread(() -> {
            // Accepts one connection only and reads request lines until the blank line that ends
            // the headers.
            try (Socket client = server.accept()) {
                // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
                    requestHeaders.add(line);
                }
                OutputStream out = client.getOutputStream();
                // HTTP/1.0 with a Content-Length of 1000000, which matches the 1000 writes of 1000
                // bytes below.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType
                        + "\r\nContent-Length: 1000000\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A daemon thread cannot keep the JVM alive if a client never disconnects.
        thread.setDaemon(true);
        thread.start();
    }

    /** Another test may hold the port for a few seconds. */
    private static <T> T bind(Callable<T> bind) throws Exception {
        // Only BindException is retried: attempt 100 rethrows, so there are up to 101 tries 200 ms
        // apart, about twenty seconds.
        for (int attempt = 0; ; attempt++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}

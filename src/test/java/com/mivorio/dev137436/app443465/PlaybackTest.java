/*
 * Plays the four-row playlist through the launched screen using Host's one-minute fake media, and
 * checks service state, the visible buttons, the shown times, toasts, notifications and the saved
 * playlist and repeat modes. The launch method waits for a playlist of four items and settles,
 * then lays out the decor view at 480×800 so rows have view holders and buttons can be clicked.
 * tapRow waits until that index is playing, tap settles after a click, and idle advances the main
 * looper's clock. That clock drives the time display, the paused blink and track completion.
 */
package com.mivorio.dev137436.app443465;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen's playback: row taps, the control buttons, the options menu and audio focus. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private Radio87191 radio;
    private AudioService service;

    @Before
    public void launch() {
        host = new Host();
        radio = host.launch().get();
        service = host.service(AudioService.class);
        // Four is the number of tracks the tests below walk through; the screen must have passed
        // the playlist to the service before anything is tapped.
        host.until(() -> service.getPlaylist() != null && service.getPlaylist().getItemCount() == 4, 10000);
        host.settle();
        View root = radio.getWindow().getDecorView();
        // Exact specs force a full measure, which RecyclerView needs before it creates row views.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private void tapRow(int index) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Waiting on the index as well as on the state keeps an earlier track that is still
        // playing from satisfying the wait.
        host.until(() -> service.getState() == AudioService.PlaybackState.Playing
                && service.getPlaylist().getCurrentIndex() == index, 5000);
    }

    private void tap(int id) {
        radio.findViewById(id).performClick();
        // settle rather than until, because each tap's outcome is asserted by the caller
        // afterwards.
        host.settle();
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    private void idle(long ms) {
        // Moves the looper's virtual clock forward and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void rowTapPlaysAndPausedTimeBlinks() {
        tapRow(2);
        assertEquals("Jingle", title());
        Intent state = null;
        // Scans every broadcast the app sent and keeps the last state change.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (sent.getAction().endsWith("broadcast.STATE_CHANGED")) {
                state = sent;
            }
        }
        assertEquals("Playing", state.getStringExtra("com.mivorio.dev137436.app443465.extra.STATE"));
        assertEquals(3, state.getIntExtra("com.mivorio.dev137436.app443465.extra.PLAYER_TYPE", 0));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Jingle", text(R.id.track_title));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification under id 3 carries the title and the state; pausing must remove it.
        assertEquals("Jingle (Playing)", shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        idle(2100);
        // 2100 ms shows as "0:02": whole seconds only, the 100 ms is dropped.
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(null, shadowOf(notifications).getNotification(3));
        // Cumulative times from the pause: invisible at 600 ms, visible at 1100 ms, invisible at
        // 1600 ms.
        idle(600);
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Resuming must leave the time visible, even if the blink had hidden it.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void buttonsMoveStopAndWrapByRepeatMode() {
        // The screen stores the repeat and playlist modes in this preferences file.
        SharedPreferences prefs = radio.getSharedPreferences("com.mivorio.dev137436.app443465.AudioActivity", 0);
        tapRow(2);
        tap(R.id.next);
        assertEquals("Jingle Download", title());
        tap(R.id.next); // repeat off: the end of the list stays
        assertEquals("Jingle Download", title());
        tap(R.id.prev);
        assertEquals("Jingle", title());

        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        // 61000 ms is past the 60000 ms duration that Host gives every source, so the track
        // completes once and, with ONE_TRACK, starts again.
        idle(61000); // the track completes and plays again
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Jingle", title());

        tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // From Jingle Download, the last row: the first next plays Station One and the second
        // plays row 1, and this sequence ends on Station One.
        tap(R.id.next);
        tap(R.id.next);
        assertEquals("Station One", title());
        // Going back from row 0 wraps to row 3 under ALL_TRACKS.
        tap(R.id.prev);
        assertEquals("Jingle Download", title());

        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        // Jingle Download is the last row and repeat is off, so completion stops the player and
        // resets the time to 0:00.
        idle(61000); // the last track completes: the player stops
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        tapRow(0);
        Set<String> heard = new HashSet<>();
        heard.add(title());
        for (int i = 0; i < 3; i++) {
            tap(R.id.next);
            heard.add(title());
        }
        // Four distinct titles after three skips from row 0 means the shuffled order visits each
        // track once.
        assertEquals(4, heard.size());
        String last = title();
        tap(R.id.next); // shuffled order ends too
        assertEquals(last, title());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void optionsMenuItems() {
        SharedPreferences prefs = radio.getSharedPreferences("com.mivorio.dev137436.app443465.AudioActivity", 0);
        Toolbar toolbar = radio.findViewById(R.id.toolbar);
        tapRow(0);
        int[] items = {R.id.shuffle_mode_on, R.id.repeat_mode_all, R.id.goto_current_track, R.id.stop};
        for (int id : items) {
            // Items run in this order, each settled, and the assertions below check their combined
            // effect.
            toolbar.getMenu().performIdentifierAction(id, 0);
            host.settle();
        }
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // No settle here: the assertions straight after show the handlers write the preferences
        // synchronously.
        toolbar.getMenu().performIdentifierAction(R.id.shuffle_mode_off, 0);
        toolbar.getMenu().performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        toolbar.getMenu().performIdentifierAction(R.id.repeat_mode_off, 0);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(null, toolbar.getMenu().findItem(R.id.share));

        // share is removed by this app's flag; its handler still builds the text
        radio.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The intent the screen started carries the share text directly.
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals("Listening to Station One http://localhost:8000/stream",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unplayableTrackStopsAndShowsTheError() {
        // setDataSource on row 1's stream now throws IOException, which the screen must report as
        // unplayable.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8002/stream"), new IOException());
        RecyclerView list = radio.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Station Two", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        tapRow(0); // the next track plays on a fresh player
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        tapRow(1);
        ShadowAudioManager audio = shadowOf((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE));
        // The screen asks for permanent focus; the listener taken from that request is then called
        // directly to stand in for other apps.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        // A loss that allows ducking must not pause playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // A transient loss pauses, and the gain below resumes the same track.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(shown(R.id.pause));
    }
}

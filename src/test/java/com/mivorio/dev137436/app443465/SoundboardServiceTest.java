/*
 * Checks that SoundboardService answers each soundboard.action.* intent with the playback state
 * and position the test expects. One clip URL is started, then the test sends PLAY, PAUSE, REWIND
 * and STOP variants in turn. Between intents it advances the main looper clock so that the
 * position moves on. It also checks that focus was requested with AUDIOFOCUS_GAIN, and that the
 * *_IF_* variants act only in the state their names give.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SoundboardService driven by its soundboard.action.* intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    private final Host host = new Host();

    /**
     * Builds an explicit intent whose action is the shared prefix plus the short name, with an
     * optional data URI. After starting the service it lets the host run the pending work, then
     * returns the running service instance so that each call's result can be checked.
     */
    private SoundboardService send(String action, Uri data) {
        host.app.startService(new Intent("com.mivorio.dev137436.app443465.soundboard.action." + action, data,
                host.app, SoundboardService.class));
        host.settle();
        return host.service(SoundboardService.class);
    }

    @Test
    public void replayingAPlayingClipSeeksToStart() {
        SoundboardService board = send("URL", Uri.parse("http://localhost:8000/files/jingle.mp3"));
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        // Advancing the looper by 3 s lets the clip play for 3000 ms, so the position check below
        // shows that PLAY on a playing clip went back near zero rather than carrying on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(board.getCurrentPosition() >= 3000);
        send("PLAY", null);
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        assertTrue(board.getCurrentPosition() < 1000);

        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        // A second PAUSE_IF_PLAYING on an already paused clip is sent with no check; the next
        // PLAY_IF_PAUSED must still resume it.
        send("PAUSE_IF_PLAYING", null);
        send("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.PlaybackState.Playing, board.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        send("REWIND", null);
        assertTrue(board.getCurrentPosition() < 1000);
        send("PAUSE", null);
        assertEquals(AudioService.PlaybackState.Paused, board.getState());
        send("PLAY_IF_PAUSED", null);
        send("STOP", null);
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
        // PLAY_IF_PAUSED only resumes from Paused, so it must not restart a clip in Stopped.
        send("PLAY_IF_PAUSED", null); // a stopped clip stays stopped
        assertEquals(AudioService.PlaybackState.Stopped, board.getState());
    }
}

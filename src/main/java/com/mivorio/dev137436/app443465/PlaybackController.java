/*
 * Guards seeks on the MediaPlayer it wraps: a seek reaches the player only while the prepared flag
 * is set and the player reports a positive duration.
 */
package com.mivorio.dev137436.app443465;

import android.media.MediaPlayer;

/**
 * Commands on the service's MediaPlayer that depend on the media. Seeking needs a prepared player
 * and a known duration, so a live stream (duration unknown) cannot seek.
 */
public class PlaybackController {
    public enum PlaybackCommand { SEEK_TO }

    private final MediaPlayer player;
    /** Set by AudioService while the player is prepared (Playing or Paused). */
    boolean prepared;

    PlaybackController(MediaPlayer player) {
        this.player = player;
    }

    public boolean isSupported(PlaybackCommand command) {
        return command == PlaybackCommand.SEEK_TO && prepared && player.getDuration() > 0;
    }

    public void seekTo(long position) {
        if (isSupported(PlaybackCommand.SEEK_TO)) {
            // The long position is cast to the int milliseconds that MediaPlayer.seekTo takes; a
            // seek that is not supported is dropped without any signal.
            player.seekTo((int) position);
        }
    }
}

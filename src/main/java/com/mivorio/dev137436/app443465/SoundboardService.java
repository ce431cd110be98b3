/*
 * Playback service for soundboard clips built on AudioService. It supplies its own action strings,
 * notification id and request code, and it empties out position saving and the track and lifecycle
 * hooks. Intents arriving in onStartCommand are matched against the action strings and sent to the
 * base class's play, pause, skip, stop, rewind and URL handlers. play restarts an already playing
 * clip from the start when the controller can seek, and onPrepared marks playback as Playing and
 * refreshes the notification and controls.
 */
package com.mivorio.dev137436.app443465;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getNotificationId() { return 1; }

    @Override
    final int getRequestCode() { return 2; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app443465.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app443465.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app443465.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app443465.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app443465.soundboard.action.REWIND";
    }

    @Override
    protected final void savePlaybackPosition(String url, long position) {}

    @Override
    final void play(Intent intent) {
        // A play request while already Playing first seeks the current playback to 0, but only if
        // playbackCommands exists and reports SEEK_TO support; otherwise it goes straight to
        // super.play.
        if (playbackState == PlaybackState.Playing && playbackCommands != null && playbackCommands.isSupported(PlaybackController.PlaybackCommand.SEEK_TO)) {
            playbackCommands.seekTo(0);
        }
        super.play(intent);
    }

	@Override
	protected final void onTrackChanged(String uri){}
	
	@Override
	protected final void onResumed(){}
	
	@Override
	protected final void onStopped(){}
	
	@Override
	protected final void onPaused(){}
	
	@Override
	protected final void onCompleted(){}

    @Override
    final void requestAudioFocus() {
        // Asks only when not already Focused; a refused request or a null handler leaves
        // focusState unchanged, so the next call asks again.
        if (focusState != FocusState.Focused) {
            // Request audio focus for playback
            if (audioFocusHandler != null && audioFocusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the track title followed by the localized playing string in
        // parentheses.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlaybackControls();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) action = intent.getAction();

        // A null intent does nothing and still returns START_NOT_STICKY, as does an action
        // matching none of the strings.
        if (intent != null) {		
            if ("com.mivorio.dev137436.app443465.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev137436.app443465.soundboard.action.PAUSE".equals(action)) {		
                pause(true);
            } else if ("com.mivorio.dev137436.app443465.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev137436.app443465.soundboard.action.STOP".equals(action)) {		
                stop();
            } else if ("com.mivorio.dev137436.app443465.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app443465.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev137436.app443465.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app443465.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }
}

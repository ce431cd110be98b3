/*
 * Drives one MediaPlayer through the Stopped, Preparing, Playing and Paused states. onStartCommand
 * maps action strings to play, pause, stop, skip, previous and rewind. playItem resets the player
 * and prepares a track asynchronously. onPrepared then moves to Playing, and
 * updatePlaybackControls starts the player at the volume the focus state allows. Every state
 * change goes through setPlaybackState, which mirrors it into the playlist and PlaybackController,
 * restarts the one-second position ticker and broadcasts it.
 */
package com.mivorio.dev137436.app443465;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist handed to it on one MediaPlayer. Activities bind it (action
 * START) and send its actions with startService; it reports through broadcasts prefixed
 * com.mivorio.dev137436.app443465.broadcast. A notification is shown while a track plays, and
 * audio focus is asked for before playing. Subclasses (SoundboardService) replace the action
 * strings, the notification ids and the hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, FocusListener {

    /**
     * Broadcast by name in STATE_CHANGED and copied into the playlist, so receivers compare
     * against these names.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * NoFocusNoDuck pauses playback, NoFocusCanDuck plays at DUCK_VOLUME and Focused plays at full
     * volume; updatePlaybackControls applies them.
     */
    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String PREFIX = "com.mivorio.dev137436.app443465.";
    private static final String ACTION = PREFIX + "audio.action.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String CHANNEL_ID = "playback";
    /** Volume while another app may play over us (focus lost with ducking allowed). */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Written only in setPlaybackState, so the playlist and the receivers see every change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Created with the player and cleared when the player is released, so it is null after stop or
     * fail.
     */
    PlaybackController playbackCommands;
    FocusState focusState = FocusState.NoFocusNoDuck;
    /**
     * Created in onCreate; requestAudioFocus still checks it for null.
     */
    AudioFocusHandler audioFocusHandler;
    /** The kind of player screen that drives the service; sent back with each state change. */
    int playerType;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set in playItem, and it keeps the last track's value after stop.
     */
    private boolean streaming;
    /**
     * A finished track moves on until setAutoAdvance(false) is called.
     */
    private boolean autoAdvance = true;
    /** Set when focus loss paused playback, so that regaining focus resumes it. */
    private boolean resumeOnFocusGain;
    /**
     * Bound to the thread that creates the service, so the ticker runs on that thread.
     */
    private final Handler handler = new Handler();

    // Reports the play position once a second while playing.
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing. setPlaybackState removes it and posts it again on
            // every change, so at most one tick is pending.
            if (playbackState == PlaybackState.Playing) {
                sendPosition(getCurrentPosition());
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHandler = new AudioFocusHandler(getApplicationContext(), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous player type when the bind intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means a killed service
        // is not recreated just to receive a null intent.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the ticker first keeps a pending tick from broadcasting after the player is
        // gone.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        giveUpAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * getRequestCode is the request code of the notification's PendingIntent. Subclasses return
     * their own values so their notifications do not replace these.
     */
    int getNotificationId() { return 3; }

    int getRequestCode() { return 4; }

    public String getPlayAction() { return ACTION + "PLAY"; }

    public String getPauseAction() { return ACTION + "PAUSE"; }

    public String getStopAction() { return ACTION + "STOP"; }

    /** Moves to the next track of the playlist. */
    public String getSkipAction() { return ACTION + "SKIP"; }

    /** Moves to the previous track of the playlist. */
    public String getPreviousAction() { return ACTION + "PREVIOUS"; }

    /** Seeks the current track back to its start. */
    public String getRewindAction() { return ACTION + "REWIND"; }

    // Hooks for subclasses, called at the matching moment; the station player needs none.
    protected void savePlaybackPosition(String url, long position) {}

    protected void onTrackChanged(String uri) {}

    protected void onResumed() {}

    protected void onStopped() {}

    protected void onPaused() {}

    protected void onCompleted() {}

    /**
     * Plays the playlist track at extra TRACK_INDEX. The track already playing goes on, a paused
     * one resumes, and without a valid index a stopped player starts the playlist's current track.
     */
    void play(Intent intent) {
        // The type sent with play replaces the one from the bind for later state broadcasts.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // An index the playlist has no item for gives null, which falls through to the resume and
        // restart branches.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Focus is asked for first, so the state is Focused before onPrepared or resume start the
        // player.
        requestAudioFocus();
        // Example: asking for the track already Playing matches no branch and it goes on playing;
        // asking for it while Paused resumes it.
        if (item != null && (playbackState == PlaybackState.Stopped || !AudioItem.isSame(item, currentItem))) {
            playlist.setCurrentIndex(index);
            playItem(item);
        } else if (playbackState == PlaybackState.Paused) {
            resume();
        } else if (playbackState == PlaybackState.Stopped) {
            // Without a playlist, the last current item is played again.
            item = playlist != null ? playlist.getCurrentItem() : currentItem;
            if (item != null) {
                playItem(item);
            }
        }
    }

    /** Plays the intent's data uri as a stream outside the playlist. */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            requestAudioFocus();
            // The uri doubles as the title. The item is not in the playlist, so onCompletion stops
            // instead of advancing.
            playItem(new AudioItem(uri.toString(), uri.toString(), null, AudioItem.AudioItemType.STREAM));
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses a playing track. byUser false marks a pause forced by focus loss, which regaining the
     * focus undoes.
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing && player != null) {
            // A user pause clears the flag, so a later focus gain does not undo it.
            resumeOnFocusGain = !byUser;
            // The state can be Playing while the player never started, as when onPrepared finds no
            // focus and pauses at once.
            if (player.isPlaying()) {
                player.pause();
            }
            // currentItem is set whenever a player exists, since playItem sets it before creating
            // one.
            savePlaybackPosition(currentItem.uri, player.getCurrentPosition());
            setPlaybackState(PlaybackState.Paused);
            // true also removes the notification; resume posts it again.
            stopForeground(true);
            onPaused();
        }
    }

    private void resume() {
        // Playing must be set first, because updatePlaybackControls returns early for any other
        // state.
        setPlaybackState(PlaybackState.Playing);
        startForeground(getNotificationId(), buildNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")"));
        updatePlaybackControls();
        onResumed();
    }

    void stop() {
        if (playbackState == PlaybackState.Stopped) {
            return;
        }
        // A track still Preparing has no position to save.
        if (playbackState != PlaybackState.Preparing && player != null) {
            savePlaybackPosition(currentItem.uri, player.getCurrentPosition());
        }
        // Releasing also clears playbackCommands. setPlaybackState then broadcasts Stopped with
        // the last currentItem, which is kept.
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        giveUpAudioFocus();
        stopForeground(true);
        onStopped();
        // stopSelf ends the started service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    /** Plays the playlist's next track; at the end of the list the repeat mode decides. */
    void skip() {
        // A false return from next leaves the current track as it is.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            requestAudioFocus();
            playItem(playlist.getCurrentItem());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            requestAudioFocus();
            playItem(playlist.getCurrentItem());
        }
    }

    /** Seeks back to the start of the current track, when its media can seek. */
    void rewind() {
        // playbackCommands is null without a player, so a stopped service ignores the action.
        if (playbackCommands != null && playbackCommands.isSupported(PlaybackController.PlaybackCommand.SEEK_TO)) {
            playbackCommands.seekTo(0);
            // The new position is broadcast at once instead of waiting up to a second for the
            // ticker.
            sendPosition(0);
        }
    }

    /**
     * Opens the current track again from its start. Unlike rewind this works for live streams
     * too, which cannot seek. A stopped player has nothing to reset.
     */
    public void resetPlayer() {
        if (playbackState != PlaybackState.Stopped && currentItem != null) {
            // playItem resets and prepares the player again, so the state passes through Preparing
            // and the notification shows the loading text.
            playItem(currentItem);
        }
    }

    void requestAudioFocus() {
        // Skipped while already Focused. A refused request leaves focusState as it was, and a
        // NoFocusNoDuck state then makes updatePlaybackControls pause instead of start.
        if (focusState != FocusState.Focused && audioFocusHandler != null
                && audioFocusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    private void giveUpAudioFocus() {
        if (focusState == FocusState.Focused) {
            // Focus is abandoned only when it is held, but the state is reset in either case.
            AudioFocusHandler.abandon();
        }
        focusState = FocusState.NoFocusNoDuck;
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        // Only a playing track is affected; a paused one stays paused and resumeOnFocusGain is
        // left alone.
        focusState = canDuck ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
        if (playbackState == PlaybackState.Playing) {
            updatePlaybackControls();
        }
    }

    @Override
    public void onFocusGained() {
        focusState = FocusState.Focused;
        // Only a pause forced by focus loss resumes. Example: the user pauses, a call takes the
        // focus and ends, and the track stays paused.
        if (playbackState == PlaybackState.Paused && resumeOnFocusGain) {
            resume();
        } else if (playbackState == PlaybackState.Playing) {
            updatePlaybackControls();
        }
    }

    /**
     * Starts the prepared player as the focus allows: without focus it pauses, with a duckable
     * loss it plays quietly, otherwise at full volume.
     */
    void updatePlaybackControls() {
        if (player == null || playbackState != PlaybackState.Playing) {
            return;
        }
        if (focusState == FocusState.NoFocusNoDuck) {
            // pause(false) sets resumeOnFocusGain, so onFocusGained resumes the track.
            pause(false);
            return;
        }
        // Example: NoFocusCanDuck sets 0.1 on both channels, and the next call after focus returns
        // sets 1.0 again.
        float volume = focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
        player.setVolume(volume, volume);
        // start is called only on a player that is not playing, so repeated focus changes do not
        // disturb it.
        if (!player.isPlaying()) {
            player.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing must be set before updatePlaybackControls, which ignores every other state.
        setPlaybackState(PlaybackState.Playing);
        // Uses notify, because playItem already put the service in the foreground with the loading
        // text.
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updatePlaybackControls();
    }

    /**
     * A finished track moves on when auto advance is set or a repeat mode asks for it (ONE_TRACK
     * plays it again, ALL_TRACKS wraps at the end); otherwise, or at the end of the list, the
     * player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onCompleted();
        // The isSame check requires the finished track to still be the playlist's current one; if
        // the list has moved elsewhere, the player stops.
        if (playlist != null && AudioItem.isSame(playlist.getCurrentItem(), currentItem)
                && (autoAdvance || playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS)
                && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Opens item on a fresh player and prepares it; onPrepared starts it. Assets are read from
     * the playlist's folder, everything else by uri (files, content and network addresses).
     */
    private void playItem(AudioItem item) {
        currentItem = item;
        nowPlayingText = describe(item);
        // A non-asset with an http or https uri counts as streaming; content and file uris do not.
        streaming = !item.isAsset() && item.isLink();
        if (player == null) {
            player = new MediaPlayer();
            // The partial wake lock keeps the CPU running while the screen is off; it needs the
            // WAKE_LOCK permission.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            // The controller wraps this player and lives until releasePlayer.
            playbackCommands = new PlaybackController(player);
        } else {
            // reset returns the player to the idle state, which it needs before a new data source.
            player.reset();
        }
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". openFd works only
                // on assets stored uncompressed.
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // The stream type must be set before the player is prepared.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Receivers learn of the new track before the Preparing state arrives.
            sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.CURRENT_ITEM", item));
            sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
            setPlaybackState(PlaybackState.Preparing);
            onTrackChanged(item.uri);
            // The service enters the foreground before the asynchronous prepare, while it is still
            // handling the command.
            startForeground(getNotificationId(), buildNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_loading) + ")"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    // The current track cannot play: the player stops, then the error is reported.
    private void fail() {
        // The title is read before releasePlayer. currentItem is kept, so the error message can
        // name the track.
        String title = currentItem != null ? getTrackTitle() : "";
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        giveUpAudioFocus();
        stopForeground(true);
        // R.string.audio_error_playing takes the title as its format argument.
        sendBroadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Both fields are cleared together, so nothing keeps a released player.
            player = null;
            playbackCommands = null;
        }
    }

    /** Records the state on the service and its playlist and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (playbackCommands != null) {
            // The controller counts Playing and Paused as prepared, and Preparing and Stopped as
            // not.
            playbackCommands.prepared = state == PlaybackState.Playing || state == PlaybackState.Paused;
        }
        // Any pending tick is dropped first, so a state change never leaves two tickers running.
        handler.removeCallbacks(positionTicker);
        if (state == PlaybackState.Playing) {
            // The first position arrives one second after Playing starts.
            handler.postDelayed(positionTicker, 1000L);
        }
        sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void sendPosition(int position) {
        // Negative positions, such as the -1 from getCurrentPosition, are sent as 0.
        sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(position, 0)));
    }

    /** Replaces the text of the notification shown while a track plays. */
    void updateNotification(String text) {
        // A paused or stopped service posts nothing, so a notification removed by stopForeground
        // does not come back.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(getNotificationId(), buildNotification(text));
        }
    }

    private Notification buildNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On Android 8 and later the channel is created each time a notification is built;
            // creating an existing channel again does not change its importance.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists from API 23, and Android 12 and later require a mutability
            // flag.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            // Tapping the notification opens the app's launch activity; without one, the
            // notification has no action.
            builder.setContentIntent(PendingIntent.getActivity(this, getRequestCode(), launch, flags));
        }
        return builder.build();
    }

    /** The title with artist, album and year in brackets when known: "Song (A, 1999)". */
    private static String describe(AudioItem item) {
        // An empty or missing title falls back to the uri. Empty parts are skipped, so with no
        // details the result is the bare title.
        String text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        StringBuilder details = new StringBuilder();
        for (String part : new String[]{item.artist, item.album, item.year}) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? text + " (" + details + ")" : text;
    }

    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // The same fallback as describe, but without the details; it feeds the notification and
        // error texts.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands over the list the actions and the auto advance work on; rows get the current state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist that was replaced keeps the last state it was given.
            playlist.playbackState = playbackState;
        }
    }

    /** Off: a finished track stops the player unless a repeat mode continues. */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for a later setPlaylist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // A null shuffle mode reads as SEQUENTIAL.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The play position in ms, or -1 while no prepared track is playing or paused. */
    public int getCurrentPosition() {
        if (player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            // Only a prepared player is asked; while Preparing or after release the answer is -1.
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** True while a track plays or is being prepared to play. */
    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when the current track comes from the network rather than the app or the device. */
    public boolean isStreaming() {
        // Keeps the last track's value after stop.
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}

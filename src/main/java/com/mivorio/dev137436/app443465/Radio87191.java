/*
 * Shows a radio track list and drives playback through a bound AudioService, with a bound
 * AudioCacheService tracking which tracks are cached, queued or playing. onCreate either builds
 * the playlist at once from four parallel resource arrays or asks Radio87191_PlaylistManager to
 * load or expand it; the manager answers by broadcast to PlaylistManagerReceiver, which swaps the
 * list in, reconciles it with the service and refreshes the adapter. onStart binds both services
 * and registers four receivers, and onStop releases all of them in reverse. The playlist,
 * audioService and audioCacheService fields are shared by nearly every handler. pendingRequestCode
 * and pendingTrackIndex carry a ringtone request through the permission prompts, and
 * pendingInfoItem with infoTask carry a track-info request from the progress dialog (id 3) to the
 * info dialog (id 2).
 */
package com.mivorio.dev137436.app443465;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control-bar buttons and as both PlaylistAdapter callbacks:
 * onItemClicked plays a tapped row, and onContextMenuRequested builds the long-press menu whose
 * entries carry the row index as their item id and the action as their group id, which
 * onContextItemSelected later decodes.
 */
public class Radio87191 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCallback, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the current theme
     * is the material one.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    /**
     * Last swatch color received in onToolbarSwatchReady; it is also painted on the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle. It is saved and restored across recreation, and
     * the Stopped and now-playing handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It can be null before
     * the bind completes, so users check it first; onServiceDisconnected clears only serviceBound
     * and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True while this activity holds a binding to AudioCacheService. onStart stores the
     * bindService return value here, so a bind that the system refuses is not unbound again in
     * onStop.
     */
    private boolean cacheBound;
    /**
     * Cache service obtained from its binder; when it is null, the download and delete actions
     * fall back to sending intents to the service instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one cache sync runs at a time: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog. It is saved with the instance state, reapplied
     * after layout in onPrepareDialog, and reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the track-info dialog sections, filled by applyTrackInfo and carried through saved
     * instance state. An empty or null value hides the matching heading, divider and text in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable, so a recreated activity knows a fetch was under way and prepares dialog 3 again
     * for it; it is cleared when results arrive, on cancel, on failure and in onDestroy.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata or shoutcast task for pendingInfoItem, kept so cancelling dialog 3 or
     * destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri in hasNewBadHtml; onPrepareDialog fetches live shoutcast stats
     * only when the uri differs from this value. Restored from and saved to instance state.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist comes through the PlaylistManager (loaded from or expanded into a JSON
     * file) rather than being built directly from resource arrays. It drives the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a bound service (refreshAdapter or
     * onServiceConnected) starts track 0 and clears the flag. onCreate sets it false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action found in onCreateOptionsMenu; showRefreshMenu swaps a spinner into it. It
     * is null until the menu exists or when the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once refreshMenuItem is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is meant to be visible. Both dismiss paths of dialog 2
     * clear it, and onCreate uses it to request a playlist load with no age allowance.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. It can be replaced by the service's own instance when both
     * describe the same list, so index and state changes made by the service show up in the rows.
     */
    private Playlist playlist;
    private PlaybackController playbackController;

    /**
     * Progress bar of the control bar, looked up lazily in the Stopped handler and dropped in
     * onStop. Where the layout has none, progress goes only to the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Theme resource id used to look up the app name for share text; -1 means it has not been read
     * yet, so onCreate fetches it once.
     */
    int themeResId = -1;
    /**
     * Carry a ringtone request (request code 1, 2 or 3 and the row index) across the
     * storage-permission and write-settings prompts. Both are -1 when nothing is pending, and the
     * prompt flows reset them when they end.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode playbackMode = PlayMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of one still on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text colors for the control bar, recomputed by applyToolbarColors from either the
     * swatch or the toolbar theme.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTextColorAlt = -536870913;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set just before bindService
     * so onStart does not bind again while a connection is pending. onStop unbinds when either is
     * set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that gate the ringtone, notification, alarm and share entries of the row
     * context menu and whether share appears as a toolbar action; onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsActionEnabled = false;

    /**
     * Visibility the blinker applies on its next tick; it flips on each tick so the elapsed time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; showTrackInfo and the
     * dialog-3 paths post through it to change dialogs outside of the callbacks that trigger them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the control bar and
     * then reconciles playlists: it adopts the service's instance if it is the same list, hands
     * this screen's list to the service if the service has none, and otherwise leaves the service
     * playing its own list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries the service through serviceReference; the result is stored as is
            // and later code checks it for null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            syncPlaybackUi();

            // A paused playlist of this screen starts the blinking time text; the running flag
            // keeps a second connect from posting the blink runnable twice.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null && !blinker.running) {
                    blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                    blinker.running = true;
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.getItemCount() != 0) {

                    // Same list: keep the service's instance so both sides share one object and
                    // the adapter shows the service's current index and state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the player type this class passes to the service wherever it hands
                        // over a playlist, and also as the PLAYER_TYPE extra in onStart and the
                        // play button.
                        audioService.playerType = 3;
                        audioService.setAutoAdvance(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // The service has no list or an empty one, so this screen's playlist becomes
                    // the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoAdvance(false);
                }

                // A start request that arrived before the service was bound is honored now by
                // playing the first track.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * The cache service can hold one cache file at a time. If another file is loaded, this
     * screen's file is queued as pendingLoad and the loaded one is saved first. If this file is
     * already loaded, the queue is cleared. If nothing is loaded, this file is loaded directly.
     * Then the rows are synced with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;

            if ("Radio87191_cache.dat".length() > 0) {
                if (audioCacheService.loadedFile != null && audioCacheService.loadedFile.length() != 0) {
                    if (!"Radio87191_cache.dat".equals(audioCacheService.loadedFile)) {
                        audioCacheService.pendingLoad = "Radio87191_cache.dat";
                        audioCacheService.saveCache(audioCacheService.loadedFile);
                    } else {
                        audioCacheService.pendingLoad = "";
                    }
                } else {
                    audioCacheService.loadCache("Radio87191_cache.dat");
                }
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playbackController = null;
        }
    };

    // Toggles the elapsed time text while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The time view may not have been looked up yet; then the tick does nothing and the
            // flag is not flipped.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Example: with blinkVisible false the tick hides the time and sets the flag true,
                // so the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * 播放进度
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;

            if (audioService != null) {

                if (seekBar != null) {

                    // The position from the service goes unchanged both to the seek bar and to
                    // TimeFormatter, so both use the same units.
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio87191.this.progressUpdater, 1000L);
                    }

                } else {
                    // No seek bar in this layout: only the time text is updated, and setTimeText
                    // has just looked up timeCurrentView, which then posts the next run.
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio87191.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as the listening_to string around a description of the item. Example:
     * title Song, artist A, no album, year 1999 gives Song (A, 1999); a link item adds a space and
     * its uri, and an item without a title uses its uri alone. A null item or one with neither
     * title nor uri formats an empty description.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // The parenthesis holds the non-empty fields in artist, album, year order, comma
                // separated, and is left out when all three are empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Links append their uri after the title so the shared text carries the address.
                if (item.isLink()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage permission step for setting a ringtone. Request codes 1, 2 and 3 map to the
     * RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which
     * getRingtoneTypeName names as ringtone, notification sound and alarm sound. The code and
     * track index are stored so the permission result can continue later. -1
     * in both means nothing is pending.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first so the dialog callback and onRequestPermissionsResult, which run later,
        // know which action and row to continue with.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Anything but PERMISSION_GRANTED means storage access must be asked for first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            // The platform wants an explanation shown first: a confirm dialog asks, and OK issues
            // the request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code (1 to 3) is reused as the permission
                                // request code so onRequestPermissionsResult can map the grant
                                // back to a ringtone type.
                                ActivityCompat.requestPermissions(Radio87191.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio87191.this.pendingRequestCode);
                                break;
                            }

                            // Declining ends the flow, so the pending action is dropped.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio87191.this.pendingRequestCode = -1;
                                Radio87191.this.pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                Radio87191.this.pendingRequestCode = -1;
                                Radio87191.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87191.this.pendingRequestCode = -1;
                        Radio87191.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: ask at once; the answer arrives in
                // onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {

            // Permission is already held, so the action runs at once. Request code 3 becomes TYPE_ALARM.
            switch (requestCode) {

                case 1: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The action already ran, so nothing stays pending.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio87191_PlaylistManager to load Radio87191_playlist.json, passing how old the saved
     * file may be in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; onCreate and onRestart pass
     * 86400000 (24 hours), and onCreate passes 0 when track info has to be restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.action.LOAD",
                null, this, Radio87191_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.FILENAME", "Radio87191_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        this.startService(intent);
    }

    /**
     * Result path of the info tasks. It drops the task references at once, then posts the dialog
     * work to the main handler: progress dialog 3 is removed, the info fields are filled, the
     * scroll is reset and dialog 2 is shown, where onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio87191.this.removeDialog(3);
                    Radio87191.this.applyTrackInfo(audioItem, shoutcastInfo);
                    Radio87191.this.trackInfoScrollY = 0;
                    Radio87191.this.showingTrackInfo = true;
                    Radio87191.this.showDialog(2);
                    Radio87191.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, which may be a different
     * object, then stores the enum name under PLAYLIST_MODE in the AudioActivity preferences file;
     * commit writes synchronously. A null or empty message, as the menu paths pass, keeps it
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist list = null;

        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app443465.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String state = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", state);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service is told through its setter, this
     * screen's list gets the field, and the enum name goes under REPEAT_MODE in the same
     * preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app443465.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                String state = repeatMode.name();
                editor.putString("REPEAT_MODE", state);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the info dialog fields from the item and optional shoutcast stats. Example: item title
     * Radio X and stream song Foo give Radio X, a blank line, then Foo; the stats become five
     * lines (online or offline, current and unique listeners, peak, max, bitrate). A null or empty
     * ShoutcastInfo leaves the stats section empty.
     */
    private void applyTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {

        String lineSeparator = System.getProperty("line.separator");

        // The empty check is by reference against ShoutcastInfo.empty().
        if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
        } else {

            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }

            // Any nonzero status counts as online.
            String connectedText = shoutcastInfo.status != 0
                    ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline);

            String currentListenersText = this.getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListenersText = this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            String maxListenersText = this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitrateText = this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

            this.trackInfoShoutcast = connectedText + lineSeparator + currentListenersText + lineSeparator + peakListenersText + lineSeparator + maxListenersText + lineSeparator + bitrateText;
        }

        // Artist, album and year are blanked here, so onPrepareDialog hides those sections for
        // info shown through this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons are wired to the same click listener, which tells them apart by its which
     * argument; the cancel listener covers back presses or outside taps, which fire neither
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onSure, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onSure);
        builder.setNegativeButton(android.R.string.cancel, onSure);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Shows pause instead of play only when playing and the service's list is this screen's list;
     * any other state shows play. Buttons are looked up on first use and missing views are
     * skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs a fresh CacheSyncTask, dropping one still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads this activity's playlist and services from its background thread, so it
        // needs the reference before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True when the cache service is bound, the uri is non-empty and the file at the service's
     * path for that uri exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Null uris count as not new; while lastBadHtml is null every non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Write-settings flow for when canWriteSettings is false: after confirmation the system
     * settings screen for this package opens with request code 50, and onActivityResult resumes
     * the stored action if the grant was given.
     */
    private void requestWriteSettingsFor(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app443465"));
                                Radio87191.this.startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio87191.this.pendingRequestCode = -1;
                                Radio87191.this.pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                Radio87191.this.pendingRequestCode = -1;
                                Radio87191.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87191.this.pendingRequestCode = -1;
                        Radio87191.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Makes newPlaylist the service's list while keeping the track the service is on. If this
     * screen's list differs from the service's and the service's list is not the same as
     * newPlaylist, it returns and the service keeps its own list. Otherwise the service's current
     * item is located in newPlaylist and newPlaylist takes the service's state before being handed
     * over; with no service list it is handed over as is.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        int index = 0;

        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                boolean same;
                Playlist.ensureInitialized();
                Playlist current = this.playlist;

                // Same object, or every compared field equal, means this screen already matches
                // the service, so no index has to be carried over.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    same = EqualityUtils.equal(servicePlaylist.source, current.source) && EqualityUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && EqualityUtils.equal(servicePlaylist.createdTime, current.createdTime) && EqualityUtils.equal(servicePlaylist.folder, current.folder)
                            && EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && EqualityUtils.equal(servicePlaylist.order, current.order)
                            && EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && EqualityUtils.equal(servicePlaylist.position, current.position)
                            && EqualityUtils.equal(servicePlaylist.items, current.items) && EqualityUtils.equal(servicePlaylist.path, current.path);
                } else {
                    same = false;
                }

                if (!same) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Start from the service list's index; it is kept only if the item there is
                    // still the service's current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    found:
                    {
                        if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                            AudioItem currentAudioItem = audioService.getCurrentItem();

                            if (currentAudioItem != null) {

                                // First search: an item equal to the current one. Example: the
                                // service's index 2 no longer holds its current item Y, and Y sits
                                // at position 5 of newPlaylist, so trackIndex becomes 5.
                                byItem:
                                {
                                    if (newPlaylist.items != null && currentAudioItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (trackIndex = 0; trackIndex < size; trackIndex++) {
                                            if (currentAudioItem.equals(newPlaylist.items.get(trackIndex))) {
                                                break byItem;
                                            }
                                        }
                                    }
                                    trackIndex = -1;
                                }

                                // Second search when no item is equal: the first item whose uri
                                // matches ignoring case.
                                if (trackIndex == -1) {
                                    String uri = currentAudioItem.uri;
                                    if (newPlaylist.items != null && uri != null) {
                                        int size = newPlaylist.items.size();
                                        for (; index < size; index++) {
                                            if (uri.equalsIgnoreCase(newPlaylist.items.get(index).uri)) {
                                                trackIndex = index;
                                                break found;
                                            }
                                        }
                                    }
                                    trackIndex = -1;
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                    }

                    // Not found leaves trackIndex at -1, which is not a valid index, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Taken from the service whenever it has a list, so the rows show the service's
                // playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means take the text color from the toolbar_theme attribute; any other
     * value is used directly. The play, pause and stop icons are tinted with SRC_IN, which keeps
     * their shape and replaces their color, and the title and time texts take the same color.
     */
    private void applyToolbarColors(int textColor) {//字体颜色

        if (textColor == -1) {
            int theme = AttrReader.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.toolbarTextColor = AttrReader.getTextColor(AttrReader.getThemeValue(this, theme));
            }
        } else {
            this.toolbarTextColor = textColor;
        }

        // The alternate color starts as the main one and is replaced from the theme when
        // toolbar_theme resolves.
        this.toolbarTextColorAlt = this.toolbarTextColor;
        int theme = AttrReader.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTextColorAlt = AttrReader.getAltTextColor(AttrReader.getThemeValue(this, theme), this.toolbarTextColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.toolbarTextColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.toolbarTextColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, then the item kind.
     * Live streams are refused for any type, and a device without telephony is refused only for
     * ringtones; otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {

            if (this.playlist != null) {
                AudioItem item = null;

                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app443465.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app443465.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app443465.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use; a layout without it just skips the text.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Moves this screen's current index, reads the row from the adapter's playlist, and asks the
     * service to play that index with a play-action intent. Nothing is sent while the service
     * reference is null or the row is missing.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoAdvance(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app443465.extra.TRACK_INDEX", trackIndex);

            this.startService(intent);
            // Dropping the cached title view makes syncPlaybackUi look it up again and set the
            // now-playing title, which it does only when the reference is null.
            trackTitleView = null;

            // Not yet bound: bind with the same intent and let onServiceConnected refresh the
            // controls; bound: refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.syncPlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {//底部播放栏中的标题
        // Kept so the title survives recreation and the stop and now-playing handlers can test it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other type throws, so
     * callers must map request codes before calling.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Lowercases the type name, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the list from resources. A playlist shell (path, automatic source, current shuffle,
     * repeat off, this class) is registered as the manager's current playlist before the EXPAND
     * intent, which names the four track arrays and asks the manager to save afterwards; the
     * outcome arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the spinner
     * shows meanwhile.
     */
    private void loadNewPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio87191_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio87191/radio_playlist_443465_137436_87191";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio87191_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87191_track_files);
        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87191_track_titles);
        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87191_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87191_track_types);
        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.FILENAME", "Radio87191_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshMenu();
    }

    /**
     * Attaches this.playlist to the list: the adapter is created on first use with this activity
     * as its context and both callbacks, and later calls only swap its playlist. The scroll
     * position saved as listIndex is restored, a pending start request may play track 0, and a
     * bound cache service triggers a new sync.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }

            // A playlist that arrives after the cache service connected is synced with the cache.
            if (audioCacheService != null) {
                startCacheSync();
            }
        }
    }

    /**
     * Precedence: this screen's playlist, then the service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION), together
     * with the playlist's player state and current index.
     */
    private void savePlaybackPosition() {

        // Without a layout manager nothing is saved; refreshAdapter reads listIndex back to
        // restore the scroll.
        if (this.layoutManager != null) {

            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its list is the same as this screen's by
     * Playlist.isSameAs; most control and broadcast handling depends on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * API 23 and later need the per-app write-settings grant; earlier levels report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * PHONE_TYPE_NONE means a device without telephony. A missing telephony
     * service is still treated as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * 菜单栏加载中旋转控件
     */
    private void showRefreshMenu() {

        // The menu may not exist yet; then the request is remembered and onCreateOptionsMenu shows
        // the spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * 菜单栏加载中旋转控件
     */
    private void hideRefreshMenu() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // Clearing the flag keeps a later menu creation from showing the spinner again.
        startProgressWhenReady = false;
    }

    /**
     * Brings the control bar in line with the service when it is playing this screen's list, and
     * does nothing otherwise. The time text shows the position or 0:00, the progress loop starts
     * if playing, and the play and pause buttons follow isPlaying.
     */
    private void syncPlaybackUi() {

        if (audioService == null || !isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {

            // The title is set here only when the view reference was dropped (by playTrack or
            // onStop); broadcasts keep it current otherwise.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }

        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Registers this.playlist with the manager and sends SAVE for the same JSON file the load path
     * reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.action.SAVE",
                null, this, Radio87191_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.FILENAME", "Radio87191_playlist.json");

        Radio87191_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(intent);
    }

    @Override
    public final void onItemClicked(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex >= 0) {
            this.playTrack(itemIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onContextMenuRequested(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens the track-info flow through dialog 3.
                contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio87191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the theme checker reports the material theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (this.canWriteSettings()) {

                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // The play button hands the list over and plays its current index, or index 0
                    // when there is no list.
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app443465.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app443465.extra.PLAYER_TYPE", 3);

                    this.startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingPlaylist()) {

                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);

                } else if (this.playlist != null) {

                    // Not playing this list: move the index locally without starting playback;
                    // notifyDataSetChanged redraws the highlighted row.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {

                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    this.startService(intent);

                } else if (this.playlist != null) {

                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggle: SEQUENTIAL turns shuffle on, any other mode turns it off.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a list or mode
                // it starts from OFF.
                Playlist.RepeatMode currentMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (currentMode) {

                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        boolean handled;

        if (itemIndex != -1) {
            AudioItem item;
            Intent intent = null;

            switch (menuItem.getGroupId()) {

                case 1:
                    if (this.ringtoneEnabled) {
                        // Without the write-settings grant the system screen is shown first; the
                        // request code ties the answer back to this group.
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, itemIndex);
                        } else {
                            this.requestWriteSettingsFor(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, itemIndex);
                        } else {
                            this.requestWriteSettingsFor(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, itemIndex);
                        } else {
                            this.requestWriteSettingsFor(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {

                            item = this.playlist.getItem(itemIndex);

                            if (item != null) {
                                String shareText = this.buildNowPlayingText(item);

                                // An empty text falls back to listening_to with the app name.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to,
                                            AppResources.getAppName(this, themeResId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemIndex);

                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingInfoItem = item;
                            // Dialog 3 shows progress; onPrepareDialog starts the fetch for
                            // pendingInfoItem.
                            this.showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemIndex);

                        // Downloads are offered only for downloadable non-stream items; with the
                        // cache service bound the call is direct, otherwise the DOWNLOAD intent
                        // starts the service with the uri and autoplay flag. With autoplay,
                        // AudioCacheServiceReceiver plays the row once the file is reported.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev137436.app443465.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app443465.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev137436.app443465.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(itemIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev137436.app443465.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app443465.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev137436.app443465.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {

                        item = this.playlist.getItem(itemIndex);
                        if (item != null) {

                            AudioCacheService cacheService = this.audioCacheService;
                            String uri = item.uri;

                            if (cacheService.cache != null && uri != null && uri.length() > 0) {

                                CacheItem.CacheItemType cacheType = cacheService.getState(uri);

                                // A cancel is sent to FileDownloader only when the cache reports
                                // this uri as DOWNLOADING.
                                if (cacheType != CacheItem.CacheItemType.QUEUED && cacheType == CacheItem.CacheItemType.DOWNLOADING) {
                                    intent = new Intent("com.mivorio.dev137436.app443465.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev137436.app443465.extra.FROM_URI", uri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 14:
                    this.playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15:
                    this.playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the service is playing this list and the row is
                    // its current track.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoAdvance(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoAdvance(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;

                case 18:
                    if (this.audioService != null && this.playlist != null) {

                        boolean changed;

                        // The current row of the playing list is reset in the player and its saved
                        // position set to 0; any other row only has its saved position zeroed,
                        // which needs the cache service. Rows are redrawn when something changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoAdvance(false);
                            this.audioService.resetPlayer();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPlayPosition(this.playlist.getItemUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPlayPosition(this.playlist.getItemUri(itemIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {

                        item = this.playlist.getItem(itemIndex);

                        if (item != null) {

                            // Direct delete when bound; the break leaves the switch and skips the
                            // intent fallback.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(item.uri);
                                break;
                            }

                            intent = new Intent("com.mivorio.dev137436.app443465.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app443465.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Any matched group counts as handled, even when its feature flag was off and nothing
            // happened.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio87191_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids defined in radio_controls on the inflated views; an inflate that
            // yields nothing hides the stub.
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list view from audio_main is required, since later code calls it without a null
        // check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeResId == -1) {
            themeResId = AppResources.getThemeId(this);
        }

        boolean recreating = false;

        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending info item means a fetch was interrupted by recreation; recreating
            // then requests a load with no age allowance below.
            this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                recreating = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the bottom title right away; it may be overwritten once the service
            // connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingRefresh = false;

        // The manager is idle, so this screen decides now how to get its playlist.
        if (!Radio87191_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this);

            if (this.playlistExpandable) {

                this.needRefresh = true;
                // The default load accepts a saved file up to 86400000 ms (24 hours) old; 0 is
                // passed while track info is being shown or fetched.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || recreating) {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);

            } else {

                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio87191/radio_playlist_443465_137436_87191";
                playlistBuilder.buildStatus = Playlist.PlaylistBuilder.BuildStatus.RUNNING;

                Resources resources = this.getResources();
                String[] trackFiles = resources.getStringArray(R.array.Radio87191_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Radio87191_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Radio87191_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Radio87191_track_types);

                playlistBuilder.items = null;
                playlistBuilder.buildStatus = Playlist.PlaylistBuilder.BuildStatus.RUNNING;

                AudioItem.AudioItemBuilder builder;
                buildItems:
                {
                    // The four arrays are parallel: entry i of each describes track i. Any missing
                    // array or length mismatch leaves items null. AudioItemType.valueOf throws for
                    // a type name that is not a constant.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {

                        playlistBuilder.items = new ArrayList<AudioItem>(trackFiles.length);

                        int count = trackFiles.length;
                        for (int index = 0; index < count; ++index) {

                            if (playlistBuilder.buildStatus == Playlist.PlaylistBuilder.BuildStatus.CANCELLED) {
                                break buildItems;
                            }

                            String fileName = trackFiles[index];
                            AudioItem.AudioItemType type = AudioItem.AudioItemType.valueOf(trackTypes[index]);
                            builder = new AudioItem.AudioItemBuilder();
                            builder.uri = fileName;
                            builder.title = trackTitles[index];
                            builder.description = trackDescriptions[index];
                            builder.type = type;
                            playlistBuilder.items.add(builder.build());
                        }
                    }

                    // The timestamp and DONE status are set even when items stayed null.
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.buildStatus = Playlist.PlaylistBuilder.BuildStatus.DONE;
                }

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.className = this.getClass().getName();

                // The list is ready immediately, so the adapter is filled in the same pass.
                this.playlist = playlistBuilder.build();

                refreshAdapter();
            }
        } else {

            // A load is already running: only a fresh start reads the expandable flag, since saved
            // state already supplied it otherwise.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion in progress shows the spinner until PLAYLIST_EXPANDED or an error
            // arrives.
            if (Radio87191_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        InterstitialAdManager.showBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Uses theme colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {

            case 2: {

                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio87191.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio87191.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        // Cancelling while a fetch runs stops the task, forgets the item and
                        // removes the dialog, so the next showDialog(3) builds a fresh one.
                        if (Radio87191.this.infoTask != null) {
                            Radio87191.this.infoTask.cancel(true);
                            Radio87191.this.infoTask = null;
                            Radio87191.this.pendingInfoItem = null;
                            Radio87191.this.removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {//创建顶部菜单

        MenuInflater menuInflater = this.getMenuInflater();
        // Share becomes a toolbar action when shareAsActionEnabled is set; otherwise the entry is
        // removed from the menu.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // SHOW_AS_ACTION_ALWAYS keeps share on the toolbar.
        if (this.shareAsActionEnabled) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only when needRefresh is set; a spinner requested before the menu existed
        // is shown now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {//顶部菜单监听
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {

                String shareText = "";
                // Share text prefers the service's now-playing text unless it is the no_track
                // placeholder, then adds a link's uri; without a current service track it
                // describes this list's current item, and as a last resort names the app.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppResources.getAppName(this, this.themeResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop: {

                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.refresh: {

                this.savePlaybackPosition();
                // Saves the scroll position first, then expands the list again from resources.
                this.loadNewPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries count as handled only when a playlist exists.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list scroll and playback index each time the screen leaves the foreground.
        super.onPause();
        savePlaybackPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {

            // Sections are filled only while showingTrackInfo is set; each of the five sections
            // hides its heading, divider and text when its value is null or empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting defers the scroll to a later loop turn, after the dialog has
                        // laid out the new text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio87191.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

        } else if (dialogId == 3) {

            // Picks a metadata loader by item kind: live streams use the shoutcast task, bundled
            // assets use MetadataLoader, and everything else uses LocalInfoTask. The info tasks
            // report back through showTrackInfo, MetadataLoader through Radio87191_MetadataListener.
            final AudioItem pendingItem = this.pendingInfoItem;

            if (pendingItem != null) {

                if (pendingItem.type.isLiveStream()) {

                    // A uri differing from lastBadHtml gets live stats from ShoutcastInfoTask;
                    // otherwise Radio87191_TrackInfoWithoutStats is posted to show the info
                    // without them.
                    if (hasNewBadHtml(pendingItem.uri)) {
                        this.pendingInfoItem = pendingItem;

                        Callback<ShoutcastInfo> callback = new Callback<ShoutcastInfo>() {
                            @Override
                            public final void loaded(ShoutcastInfo shoutcastInfo) {
                                Radio87191.this.showTrackInfo(pendingItem, shoutcastInfo);
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(pendingItem.uri);
                    } else {
                        handler.post(new Radio87191_TrackInfoWithoutStats(this, pendingItem));
                    }

                } else {

                    this.pendingInfoItem = pendingItem;

                    Callback<ShoutcastInfo> callback = new Callback<ShoutcastInfo>() {
                        @Override
                        public final void loaded(ShoutcastInfo shoutcastInfo) {
                            Radio87191.this.showTrackInfo(pendingItem, shoutcastInfo);
                        }
                    };

                    if (pendingItem.isAsset()) {

                        MetadataLoader metadataLoader = new MetadataLoader(new Radio87191_MetadataListener(this, pendingItem));
                        infoTask = metadataLoader;
                        try {
                            String trackName = pendingItem.uri;
                            // Restored while the playlist reloads: the manager's current one.
                            Playlist folderList = playlist != null ? playlist : Radio87191_PlaylistManager.getCurrentPlaylist();
                            String folderPath = folderList != null ? folderList.folder : null;
                            // Example: folder radio and uri a.mp3 give radio/a.mp3; an empty or
                            // null folder uses the uri alone.
                            String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + trackName : trackName;

                            metadataLoader.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {

                            // When the asset cannot be opened, the pending state is cleared and
                            // the progress dialog is removed, with a toast, on a later loop turn
                            // rather than during prepare.
                            e.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio87191_TrackInfoFailure(this));
                            }
                        }

                    } else {

                        LocalInfoTask localInfoTask = new LocalInfoTask(callback);
                        infoTask = localInfoTask;
                        localInfoTask.execute(pendingItem.uri);
                    }
                }

            } else if (handler != null) {
                // With no pending item there is nothing to load, so the progress dialog is removed
                // on a later loop turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio87191.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // On return to an expandable list, the manager's saved status picks the reload: EXPANDED
        // expands from resources again, SAVED loads the JSON file accepting up to one day of age,
        // and other statuses reload nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            InterstitialAdManager.isEnabled();
            PlaylistStatus status = Radio87191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.loadNewPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app443465.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app443465.extra.PLAYER_TYPE", 3);

            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // Stores whether the bind was accepted, so onStop unbinds only a bind that exists.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app443465.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            // Cache broadcasts: a finished load resyncs, and a download or an already-cached file
            // may autoplay.
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BROADCAST_LOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            intentFilter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.cacheReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app443465.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app443465.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio87191_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still connecting is released too, so the next start binds again.
        if (serviceBound || serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        this.hideRefreshMenu();
    }

    //controlBar栏桌颜色
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {

            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Uses audio_main, which onCreate expects to contain the controls stub and the list.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev137436.app443465.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app443465.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's list,
     * a missing saved file triggers an expansion from resources, and an expansion error clears the
     * spinner. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the list is replaced: the new list goes to the service only if
                // the service is bound and either has no list or is already on this screen's old
                // list.
                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio87191_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF for a loaded list, while shuffle keeps the mode this
                    // screen had.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Saving right after a load keeps the JSON file in step with the modes applied
                    // here.
                    savePlaylist();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null && !blinker.running) {
                            blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                            blinker.running = true;
                        }
                    }
                }

            } else if ("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file: build the list from resources instead.
                loadNewPlaylist();

            } else if ("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio87191_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {

                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save here: the EXPAND request already asked the manager to save
                    // afterwards.
                    syncPlaylist(playlist);
                    refreshAdapter();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshMenu();

            } else if (!"com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.mivorio.dev137436.app443465.PlaylistManager.extra.STATUS");
                if (status != null) {

                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for BROADCAST_LOADED, BROADCAST_DOWNLOADED and
     * BROADCAST_ALREADY_IN_CACHE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A loaded cache replaces the map the connect-time sync saw, so it is synced again. A
         * download asked for with autoplay (group 11) starts its track once the file is there.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioCacheService.BROADCAST_LOADED.equals(intent.getAction())) {
                startCacheSync();
            } else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Matching is exact on the uri string, and only the first matching row plays.
                for (int index = 0; index < playlist.getItemCount(); index++) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.uri != null && item.uri.equals(uri)) {
                        playTrack(index);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts while the service plays this screen's list; broadcasts about
     * any other list are ignored. State changes drive the buttons, blinking and title, then redraw
     * the rows; position updates move the time; text changes set the title; errors show their
     * message; TRACK_CHANGED is not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingPlaylist()) {

                if ("com.mivorio.dev137436.app443465.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("com.mivorio.dev137436.app443465.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app443465.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            // Preparing, Stopped and Playing each stop the blink and leave the
                            // time visible.
                            if (blinker != null && timeCurrentView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Stopping clears the title unless it is the no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.handler.removeCallbacks(blinker.runnable);
                                blinker.running = false;
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            // Pause starts the blink once; the running flag prevents stacked
                            // posts.
                            if (blinker != null && !blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                                blinker.running = true;
                            }
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev137436.app443465.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app443465.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev137436.app443465.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev137436.app443465.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app443465.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track; a real text is blanked while the service is
                    // stopped, unless the title is already no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);

                } else if (!"com.mivorio.dev137436.app443465.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev137436.app443465.broadcast.ERROR".equals(action)) {

                    String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app443465.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with disk and the player. Each
     * playlist item found in the cache loses its cached mark when storage is unavailable or its
     * file is gone; queued items start downloading when the policy allows; stale PLAYING or
     * STREAMING marks return to STOPPED; and the service's current item gets PLAYING, STREAMING or
     * PAUSED. The result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio87191 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean refresh = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                String mediaState = Environment.getExternalStorageState();
                // Read-only storage still counts, since cached files only need to be read.
                boolean mediaAvailable = "mounted".equals(mediaState) || "mounted_ro".equals(mediaState);

                boolean downloadAllowed = DownloadPolicy.canDownloadNow();

                if (activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // Another list is playing, so an empty placeholder is compared and no row
                        // counts as current.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.getItemCount();

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) continue;

                        String uri = item.uri;

                        boolean isCurrentItem;
                        // Uris are compared after AudioItem.normalizeUri and ignoring case.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrentItem = false;
                        }

                        if (activity.audioCacheService.contains(uri)) {

                            CacheItem cache = activity.audioCacheService.getItem(uri);

                            // Example: a record marked cached whose file was deleted, or any
                            // cached record while storage is unmounted, is marked not cached.
                            if (cache.cached && !(mediaAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                refresh = true;
                            }

                            CacheItem.CacheItemType cacheType = cache.state;

                            // A QUEUED record downloads only when DownloadPolicy allows it now and
                            // the item is a downloadable non-stream; otherwise it stays queued for
                            // a later pass.
                            if (downloadAllowed && cacheType == CacheItem.CacheItemType.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((cacheType == CacheItem.CacheItemType.PLAYING || cacheType == CacheItem.CacheItemType.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING mark on a row that is not the service's
                                // current item is stale and becomes STOPPED.
                                activity.audioCacheService.setState(uri, CacheItem.CacheItemType.STOPPED);
                                refresh = true;
                            }
                        }

                        // The current item's state follows the player: streaming or local
                        // playback, or paused; a stopped player leaves it unchanged.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheItemType.STREAMING);
                                    refresh = true;
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheItemType.PLAYING);
                                    refresh = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheItemType.PAUSED);
                                refresh = true;
                            }
                        }
                    }

                } else {

                    // Without a bound player only the cached marks are checked.
                    int count = activity.playlist.getItemCount();

                    for (int index = 0; index < count && !this.isCancelled(); ++index) {

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                && !(mediaAvailable && activity.isCachedFileAvailable(uri))) {
                            activity.audioCacheService.setCached(uri, false);
                            refresh = true;
                        }
                    }
                }
            }

            // Any change sets refresh, so one redraw covers the whole pass.
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            // A cancelled task, an unchanged pass, or an activity without its list skips the
            // redraw.
            boolean refresh = (Boolean) object;

            if (!this.isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

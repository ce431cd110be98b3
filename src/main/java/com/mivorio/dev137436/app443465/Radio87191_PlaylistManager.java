package com.mivorio.dev137436.app443465;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app443465.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app443465.Playlist.PlaylistBuilder.BuildStatus;
import com.mivorio.dev137436.app443465.Playlist.PlaylistFetcher;
import com.mivorio.dev137436.app443465.Playlist.PlaylistFetcher.FetchState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling load, expand and save operations of Radio87191 playlists in a background thread.
 */
public class Radio87191_PlaylistManager extends IntentService {
	
	/** Action to load playlist */
	public static final String ACTION_LOAD   = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.action.LOAD";
	/** Action to expand playlist */
	public static final String ACTION_EXPAND = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.action.EXPAND";
	/** Action to save playlist */
	public static final String ACTION_SAVE   = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.action.SAVE";
	/** Action to cancel load/expand/save operation.*/
	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.action.CANCEL";

	/** Broadcast action to indicate playlist loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED    = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action to indicate playlist not loaded.*/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action to indicate playlist expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action to indicate playlist saved. */
	public static final String BROADCAST_PLAYLIST_SAVED     = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action to indicate status error. */
	public static final String BROADCAST_ERROR              = "com.mivorio.dev137436.app443465.Radio87191.PlaylistManager.broadcast.ERROR";

	/** Filename for playlist file or saved playlist file. */
	public static final String EXTRA_FILENAME                 = "com.mivorio.dev137436.app443465.PlaylistManager.extra.FILENAME";
	/** Maximum number of milliseconds since last updated before indicating the playlist is stale. */
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev137436.app443465.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Playlist status to indicate progress and state of load, expand, save operations. */
	public static final String EXTRA_STATUS                   = "com.mivorio.dev137436.app443465.PlaylistManager.extra.STATUS";
	/** Playlist ID string value. */
	public static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev137436.app443465.PlaylistManager.extra.PLAYLIST_ID";
	/** Identity of the files resource to use with a playlist to be expanded. */
	public static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev137436.app443465.PlaylistManager.extra.FILES_RES_ID";
	/** Identity of the titles resource to use with a playlist to be expanded. */
	public static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev137436.app443465.PlaylistManager.extra.TITLES_RES_ID";
	/** Identity of the descriptions resource to use with a playlist to be expanded. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev137436.app443465.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Identity of the track type resource to use with a playlist to be expanded. */
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev137436.app443465.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Option to indicate that playlist should be saved after being expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev137436.app443465.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* The current playlist to use for the activity */
	private static Playlist currentPlaylist = null;

	/* The status of the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* The playlist fetcher */
	private volatile PlaylistFetcher fetcher;
	
	/* The playlist expander */
	private volatile PlaylistBuilder expander;
	
	/* Flag indicating that user has cancelled the load or save. */
	private volatile boolean cancelled;
	
	/**
	 * Construct a new {@link Radio87191_PlaylistManager}.
	 * 
	 */
	public Radio87191_PlaylistManager() {
		// IntentService runs onHandleIntent on a worker thread with this name. It handles one
		// intent at a time, in arrival order.
		super("Radio87191_PlaylistManager");
	}

	/**
	 * Get the current playlist.
	 * 
	 * @return - the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This field is static, so it is shared by every component in the process and outlives
		// each service instance.
		return currentPlaylist;
	}
	
	/**
	 * Load the playlist from the stored file and return the playlist
	 * object. Returns <code>null</code> if the playlist is stale, the
	 * load was cancelled or the playlist could not be loaded.
	 * 
	 * @param filename - the name of the playlist file to load
	 * @param maxAge - the maximum number of milliseconds since the
	 *                 last update to the playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		
		// The fetcher is stored in the volatile field so onStartCommand and onDestroy, on the main
		// thread, can mark it cancelled while this worker thread is still loading.
		fetcher = new PlaylistFetcher();
		if (fetcher != null) { 
			try {
    			/* Get the current system time */
				long ts = System.currentTimeMillis();
				
				/* Fetch the playlist via the fetcher */
    			fetcher.load(this, filename);

			    /* Check whether the fetch was cancelled or failed */
				if (fetcher.isCancelled() || fetcher.fetchState == FetchState.ERROR) {
					// A cancelled fetch leaves the status as the caller set it (LOADING), and
					// onHandleIntent then reports it. A failed one is ERROR_LOADING.
					if (!fetcher.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
			    }
				else {
    			    // ts is taken before the load, so load time counts toward the age. Example: ts
    			    // 100,000,000 and timestamp 13,600,000 give 86,400,000 ms, exactly 24 h, which
    			    // is not yet stale. A timestamp after ts gives a negative value.
    			    long lastUpdate = ts - fetcher.timestamp;
    			    
    			    /* Check whether the playlist has now become stale */
					if (!isStale(lastUpdate, maxAge)) {
    					playlist = new Playlist(fetcher, this);
    					setStatus(PlaylistStatus.FRESH);
					}
					else {
    					setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
			    }
			}
			catch (FileNotFoundException fNFx) {
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// ahead of the general one.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iOx) {
				playlist = null;
				iOx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Return the current status of any playlist manager activity or an
	 * indicator of any error or status.
	 * 
	 * @param context - the context/activity wanting to get the current status
	 * @return - the current status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Status is read from shared preferences, not from a service instance, so callers need no
		// reference to the running service.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/* Get the shared preferences for the playlist manager */
		SharedPreferences pref = context.getSharedPreferences("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager", Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a current constant
		// name, for example after a constant is renamed.
		if (pref != null && pref.contains("STATUS")) {
			/* Extract the status value from the saved preferences */
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Set the specified playlist as the current playlist which can be used
	 * by any activity/fragment in the application, e.g. the primary activity
	 * and the playlist fragment.
	 * 
	 * @param playlist - the current (new) playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist using the specified filename.
	 * 
	 * @param filename - the name of the file to save the data to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename writes nothing. It still sets ERROR_SAVING
		// and sends the error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				/* Mark the playlist as being saved */
				setStatus(PlaylistStatus.SAVING);
				
				/* Get the current playlist */
				fetcher = new PlaylistFetcher(playlist);
				if (fetcher != null) {
					// The fetcher field is reused for saving. RUNNING marks it active, and
					// onDestroy leaves it alone while the status is SAVING.
					fetcher.fetchState = FetchState.RUNNING;
					DataOutputStream stream = null;
					try {
						/* Write the playlist to the private file */
						stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
						fetcher.write(stream);
						stream.flush();
						fetcher.fetchState = FetchState.DONE;
					}
					catch (IOException iOx) {
						// ERROR is recorded, then the exception is rethrown so the outer handler
						// sets ERROR_SAVING and broadcasts. The finally block still runs first.
						fetcher.fetchState = FetchState.ERROR;
						throw iOx;
					}
					finally {
						// stream is null here only when openFileOutput threw. An exception from
						// close also reaches the outer handler.
						if (stream != null) {
							stream.close();
						}
					}
					
					// SAVED is set only after the stream has been flushed and closed.
					setStatus(PlaylistStatus.SAVED);
					/* Broadcast that the playlist has been saved */
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				}
			}
			catch (IOException iOx) {
				iOx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				/* Broadcast the error */
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			/* Broadcast the error */
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set the current playlist manager status.
	 * 
	 * @param status - the current playlist manager activity
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy. The preference feeds readStatus from other
		// components. commit writes synchronously, so readStatus sees the new value once this
		// returns.
		this.status = status;
		/* Save/update the current status of the playlist manager */
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev137436.app443465.Radio87191.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message with the specified filename and/or
	 * playlist ID strings.
	 * 
	 * @param filename   - the name of the playlist file
	 * @param playlistId - the playlist ID string
	 */
	private void broadcastError(String filename, String playlistId) {
		/* Construct a new intent to indicate the error */
		Intent intent = new Intent();
		// EXTRA_STATUS always carries the current status field, which tells receivers which step
		// failed. Filename and playlist ID are added only when non-null.
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		/* Put the relevant values into the intent */
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		/* Broadcast the intent */
		sendBroadcast(intent);	
	}
	
	/**
	 * Determine if the playlist manager is expanding the currently loaded playlist.
	 * 
	 * @param context - the context/activity wanting to determine if busy
	 * @return - <code>true</code> if expanding, else <code>false</code>
	 */
	static boolean isExpanding(final ContextWrapper context) {
		boolean expanding = false;
		
		PlaylistStatus status = readStatus(context);
		// Only EXPANDING counts here. LOADING alone returns false.
		expanding = (status == PlaylistStatus.EXPANDING);
		
		return expanding;
	}
	
	/**
	 * Determine if the playlist manager is busy loading or expanding a playlist.
	 * 
	 * @param context - the context/activity wanting to determine if busy
	 * @return - <code>true</code> if busy, else <code>false</code>
	 */
	static boolean isLoading(final ContextWrapper context) {
		boolean busy = false;
		
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, so an expand also blocks callers that check for a load.
		busy = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return busy;
	}
	
	/**
	 * Determine if the playlist is stale, i.e. was updated more than <code>maxAge</code>
	 * milliseconds ago.
	 * 
	 * @param lastUpdated - the number of milliseconds since last updated
	 * @param maxAge - the maximum time after the last update it the playlist
	 *                 is deemed to be too old, i.e. stale
	 * @return - <code>true</code> if the playlist is older than <code>maxAge</code>, else
	 *           <code>false</code>
	 */
	private boolean isStale(final long lastUpdated, final long maxAge) {
		// maxAge 0 or below turns the staleness check off. A negative age means the stored
		// timestamp is later than now, and it counts as stale. Example: maxAge 86,400,000 and
		// lastUpdated 90,000,000 give true.
		return (maxAge > 0 && (lastUpdated < 0 || lastUpdated > maxAge));
	}

	/**
	 * Determine whether the playlist manager is currently saving or expanding a playlist.
	 * 
	 * @param context - the calling context
	 * @return - <code>true</code> if saving or expanding, else
	 *           <code>false</code>
	 */
	static boolean isSaving(final ContextWrapper context) {
		boolean savingPlaylist = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand may end with a save.
		savingPlaylist = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return savingPlaylist;
	}
		
	/**
	 * @see IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * @see IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		/* Cancel any pending or running fetch unless the playlist is being saved */
		if (status != PlaylistStatus.SAVING ) {
			// Setting CANCELLED is how the fetcher is told to stop. The load path reads it back
			// through isCancelled.
			if (fetcher != null && (fetcher.fetchState == FetchState.PENDING || fetcher.fetchState == FetchState.RUNNING)) {
				fetcher.fetchState = FetchState.CANCELLED;
			}
		}
		
		/* If expanding the playlist, cancel the operation */
		if (expander != null && (expander.buildStatus == BuildStatus.PENDING || expander.buildStatus == BuildStatus.RUNNING)) {
			// The expander is cancelled whatever the saved status is, including during a save.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handle the load, expand, save and cancel commands supplied in the
	 * specified <code>intent</code>.
	 * 
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch sets its starting status first, so readStatus reflects the work before
			// any result arrives.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// The default is int arithmetic, 24*60*60*1000 = 86,400,000, which stays inside
				// int range before widening to long.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* Get the maximum age of the playlist. Default value is 24 hours */
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename skips the load, sets ERROR_LOADING and broadcasts
				// the error.
				if (filename != null && !"".equals(filename)) {
					/* Load the playlist object from the saved file */
					Playlist playlist = loadPlaylist(filename, maxAge);
					/* Check if user has cancelled this operation OR the fetcher or expander was asked to cancel */
					if (cancelled || (fetcher != null && fetcher.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Cancellation is tested before the result, so a cancel is reported even
						// when a playlist was loaded. The loaded playlist is then dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						/* Broadcast the error */
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							/* Create the intent */
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							/* Make the loaded playlist the current playlist */
							setCurrentPlaylist(playlist);
							/* Put the filename in the intent */
							i.putExtra(EXTRA_FILENAME, filename);
							/* Send the intent */
							sendBroadcast(i);
						}
					}
					else {
						/* Broadcast an error/problem with loading the playlist */
						Intent i = new Intent();
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						/* Put the status and filename in the intent */
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						/* Send the intent */
						sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					/* Broadcast the error */
					broadcastError(filename, null);
				}
			}

			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the same playlist for the whole expand even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.playlistId;
					/* Get the intent extras */
					int filesId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns the save off here. A null filename still
					// passes, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist playlist = null;
					/* First, check if user has cancelled this operation */
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						/* Broadcast the error */
						broadcastError(null, current.playlistId);
					}
					else {
						/* Get the resources to extract data for the expander */
						Resources res = getResources();
						if (res != null) {
							/* Create the expander */
							expander = new PlaylistBuilder(current.playlistId, current.stationName);
							if (expander != null) {
								String[] files        = res.getStringArray(filesId);
								String[] titles       = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes   = res.getStringArray(trackTypesId);
								/* Copy the playlist details to the expander */
								PlaylistBuilder builder = expander;
								// Station metadata is carried over, so the expanded playlist keeps
								// the loaded playlist's description, image, website and genre.
								builder.description = current.description;
								builder.imageUrl = current.imageUrl;
								builder.websiteUrl = current.websiteUrl;
								builder.genre = current.genre;
								/* Expand the playlist to include all the source and metadata */
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						/* Broadcast the error */
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						/* Playlist expanded */
						setStatus(PlaylistStatus.EXPANDED);
						/* Now broadcast a notification to indicate the playlist has been expanded and is now the current playlist */
						if (playlist != null) {
							/* Create the intent */
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							/* Make the expanded playlist the current playlist */
							setCurrentPlaylist(playlist);
							/* Put the playlist ID in the intent */
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							/* Send the intent */
							sendBroadcast(i);
						}
						
						// The save runs after the expanded playlist has become current and its
						// broadcast is sent. The status then goes from EXPANDED to SAVING and then
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							/* Save the playlist */
							savePlaylist(playlist, filename);
						}
					}
					// A cancel before the expand was already reported above.
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						/* Broadcast the error */
						broadcastError(null, playlistId);
					}
				}
				else {
					// Expanding needs a playlist already made current by a load.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					/* Broadcast the error */
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current at this moment. A null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				/* Save the playlist. A broadcast is sent upon completion. */
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				/* Cancellation is handled in onStartCommand() */
			}
		}
	}
	
	/**
	 * Stop work immediately.
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// reaches the fetcher and expander while an earlier intent is still running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			/*
			 * If there were any requests pending cancel them, i.e. stop
			 * any intended action to be performed in the service
			 */
			cancelled = true;
			if (fetcher != null) {
				// CANCELLED is set whatever the fetcher's current state, including during a save.
				fetcher.fetchState = FetchState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			/* Now stop the service */
			stopSelf();
		}
		
		// Every intent, CANCEL included, is still queued. onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}

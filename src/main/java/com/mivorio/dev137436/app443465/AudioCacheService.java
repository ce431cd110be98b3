/*
 * Runs an Android service that keeps a per-URI audio cache and exposes it through CacheStore by
 * delegating every call to an inner map held in cache. Commands reach onStartCommand as intents;
 * downloads, saves and loads are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, and their results return as broadcasts to the three receivers
 * registered in onCreate. The receivers update cache and re-broadcast the outcome under this
 * service's own action names. savingFile and loadingFile name the save or load in flight, so
 * duplicate requests and replies for other files are dropped. onDestroy unregisters the receivers,
 * saves the loaded file and sets cache to null.
 */
package com.mivorio.dev137436.app443465;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
    implements  CacheStore {

    /**
     * Actions read by onStartCommand; START and SET_ITEM do nothing there beyond starting the
     * service, which runs onCreate on the first start.
     */
    public static final String ACTION_START = "com.mivorio.dev137436.app443465.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app443465.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app443465.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app443465.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app443465.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev137436.app443465.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts, all with CATEGORY_DEFAULT, after translating the helper
     * services' results or changing an item.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app443465.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app443465.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app443465.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443465.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app443465.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app443465.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app443465.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app443465.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app443465.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared with the helper services, so a key put into an outgoing intent is read
     * back under the same name from their replies.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app443465.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app443465.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app443465.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app443465.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app443465.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app443465.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app443465.extra.AUTOPLAY";
    public static final String EXTRA_FILE = "com.mivorio.dev137436.app443465.extra.FILE";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app443465.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app443465.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev137436.app443465.extra.AUDIO_CACHE";

    /**
     * Used by onStartCommand when a save or load intent carries no filename or an empty one.
     */
    public static final String DEFAULT_FILENAME = "com.mivorio.dev137436.app443465_cache.dat";
    /**
     * Sent as the accept header of every download started by download().
     */
    private static final String MIME_ANY = "audio/*";
    /**
     * The only entry in the unacceptable MIME list handed to the downloader.
     */
    private static final String MIME_FAIL_HTML = "text/html";

    @Override
    public IBinder onBind(Intent intent) {
        // Hands the service itself to the binder, so bound clients call the same CacheStore
        // methods that null-guard cache.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    private final Handler handler = new Handler();

    /**
     * Name of the cache file last loaded successfully; onDestroy saves the map back to this name,
     * and an empty value makes that save a no-op.
     */
    String loadedFile = "";
    /**
     * A load request held back until the current save ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadCache clears it once it starts that file.
     */
    String pendingLoad = "";
	/**
	 * Replaced wholesale when a load finishes and set to null in onDestroy, which is why the
	 * delegating methods check it for null before each use.
	 */
	CacheStore cache = new AudioCacheMap();
	private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty; saveCache skips a request for the same name, and the
     * saver receiver ignores replies for any other name.
     */
    private String savingFile;
	private boolean saving;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or empty; used the same way as savingFile for loadCache and the
	 * loader receiver.
	 */
	private String loadingFile;
	private boolean loading;

    @Override
	public void onCreate() {
        // Replaces a missing cache or the shared EMPTY instance with a fresh map, so setCallback
        // below never acts on the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Every item change is turned into a STATUS_CHANGE broadcast and then passed to the client
        // listener if one is set; the same callback is attached again when a loaded map replaces
        // cache.
        cache.setCallback(new CacheStore.CacheCallback() {
            @Override
            public final void onItemChanged(String file, CacheItem.CacheItemType type) {
                broadcastStatus(file, type); //Status change can be picked up by activities
                if (listener != null) {
                    listener.onItemChanged(file, type);
                }
            }
        });

        // Setup receiver
        if (downloaderReceiver == null) {
            // Listens for the downloader's progress and result actions; FileDownloaderReceiver
            // turns them into cache state and this service's own broadcasts.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443465.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app443465.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app443465.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app443465.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, filter);
            }
        }

        // Saver replies are matched by filename against savingFile, which is reset here so the
        // first saveCache call is never skipped.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }

        // Loader replies are matched by filename against loadingFile, which is reset here so the
        // first loadCache call is never skipped.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
	}

    /**
     * On TIRAMISU and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it; older releases have no such flag and use the plain call.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

	/**
	 * Generic error with an empty EXTRA_FILE and no message, used when the helper service gave no
	 * message text.
	 */
	final void broadcastError() {
        Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcastIntent);
	}

    @Override
    public final CacheItem getItem(String file) {
        // Like each delegating method below, falls back to an empty value when cache is null, as
        // it is after onDestroy.
        return (cache != null ? cache.getItem(file) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null ? cache.getCacheDirectory() : "");
    }

    /**
     * Client listener kept apart from the cache's own callback, so it survives cache being swapped
     * by a load; the internal callback forwards to it.
     */
    private CacheCallback listener;
    @Override
    public final void setCallback (CacheCallback callback) {
        listener = callback;
    }

    @Override
    public final void setPlayPosition(String file, int position) {
        if (cache != null) {
            cache.setPlayPosition(file, position);
        }
    }

    @Override
    public final void putItem(String file, int position, CacheItem.CacheItemType type) {
        if (cache != null) {
            cache.putItem(file, position, type);
        }
    }

    @Override
    public final void setState(String file, CacheItem.CacheItemType type) {
        if (cache != null) {
            cache.setState(file, type);
        }
    }

    @Override
    public final void setPath(String file, String path) {
        if (cache != null) {
            cache.setPath(file, path);
        }
    }

    @Override
    public final void setCached(String file, boolean cached) {
        if (cache != null) {
            cache.setCached(file, cached);
        }
    }

    @Override
    public final boolean contains(String file) {
		return (cache != null ? cache.contains(file) : false);
	}

    @Override
    public final boolean removeItem(String link) {
        return (cache != null ? cache.removeItem(link) : false);
    }

    @Override
    public final CacheItem.CacheItemType getState(String file) {
        return (cache != null ? cache.getState(file) : CacheItem.CacheItemType.NONE);
    }

    @Override
    public final boolean isCached(String file) {
        return (cache != null ? cache.isCached(file) : false);
    }

    @Override
    public final String getPath(String file) {
        return (cache != null ? cache.getPath(file) : "");
    }

    @Override
    public final String getFilePath(String file) {
        return (cache != null ? cache.getFilePath(file) : "");
    }

    @Override
    public final String getDownloadPath(String file) {
        return (cache != null ? cache.getDownloadPath(file) : "");
    }

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the enum constant's name, so receivers must turn the string back into a CacheItemType
	 * with valueOf.
	 */
	final void broadcastStatus(String filename, CacheItem.CacheItemType status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILE, filename);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent reaching this method must carry an action, since it is compared without a
        // null check.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A null or empty filename falls back to DEFAULT_FILENAME, so save and load without a
            // name use the same file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_FILENAME;
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = DEFAULT_FILENAME;
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Both DOWNLOAD and DELETE read the URI from EXTRA_FROM_URI; OVERWRITE and AUTOPLAY
            // default to false when absent.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            download(from, intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        } else if (action.equals(ACTION_DELETE)) {
            String file = intent.getStringExtra(EXTRA_FROM_URI);
            delete(file);
        }

		// START_NOT_STICKY means Android does not restart the service after it is killed, so cache
		// state not yet saved is lost.
		return START_NOT_STICKY;
	}

    /**
     * Returns true when the file is already on disk or a download has been queued, false for a
     * null cache, an empty URI or when caching is off.
     */
    public final boolean download(final String from, boolean overwrite, boolean autoplay) {
        if (cache == null || from == null || from.length() <= 0) {
            return false;
        }

        // Example: download(uri, false, true) where uri is cached and its path exists sets READY,
        // broadcasts ALREADY_IN_CACHE with that path and autoplay true, and starts no download; a
        // missing file falls through and is downloaded again.
        if (!overwrite) {
            if (cache.contains(from)) {
                //If the URI is already in the cache, and the file it points to is already there, the download will be skipped
                String file = cache.getPath(from);
                File f = new File(file);
                if (f.exists()) {
                    cache.setState(from, CacheItem.CacheItemType.READY); //Skipped files are just ready to play
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, from);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, file);
                    broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(broadcastIntent);
                    return true;
                }
            }
        }

        // Checked only after the cache hit, so files already on disk are still reported while
        // caching is off, but no new download starts.
        if (CacheSettings.isCachingAllowed() == false) {
            return false;
        }

        // The item is QUEUED before the directory and path are prepared; the receiver moves it to
        // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setState(from, CacheItem.CacheItemType.QUEUED);
        File directory = new File(cache.getCacheDirectory());
        // The boolean result of mkdirs is ignored, since it is also false when the directory
        // already exists.
        directory.mkdirs();
        //Resolve the target path and write it into the cache
        String path = cache.getDownloadPath(from);
        // The path is stored before the intent is built because TO_PATH below is read back from
        // the cache, not from this local.
        cache.setPath(from, path);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        // TO_PATH is read back through getPath after the store above, so the downloader writes
        // to whatever the cache holds for this URI.
        downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(from));
        downloadIntent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, AudioCacheService.MIME_ANY);
        downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        //Never overwrite an existing file
        downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        //Responses of type text/html are rejected as failed downloads
        final ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add(AudioCacheService.MIME_FAIL_HTML);
        downloadIntent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
        // The downloader runs as a separate service; its outcome arrives only through
        // FileDownloaderReceiver, which ignores URIs no longer in the cache.
        startService(downloadIntent);
        return true;
    }

	/**
	 * Returns whether the cache holds the entry. Returns false for empty input or when caching
	 * is off, and then touches neither the cache nor the disk.
	 */
	public final boolean delete(final String filename) {
        if (cache == null || filename == null || filename.length() <= 0) {
            return false;
        }
		if (!CacheSettings.isCachingAllowed()) {
			return false;
		}

		// The result is decided here, before any file is removed, so true only means the entry
		// existed; the delete outcome is reported later by broadcast.
		boolean found = cache.contains(filename);
		if (found) {
			final String path = cache.getPath(filename);
			// An entry with an empty path is left untouched, yet delete still returns true for it.
			if (path != null && path.length() > 0) {
				boolean exists = (new File(path)).exists();
				// A file already gone from disk is simply marked uncached and READY, with no
				// DELETED broadcast.
				if (exists == false) {
                    cache.setCached(filename, false);
					cache.setState(filename, CacheItem.CacheItemType.READY);
				} else {
					// The file is deleted off the calling thread; the callback uses the captured
					// filename and path, so it reports on the entry as it was when delete was
					// called.
					new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
						public final void onDeleted(boolean success) {
                            if (success) {
                                // Read through the outer field at callback time, so the update
                                // goes to whichever map cache holds when the deletion ends.
                                AudioCacheService.this.cache.setCached(filename, false);
                                AudioCacheService.this.cache.setState(filename, CacheItem.CacheItemType.READY);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_DELETED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_FROM_URI, filename);
                                broadcastIntent.putExtra(EXTRA_TO_PATH, path);
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            } else {
                                // The error text comes from a string resource formatted with the
                                // path, and the entry keeps its state, since only the success
                                // branch changes it.
                                String errorString = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ERROR);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorString);
                                broadcastIntent.putExtra(EXTRA_FILE, filename);
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            }
						}
					}).execute(path);
				}
			}
		}
		return found;
	}

    /**
     * An empty or null name does nothing, which makes the save in onDestroy a no-op when no cache
     * was ever loaded.
     */
    final void saveCache(String file) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                // A second request for the file already being saved is dropped until the saver
                // replies; a request for a different file replaces savingFile, so the first save's
                // reply is then ignored.
                if (!file.equals(savingFile)) {
                    Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    // Casts cache to AudioCacheMap to pass it as an extra, so cache must hold that
                    // type whenever a save runs.
                    serviceIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
                    serviceIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
                    saving = true;
                    savingFile = file;
                    startService(serviceIntent);
                }
            }
        }
    }

    final void loadCache(String file) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                // Like saveCache, drops a repeated request for the file already loading; the map
                // is not touched until the loader replies.
                if (!file.equals(loadingFile)) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
                    loading = true;
                    loadingFile = file;
                    startService(serviceIntent);
                    //If we just loaded the pending file, there's no more pending
                    if (file.equals(pendingLoad)) {
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Each branch acts only when the reply names the file in savingFile, then clears the save
     * state and starts any load held in pendingLoad.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
                    sendBroadcast(broadcastIntent);
                    saving = false;
                    savingFile = "";
                    //If there are any pending loading requests, pop it now
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        // loadCache clears pendingLoad when it starts; the reset on the next line
                        // also drops the request if loadCache skipped it because that file was
                        // already loading.
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    //If there are any pending loading requests, pop it now
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app443465.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    //If there are any pending loading requests, pop it now
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Replies for any file other than loadingFile are ignored; only LOADED changes cache, and
     * CANCELLED or ERROR keep the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    // Recorded so onDestroy saves the map back to the file it came from.
                    loadedFile = file;
                    // The whole map is replaced by the one the loader parcelled, so items added
                    // since the last load are dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);

                    if (file.equals(pendingLoad)) {
                        pendingLoad = "";
                    }

                    // Add callback
                    cache.setCallback(new CacheStore.CacheCallback() {
                        @Override
                        public final void onItemChanged(String file, CacheItem.CacheItemType type) {
                            broadcastStatus(file, type); //Status change can be picked up by activities
                            if (listener != null) {
                                listener.onItemChanged(file, type);
                            }
                        }
                    });

                    //Inform the client that cached items are available
                    Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(AudioCacheService.BROADCAST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
			        sendBroadcast(broadcastIntent);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Each branch acts only for URIs still present in the cache, so results for entries removed in
     * the meantime produce no state change and no broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app443465.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // TO_PATH is taken from the downloader's broadcast and passed on as given,
                        // not reread from the cache.
                        cache.setState(from, CacheItem.CacheItemType.DOWNLOADING);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            // A separate if rather than else if, but the action values differ, so at most one
            // branch of the two chains runs.
            if ("com.mivorio.dev137436.app443465.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The cached flag is set before the state, so the status callback fired
                        // for DOWNLOADED already sees the item as cached.
                        cache.setCached(from, true);
                        cache.setState(from, CacheItem.CacheItemType.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.mivorio.dev137436.app443465.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        // Only the state changes here; the status callback on the cache is then
                        // the only signal clients get for a cancelled download.
                        cache.setState(from, CacheItem.CacheItemType.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev137436.app443465.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        cache.setState(from, CacheItem.CacheItemType.ERROR);
                        String errorString = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        // The downloader's message is passed on with the URI when it is non-empty;
                        // otherwise the generic error goes out with an empty file.
                        if (errorString != null && errorString.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorString);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, from);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    @Override
	public void onDestroy() {
        // remove downloader receiver
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

        if (saverReceiver != null) {
            // Once unregistered, this instance no longer hears saver replies, including the reply
            // to the save started below.
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Cleared before the save below so its same-name guard cannot skip it.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Runs before cache is set to null, since saveCache puts the current map into the saver
        // intent.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setCallback(null);
        }
		// From here on every delegating method returns its default value and every update is
		// ignored.
		cache = null;
    }

}

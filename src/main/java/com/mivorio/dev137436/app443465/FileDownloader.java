/*
 * Downloads one URL per queued intent on the IntentService worker thread and reports each stage to
 * the app as broadcasts. onHandleIntent reads the extras. downloadFile then resolves the target
 * file, holds a Wi-Fi lock and hands the connection to HttpDownloader with a progress listener.
 * The result picks a downloaded, cancelled or error broadcast. A cancel arrives through
 * onStartCommand on the main thread and reaches the download through the volatile cancelled flags
 * of the service and of its current listener, which onProgress returns on each progress callback.
 */
package com.mivorio.dev137436.app443465;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Relays HttpDownloader progress for one source URL as broadcasts and hands the cancel flag
	 * back on each callback.
	 */
	private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

		private String fromUri;
		/**
		 * Sum of every size passed to addTotalBytes, starting at zero, so progress broadcasts
		 * carry a total of zero until a size is reported.
		 */
		private long totalBytes;
		/**
		 * Set on the main thread by onStartCommand or onDestroy and read on the download thread,
		 * hence volatile.
		 */
		volatile boolean cancelled;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			// Once cancelled, progress broadcasts stop, but the flag is still returned so the
			// caller sees it.
			if (!cancelled) {
				broadcastProgress(this.fromUri, downloadedBytes, this.totalBytes);
			}
			return cancelled;
		}

		@Override
		public final void addTotalBytes(long byteCount) {
			this.totalBytes += byteCount;
		}
	}

	public static final String ACTION_CANCEL = "com.mivorio.dev137436.app443465.FileDownloader.action.CANCEL";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app443465.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app443465.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app443465.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app443465.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443465.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app443465.extra.FROM_URI";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app443465.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app443465.extra.TOTAL_BYTES";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app443465.extra.TO_PATH";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app443465.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app443465.extra.ACCEPT_HEADER";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app443465.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app443465.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app443465.extra.ERROR_MESSAGE";

	/**
	 * URL of the request being handled. It is written by onHandleIntent on the worker thread and
	 * compared by onStartCommand on the main thread.
	 */
	private volatile String fromUri;
	private volatile boolean cancelled;
	/**
	 * Listener of the download in progress, kept so a cancel can flag it directly; a new one is
	 * made for each download.
	 */
	volatile DownloadProgressListener listener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A cancel without a URL cancels whatever is running. One with a URL cancels only
				// when it matches the current request, and an empty URL matches nothing.
				if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri)) {
					this.cancelled = true;
					if (this.listener != null) {
						this.listener.cancelled = true;
					}
					broadcastCancelled(this.fromUri);
					// Stopping the service also runs onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is queued like any request; onStartCommand has already acted on it.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the sender asks
		// otherwise.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (this.fromUri == null || toPath == null) {
			broadcastError(this.fromUri, getString(R.string.error_invalid_parameters));
		} else {
			File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Cancel is checked before the file result, so a cancelled download that still
			// returned a file reports cancelled, not downloaded.
			if (this.cancelled) {
				broadcastCancelled(this.fromUri);
			} else if (file != null) {
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastDownloaded(this.fromUri, file, autoplay);
			}
		}
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		if (this.listener != null) {
			this.listener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Returns the target file, or the existing one untouched when overwrite is false. It returns
	 * null after broadcasting the message of any IOException.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);
		// A directory target takes a name guessed from the URL: a URL ending in /song.mp3 with
		// toPath dir gives dir/song.mp3.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}

		// Returning here sends no downloading or progress broadcast, yet onHandleIntent still
		// reports the existing file as downloaded.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sample-FileDownloader");

		try {
			if (wl != null) {
				// Not reference-counted, so the single release in finally frees the lock however
				// often it was acquired.
				wl.setReferenceCounted(false);
				try {
					wl.acquire();
				} catch (UnsupportedOperationException uoe) {
					uoe.printStackTrace();
				}
			}
			broadcastDownloading(fromUri, file.getAbsolutePath());
			// Set before the connection opens so a cancel arriving during the transfer can flag
			// it.
			this.listener = new DownloadProgressListener(fromUri);
			DownloadProgressListener progressListener = this.listener;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// The content type is checked before download is called. A rejected type is raised
				// as FileNotFoundException so it takes the same error broadcast as network
				// failures.
				if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, file, progressListener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on success, on error and on any other exception, so the lock does not outlive
			// the call.
			if (wl != null && wl.isHeld()) {
				wl.release();
			}
		}

		return file;
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADING);
		// Every broadcast carries the default category, so a receiving filter must list it to
		// match.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(localIntent);
	}

	private void broadcastDownloaded(String fromUri, File toFile, boolean autoplay) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
		localIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(localIntent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(localIntent);
	}

	private void broadcastProgress(String fromUri, long bytes, long total) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PROGRESS);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
		localIntent.putExtra(EXTRA_TOTAL_BYTES, total);
		sendBroadcast(localIntent);
	}

	private void broadcastError(String fromUri, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromUri);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(localIntent);
	}
}

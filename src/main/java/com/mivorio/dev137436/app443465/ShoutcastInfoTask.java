/*
 * Runs one stats lookup as an AsyncTask. doInBackground builds the stats address with statsUrl,
 * downloads the page up to a size cap and passes it to ShoutcastInfo.parse. onPostExecute then
 * delivers the result on the main thread. onCancelled clears the callback, so a cancelled task
 * cannot reach it.
 */
package com.mivorio.dev137436.app443465;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stats page /7.html from the server of a live stream (same host and port as the
 * stream uri) and hands the parsed ShoutcastInfo to the callback. Any failure gives
 * ShoutcastInfo.empty(), so the dialog still opens. A cancelled task never calls back.
 */
public class ShoutcastInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
    /**
     * Used for both connecting and reading, so a silent server ends the lookup after about ten
     * seconds per step.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * The read loop checks this before each read, so the page can pass it by up to one buffer less
     * a byte, 4095 bytes.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    private Callback<ShoutcastInfo> callback;

    public ShoutcastInfoTask(Callback<ShoutcastInfo> callback) {
        this.callback = callback;
    }

    /** Example: "http://host:8000/stream" gives "http://host:8000/7.html"; null when the uri has no host. */
    static String statsUrl(String streamUri) {
        Uri uri = streamUri != null ? Uri.parse(streamUri.trim()) : null;
        if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
            return null;
        }
        String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
        String port = uri.getPort() > 0 ? ":" + uri.getPort() : "";
        return scheme + "://" + uri.getHost() + port + "/7.html";
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Only the first argument is used; execute with no arguments gives the empty result.
        String url = uris.length > 0 ? statsUrl(uris[0]) : null;
        if (url == null) {
            return ShoutcastInfo.empty();
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers answer the stats page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The loop ends at end of stream (read gives -1), at the cap, or on cancel. A page cut
            // short is still parsed, but a cancelled result is never delivered.
            while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0) {
                page.write(buffer, 0, n);
            }
            in.close();
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            // Runs on every return path above, including the non-OK one and the failure one.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (!isCancelled() && callback != null) {
            callback.loaded(info);
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}

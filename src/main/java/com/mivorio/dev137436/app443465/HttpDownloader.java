/*
 * GET helpers used in sequence. openConnection turns redirects and error codes into a ready
 * connection. hasUnacceptableContentType checks its media type against a list. download streams
 * the body into a temporary file and always disconnects the connection. A ProgressListener
 * receives the expected size and throttled byte counts, and can cancel at any report.
 */
package com.mivorio.dev137436.app443465;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP(S) GET downloads for FileDownloader.
 */
public final class HttpDownloader {

    /**
     * Reports progress and asks whether to stop. onProgress gets the bytes written so far and
     * returns true to cancel; addTotalBytes announces the expected size when the server sends it.
     */
    public interface ProgressListener {
        boolean onProgress(long downloadedBytes);

        void addTotalBytes(long byteCount);
    }

    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 250;

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection and waits for the response headers. Redirects are followed, also
     * between http and https, which HttpURLConnection itself refuses. A null userAgent keeps the
     * platform's. An HTTP error status throws, so a returned connection carries a body to read.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectMs, int readMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectMs);
            connection.setReadTimeout(readMs);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // A 3xx response without a Location header, such as 304, falls through to the return
            // branch.
            if (code >= 300 && code < 400 && location != null) {
                connection.disconnect();
                // redirects counts the hops already taken. With MAX_REDIRECTS at 5, redirect
                // responses one to five are followed and a sixth throws.
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                // Resolving against the current URL handles a relative Location such as
                // "/file.mp3". The loop then opens a fresh connection.
                target = new URL(target, location);
            } else if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + target);
            } else {
                return connection;
            }
        }
    }

    /**
     * True when the response's media type is one of the given types; "type/*" matches a whole
     * type. Parameters such as "; charset=utf-8" are ignored.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        // A missing Content-Type header is treated as acceptable.
        if (contentType == null) {
            return false;
        }
        // Example: "Text/HTML; charset=UTF-8" becomes "text/html".
        contentType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            String type = mimeType.toLowerCase(Locale.US);
            if (type.endsWith("/*") ? contentType.startsWith(type.substring(0, type.length() - 1)) : contentType.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the body to file through a ".part" file that replaces file only when complete. When
     * the listener cancels, or on an error, the partial file is removed and file is left as it was.
     */
    public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // The partial file sits beside the target, for example song.mp3.part, so the final rename
        // stays within one directory.
        File part = new File(file.getPath() + ".part");
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            int length = connection.getContentLength();
            // getContentLength is -1 when the length is unknown or exceeds int range, so the total
            // is announced only for a positive length.
            if (length > 0 && listener != null) {
                listener.addTotalBytes(length);
            }
            if (listener != null && listener.onProgress(0)) {
                return;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            long reported = System.currentTimeMillis();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                total += count;
                long now = System.currentTimeMillis();
                // A report happens only once 250 ms have passed since the last one. Returning on
                // cancel skips the rename, and the finally block removes the part file.
                if (listener != null && now - reported >= PROGRESS_INTERVAL_MS) {
                    reported = now;
                    if (listener.onProgress(total)) {
                        return;
                    }
                }
            }
            // The stream is closed before the rename so every buffered byte reaches the file.
            // Nulling it stops the finally block from closing it again.
            out.close();
            out = null;
            // A last report with the full count covers the tail the throttle may have skipped. It
            // is also the last chance to cancel before the target is replaced.
            if (listener != null && listener.onProgress(total)) {
                return;
            }
            // The old target is removed first because File.renameTo onto an existing file is
            // platform-dependent. A failed delete or rename throws, and the part file is then
            // deleted.
            if (file.exists() && !file.delete() || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            done = true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // The connection is disconnected on every path, including cancel and error, so it
            // cannot be reused afterwards.
            connection.disconnect();
            if (!done) {
                part.delete();
            }
        }
    }
}

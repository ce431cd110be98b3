/*
 * Runs on the IntentService worker thread, one request at a time. It takes the file name from the
 * EXTRA_FILENAME extra, resolves it with getFileStreamPath and parses it with
 * AudioCacheMap.readFrom. It then broadcasts the result within the package. Every reply carries
 * the requested name back, so the listener can match it to its request.
 */
package com.mivorio.dev137436.app443465;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the named cache file from the app's files folder and replies LOADED with the map, or
 * ERROR. A file that does not exist yet loads as an empty map, so the service adopts the name and
 * saves to it later.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app443465.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is no name to answer for, so no broadcast is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = null;
        // A null or empty name leaves map null, and the reply is ERROR.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                map = new AudioCacheMap();
            } else {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    map = AudioCacheMap.readFrom(in);
                } catch (IOException e) {
                    // A read failure leaves map null, and the reply is ERROR while the file stays
                    // as it is. A wrong version, an unknown state or a truncated file raise
                    // IOException in readFrom and end up here too.
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        Intent broadcastIntent = new Intent(map != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The map stays inside the app.
        broadcastIntent.setPackage(getPackageName());
        // The name is sent even when it is null, so an ERROR reply for a missing name carries no
        // name.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (map != null) {
            broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(broadcastIntent);
    }
}
